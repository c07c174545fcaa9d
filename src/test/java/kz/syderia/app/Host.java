package kz.syderia.app;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a device gives the app and Robolectric doesn't (a WebView package, media info, manifest receivers,
 * the process list), and the app's process-wide state set back before each test.
 */
final class Host {
    private Host() {}

    static void prepare() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AppUpdater.versionUrl = "http://127.0.0.1:9/none";   // the check on start asks no outside host
        // Robolectric registers no manifest receivers when the manifest comes from the resource apk.
        Context app = RuntimeEnvironment.getApplication();
        for (ActivityInfo r : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_RECEIVERS).receivers) {
            app.registerReceiver((BroadcastReceiver) Class.forName(r.name).getDeclaredConstructor().newInstance(),
                    new IntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        }
        IncomingCallManager.uiHost = null;
        IncomingCallManager.cancel(app);
    }

    /** A data push as Firebase hands it to the app's messaging service: key, value, key, value... */
    static void push(String... kv) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        Robolectric.setupService(SalammMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
    }

    /** The activities started since the last call, oldest first (as the host records them). */
    static List<Intent> started() {
        List<Intent> all = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            all.add(0, i);
        }
        return all;
    }

    /** The view under root that shows text, or null. */
    static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Clicks the round button above a call screen's label ("Ответить" / "Отклонить"). */
    static void tap(View root, String label) {
        ((ViewGroup) find(root, label).getParent()).getChildAt(0).performClick();
    }

    /** The app's process as the device reports it: in the foreground or not. */
    static void foreground(boolean up) {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.processName = RuntimeEnvironment.getApplication().getPackageName();
        p.importance = up ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ShadowActivityManager am = shadowOf((ActivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE));
        am.setProcesses(Collections.singletonList(p));
    }

    /** MainActivity as Android starts it from the launcher, or with the given intent. */
    static ActivityController<MainActivity> start(Intent intent) {
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }
}

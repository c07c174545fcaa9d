package kz.syderia.app;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: MainActivity started from the launcher. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before public void setUp() throws Exception { Host.prepare(); }

    @Test
    public void startsTheWebAppWithItsNativeParts() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity a = Host.start(null).get();
        WebView wv = a.getBridge().getWebView();
        ShadowWebView web = shadowOf(wv);
        Object bridge = web.getJavascriptInterface("SalammNative");
        System.out.println("WebView loaded: " + web.getLastLoadedUrl());
        System.out.println("SalammNative: " + (bridge == null ? "none" : bridge.getClass().getName()));
        assertEquals("https://web.example/", web.getLastLoadedUrl());
        assertTrue(bridge instanceof NativeBridge);

        float d = a.getResources().getDisplayMetrics().density;
        ViewCompat.dispatchApplyWindowInsets(wv, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 66, 0, 33)).build());
        assertTrue(web.getLastEvaluatedJavascript().contains("s.setProperty('--sat','" + Math.round(66 / d) + "px');"
                + "s.setProperty('--sab','" + Math.round(33 / d) + "px');"));

        ShadowActivity sa = shadowOf(a);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO),
                Arrays.asList(sa.getLastRequestedPermission().requestedPermissions));
        List<String> specials = Arrays.asList(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        assertTrue(actions(Host.started()).containsAll(specials));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("com.necorden.nevod.VPN_EVENT")).isEmpty());

        // Second start: the special settings screens were asked for once already.
        Host.start(null);
        assertTrue(Collections.disjoint(actions(Host.started()), specials));
    }

    private static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent i : intents) actions.add(i.getAction());
        return actions;
    }

    @Test
    public void eachRIdNamesItsResource() throws Exception {
        String[][] used = {{"drawable", "ic_call_answer"}, {"drawable", "ic_call_decline"},
                {"drawable", "ic_stat_vpn"}, {"raw", "salamm_ring"}, {"mipmap", "ic_launcher"},
                {"mipmap", "ic_launcher_round"}, {"string", "app_name"}, {"string", "title_activity_main"},
                {"style", "AppTheme"}, {"style", "AppTheme_NoActionBar"},
                {"style", "AppTheme_NoActionBarLaunch"}, {"xml", "file_paths"}};
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        for (String[] u : used) {
            Field f = Class.forName("kz.syderia.app.R$" + u[0]).getField(u[1]);
            int id = f.getInt(null);
            assertEquals(u[0] + "/" + u[1], res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id).replace('.', '_'));
        }
    }
}

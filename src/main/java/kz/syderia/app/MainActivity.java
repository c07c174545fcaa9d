/*
 * Hosts the Capacitor WebView and links it to native call, chat-notification and VPN features.
 * onCreate sets up the WebView, asks for runtime and settings-screen permissions, and handles a
 * notification launch intent. It also registers a UI host with IncomingCallManager and a VPN event
 * receiver, while onNewIntent repeats the intent handling for later taps. Native events reach the
 * page as JavaScript strings run with evaluateJavascript, often posted several times with growing
 * delays because the page may not have defined its window handlers yet. Each overlay field holds
 * at most one view and is nulled on removal, so the show and remove calls can be repeated.
 */
package kz.syderia.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.necorden.nevod.NevodVpnService;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {

    /**
     * Request code for the single batched runtime-permission request made at startup.
     */
    private static final int REQ_STARTUP_PERMS = 9001;

    /**
     * Non-null means the receiver is registered: registerVpnReceiver returns early on a second
     * call, and onDestroy unregisters it and nulls it.
     */
    private BroadcastReceiver vpnReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure in WebView setup only skips the bridge and inset injection; permissions,
        // intent handling and receiver registration below still run.
        try {
            WebView wv = getBridge().getWebView();
            WebSettings s = wv.getSettings();
            // Lets page media such as call audio and video start without a user tap.
            s.setMediaPlaybackRequiresUserGesture(false);
            s.setJavaScriptCanOpenWindowsAutomatically(true);
            // The NativeBridge object becomes visible to page scripts as window.SalammNative.
            wv.addJavascriptInterface(new NativeBridge(this), "SalammNative");
            injectSafeAreaInsets(wv);
        } catch (Exception ignored) {}
        requestStartupPermissions();
        requestSpecialPermissionsOnce();
        // A re-created activity, or one reopened from recents, gets its old launch intent back.
        if (savedInstanceState == null
                && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            // cold=true makes the call path show the connecting overlay and reload the WebView
            // onto the call URL, since no page state can be relied on yet.
            handleCallIntent(getIntent(), true);
            handleChatIntent(getIntent());
        }
        // Через этот хост IncomingCallManager показывает и убирает нативный экран входящего звонка.
        IncomingCallManager.uiHost = new IncomingCallManager.UiHost() {
            // Both callbacks hop to the UI thread because they add or remove views in the activity
            // window.
            @Override public void showIncomingUi() { runOnUiThread(() -> maybeShowIncomingOverlay()); }
            @Override public void dismissIncomingUi() { runOnUiThread(() -> removeIncomingOverlay()); }
        };
        // Does nothing when IncomingCallManager reports no active call.
        maybeShowIncomingOverlay();   // холодный старт: звонок мог уже звонить
        // Posting on the WebView delays the update check by 3500 ms and runs it on the main
        // thread; if the bridge is missing, the exception is swallowed and no check is scheduled.
        try { getBridge().getWebView().postDelayed(() -> AppUpdater.check(this), 3500); } catch (Exception ignored) {}
        registerVpnReceiver();
    }

    private static final int REQ_VPN_CONSENT = 9100;
    /**
     * Keeps the paths JSON across the system consent dialog; onActivityResult reads it and then
     * clears it.
     */
    private String pendingVpnAuto = null;

    /** Vpn.start(auto): нативное подключение через VpnService.
     *  Если нужно согласие — запрашиваем системный VPN-диалог, потом стартуем сервис. */
    public void requestVpnStartAuto(String pathsJson) {
        // Stored before prepare so that a consent result arriving later can start the service with
        // the same JSON.
        pendingVpnAuto = pathsJson;
        try {
            // prepare returns null when consent was already given; otherwise it returns the intent
            // for the system dialog.
            android.content.Intent prep = android.net.VpnService.prepare(this);
            if (prep != null) {
                startActivityForResult(prep, REQ_VPN_CONSENT);
            } else {
                startVpnService(pathsJson);
            }
        } catch (Exception e) {
            // при ошибке пробуем стартовать сервис напрямую
            try { startVpnService(pathsJson); } catch (Exception ignored) {}
        }
    }

    /**
     * Sends the CONNECT action with the JSON in the "auto" extra; from Android O a
     * foreground-service start is used for this.
     */
    private void startVpnService(String pathsJson) {
        try {
            Intent svc = new Intent(this, NevodVpnService.class);
            svc.setAction("com.necorden.nevod.action.CONNECT");
            svc.putExtra("auto", pathsJson);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc);
            else startService(svc);
        } catch (Exception ignored) {}
    }

    /**
     * Sends the DISCONNECT action to the same service class with a plain service start.
     */
    public void vpnStop() {
        try {
            Intent svc = new Intent(this, NevodVpnService.class);
            svc.setAction("com.necorden.nevod.action.DISCONNECT");
            startService(svc);
        } catch (Exception ignored) {}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_VPN_CONSENT) {
            // Any result other than RESULT_OK, or an OK with no stored JSON, is reported to the
            // page as onVpnDisconnected('denied').
            if (resultCode == Activity.RESULT_OK && pendingVpnAuto != null) {
                startVpnService(pendingVpnAuto);
            } else {
                evalJs("(function(){try{if(window.onVpnDisconnected)window.onVpnDisconnected('denied');}catch(e){}})();");
            }
            // Cleared in every case so a later consent result cannot reuse an older request's
            // JSON.
            pendingVpnAuto = null;
        }
    }

    private void registerVpnReceiver() {
        try {
            // Prevents a second registration if this is called again.
            if (vpnReceiver != null) return;
            vpnReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    final String event = i.getStringExtra("event");
                    String country = i.getStringExtra("country");
                    if (country == null) country = "";
                    // A null country becomes an empty string, and backslashes and single quotes
                    // are removed so the value fits inside the single-quoted JS literal, e.g.
                    // "Cote d'Ivoire" becomes "Cote dIvoire".
                    country = country.replace("\\", "").replace("'", "");
                    // Events other than these two names are ignored.
                    if ("onVpnConnected".equals(event)) {
                        evalJs("(function(){try{if(window.onVpnConnected)window.onVpnConnected('" + country + "');}catch(e){}})();");
                    } else if ("onVpnDisconnected".equals(event)) {
                        evalJs("(function(){try{if(window.onVpnDisconnected)window.onVpnDisconnected('" + country + "');}catch(e){}})();");
                    }
                }
            };
            android.content.IntentFilter f = new android.content.IntentFilter("com.necorden.nevod.VPN_EVENT");
            // On Android 13+, RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within
            // this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(vpnReceiver, f, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(vpnReceiver, f);
        } catch (Exception ignored) {}
    }

    /** Выполнить JS в WebView на UI-потоке. */
    public void evalJs(final String js) {
        try {
            final WebView wv = getBridge().getWebView();
            // evaluateJavascript must be called on the UI thread, and callers such as the
            // broadcast receiver may run elsewhere, so the call is posted there.
            runOnUiThread(() -> { try { wv.evaluateJavascript(js, null); } catch (Exception ignored) {} });
        } catch (Exception ignored) {}
    }

    // Спец-разрешения, которые включаются только в системных настройках.
    // Открываем эти экраны один раз.
    private void requestSpecialPermissionsOnce() {
        try {
            SharedPreferences sp = getSharedPreferences("salamm", Context.MODE_PRIVATE);
            // The flag is written only after every settings screen has been launched, so an
            // exception before that point causes the screens to be offered again on the next
            // start.
            if (sp.getBoolean("specials_asked_v1", false)) return;

            // The full-screen-intent permission check exists only from Android 14.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm != null && !nm.canUseFullScreenIntent()) {
                    safeStart(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:" + getPackageName())));
                }
            }
            // Opens the overlay-permission screen only when drawing over other apps is not yet
            // allowed.
            if (!Settings.canDrawOverlays(this)) {
                safeStart(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            }
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // Opens the battery-optimization exemption request only when the app is not already
            // exempt.
            if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                safeStart(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName())));
            }
            // Xiaomi / Redmi / POCO: открываем экран «Автозапуск»
            // (если такого экрана нет — ничего не делаем).
            tryOpenMiuiAutostart();
            // Set even if the user declined every screen, so these screens open at most once per
            // install unless an exception stops the method earlier.
            sp.edit().putBoolean("specials_asked_v1", true).apply();
        } catch (Exception ignored) {}
    }

    private void tryOpenMiuiAutostart() {
        // A null manufacturer becomes an empty string, so the checks below simply fail.
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        if (!(m.contains("xiaomi") || m.contains("redmi") || m.contains("poco"))) return;
        try {
            Intent i = new Intent();
            // An explicit component; if it is absent on the device, startActivity throws and the
            // exception is swallowed.
            i.setComponent(new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            startActivity(i);
        } catch (Exception ignored) {}
    }

    /**
     * Swallows the error when no activity handles a settings intent on this device.
     */
    private void safeStart(Intent i) {
        try { startActivity(i); } catch (Exception ignored) {}
    }

    @Override
    public void onDestroy() {
        // Clears the static host so IncomingCallManager cannot post to a destroyed activity.
        if (IncomingCallManager.uiHost != null) IncomingCallManager.uiHost = null;
        try { if (vpnReceiver != null) { unregisterReceiver(vpnReceiver); vpnReceiver = null; } } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // BridgeActivity.load() hands the launch intent in here too; onCreate handles that one.
        boolean launch = intent == getIntent();
        // Stored so later getIntent calls return the newest intent.
        setIntent(intent);
        // Only a genuinely new intent is handled here, which avoids opening the same chat or call
        // twice.
        if (!launch) {
            handleCallIntent(intent, false);
            handleChatIntent(intent);
        }
        maybeShowIncomingOverlay();   // входящий звонок мог уже звонить
    }

    /**
     * Тап по уведомлению о сообщении: передаём uuid чата в WebView
     * (window.__pendingChat и window.__salammOpenChat) с несколькими повторами,
     * пока WebView поднимается.
     */
    private void handleChatIntent(Intent intent) {
        if (intent == null) return;
        final String conv = intent.getStringExtra(MessageNotifier.EX_OPEN_CHAT);
        if (conv == null || conv.isEmpty()) return;
        // Drops the stored message history for that conversation, so its next notification starts
        // a fresh thread.
        try { MessageNotifier.clear(conv); } catch (Exception ignored) {}

        // Backslashes and single quotes are stripped so the uuid fits inside the single-quoted JS
        // literals.
        final String c = conv.replace("\\", "").replace("'", "");
        // 6 повторов: 250/800/1600/2800/4500/7000 мс.
        final String js = "(function(){try{"+
            "window.__pendingChat='"+c+"';"+
            "if(window.__salammOpenChat){window.__salammOpenChat('"+c+"');}"+
        "}catch(e){}})();";
        try {
            final WebView wv = getBridge().getWebView();
            // All six posts run the same script, so the page handler may be called more than once;
            // __pendingChat is also set each time so a page that loads later can pick it up.
            int[] delays = {250, 800, 1600, 2800, 4500, 7000};
            for (final int ms : delays) {
                wv.postDelayed(new Runnable() {
                    @Override public void run() {
                        try { wv.evaluateJavascript(js, null); } catch (Exception ignored) {}
                    }
                }, ms);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Тап по уведомлению о звонке: /screens/call?to=<conv>&incoming=1[&video=1].
     * cold=true (холодный старт): показываем оверлей «Соединение…» и грузим
     * экран звонка по URL; затем несколько раз повторяем __salammOpenCall.
     */
    private void handleCallIntent(Intent intent, boolean cold) {
        // Returns unless the intent has EX_OPEN_CALL set to true.
        if (intent == null || !intent.getBooleanExtra(IncomingCallManager.EX_OPEN_CALL, false)) return;
        // Снимаем входящий звонок.
        try { IncomingCallManager.cancel(this); } catch (Exception ignored) {}
        final String conv = intent.getStringExtra(IncomingCallManager.EX_CONV);
        final String type = intent.getStringExtra(IncomingCallManager.EX_TYPE);
        // The cancel above has already run, so a call intent with an empty conversation still
        // clears the incoming call but opens nothing.
        if (conv == null || conv.isEmpty()) return;
        final String c = conv.replace("\\", "").replace("'", "");
        // A null type becomes an empty string.
        final String t = (type != null ? type : "").replace("\\", "").replace("'", "");
        try {
            final WebView wv = getBridge().getWebView();
            // 1) Холодный старт: покажем оверлей + перегрузим WebView на URL звонка.
            if (cold) {
                showConnectingOverlay();
                // &video=1 is added only when the type is exactly "video"; e.g. conv "abc" with
                // type "video" gives ...to=abc&incoming=1&video=1.
                final String url = "https://web.example/screens/call?brand=salamm&to="+c
                    +"&incoming=1" + ("video".equals(t) ? "&video=1" : "");
                // The 120 ms delay gives the overlay a chance to be added before the page reload
                // begins.
                wv.postDelayed(new Runnable() {
                    @Override public void run() { try { wv.loadUrl(url); } catch (Exception ignored) {} }
                }, 120);
            }
            // 2) JS-обработчик с несколькими повторами.
            final String js = "(function(){try{"+
                "window.__pendingCall={conv:'"+c+"',type:'"+t+"'};"+
                "if(window.__salammOpenCall){window.__salammOpenCall('"+c+"','"+t+"');}"+
            "}catch(e){}})();";
            // The cold path starts retrying at 2500 ms because the page is reloading; a warm tap
            // starts at 250 ms since the page is already loaded.
            int[] delays = cold ? new int[]{2500, 4500, 7000} : new int[]{250, 800, 1600, 2800, 4500};
            for (final int ms : delays) {
                wv.postDelayed(new Runnable() {
                    @Override public void run() {
                        try { wv.evaluateJavascript(js, null); } catch (Exception ignored) {}
                    }
                }, ms);
            }
        } catch (Exception ignored) {}
    }

    // Нативный оверлей «Соединение…» поверх WebView.
    private View connectingOverlay;

    void showConnectingOverlay() {
        try {
            // A second call while the overlay is shown does nothing, and the first call's 7-second
            // removal timer stays in effect.
            if (connectingOverlay != null) return;
            // Converts dp to pixels for the text margin, e.g. 18 dp at density 3 gives 54 px.
            float d = getResources().getDisplayMetrics().density;
            android.widget.FrameLayout ov = new android.widget.FrameLayout(this);
            ov.setBackgroundColor(0xFF0E1228);   // плоский тёмный фон
            // Being clickable makes the overlay consume taps so they do not reach the WebView
            // underneath.
            ov.setClickable(true);
            // Центр: спинер + текст.
            android.widget.LinearLayout col = new android.widget.LinearLayout(this);
            col.setOrientation(android.widget.LinearLayout.VERTICAL);
            col.setGravity(android.view.Gravity.CENTER);
            col.setLayoutParams(new android.widget.FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            android.widget.ProgressBar pb = new android.widget.ProgressBar(this);
            try {
                android.graphics.drawable.Drawable dr = pb.getIndeterminateDrawable();
                dr.setColorFilter(0xFFFF7E50, android.graphics.PorterDuff.Mode.SRC_IN);
            } catch (Exception ignored) {}
            col.addView(pb);
            android.widget.TextView tv = new android.widget.TextView(this);
            tv.setText("Соединение…");
            tv.setTextColor(0xCCFFFFFF);
            tv.setTextSize(16);
            tv.setGravity(android.view.Gravity.CENTER);
            android.widget.LinearLayout.LayoutParams tlp =
                new android.widget.LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            tlp.topMargin = Math.round(18 * d);
            tv.setLayoutParams(tlp);
            col.addView(tv);
            ov.addView(col);
            connectingOverlay = ov;
            // addContentView places the overlay above the existing content, filling the window.
            addContentView(ov, new android.view.ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            // Страховка: снимем через 7с в любом случае.
            ov.postDelayed(this::hideConnectingOverlay, 7000);
        } catch (Exception ignored) {}
    }

    void hideConnectingOverlay() {
        try {
            // Safe to call repeatedly, including from the 7-second timer after an earlier removal.
            if (connectingOverlay == null) return;
            ViewParent p = connectingOverlay.getParent();
            if (p instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) p).removeView(connectingOverlay);
            }
            // Nulling the field allows showConnectingOverlay to build a new overlay next time.
            connectingOverlay = null;
        } catch (Exception ignored) {}
    }

    // ───────── РОДНОЙ ВХОДЯЩИЙ ЗВОНОК: показываем / убираем нативный экран ─────────

    private View incomingOverlay;

    void maybeShowIncomingOverlay() {
        try {
            IncomingCallManager.Active a = IncomingCallManager.getActive();
            // A null active call means nothing is ringing, so nothing is shown.
            if (a == null) return;
            // Repeated calls from onCreate, onNewIntent and the UI host must not stack a second
            // overlay.
            if (incomingOverlay != null) return;   // уже показано
            // The listener captures this Active snapshot, so accept and decline act on the call
            // shown, even if the active call changes later.
            View v = IncomingCallView.build(this, a.name, a.avatar, a.type, new IncomingCallView.Listener() {
                @Override public void onAccept() {
                    // Accept removes the overlay, stops the ringing, cancels the incoming call and
                    // then loads the call screen.
                    removeIncomingOverlay();
                    IncomingCallManager.stopRinging();
                    IncomingCallManager.cancel(MainActivity.this);
                    openCallScreen(a.conv, a.type);
                }
                @Override public void onDecline() {
                    removeIncomingOverlay();
                    // Отклоняем через JS-мост __salammDeclineCall в WebView.
                    declineOnWeb(a.conv, a.room, a.type);
                    IncomingCallManager.cancel(MainActivity.this);
                    // Sends the app to the background after declining.
                    try { moveTaskToBack(true); } catch (Exception ignored) {}
                }
            });
            incomingOverlay = v;
            addContentView(v, new android.view.ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        } catch (Exception ignored) {}
    }

    void removeIncomingOverlay() {
        try {
            // Nulls the field after removal so maybeShowIncomingOverlay can show a new call.
            if (incomingOverlay == null) return;
            ViewParent p = incomingOverlay.getParent();
            if (p instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) p).removeView(incomingOverlay);
            }
            incomingOverlay = null;
        } catch (Exception ignored) {}
    }

    private void openCallScreen(String conv, String type) {
        // An empty conversation opens nothing, and the overlay already removed by the caller is
        // not restored.
        if (conv == null || conv.isEmpty()) return;
        final String c = conv.replace("\\", "").replace("'", "");
        final String t = (type != null ? type : "").replace("\\", "").replace("'", "");
        try {
            final WebView wv = getBridge().getWebView();
            // 1) Оверлей-загрузчик (тот же, что для тапа по уведомлению).
            showConnectingOverlay();
            // 2) Перегружаем WebView на URL звонка с `incoming=1`.
            final String url = "https://web.example/screens/call?brand=salamm&to="+c
                +"&incoming=1" + ("video".equals(t) ? "&video=1" : "");
            // Reloads the page after 60 ms, a shorter delay than the cold notification path.
            wv.postDelayed(new Runnable() {
                @Override public void run() {
                    try { wv.loadUrl(url); } catch (Exception ignored) {}
                }
            }, 60);
            // 3) Несколько повторов __salammOpenCall.
            final String js = "(function(){try{"+
                "window.__pendingCall={conv:'"+c+"',type:'"+t+"'};"+
                "if(window.__salammOpenCall){window.__salammOpenCall('"+c+"','"+t+"');}"+
            "}catch(e){}})();";
            // Retries are spaced from 2500 ms because the reloaded page needs time to define
            // __salammOpenCall.
            for (final int ms : new int[]{2500, 4500, 7000}) {
                wv.postDelayed(new Runnable() {
                    @Override public void run() {
                        try { wv.evaluateJavascript(js, null); } catch (Exception ignored) {}
                    }
                }, ms);
            }
        } catch (Exception ignored) {}
    }

    /** Отклонить звонок через JS-мост __salammDeclineCall(conv, room, type). */
    private void declineOnWeb(String conv, String room, String type) {
        try {
            final WebView wv = getBridge().getWebView();
            // Each null argument becomes an empty string, and backslashes and single quotes are
            // stripped for the JS literals.
            final String c = conv == null ? "" : conv.replace("\\", "").replace("'", "");
            final String r = room == null ? "" : room.replace("\\", "").replace("'", "");
            final String t = type == null ? "" : type.replace("\\", "").replace("'", "");
            final String js = "(function(){try{"+
                "if(window.__salammDeclineCall){window.__salammDeclineCall('"+c+"','"+r+"','"+t+"');}"+
            "}catch(e){}})();";
            // Runs only once, with no retries, so it has an effect only if __salammDeclineCall is
            // already defined.
            wv.evaluateJavascript(js, null);
        } catch (Exception ignored) {}
    }

    // System bar insets (dp), injected into the WebView as CSS custom properties;
    // the UI pads itself.
    private int satTop = 0, satBottom = 0, satLeft = 0, satRight = 0;

    /**
     * Listens for window insets on the WebView and re-pushes them a few times
     * after load.
     */
    private void injectSafeAreaInsets(WebView wv) {
        // 1) Capture insets on layout: store dp values + push them.
        ViewCompat.setOnApplyWindowInsetsListener(wv, (v, insets) -> {
            // Only system bar insets are read; the keyboard inset is not included here.
            androidx.core.graphics.Insets sys = insets.getInsets(
                WindowInsetsCompat.Type.systemBars());
            float d = getResources().getDisplayMetrics().density;
            // Converts pixels to dp with rounding, e.g. a top inset of 96 px at density 2.75 gives
            // 34.9, rounded to 35.
            satTop    = Math.round(sys.top / d);
            satBottom = Math.round(sys.bottom / d);
            satLeft   = Math.round(sys.left / d);
            satRight  = Math.round(sys.right / d);
            pushInsets(wv);
            // Returns the insets unconsumed so other listeners and children still receive them.
            return insets;
        });
        // Forces an inset pass now instead of waiting for the next layout.
        ViewCompat.requestApplyInsets(wv);
        // 2) Re-apply with increasing delays.
        for (int ms : new int[]{500, 1200, 2500, 4500, 7000}) {
            // Re-pushes at 500 to 7000 ms because a page loaded or reloaded after the first push
            // would not have the CSS properties yet.
            wv.postDelayed(() -> pushInsets(wv), ms);
        }
    }

    private void pushInsets(WebView wv) {
        // Nothing is pushed until the listener has stored a non-zero value, so an all-zero inset
        // set is never sent.
        if (satTop == 0 && satBottom == 0 && satLeft == 0 && satRight == 0) return;
        // Writes --sat, --sab, --sal and --sar on the root element as dp values with a px unit.
        String js =
            "(function(){"
          + "var s=document.documentElement.style;"
          + "s.setProperty('--sat','" + satTop + "px');"
          + "s.setProperty('--sab','" + satBottom + "px');"
          + "s.setProperty('--sal','" + satLeft + "px');"
          + "s.setProperty('--sar','" + satRight + "px');"
          + "})();";
        try { wv.evaluateJavascript(js, null); } catch (Exception ignored) {}
    }

    /**
     * Просим на старте камеру и микрофон, а на Android 13+ ещё уведомления
     * и доступ к фото/видео.
     */
    private void requestStartupPermissions() {
        // Only permissions not yet granted are collected, so an empty list means no dialog is
        // shown.
        List<String> need = new ArrayList<>();
        addIfMissing(need, Manifest.permission.CAMERA);
        addIfMissing(need, Manifest.permission.RECORD_AUDIO);
        // Notification and media-read permissions exist only from Android 13, so they are
        // requested only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) addIfMissing(need, Manifest.permission.POST_NOTIFICATIONS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            addIfMissing(need, Manifest.permission.READ_MEDIA_IMAGES);
            addIfMissing(need, Manifest.permission.READ_MEDIA_VIDEO);
        }
        if (!need.isEmpty()) {
            // All missing permissions go in one request under REQ_STARTUP_PERMS.
            ActivityCompat.requestPermissions(this, need.toArray(new String[0]), REQ_STARTUP_PERMS);
        }
    }

    private void addIfMissing(List<String> list, String perm) {
        // A permission is added whenever it is not granted, whether it was denied or never asked.
        if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
            list.add(perm);
        }
    }
}

package kz.syderia.app;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * Мост для WebView: версия и обновление APK, маршрут звука звонка, управление VPN.
 */
public class NativeBridge {

    /**
     * Methods that drive the activity do nothing unless this context is a MainActivity.
     */
    private final Context ctx;

    NativeBridge(Context ctx) {
        this.ctx = ctx;
    }

    /** Текущий versionCode установленной сборки (Android). */
    @JavascriptInterface
    public int getVersionCode() {
        return AppUpdater.currentVersionCode(ctx);
    }

    /** Человекочитаемая версия (Android); пустая строка при ошибке. */
    @JavascriptInterface
    public String getVersionName() {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any lookup failure gives an empty string rather than an exception to the page.
            return "";
        }
    }

    /** Скачать APK по url с показом прогресса. */
    @JavascriptInterface
    public void startUpdate(String url) {
        if (ctx instanceof MainActivity) {
            AppUpdater.downloadWithProgress((MainActivity) ctx, url);
        }
    }

    /**
     * Маршрутизация аудио звонка.
     * Режим IN_COMMUNICATION, затем на Android 12+ выбираем communication device
     * по типу (динамик или наушник), иначе setSpeakerphoneOn.
     */
    @JavascriptInterface
    public void setSpeaker(boolean on) {
        try {
            android.media.AudioManager am =
                (android.media.AudioManager) ctx.getSystemService(android.content.Context.AUDIO_SERVICE);
            if (am == null) return;
            // The mode is set on every call, both for speaker and earpiece, before a device is
            // chosen.
            am.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                int want = on
                    ? android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    : android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                android.media.AudioDeviceInfo pick = null;
                // Only the first available device of the wanted type is used.
                for (android.media.AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                    if (d.getType() == want) {
                        pick = d;
                        break;
                    }
                }
                // If the speaker is not found, the route stays as it is. If the earpiece is not
                // found, the device is cleared so the system default route applies.
                if (pick != null) am.setCommunicationDevice(pick);
                else if (!on) am.clearCommunicationDevice();
            } else {
                am.setSpeakerphoneOn(on);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Клиент готов к звонку — скрыть оверлей подключения.
     */
    @JavascriptInterface
    public void callReady() {
        try {
            if (ctx instanceof MainActivity) {
                MainActivity a = (MainActivity) ctx;
                // JavascriptInterface methods run off the UI thread, so UI work is posted to it.
                a.runOnUiThread(a::hideConnectingOverlay);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Автозапуск VPN; pathsJson передаётся в MainActivity на UI-потоке.
     */
    @JavascriptInterface
    public void vpnStartAuto(String pathsJson) {
        if (ctx instanceof MainActivity) {
            MainActivity a = (MainActivity) ctx;
            a.runOnUiThread(() -> a.requestVpnStartAuto(pathsJson));
        }
    }

    @JavascriptInterface
    public void vpnStop() {
        if (ctx instanceof MainActivity) {
            MainActivity a = (MainActivity) ctx;
            a.runOnUiThread(a::vpnStop);
        }
    }

    /**
     * Состояние туннеля.
     */
    @JavascriptInterface
    public boolean vpnActive() {
        try {
            // Throwable also covers linkage errors from the VPN library. Any failure reads as
            // inactive.
            return com.necorden.nevod.NevodVpnService.active();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Суммарный трафик устройства (rx + tx) в байтах; -1 при ошибке. */
    @JavascriptInterface
    public long vpnTraffic() {
        try {
            // This counts all device traffic, not only the tunnel's.
            long rx = android.net.TrafficStats.getTotalRxBytes();
            long tx = android.net.TrafficStats.getTotalTxBytes();
            // An unsupported counter (negative) counts as 0, so one bad side cannot lower the sum.
            // For example, rx=5000 and tx=-1 gives 5000. Both unsupported gives 0. Only a thrown
            // error gives -1.
            if (rx < 0) rx = 0;
            if (tx < 0) tx = 0;
            return rx + tx;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Сброс аудио-маршрута после сеанса (вернуть звук в обычный режим).
     */
    @JavascriptInterface
    public void resetAudio() {
        try {
            android.media.AudioManager am =
                (android.media.AudioManager) ctx.getSystemService(android.content.Context.AUDIO_SERVICE);
            if (am == null) return;
            // This undoes setSpeaker: the device or speaker state first, then the mode back to
            // normal.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) am.clearCommunicationDevice();
            else am.setSpeakerphoneOn(false);
            am.setMode(android.media.AudioManager.MODE_NORMAL);
        } catch (Exception ignored) {}
    }
}

package kz.syderia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import com.necorden.nevod.NevodVpnService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 and 9: the page's SalammNative bridge, the VPN among its calls. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private MainActivity a;
    private NativeBridge bridge;

    @Before public void setUp() throws Exception {
        Host.prepare();
        a = Host.start(null).get();
        bridge = (NativeBridge) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("SalammNative");
    }

    private String lastJs() {
        return shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void versionAudioRouteAndTraffic() {
        assertEquals("1.0", bridge.getVersionName());

        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(am).setAvailableCommunicationDevices(Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        bridge.setSpeaker(true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, am.getCommunicationDevice().getType());
        bridge.setSpeaker(false);
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, am.getCommunicationDevice().getType());
        bridge.resetAudio();
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertNull(am.getCommunicationDevice());

        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(24);
        assertEquals(1024, bridge.vpnTraffic());
    }

    @Test
    public void callReadyHidesTheConnectingOverlay() {
        a.showConnectingOverlay();
        assertNotNull(Host.find(a.getWindow().getDecorView(), "Соединение…"));
        bridge.callReady();
        assertNull(Host.find(a.getWindow().getDecorView(), "Соединение…"));
    }

    @Test
    public void pageStartsAndStopsTheVpn() {
        ShadowVpnService.setPrepareResult(null);   // consent given before
        String paths = "[{\"country\":\"KZ\",\"host\":\"kz1.nevod\"},{\"country\":\"DE\"}]";
        bridge.vpnStartAuto(paths);
        Intent connect = shadowOf(a).getNextStartedService();
        assertEquals("com.necorden.nevod.action.CONNECT", connect.getAction());
        assertEquals(paths, connect.getStringExtra("auto"));

        ServiceController<NevodVpnService> vpn =
                Robolectric.buildService(NevodVpnService.class, connect).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastJs().contains("window.onVpnConnected('KZ')"));
        assertTrue(bridge.vpnActive());
        assertEquals(R.drawable.ic_stat_vpn,
                shadowOf(vpn.get()).getLastForegroundNotification().getSmallIcon().getResId());

        bridge.vpnStop();
        Intent stop = shadowOf(a).getNextStartedService();
        assertEquals("com.necorden.nevod.action.DISCONNECT", stop.getAction());
        vpn.withIntent(stop).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastJs().contains("window.onVpnDisconnected('KZ')"));
        assertFalse(bridge.vpnActive());
    }

    @Test
    public void vpnConsentDialogDecidesTheStart() {
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        ShadowActivity sa = shadowOf(a);

        bridge.vpnStartAuto("[]");
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(lastJs().contains("window.onVpnDisconnected('denied')"));
        assertNull(sa.getNextStartedService());

        bridge.vpnStartAuto("[]");
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("com.necorden.nevod.action.CONNECT", sa.getNextStartedService().getAction());
    }
}

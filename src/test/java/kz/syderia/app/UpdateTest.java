package kz.syderia.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the update check on start, the APK download and the hand-over to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private final byte[] apk = "PK\u0003\u0004 salamm build 2".getBytes(StandardCharsets.ISO_8859_1);
    private final CountDownLatch asked = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private int newest = 2;

    @Before public void setUp() throws Exception {
        Host.prepare();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/version.json", ex -> {
            send(ex, ("{\"versionCode\":" + newest + ",\"url\":\"" + base + "/salamm.apk\"}").getBytes());
            asked.countDown();
        });
        server.createContext("/salamm.apk", ex -> send(ex, apk));
        server.start();
        AppUpdater.versionUrl = base + "/version.json";
    }

    @After public void tearDown() { server.stop(0); }

    private static void send(HttpExchange ex, byte[] body) throws java.io.IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** Runs the main looper until the background work has posted what is asked for. */
    private static <T> T await(Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = what.get();
            if (t != null) return t;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void startOffersTheNewerVersionAndInstallsIt() throws Exception {
        MainActivity a = Host.start(null).get();
        Host.started();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        AlertDialog offer = await(ShadowAlertDialog::getLatestAlertDialog);
        assertNotNull(offer);

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = await(() -> shadowOf(a).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = install.getData();
        assertEquals("content://kz.syderia.app.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sameVersionOffersNothing() throws Exception {
        newest = 1;
        MainActivity a = Host.start(null).get();
        assertEquals(newest, ((NativeBridge) shadowOf(a.getBridge().getWebView())
                .getJavascriptInterface("SalammNative")).getVersionCode());
        AppUpdater.check(a);
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedDownloadInstallsNothing() throws Exception {
        MainActivity a = Host.start(null).get();
        Host.started();
        AppUpdater.downloadWithProgress(a, base + "/missing.apk");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertNotNull(await(() -> progress.isShowing() ? null : true));
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}

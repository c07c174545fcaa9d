package kz.syderia.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 5, 6 and 7: the call push, the lock-screen screen, the in-app overlay, the notification's actions. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private final List<MediaPlayer> players = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        Host.prepare();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private Notification callNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(IncomingCallManager.NOTIF_ID);
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private static List<String> startedActivities() {
        List<String> names = new ArrayList<>();
        for (Intent i : Host.started()) if (i.getComponent() != null) names.add(i.getComponent().getClassName());
        return names;
    }

    private static void call(String room, String type) {
        Host.push("kind", "call", "room", room, "from_name", "Айгерим", "conversation_uuid", "conv-" + room,
                "call_type", type);
    }

    @Test
    public void callPushRingsAndOpensTheLockScreenCall() {
        call("r1", "video");
        Notification n = callNotification();
        assertEquals("android.app.Notification$CallStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(IncomingCallActivity.class.getName(),
                shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertFalse(tap.getBooleanExtra(IncomingCallManager.EX_OPEN_CALL, false));
        assertTrue(players.get(0).isPlaying());
        assertTrue(vibrating());
        assertEquals(List.of(IncomingCallActivity.class.getName()), startedActivities());
    }

    @Test
    public void lockScreenAnswerJoinsTheCallInTheApp() {
        call("r2", "video");
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, shown).setup().get();
        View ui = screen.getWindow().getDecorView();
        assertNotNull(Host.find(ui, "Айгерим"));
        assertNotNull(Host.find(ui, "Входящий видеозвонок"));
        assertNotNull(Host.find(ui, "А"));

        Host.tap(ui, "Ответить");
        assertFalse(vibrating());
        assertNull(callNotification());
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertTrue(open.getBooleanExtra(IncomingCallManager.EX_OPEN_CALL, false));
        assertEquals("r2", open.getStringExtra(IncomingCallManager.EX_ROOM));

        MainActivity a = Host.start(open).get();
        assertNotNull(Host.find(a.getWindow().getDecorView(), "Соединение…"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        assertEquals("https://web.example/screens/call?brand=salamm&to=conv-r2&incoming=1&video=1",
                shadowOf(a.getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void recreatedActivityDoesNotReplayTheCallItWasOpenedFor() {
        call("r10", "voice");
        Intent open = new Intent(app, MainActivity.class).putExtra(IncomingCallManager.EX_OPEN_CALL, true)
                .putExtra(IncomingCallManager.EX_CONV, "conv-r10");
        ActivityController<MainActivity> c = Host.start(open);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        call("r11", "voice");
        c.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertNotNull(callNotification());
        assertNotNull(Host.find(c.get().getWindow().getDecorView(), "Ответить"));
        assertEquals("https://web.example/", shadowOf(c.get().getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void lockScreenDeclineAndBackEndTheCall() {
        call("r3", "voice");
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertNull(callNotification());

        call("r4", "voice");
        screen = Robolectric.buildActivity(IncomingCallActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        Host.tap(screen.getWindow().getDecorView(), "Отклонить");
        assertTrue(screen.isFinishing());
        assertNull(callNotification());
        assertFalse(vibrating());
    }

    @Test
    public void inAppOverlayAnswerOpensTheCallScreen() {
        MainActivity a = Host.start(null).get();
        startedActivities();
        call("r5", "voice");
        View root = a.getWindow().getDecorView();
        assertFalse(startedActivities().contains(IncomingCallActivity.class.getName()));

        Host.tap(root, "Ответить");
        assertNull(Host.find(root, "Ответить"));
        assertNotNull(Host.find(root, "Соединение…"));
        assertNull(callNotification());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals("https://web.example/screens/call?brand=salamm&to=conv-r5&incoming=1",
                shadowOf(a.getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void inAppOverlayDeclineTellsThePage() {
        MainActivity a = Host.start(null).get();
        call("r6", "voice");
        Host.tap(a.getWindow().getDecorView(), "Отклонить");
        assertTrue(shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript()
                .contains("window.__salammDeclineCall('conv-r6','r6','voice')"));
        assertNull(callNotification());
        assertNull(Host.find(a.getWindow().getDecorView(), "Отклонить"));
    }

    @Test
    public void notificationActionsDeclineAndAnswer() throws Exception {
        call("r7", "voice");
        Notification n = callNotification();
        Intent answer = shadowOf((PendingIntent) n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT))
                .getSavedIntent();
        assertEquals(MainActivity.class.getName(), answer.getComponent().getClassName());
        assertTrue(answer.getBooleanExtra(IncomingCallManager.EX_OPEN_CALL, false));

        ((PendingIntent) n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT)).send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(callNotification());
        assertFalse(vibrating());
    }

    @Test
    public void repeatPushForTheRingingRoomDoesNotRingAgain() {
        call("r8", "voice");
        call("r8", "voice");
        assertEquals(1, players.size());
        assertEquals(1, startedActivities().size());
        assertNotNull(callNotification());
    }

    @Test
    public void otherCallEventsCancelAndAnEndedRoomStaysEnded() {
        call("r9", "voice");
        Host.push("event", "call:ended", "room", "r9");
        assertNull(callNotification());
        assertFalse(vibrating());
        call("r9", "voice");
        assertNull(callNotification());
    }

    @Test
    public void callWithoutRoomShowsNoOverlay() {
        MainActivity a = Host.start(null).get();
        Host.push("kind", "call", "from_name", "Айгерим");
        assertNotNull(callNotification());
        assertNull(Host.find(a.getWindow().getDecorView(), "Ответить"));
    }
}

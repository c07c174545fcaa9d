package kz.syderia.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 and 4: chat pushes become one notification per conversation; a tap opens the chat in the page. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private ShadowNotificationManager notifications;

    @Before public void setUp() throws Exception {
        Host.prepare();
        Host.foreground(false);
        notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Notification of(String key) {
        return notifications.getNotification(8800 + Math.abs(key.hashCode() % 1000));
    }

    private static int messages(Notification n) {
        return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n).getMessages().size();
    }

    @Test
    public void backgroundPushesAddUpInOneNotificationPerConversation() {
        Host.push("kind", "message", "conversation_uuid", "chat-1", "from_name", "Данияр", "text", "Привет");
        Host.push("event", "message:new", "conversation_uuid", "chat-1", "from_name", "Данияр", "text", "Как дела?");
        assertEquals(1, notifications.size());
        assertEquals(2, messages(of("chat-1")));
    }

    @Test
    public void tapOpensTheChatAndClearsItsHistory() {
        Host.push("kind", "message", "conversation_uuid", "chat-2", "text", "Привет");
        MainActivity a = Host.start(shadowOf(of("chat-2").contentIntent).getSavedIntent()).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        String js = shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(js.contains("window.__pendingChat='chat-2'"));
        assertTrue(js.contains("window.__salammOpenChat('chat-2')"));

        Host.push("kind", "message", "conversation_uuid", "chat-2", "text", "Ещё");
        assertEquals(1, messages(of("chat-2")));
    }

    @Test
    public void foregroundPushGoesToThePushPlugin() {
        Host.foreground(true);
        PushNotificationsPlugin.staticBridge = null;
        Host.push("kind", "message", "conversation_uuid", "chat-3", "text", "Привет");
        assertEquals(0, notifications.size());
        assertEquals("chat-3", PushNotificationsPlugin.lastMessage.getData().get("conversation_uuid"));
    }

    @Test
    public void pushWithoutConversationGroupsBySender() {
        Host.push("kind", "message", "from_name", "Асель", "text", "1");
        Host.push("kind", "message", "from_name", "Асель", "text", "2");
        assertEquals(2, messages(of("Асель")));
        assertEquals("Асель", shadowOf(of("Асель").contentIntent).getSavedIntent()
                .getStringExtra(MessageNotifier.EX_OPEN_CHAT));
    }
}

package kz.syderia.app;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Обработка data-push'ей:
 *   kind='call' или event='call:*': 'call:invite' (или без event) → экран входящего вызова,
 *   прочие call-события → закрыть экран вызова.
 *   kind='message' или event='message:*' при свёрнутом приложении → своё уведомление.
 *   остальное — super.
 */
public class SalammMessagingService extends MessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            java.util.Map<String, String> data = message.getData();
            String kind = data.get("kind");
            String event = data.get("event");
            // The call check runs first, so a push matching both call and message is handled as a
            // call.
            boolean isCall = "call".equals(kind) || (event != null && event.startsWith("call:"));
            if (isCall) {
                // A call push without an event counts as an invite. Any other call event closes
                // the screen.
                if (event == null || "call:invite".equals(event)) IncomingCallManager.show(this, data);
                else IncomingCallManager.cancel(this); // прочие call-события — убрать экран вызова
                // Call pushes never reach super.
                return;
            }
            // Сообщение при свёрнутом приложении — показываем своё уведомление.
            boolean isMsg = "message".equals(kind) || (event != null && event.startsWith("message:"));
            if (isMsg && !isAppForeground()) {
                MessageNotifier.show(this, data);
                return;
            }
        } catch (Exception ignored) {}
        // Foreground messages, other pushes and any exception above all fall through to the
        // default handling.
        super.onMessageReceived(message);
    }

    // Открыто ли приложение в данный момент: процесс пакета с IMPORTANCE_FOREGROUND.
    private boolean isAppForeground() {
        try {
            android.app.ActivityManager am =
                (android.app.ActivityManager) getSystemService(android.content.Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            java.util.List<android.app.ActivityManager.RunningAppProcessInfo> procs =
                am.getRunningAppProcesses();
            if (procs == null) return false;
            String pkg = getPackageName();
            for (android.app.ActivityManager.RunningAppProcessInfo p : procs) {
                if (p.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && p.processName != null && p.processName.equals(pkg)) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }
}

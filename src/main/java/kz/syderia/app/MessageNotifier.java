package kz.syderia.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import java.util.HashMap;
import java.util.Map;

/**
 * Нативные уведомления о новых сообщениях из data-payload пуша:
 * {conversation_uuid, from_name, text}.
 *
 * Одно уведомление на диалог: id и MessagingStyle выбираются по conversation_uuid,
 * поэтому несколько пушей одного диалога обновляют одно уведомление.
 *
 * Тап → открываем MainActivity с uuid диалога в extra EX_OPEN_CHAT.
 */
public class MessageNotifier {

  /**
   * The channel id must stay the same, because importance and vibration are fixed once the channel
   * is created.
   */
  public static final String CHANNEL = "salamm_messages";
  // EX_OPEN_CHAT — ключ extra в Intent'е, который MainActivity читает в handleChatIntent.
  public static final String EX_OPEN_CHAT = "open_chat";

  // Базовый id уведомлений: id = BASE_ID + abs(conv.hashCode() % 1000).
  private static final int BASE_ID = 8800;
  // Живой MessagingStyle на conv, чтобы добавлять входящие сообщения
  // в одно уведомление на диалог.
  private static final Map<String, NotificationCompat.MessagingStyle> styles = new HashMap<>();

  public static void ensureChannel(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager)
      ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    // Creation is skipped if the channel exists, because settings the user changed would otherwise
    // be lost.
    if (nm.getNotificationChannel(CHANNEL) == null) {
      NotificationChannel ch = new NotificationChannel(
        CHANNEL, "Сообщения Salamm",
        NotificationManager.IMPORTANCE_HIGH);   // HIGH = heads-up всплывает на экране
      ch.setDescription("Новые сообщения в чатах");
      ch.enableVibration(true);
      ch.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
      nm.createNotificationChannel(ch);
    }
  }

  /** Показать уведомление по data пуша. */
  public static void show(Context ctx, Map<String, String> data) {
    ensureChannel(ctx);

    String conv = val(data, "conversation_uuid");
    // If the uuid is missing, the sender name serves as the key. The tap extra then holds a name
    // and not a uuid.
    if (conv.isEmpty()) conv = val(data, "from_name");  // fallback grouping by sender
    String from = val(data, "from_name");
    if (from.isEmpty()) from = "Salamm";
    String text = val(data, "text");
    if (text.isEmpty()) text = "Новое сообщение";

    // The remainder keeps ids in the range 8800..9799. hashCode % 1000 lies in -999..999, so abs
    // is always safe here. Different conversations can share an id, so one may replace the other's
    // notification.
    int id = BASE_ID + Math.abs(conv.hashCode() % 1000);

    // MessagingStyle = диалог; добавляем входящее сообщение в существующий
    // style для conv (если уже был показан — обновится вместо нового).
    final Person sender = new Person.Builder().setName(from).build();
    NotificationCompat.MessagingStyle style = styles.get(conv);
    if (style == null) {
      style = new NotificationCompat.MessagingStyle(new Person.Builder().setName("Вы").build());
      styles.put(conv, style);
    }
    style.addMessage(text, System.currentTimeMillis(), sender);

    Intent open = new Intent(ctx, MainActivity.class);
    open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
      | Intent.FLAG_ACTIVITY_NEW_TASK);
    open.putExtra(EX_OPEN_CHAT, conv);
    // The id doubles as the request code, so each conversation gets its own PendingIntent.
    // UPDATE_CURRENT replaces the extras of an earlier one with the same id.
    PendingIntent pi = PendingIntent.getActivity(ctx, id, open, pflags());

    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
      .setSmallIcon(android.R.drawable.stat_notify_chat)
      .setStyle(style)
      .setColor(0xFFD52B1E)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setAutoCancel(true)
      .setContentIntent(pi);

    NotificationManager nm = (NotificationManager)
      ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null) nm.notify(id, b.build());
  }

  /** Сбросить накопленную историю сообщений диалога. */
  public static void clear(String conv) {
    if (conv == null) return;
    styles.remove(conv);
  }

  static String val(Map<String, String> d, String k) {
    if (d == null) return "";
    String v = d.get(k);
    return v != null ? v : "";
  }
  /**
   * IMMUTABLE is needed when targeting API 31+, and nothing fills in this intent later.
   */
  static int pflags() {
    return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
  }
}

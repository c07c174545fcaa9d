/*
 * Holds the process-wide state of one incoming call and drives its alerts. show() records the
 * call, posts a high-priority call-style notification, starts a looping ringtone and vibration,
 * and opens a full-screen UI; cancel() clears that state, stops the alerts, dismisses the UI and
 * removes the notification. All state is static (player, vibrator, ringing room, active call, last
 * handled room), so show() and cancel() have to pair per call. The room string identifies a call:
 * a room that is already ringing is not alerted again, and a room cancelled within the last 25
 * seconds is ignored by show(). A background thread may later repost the notification with the
 * caller's picture, under the same lock that cancel() holds.
 */
package kz.syderia.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class IncomingCallManager {

    public static final String CHANNEL = "salamm_calls";
    /**
     * One fixed id, so each post replaces the same notification and cancel() removes it by this
     * id.
     */
    public static final int NOTIF_ID = 7711;

    /**
     * These keys are shared by the incoming data map and by intent extras; putExtras copies the
     * five call keys across unchanged, and EX_OPEN_CALL marks an intent meant to join the call.
     */
    public static final String EX_NAME = "from_name";
    public static final String EX_AVATAR = "from_avatar";
    public static final String EX_CONV = "conversation_uuid";
    public static final String EX_ROOM = "room";
    public static final String EX_TYPE = "call_type";
    public static final String EX_OPEN_CALL = "open_call";

    private static MediaPlayer player;
    private static Vibrator vibrator;
    /**
     * Empty or null means no call is ringing. Volatile because the avatar thread reads it on a
     * different thread from the one that writes it in show().
     */
    private static volatile String ringingRoom; // комната текущего звонка

    /** Текущий активный входящий звонок (или null). */
    public static class Active {
        public final String name, avatar, conv, room, type;
        Active(String n, String a, String c, String r, String t) {
            name = n; avatar = a; conv = c; room = r; type = t;
        }
    }
    private static Active activeCall;
    /**
     * Room and time of the last cancel(); show() uses them to drop repeat deliveries of a call
     * that has already ended.
     */
    private static String handledRoom;   // последняя завершённая комната (анти-дубль)
    private static long handledAt;

    /** Активный входящий звонок для нативного интерфейса, либо null. */
    public static Active getActive() {
        // An empty room counts as no call, so a call delivered without a room is stored by show()
        // but is not reported here.
        return (ringingRoom == null || ringingRoom.isEmpty()) ? null : activeCall;
    }

    /** Колбэк от приложения: показать/скрыть свой полноэкранный интерфейс звонка. */
    public interface UiHost {
        void showIncomingUi();
        void dismissIncomingUi();
    }
    /**
     * When set, show() asks this host to present its own UI instead of launching
     * IncomingCallActivity, and cancel() asks it to dismiss that UI.
     */
    public static UiHost uiHost;

    /**
     * Channels exist only from API 26. An existing channel is left untouched, so changing the
     * settings below does not alter a channel that a device has already created.
     */
    public static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Звонки Salamm",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Входящие звонки");
        ch.setSound(null, null); // звук ведём сами через MediaPlayer
        // Vibration is likewise played by startRinging rather than by the channel.
        ch.enableVibration(false);
        ch.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        // The system may refuse to bypass Do Not Disturb; any exception is ignored so the channel
        // is still created.
        try { ch.setBypassDnd(true); } catch (Exception ign) {}
        nm.createNotificationChannel(ch);
    }

    /** Показать полноэкранное уведомление + старт звонка. */
    public static void show(Context ctx, Map<String, String> data) {
        ensureChannel(ctx);
        // A blank or missing name falls back to a generic label; val() turns absent keys and a
        // null map into empty strings.
        final String name = val(data, EX_NAME).isEmpty() ? "Входящий звонок" : val(data, EX_NAME);
        final String room = val(data, EX_ROOM);
        final String avatar = val(data, EX_AVATAR);

        long now = System.currentTimeMillis();

        // Тот же звонок уже обработан (завершён/отклонён) в последние 25 с — не воскрешаем (анти-дубль).
        if (!room.isEmpty() && room.equals(handledRoom) && now - handledAt < 25000) {
            // Example: room "r1" is cancelled at time t; a delivery at t+10 s returns here, while
            // one at t+30 s rings again.
            return;
        }

        // Этот же звонок уже звонит — обновляем только уведомление, звук/экран не дублируем.
        final boolean dup = !room.isEmpty() && room.equals(ringingRoom) && player != null;

        // State is overwritten even for a duplicate, so the newest payload wins. A duplicate also
        // needs a live player, so if the ringtone could not be created, a repeat delivery of the
        // same room starts ringing and opens the UI again.
        ringingRoom = room;
        activeCall = new Active(name, avatar, val(data, EX_CONV), room, val(data, EX_TYPE));

        final Context app = ctx.getApplicationContext();
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The launcher icon stands in for the caller's picture until the avatar thread replaces
        // it.
        IconCompat fallback = IconCompat.createWithResource(app, R.mipmap.ic_launcher);

        // Posting also happens for duplicates, so the notification shows the latest data without
        // restarting sound or UI.
        if (nm != null) nm.notify(NOTIF_ID, buildNotif(app, data, name, fallback).build());

        if (!dup) startRinging(app);

        // Свой полноэкранный интерфейс:
        // 1) если задан uiHost — интерфейс приложения,
        // 2) иначе — системная полноэкранная Activity поверх экрана блокировки.
        if (!dup) {
            if (uiHost != null) {
                // A failing host is ignored so the call flow continues; the activity is not
                // launched as a fallback in that case.
                try { uiHost.showIncomingUi(); } catch (Exception ign) {}
            } else {
                try {
                    Intent fs = new Intent(app, IncomingCallActivity.class);
                    // NEW_TASK is needed because the start comes from the application context,
                    // which has no activity task of its own.
                    fs.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    putExtras(fs, data);
                    app.startActivity(fs);
                } catch (Exception ign) {}
            }
        }

        // Подгружаем аватар в фоне и обновляем уведомление его заменой (только пока тот же звонок).
        if (!avatar.isEmpty() && nm != null) {
            // loadCircleIcon blocks for up to its connect and read timeouts, so it runs on a
            // separate thread; the thread keeps its own copies of name, room and data.
            new Thread(new Runnable() {
                public void run() {
                    IconCompat ic = loadCircleIcon(avatar);
                    if (ic == null) return;
                    // If cancel() ran or a different room started ringing, re-posting would bring
                    // back a notification that was already closed.
                    // Checked and posted under the lock cancel() holds, so it cannot close the call in between.
                    synchronized (IncomingCallManager.class) {
                        if (!room.equals(ringingRoom)) return; // успели отклонить/закрыть — не воскрешаем
                        try { nm.notify(NOTIF_ID, buildNotif(app, data, name, ic).build()); } catch (Exception ign) {}
                    }
                }
            }).start();
        }
    }

    /**
     * Builds four PendingIntents: full screen (request code 1), accept (2), decline broadcast (3)
     * and plain open (4). Accept and open both target MainActivity and differ only in extras,
     * which do not make PendingIntents distinct, so their separate request codes keep them apart.
     */
    private static NotificationCompat.Builder buildNotif(Context ctx, Map<String, String> data,
            String name, IconCompat icon) {
        Intent full = new Intent(ctx, IncomingCallActivity.class);
        full.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        putExtras(full, data);
        PendingIntent fullPi = PendingIntent.getActivity(ctx, 1, full, pflags());

        Intent acc = new Intent(ctx, MainActivity.class);
        acc.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        acc.putExtra(EX_OPEN_CALL, true);
        putExtras(acc, data);
        PendingIntent accPi = PendingIntent.getActivity(ctx, 2, acc, pflags());

        // Обычный тап — просто открываем приложение, БЕЗ автоподключения к звонку.
        Intent open = new Intent(ctx, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        putExtras(open, data);
        PendingIntent openPi = PendingIntent.getActivity(ctx, 4, open, pflags());

        // Decline goes to CallActionReceiver as a broadcast with action DECLINE, carrying the same
        // five extras as the other intents.
        Intent dec = new Intent(ctx, CallActionReceiver.class).setAction("DECLINE");
        putExtras(dec, data);
        PendingIntent decPi = PendingIntent.getBroadcast(ctx, 3, dec, pflags());

        Person caller = new Person.Builder().setName(name).setIcon(icon).build();

        // CallStyle supplies the decline and answer buttons, wired to decPi and accPi; the
        // full-screen intent and the content intent are set separately below.
        NotificationCompat.CallStyle style = NotificationCompat.CallStyle.forIncomingCall(caller, decPi, accPi);

        // Тап по уведомлению = просто открыть приложение (авто-подключения нет).
        return new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setStyle(style)
                .setColor(0xFFD52B1E)
                .setColorized(true)
                .setContentText("video".equals(val(data, EX_TYPE)) ? "Входящий видеозвонок Salamm"
                        : "Входящий звонок Salamm")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setAutoCancel(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(openPi)
                .setFullScreenIntent(fullPi, true);
    }

    /**
     * Values starting with http are used as given; others are treated as paths and prefixed with a
     * fixed host. Connect and read each time out after 4 s, and any failure, including a body that
     * does not decode, returns null so the caller keeps its fallback icon.
     */
    private static IconCompat loadCircleIcon(String avatar) {
        HttpURLConnection c = null;
        try {
            String url = avatar.startsWith("http") ? avatar : "https://app-host.example" + avatar;
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(4000);
            c.setReadTimeout(4000);
            c.setInstanceFollowRedirects(true);
            Bitmap bmp = BitmapFactory.decodeStream(c.getInputStream());
            if (bmp == null) return null;
            return IconCompat.createWithBitmap(circleCrop(bmp));
        } catch (Exception ignored) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    /**
     * Crops the centred square and paints it as a circle. Example: a 300x200 bitmap gives size
     * 200, x 50 and y 0; the 200x200 square is drawn as a circle of radius 100 on a transparent
     * ARGB_8888 bitmap, so the corners stay transparent.
     */
    private static Bitmap circleCrop(Bitmap src) {
        int size = Math.min(src.getWidth(), src.getHeight());
        int x = (src.getWidth() - size) / 2;
        int y = (src.getHeight() - size) / 2;
        Bitmap sq = Bitmap.createBitmap(src, x, y, size, size);
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new BitmapShader(sq, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float r = size / 2f;
        c.drawCircle(r, r, r, p);
        return out;
    }

    /**
     * A player is created only when none exists, so repeated calls do not stack ringtones, while
     * vibration is restarted on each call. If create() returns null the call goes on without
     * sound.
     */
    public static void startRinging(Context ctx) {
        try {
            if (player == null) {
                // The attributes go in before create() prepares the player; set later they are ignored.
                player = MediaPlayer.create(ctx, R.raw.salamm_ring, new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build(), AudioManager.AUDIO_SESSION_ID_GENERATE);
                if (player != null) {
                    player.setLooping(true);
                    player.start();
                }
            }
        } catch (Exception ignored) {}
        try {
            vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // The pattern waits 0 ms, vibrates for 700 ms and pauses for 900 ms; repeat index
                // 0 loops it from the start until stopRinging cancels it.
                long[] pat = new long[]{0, 700, 900};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pat, 0));
                } else {
                    vibrator.vibrate(pat, 0);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Releasing the player and nulling it lets the next startRinging build a fresh one; a null
     * player is also what makes show() treat a same-room delivery as new.
     */
    public static void stopRinging() {
        try {
            if (player != null) { player.stop(); player.release(); player = null; }
        } catch (Exception ignored) {}
        try {
            if (vibrator != null) { vibrator.cancel(); vibrator = null; }
        } catch (Exception ignored) {}
    }

    /**
     * Synchronized with the avatar thread's check-and-post, so once this returns no late avatar
     * post can bring the notification back. The ringing room is remembered before it is cleared,
     * which show() relies on to suppress repeat deliveries for 25 s.
     */
    public static synchronized void cancel(Context ctx) {
        // Запомним, что этот звонок закрыт — лже-уведомление от отложенного отмены не воскресит экран.
        if (ringingRoom != null && !ringingRoom.isEmpty()) {
            handledRoom = ringingRoom;
            handledAt = System.currentTimeMillis();
        }
        ringingRoom = null;
        activeCall = null;
        stopRinging();
        try { if (uiHost != null) uiHost.dismissIncomingUi(); } catch (Exception ign) {}
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF_ID);
        } catch (Exception ignored) {}
    }

    /**
     * Writes all five keys, with empty strings for missing values, so intents built here carry no
     * null call extras.
     */
    static void putExtras(Intent i, Map<String, String> d) {
        i.putExtra(EX_NAME, val(d, EX_NAME));
        i.putExtra(EX_AVATAR, val(d, EX_AVATAR));
        i.putExtra(EX_CONV, val(d, EX_CONV));
        i.putExtra(EX_ROOM, val(d, EX_ROOM));
        i.putExtra(EX_TYPE, val(d, EX_TYPE));
    }

    static String val(Map<String, String> d, String k) {
        if (d == null) return "";
        String v = d.get(k);
        return v != null ? v : "";
    }

    /**
     * Android 12 and later require an explicit mutability flag on PendingIntents; UPDATE_CURRENT
     * replaces the extras of an existing matching PendingIntent on each post.
     */
    static int pflags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}

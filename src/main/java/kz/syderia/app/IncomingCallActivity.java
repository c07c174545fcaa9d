/*
 * Full-screen incoming-call screen that can appear over the lock screen and wake the display.
 * onCreate reads the caller and call details from the launching intent's extras, using keys from
 * IncomingCallManager, and hands the whole layout to IncomingCallView.build together with a
 * listener. Accepting stops ringing, clears the call state and notification, and reopens
 * MainActivity with the open-call flag plus the conversation, room and type. Declining, including
 * the back button, only clears the call and closes the screen.
 */
package kz.syderia.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

public class IncomingCallActivity extends Activity {

    private String name, avatar, conv, room, type;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        // ВАЖНО: поверх экрана блокировки и включить экран.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km != null) {
                // Asks the system to lift the keyguard with no result callback; any exception is
                // swallowed so the call screen still opens over the lock.
                try { km.requestDismissKeyguard(this, null); } catch (Exception ignored) {}
            }
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        // Applied on every API level, outside the branch, so the display stays lit for as long as
        // this screen is up.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Missing extras leave these fields null; name and type go to the view as they are, and
        // conv, room and type are forwarded on accept.
        name   = getIntent().getStringExtra(IncomingCallManager.EX_NAME);
        avatar = getIntent().getStringExtra(IncomingCallManager.EX_AVATAR);
        conv   = getIntent().getStringExtra(IncomingCallManager.EX_CONV);
        room   = getIntent().getStringExtra(IncomingCallManager.EX_ROOM);
        type   = getIntent().getStringExtra(IncomingCallManager.EX_TYPE);

        // ВЕСЬ интерфейс (фон, аватар, кнопки, анимации) — в общем IncomingCallView.
        View ui = IncomingCallView.build(this, name, avatar, type, new IncomingCallView.Listener() {
            @Override public void onAccept() { accept(); }
            @Override public void onDecline() { decline(); }
        });
        setContentView(ui);
    }

    /**
     * Ringing is stopped before cancel(), which also stops it, records the room as handled, clears
     * the active call and removes the notification, so MainActivity starts with no ringtone
     * playing. CLEAR_TOP with SINGLE_TOP lets an existing MainActivity instance receive this
     * intent instead of a new copy being stacked.
     */
    private void accept() {
        IncomingCallManager.stopRinging();
        IncomingCallManager.cancel(this);
        // Открываем приложение с флагом open_call и данными звонка.
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        open.putExtra(IncomingCallManager.EX_OPEN_CALL, true);
        open.putExtra(IncomingCallManager.EX_CONV, conv);
        open.putExtra(IncomingCallManager.EX_ROOM, room);
        open.putExtra(IncomingCallManager.EX_TYPE, type);
        startActivity(open);
        finish();
    }

    private void decline() {
        IncomingCallManager.cancel(this);
        finish();
    }

    /**
     * Back is treated as a decline, so leaving the screen this way also closes the call state and
     * notification.
     */
    @Override public void onBackPressed() { decline(); }
}

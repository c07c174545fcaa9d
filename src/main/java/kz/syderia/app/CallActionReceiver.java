package kz.syderia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Кнопка «Отклонить» в уведомлении о звонке (action DECLINE из IncomingCallManager):
 * завершаем звонок — звук стихает, уведомление 7711 убирается, комната считается обработанной.
 */
public class CallActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent != null && "DECLINE".equals(intent.getAction())) {
            IncomingCallManager.cancel(ctx);
        }
    }
}

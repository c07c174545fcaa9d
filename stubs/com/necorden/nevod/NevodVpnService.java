/*
 * STAND-IN for the Nevod VPN client, which no package registry serves. A real tunnel is device work,
 * so this opens none: it keeps only what the app uses (see README.md, "Stand-ins").
 * CONNECT (extra "auto": the page's paths JSON) goes to the foreground, marks itself active and
 * reports onVpnConnected with the country that the first path names; DISCONNECT reports
 * onVpnDisconnected and stops. Reports are VPN_EVENT broadcasts to this app's package only.
 */
package com.necorden.nevod;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public class NevodVpnService extends VpnService {

    public static final String ACTION_CONNECT = "com.necorden.nevod.action.CONNECT";
    public static final String ACTION_DISCONNECT = "com.necorden.nevod.action.DISCONNECT";
    public static final String VPN_EVENT = "com.necorden.nevod.VPN_EVENT";
    private static final String CHANNEL = "nevod_vpn";
    private static final int NOTIF_ID = 4711;

    private static volatile boolean active;
    private String country = "";

    /** True between a connect and a disconnect. */
    public static boolean active() {
        return active;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_CONNECT.equals(action)) {
            startForeground(NOTIF_ID, notification());
            country = firstCountry(intent.getStringExtra("auto"));
            active = true;
            report("onVpnConnected");
        } else if (ACTION_DISCONNECT.equals(action)) {
            active = false;
            report("onVpnDisconnected");
            stopForeground(true);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void report(String event) {
        sendBroadcast(new Intent(VPN_EVENT).setPackage(getPackageName())
                .putExtra("event", event).putExtra("country", country));
    }

    /** The "country" of the first path in the paths JSON array, or "" when it names none. */
    private static String firstCountry(String auto) {
        try {
            JSONObject first = new JSONArray(auto).optJSONObject(0);
            return first != null ? first.optString("country", "") : "";
        } catch (Exception e) {
            return "";
        }
    }

    private Notification notification() {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "VPN",
                    NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        return b.setSmallIcon(getResources().getIdentifier("ic_stat_vpn", "drawable", getPackageName()))
                .setContentTitle("VPN")
                .setOngoing(true)
                .build();
    }
}

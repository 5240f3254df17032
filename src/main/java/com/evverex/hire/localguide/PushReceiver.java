package com.evverex.hire.localguide;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.rapi.Rapi;

/**
 * Receives the push service's broadcasts: a new registration token goes to the server; a message
 * becomes the local "pushReceived" broadcast that BaseActivity handles, or a notification that
 * opens StartingSplash with the "inbox" extra when the app has no screen.
 */
public class PushReceiver extends BroadcastReceiver {

    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String CHANNEL = "messages";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (REGISTRATION.equals(intent.getAction())) {
            final String token = intent.getStringExtra("registration_id");
            if (token != null) {
                new Thread(() -> Rapi.sendPushToken(token)).start();
            }
            return;
        }

        // The fields BaseActivity.handlePushMessage reads.
        ObjectNode data = Constants.objectMapper.createObjectNode();
        for (String key : new String[]{"t", "id", "message", "inbox"}) {
            String value = intent.getStringExtra(key);
            if (value != null) {
                data.put(key, value);
            }
        }

        if (MyApplication.getApplication().appDeath) {
            notify(context, data);
        } else {
            Intent push = new Intent(Constants.Push.pushReceived);
            push.putExtra("data", data.toString());
            MyApplication.getBroadcastManager().sendBroadcast(push);
        }
    }

    private void notify(Context context, ObjectNode data) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.notificationChannel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, StartingSplash.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String inbox = data.path("inbox").asText(null);
        if (inbox != null) {
            open.putExtra("inbox", inbox);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String text = "1".equals(data.path("t").asText()) ? data.path("message").asText()
                : context.getString(R.string.newMessageReceived);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}

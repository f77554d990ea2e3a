package com.veldaria.vint.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.veldaria.vint.R;
import com.veldaria.vint.activities.UpcomingActivitiesActivity;
import com.veldaria.vint.config.BusProvider;
import com.veldaria.vint.events.UpdateDataEvent;
import com.veldaria.vint.receivers.GcmBroadcastReceiver;
import com.squareup.otto.Bus;

/**
* This {@code IntentService} does the actual handling of the GCM message.
* {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver} holds a partial wake lock for
* this service while the service does its work. When the service is finished, it calls
* {@code completeWakefulIntent()} to release the wake lock.
*/

public class GcmIntentService extends IntentService {
    public static final int DEFAULT_NOTIFICATION_ID = 1;

    NotificationCompat.Builder builder;
    Context context;
    Bus bus;

    public GcmIntentService() {
        super("GcmIntentService");
        bus = BusProvider.getInstance();
    }

    private NotificationManager mNotificationManager;

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        final String messageType = gcm.getMessageType(intent);

        if (extras != null && !extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM will be
             * extended in the future with new message types, just ignore any message types you're
             * not interested in, or that you don't recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // ignored

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // ignored

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                sendNotification(extras);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
    * Put the message into a notification and post it.
    */
    private void sendNotification(Bundle extras) {
        int notificationId = DEFAULT_NOTIFICATION_ID;

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        final Intent intent = new Intent(this, UpcomingActivitiesActivity.class);
        intent.putExtra("fromGcm", true);

        final String url = extras.getString("u");
        if(url != null) {
            intent.setData(Uri.parse(url));
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    bus.post(new UpdateDataEvent());
                }
            });

            try{
                notificationId = Integer.parseInt(intent.getData().getLastPathSegment());
            } catch(final NumberFormatException notANumber){}
        }

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_ONE_SHOT);

        String mNotificationText = extras.getString("message");
        if(mNotificationText == null) { mNotificationText = extras.getString("mp_message"); }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notify_logo)
                .setContentTitle("Vint")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(mNotificationText))
                .setAutoCancel(true)
                .setContentText(mNotificationText)
                .setTicker(mNotificationText);

        mBuilder.setContentIntent(contentIntent);

        mNotificationManager.notify(notificationId, mBuilder.build());
    }
}

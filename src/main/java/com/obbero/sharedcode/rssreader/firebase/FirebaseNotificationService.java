/*
 * Turns incoming Firebase Cloud Messaging data messages into a system notification whose tap opens
 * MainActivity with the message's url and subject. onMessageReceived reads the url, subject and
 * title keys and passes them to createNotification. That method builds the tap intent, registers
 * the channel and posts the notification, with a small icon chosen by the app_subject resource. A
 * message without a data payload posts nothing.
 */
package com.obbero.sharedcode.rssreader.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.obbero.sharedcode.R;
import com.obbero.sharedcode.rssreader.fragments.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseNotificationService extends FirebaseMessagingService{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String url = null;
        String subject = null;
        String title = null;
        // A missing key comes through as null and is passed on as it is to the intent extras and
        // the notification text.
        if (remoteMessage.getData().size() > 0) {
            url = remoteMessage.getData().get("url");
            subject = remoteMessage.getData().get("subject");
            title = remoteMessage.getData().get("title");

            Log.d("Push received", "url: "+url + " subject: "+subject + " title: "+title);
            createNotification(url,subject,title);
        }
    }

    private void createNotification(String url, String subject, String title){
        Intent resultIntent = new Intent(this, MainActivity.class);
        // A fresh action per notification stops PendingIntent.getActivity, which uses request code
        // 0 every time, from matching an earlier intent and reusing its extras, so each tap
        // carries this message's url.
        resultIntent.setAction(Long.toString(System.currentTimeMillis()));
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra("url", url);
        resultIntent.putExtra("subject", subject);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Since android Oreo notification channel is needed.
        NotificationChannel channel = new NotificationChannel("fcm_default_channel",
                "channel_title",
                NotificationManager.IMPORTANCE_HIGH);

        // The channel id has to match the one given to the builder below; registering an id that
        // already exists does not create a second channel.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "fcm_default_channel")
                .setContentTitle(subject)
                .setContentText(title)
                .setAutoCancel(true)
                .setLights(Color.BLUE, 1000, 300)
                .setSound(notificationSound)
                .setContentIntent(resultPendingIntent);
        // The icon follows app_subject: football, basketball and baseball each use their own
        // drawable, and crypto uses the news icon.
        if(getResources().getString(R.string.app_subject).equals("football")) {
            notification.setSmallIcon(R.drawable.football);
        }
        if(getResources().getString(R.string.app_subject).equals("basketball")) {
            notification.setSmallIcon(R.drawable.basketball);
        }
        if(getResources().getString(R.string.app_subject).equals("baseball")) {
            notification.setSmallIcon(R.drawable.baseball);
        }
        if(getResources().getString(R.string.app_subject).equals("crypto")) {
            notification.setSmallIcon(R.drawable.news_icon);
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(
                new NotificationChannel("fcm_default_channel", "Channel human readable title",
                        NotificationManager.IMPORTANCE_DEFAULT));
        // With the fixed id 0, each new message replaces the previous notification instead of
        // adding another.
        notificationManager.notify(0 /* ID of notification */, notification.build());
    }
}

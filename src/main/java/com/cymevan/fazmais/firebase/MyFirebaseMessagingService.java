/*
 * Receives Firebase Cloud Messaging callbacks and turns each incoming notification payload into a
 * system notification. onMessageReceived filters out data-only messages and hands the rest to
 * showNotification. showNotification builds an expanded-text notification that opens
 * SplashScreenActivity when tapped. On Android O and later it registers the channel before
 * posting. Token refreshes are only logged.
 */
package com.cymevan.fazmais.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cymevan.fazmais.R;
import com.cymevan.fazmais.activities.SplashScreenActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static String TAG = MyFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.e("NEW_TOKEN", "Token refreshed");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // A data-only message has no notification part to show.
        if (message.getNotification() != null)
            showNotification(message.getNotification());

        Log.e(TAG, "onMessageReceived");
    }


    /**
     * Public and callable directly, but it expects a non-null Notification, because it reads the
     * title and body straight off the argument.
     */
    public void showNotification(RemoteMessage.Notification message) {

        String title = message.getTitle();
        String messageBody = message.getBody();

        Log.d("CYMEVAN", "Titulo da mensagem: " + title);
        Log.d("CYMEVAN", "Mensagem: " + messageBody);

        // The builder's channel id must match the channel created below on Android O and later, or
        // the notification is dropped there.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                this.getString(R.string.default_notification_channel_id));
        Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);

        // CLEAR_TOP removes any activities above an existing SplashScreenActivity, and SINGLE_TOP
        // reuses that instance instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 is shared by every notification. FLAG_CANCEL_CURRENT cancels the earlier
        // PendingIntent, so only the newest tap target stays live.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        MyFirebaseMessagingService.this,
                        0,
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

        // BigTextStyle lets the expanded notification show the whole body, where setContentText
        // alone shows one truncated line.
        NotificationCompat.BigTextStyle messageStile = new NotificationCompat.BigTextStyle();
        messageStile.bigText(messageBody);
        messageStile.setBigContentTitle(title);

        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_cymevan_logo_white_background);
        builder.setContentTitle(title);
        builder.setContentText(messageBody);
        builder.setAutoCancel(true);
        builder.setStyle(messageStile);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // This replaces the icon set above, so the white-background drawable is used only below
        // Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_cymevan_logo_transparent);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id doubles as its visible name. Creating a channel whose id already
            // exists does not replace it, so calling this on every message is harmless.
            NotificationChannel notificationChannel = new NotificationChannel(
                    this.getString(R.string.default_notification_channel_id),
                    this.getString(R.string.default_notification_channel_id),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The fixed id 0 means each new notification replaces the previous one rather than adding
        // to the shade.
        notificationManager.notify(0, builder.build());

        Log.d("CYMEVAN", "Notificação enviada");
    }

}

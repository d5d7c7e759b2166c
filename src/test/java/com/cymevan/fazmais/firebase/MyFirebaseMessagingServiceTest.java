/*
 * Builds MyFirebaseMessagingService in Robolectric and hands onMessageReceived a RemoteMessage
 * made from a Bundle of Firebase's message keys. A message with a notification part must post
 * notification 0 on the app's default channel and create that channel. It must also carry the
 * title and body in both the normal and the expanded views, and a content intent that starts
 * SplashScreenActivity. A message holding only data must post nothing.
 */
package com.cymevan.fazmais.firebase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.cymevan.fazmais.R;
import com.cymevan.fazmais.Ui;
import com.cymevan.fazmais.activities.SplashScreenActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message becomes a notification that opens the start screen. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void pushMessagePostsNotificationOpeningTheStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Bundle data = new Bundle();
        data.putString("from", "123456");
        // The gcm.notification keys give the RemoteMessage its notification part; the second
        // message lacks them and so has nothing to show.
        data.putString("gcm.notification.title", "Novas cargas");
        data.putString("gcm.notification.body", "Atualize a interface");
        data.putString("gcm.n.e", "1");

        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is the id the service posts under, so the manager holds the notification there.
        Notification notification = shadowOf(manager).getNotification(0);
        String channel = app.getString(R.string.default_notification_channel_id);
        assertEquals(channel, notification.getChannelId());
        // The channel must exist on the manager, not just be named on the notification, since
        // Android 8 and later do not show notifications on a channel that was never created.
        assertNotNull(manager.getNotificationChannel(channel));
        assertEquals("Novas cargas", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Atualize a interface", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The expanded view: the title as its title, the body as its text.
        assertEquals("Novas cargas", notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals("Atualize a interface", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        notification.contentIntent.send();
        // Sending the PendingIntent starts an activity, and nextStarted is given
        // SplashScreenActivity as the one expected.
        Ui.nextStarted(SplashScreenActivity.class);

        // A data-only message shows nothing.
        manager.cancelAll();
        Bundle dataOnly = new Bundle();
        dataOnly.putString("from", "123456");
        dataOnly.putString("cargas", "novas");
        service.onMessageReceived(new RemoteMessage(dataOnly));
        assertEquals(0, shadowOf(manager).size());
    }
}

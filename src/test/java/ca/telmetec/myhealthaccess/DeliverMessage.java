/*
 * Builds the service through Robolectric and calls onMessageReceived directly with a data-only
 * RemoteMessage, so the service's own handling decides what gets posted. The test then lists what
 * the application's NotificationManager holds. The other tests reuse deliver to push their
 * messages down the same path.
 */
package ca.telmetec.myhealthaccess;

import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import ca.telmetec.myhealthaccess.Service.MyFirebaseMessagingService;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The start (see README): plays Firebase's part under Robolectric, delivering one message from
 * -Ddata="key=value,..." to MyFirebaseMessagingService and printing each notification then showing.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliverMessage {

    public static void deliver(Map<String, String> data) {
        // attached to the app, as Firebase holds it when a message arrives
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).get();
        service.onMessageReceived(new RemoteMessage.Builder("myhealthaccess@fcm.googleapis.com")
                .setData(data)
                .build());
    }

    @Test
    public void deliverFromCommandLine() {
        Map<String, String> data = new HashMap<>();
        // For example, -Ddata="title=Hi, body=a=b" splits into "title=Hi" and " body=a=b". The
        // limit of 2 keeps "a=b" whole as the value, and trimming turns the key " body" into
        // "body", while values keep their spaces. Values therefore cannot contain commas. With no
        // property, the single empty piece has no "=" and is skipped, so an empty map is
        // delivered.
        for (String pair : System.getProperty("data", "").split(",")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                data.put(keyValue[0].trim(), keyValue[1]);
            }
        }
        deliver(data);

        NotificationManager notificationManager =
                RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (StatusBarNotification shown : notificationManager.getActiveNotifications()) {
            Notification notification = shown.getNotification();
            String line = "notification " + shown.getId() + " channel " + notification.getChannelId() + ": "
                    + notification.extras.get(Notification.EXTRA_TITLE) + " | "
                    + notification.extras.get(Notification.EXTRA_TEXT);
            // The null check sits in the loop condition because a notification without actions has
            // a null array.
            for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
                line += " [" + notification.actions[i].title + "]";
            }
            System.out.println(line);
        }
    }
}

/*
 * Feeds data-only messages through DeliverMessage and reads back what MyFirebaseMessagingService
 * posted: notification ids, channels, texts and the intents saved in each PendingIntent. A message
 * without notification_type becomes notification 3 on channel "2". A VOIP call becomes
 * notification 2 on channel "1", with Decline and Answer on an unlocked device, or notification 1
 * opening the call screen on a locked one. A PUSH of type CANCEL_CALL posts nothing and starts
 * CallService. A VOIP message with cancel_call posts and records nothing.
 */
package ca.telmetec.myhealthaccess.Service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import ca.telmetec.myhealthaccess.DeliverMessage;
import ca.telmetec.myhealthaccess.IncomingCallActivity;
import ca.telmetec.myhealthaccess.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * CALL is shared with CallServiceTest. Its launch_url_v2 becomes the LINK extra and its
     * session_id s1 is the session a decline signals. Map.of is immutable, so tests copy it into a
     * HashMap before changing a field.
     */
    static final Map<String, String> CALL = Map.of("notification_type", "VOIP", "handle", "Dr Ames",
            "launch_url_v2", "https://example.org/call", "api_key", "key", "session_id", "s1", "token", "t");

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    @Before
    public void setUp() {
        // Recorded calls live in CallService's static callManager across tests in one process, so
        // a leftover call would change the counts checked below.
        CallService.callManager.removeAllCalls();
    }

    /**
     * The saved intent is the one the PendingIntent was built from, which shows where a tap would
     * lead.
     */
    private static Intent saved(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    @Test
    public void genericPushOpensItsLinkInMainActivity() {
        DeliverMessage.deliver(Map.of("title", "Results", "body", "Tap to view",
                "subtitle", "Lab", "launch_url_v2", "https://example.org/results"));

        Notification notification = notifications.getNotification(3);
        assertEquals("2", notification.getChannelId());
        assertEquals("Results|Tap to view|Lab", notification.extras.getString(Notification.EXTRA_TITLE) + "|"
                + notification.extras.getString(Notification.EXTRA_TEXT) + "|"
                + notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        Intent open = saved(notification.contentIntent);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://example.org/results", open.getStringExtra(MainActivity.INTENT_PARAM.LINK.name()));
        // Both channels exist after a single generic message, so the call channel is created even
        // when nothing is posted on it.
        assertEquals("Notifications", manager.getNotificationChannel("2").getName());
        assertEquals("Telehealth calls", manager.getNotificationChannel("1").getName());
    }

    @Test
    public void cancelCallPushStartsTheProviderDecline() {
        DeliverMessage.deliver(Map.of("notification_type", "PUSH", "type", "CANCEL_CALL"));

        assertEquals(0, notifications.size());
        // The cancel reaches the service as DECLINE, with no notification of its own.
        assertEquals(CallService.ACTION.DECLINE.name(), shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void callOnUnlockedDeviceOffersDeclineAndAnswer() {
        DeliverMessage.deliver(CALL);

        Notification notification = notifications.getNotification(2);
        assertEquals("1", notification.getChannelId());
        assertEquals("Incoming call from Dr Ames", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Decline", notification.actions[0].title);
        assertEquals(CallService.ACTION.DECLINE_INITIATED_BY_PATIENT.name(),
                saved(notification.actions[0].actionIntent).getAction());
        assertEquals("Answer", notification.actions[1].title);
        Intent answer = saved(notification.actions[1].actionIntent);
        assertEquals(CallService.ACTION.ANSWER.name(), answer.getAction());
        assertEquals("https://example.org/call", answer.getStringExtra(CallService.INTENT_PARAM.LINK.name()));
        assertEquals(IncomingCallActivity.class.getName(),
                saved(notification.fullScreenIntent).getComponent().getClassName());
        assertEquals(1, CallService.callManager.getCalls().size());
    }

    @Test
    public void callOnLockedDeviceOpensTheIncomingCallScreen() {
        // Marking the device locked switches the service to its single-notification path, which
        // uses id 1.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceLocked(true);

        DeliverMessage.deliver(CALL);

        assertEquals(1, notifications.size());
        Notification notification = notifications.getNotification(1);
        // On a locked device, tapping the notification and the full-screen launch share one
        // PendingIntent to IncomingCallActivity, carrying both link and handle.
        assertEquals(notification.contentIntent, notification.fullScreenIntent);
        Intent open = saved(notification.fullScreenIntent);
        assertEquals(IncomingCallActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://example.org/call", open.getStringExtra(IncomingCallActivity.INTENT_PARAM.LINK.name()));
        assertEquals("Dr Ames", open.getStringExtra(IncomingCallActivity.INTENT_PARAM.HANDLE.name()));
    }

    @Test
    public void cancelledCallIsNeitherShownNorRecorded() {
        DeliverMessage.deliver(Map.of("notification_type", "VOIP", "cancel_call", "true"));

        assertEquals(0, notifications.size());
        assertEquals(0, CallService.callManager.getCalls().size());
    }
}

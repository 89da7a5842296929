/*
 * Checks CallService's answer and decline paths end to end. DeliverMessage records a call and
 * posts its notification, and then the notification's action intent, or the one the push started,
 * is run in a freshly built CallService. The static callManager is shared by every test in the
 * process, so setUp empties it first. Log lines under "OpenTok" and "OpenTokTelehealthClient" show
 * which session was signalled and which was left.
 */
package ca.telmetec.myhealthaccess.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import ca.telmetec.myhealthaccess.DeliverMessage;
import ca.telmetec.myhealthaccess.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() {
        CallService.callManager.removeAllCalls();
    }

    /** Presses the ringing call notification's action: 0 Decline, 1 Answer. */
    private void press(int action) {
        // Notification id 2 is the ringing call on an unlocked device. Starting the intent saved
        // in the chosen action's PendingIntent reproduces what a press would deliver.
        start(shadowOf(shadowOf(manager).getNotification(2).actions[action].actionIntent).getSavedIntent());
    }

    public static void start(Intent intent) {
        Robolectric.buildService(CallService.class, intent).create().startCommand(0, 1);
        // Idling the main looper runs the connect and disconnect work that the session posts, so
        // the signal and disconnect logs exist before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private void assertNotificationsCancelledAndCallClosed() {
        assertEquals(0, shadowOf(manager).size());
        // Index 0 is the first broadcast the app sent during the test.
        assertEquals("CANCEL_CALL", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void answerOpensTheCallLinkInMainActivity() {
        DeliverMessage.deliver(MyFirebaseMessagingServiceTest.CALL);

        press(1);

        assertEquals(0, shadowOf(manager).size());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://example.org/call", opened.getStringExtra(MainActivity.INTENT_PARAM.LINK.name()));
    }

    @Test
    public void patientDeclineSignalsTheRecordedSessionAndLeavesIt() {
        DeliverMessage.deliver(MyFirebaseMessagingServiceTest.CALL);

        press(0);

        assertNotificationsCancelledAndCallClosed();
        assertEquals(List.of("signal session=s1 type=callDeclined data="), logs("OpenTok"));
        assertTrue(logs("OpenTokTelehealthClient").contains("Disconnected from session s1"));
        assertEquals(0, CallService.callManager.getCalls().size());
    }

    @Test
    public void providerCancelSendsNoSignal() {
        DeliverMessage.deliver(MyFirebaseMessagingServiceTest.CALL);
        DeliverMessage.deliver(Map.of("notification_type", "PUSH", "type", "CANCEL_CALL"));

        // The cancel push only recorded a start of CallService with DECLINE, and running that
        // intent here is what performs the cancel.
        start(shadowOf(app).getNextStartedService());

        assertNotificationsCancelledAndCallClosed();
        assertEquals(List.of(), logs("OpenTok"));
    }

    @Test
    public void callWithoutTokenFailsToJoinAndSendsNoSignal() {
        Map<String, String> call = new HashMap<>(MyFirebaseMessagingServiceTest.CALL);
        call.remove("token");
        DeliverMessage.deliver(call);

        press(0);

        // A call without a token fails to join, so the join callback gets false and no signal is
        // logged.
        assertEquals(List.of(), logs("OpenTok"));
    }

    @Test
    public void stickyRestartWithoutIntentStaysSticky() {
        // Android passes a null intent when it restarts a sticky service, and the service must
        // keep returning START_STICKY then.
        assertEquals(CallService.START_STICKY,
                Robolectric.buildService(CallService.class).create().get().onStartCommand(null, 0, 1));
    }

    @Test
    public void newerCallReplacesTheOlderRecord() {
        DeliverMessage.deliver(MyFirebaseMessagingServiceTest.CALL);
        Map<String, String> newer = new HashMap<>(MyFirebaseMessagingServiceTest.CALL);
        newer.put("session_id", "s2");
        DeliverMessage.deliver(newer);

        press(0);

        // After deliveries for s1 and then s2, the single signal goes to s2, so the newer record
        // replaced the older one rather than joining it.
        assertEquals(List.of("signal session=s2 type=callDeclined data="), logs("OpenTok"));
    }
}

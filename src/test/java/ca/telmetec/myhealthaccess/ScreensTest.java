/*
 * Drives IncomingCallActivity and MainActivity under Robolectric with the same extras their real
 * senders use. It then checks what each screen shows and which service intent a button press
 * started. The cancel test goes through CallServiceTest.start, so it covers the broadcast from the
 * service to the screen's receiver, and it then checks that destroying the screen leaves no
 * receiver registered.
 */
package ca.telmetec.myhealthaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import ca.telmetec.myhealthaccess.Service.CallService;
import ca.telmetec.myhealthaccess.Service.CallServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent call(String handle, String link) {
        return new Intent(app, IncomingCallActivity.class)
                .putExtra(IncomingCallActivity.INTENT_PARAM.HANDLE.name(), handle)
                .putExtra(IncomingCallActivity.INTENT_PARAM.LINK.name(), link);
    }

    private ActivityController<IncomingCallActivity> open(String handle, String link) {
        // setup() runs the activity through create and resume, so the views are bound and the
        // receiver registered before any click.
        return Robolectric.buildActivity(IncomingCallActivity.class, call(handle, link)).setup();
    }

    @Test
    public void mainScreenLoadsItsLink() {
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra(MainActivity.INTENT_PARAM.LINK.name(), "https://example.org/visit");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        WebView webView = activity.findViewById(R.id.web_view);
        // The shadow only records the URL passed to loadUrl.
        assertEquals("https://example.org/visit", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void answerStartsCallServiceWithTheNewestCallsLink() {
        ActivityController<IncomingCallActivity> controller = open("Dr Ames", "https://example.org/call/1");
        IncomingCallActivity activity = controller.get();
        TextView caller = activity.findViewById(R.id.caller_text);
        assertEquals("Incoming call from Dr Ames", caller.getText().toString());

        // newIntent goes through onNewIntent on the same activity, so the TextView fetched above
        // must now show the second caller.
        controller.newIntent(call("Dr Brook", "https://example.org/call/2"));
        assertEquals("Incoming call from Dr Brook", caller.getText().toString());

        activity.findViewById(R.id.answer_button).performClick();

        // The answer click is the only service start here. Its link must be call/2, which shows
        // that the click reads the current intent rather than the one the screen opened with.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallService.ACTION.ANSWER.name(), started.getAction());
        assertEquals("https://example.org/call/2", started.getStringExtra(CallService.INTENT_PARAM.LINK.name()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void declineStartsCallServiceAsThePatients() {
        IncomingCallActivity activity = open("Dr Ames", "https://example.org/call/1").get();

        activity.findViewById(R.id.decline_button).performClick();

        assertEquals(CallService.ACTION.DECLINE_INITIATED_BY_PATIENT.name(),
                shadowOf(app).getNextStartedService().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closesWhenTheCallIsCancelled() {
        ActivityController<IncomingCallActivity> controller = open("Dr Ames", "https://example.org/call/1");

        // The screen is closed by the service's broadcast on DECLINE, not by any click on the
        // screen.
        CallServiceTest.start(new Intent(app, CallService.class).setAction(CallService.ACTION.DECLINE.name()));

        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // The list is empty only if onDestroy unregistered the receiver added in onCreate.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}

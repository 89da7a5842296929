/*
 * Shows the caller named in the HANDLE extra and hands the call to CallService. Answer passes on
 * the LINK extra, Decline sends a patient decline, and the screen closes itself either way. A
 * receiver that onCreate registers and onDestroy unregisters closes the screen when a CANCEL_CALL
 * broadcast arrives. onNewIntent swaps in a newer call's extras, so the caller text and the link
 * that Answer sends both follow the latest call.
 */
package ca.telmetec.myhealthaccess;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import ca.telmetec.myhealthaccess.Service.CallService;

/**
 * Full screen incoming call, shown over the lock screen, with Answer and Decline.
 */
public class IncomingCallActivity extends Activity {

    public enum ACTION {
        CANCEL_CALL
    }

    public enum INTENT_PARAM {
        LINK,
        HANDLE
    }

    // CallService.declineCall broadcasts CANCEL_CALL, which closes this screen
    private final BroadcastReceiver cancelCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call);
        showCaller();

        findViewById(R.id.answer_button).setOnClickListener(view -> {
            Intent answerIntent = new Intent(this, CallService.class);
            answerIntent.setAction(CallService.ACTION.ANSWER.name());
            // The link is read from getIntent() at click time rather than in onCreate, so after
            // onNewIntent the answer carries the newest call's link.
            answerIntent.putExtra(CallService.INTENT_PARAM.LINK.name(),
                    getIntent().getStringExtra(INTENT_PARAM.LINK.name()));
            startService(answerIntent);
            finish();
        });

        findViewById(R.id.decline_button).setOnClickListener(view -> {
            Intent declineIntent = new Intent(this, CallService.class);
            // No link or session travels with the decline, so CallService acts on the calls it has
            // already recorded.
            declineIntent.setAction(CallService.ACTION.DECLINE_INITIATED_BY_PATIENT.name());
            startService(declineIntent);
            finish();
        });

        IntentFilter filter = new IntentFilter(ACTION.CANCEL_CALL.name());
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(cancelCallReceiver, filter);
    }

    /**
     * A newer call while this screen is on top replaces the shown caller and the link.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent() would keep returning the first intent, and both
        // showCaller and the Answer click read from it.
        setIntent(intent);
        showCaller();
    }

    @Override
    protected void onDestroy() {
        // This pairs with the registration in onCreate, so no receiver outlives the screen.
        unregisterReceiver(cancelCallReceiver);
        super.onDestroy();
    }

    private void showCaller() {
        TextView callerText = findViewById(R.id.caller_text);
        callerText.setText(getString(R.string.incoming_call_from,
                getIntent().getStringExtra(INTENT_PARAM.HANDLE.name())));
    }
}

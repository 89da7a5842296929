package ca.telmetec.myhealthaccess.Service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ca.telmetec.myhealthaccess.IncomingCallActivity;
import ca.telmetec.myhealthaccess.MainActivity;
import ca.telmetec.myhealthaccess.telehealth.opentok.CallManager;

public class CallService extends Service {

    public enum ACTION {
        ANSWER,
        DECLINE,
        DECLINE_INITIATED_BY_PATIENT
    }

    public enum INTENT_PARAM {
        LINK,
    }

    /**
     * The one call registry for the process; MyFirebaseMessagingService records incoming calls
     * into this same instance.
     */
    public static final CallManager callManager = new CallManager();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart passes no intent, so there is no action to carry out.
        if (intent == null) {
            return START_STICKY;
        }

        // The action must be one of the ACTION names, because valueOf throws for any other string,
        // so the default branch is never reached.
        switch (ACTION.valueOf(intent.getAction())) {
            case ANSWER:
                answerCall(intent);
                break;
            case DECLINE:
                // A provider-side cancel arrives here, and no signal is sent back to the provider.
                this.declineCall(false);
                break;
            case DECLINE_INITIATED_BY_PATIENT:
                // The patient pressed Decline, so the recorded sessions are told about it.
                this.declineCall(true);
                break;
            default:
                // For a default action do nothing
                break;
        }

        return START_STICKY;
    }

    public void answerCall(Intent intent) {
        // Dismiss the notifications
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        // Open the main activity with the call link.
        Intent simplewebviewIntent = new Intent(this, MainActivity.class);

        // Required when starting an activity from a Service, which has no task of its own.
        simplewebviewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        simplewebviewIntent.putExtra(MainActivity.INTENT_PARAM.LINK.name(), intent.getStringExtra(INTENT_PARAM.LINK.name()));

        startActivity(simplewebviewIntent);
    }


    public void declineCall(Boolean notifyExternalSystems) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        if (notifyExternalSystems) {
            notifyProviderOfCallDecline();
        }

        // An implicit broadcast by action name, so IncomingCallActivity can close itself if it is
        // showing.
        Intent sendIntent = new Intent();
        sendIntent.setAction(IncomingCallActivity.ACTION.CANCEL_CALL.name());
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(sendIntent);
    }

    /**
     * Joins each recorded call session, sends a call decline signal and clears the recorded calls
     */
    public synchronized void notifyProviderOfCallDecline() {

        // notify each recorded call of the decline
        callManager.getCalls().forEach(call -> {

            call.joinSession(this, isSuccess -> {

                if (isSuccess) {
                    // send call decline message
                    call.sendCallDeclineSignal(call::leaveSession);
                }

            });
        });

        // Each callback above keeps its own reference to its call, so clearing the list here does
        // not stop the pending decline signals.
        callManager.removeAllCalls();
    }
}

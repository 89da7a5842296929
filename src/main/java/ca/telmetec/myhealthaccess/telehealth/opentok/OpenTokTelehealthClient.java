/*
 * Keeps one call's key, session id and token, and connects with them only when joinSession is
 * called. It acts as its own session listener, so connect results come back through joinSession's
 * callback. sendCallDeclineSignal and leaveSession use the session that joinSession creates, so
 * they need joinSession to have run first. They should be called only after the callback has
 * received true.
 */
package ca.telmetec.myhealthaccess.telehealth.opentok;

import android.content.Context;
import android.util.Log;

import com.opentok.android.OpentokError;
import com.opentok.android.Session;

import java.util.function.Consumer;

/**
 * One incoming call's OpenTok session, joined only to tell the provider the call was declined.
 */
public class OpenTokTelehealthClient implements Session.SessionListener {

    public static final String CALL_DECLINE_SIGNAL_TYPE = "callDeclined";

    private static final String TAG = "OpenTokTelehealthClient";

    private final String apiKey;
    private final String sessionId;
    private final String token;

    private Session session;
    private Consumer<Boolean> joinCallback;

    public OpenTokTelehealthClient(String apiKey, String sessionId, String token) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
        this.token = token;
    }

    /**
     * Connects to the call's session; the callback gets true once connected, false on an error.
     */
    public void joinSession(Context context, Consumer<Boolean> callback) {
        joinCallback = callback;
        session = new Session(context, apiKey, sessionId);
        session.setSessionListener(this);
        session.connect(token);
    }

    public void sendCallDeclineSignal(Runnable callback) {
        session.sendSignal(CALL_DECLINE_SIGNAL_TYPE, "");
        // The callback runs right after the signal is handed to the session, not after any
        // delivery is confirmed.
        callback.run();
    }

    public void leaveSession() {
        session.disconnect();
    }

    @Override
    public void onConnected(Session session) {
        Log.d(TAG, "Connected to session " + sessionId);
        joinCallback.accept(true);
    }

    @Override
    public void onDisconnected(Session session) {
        Log.d(TAG, "Disconnected from session " + sessionId);
    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
        Log.e(TAG, "Session " + sessionId + " error: " + opentokError.getMessage());
        // Any session error, including one after connecting, reaches the join callback again with
        // false.
        joinCallback.accept(false);
    }
}

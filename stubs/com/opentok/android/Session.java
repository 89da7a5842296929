package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the OpenTok SDK's session: its native engine and the video service behind it
 * cannot be had here. It connects when key, session id and token are all given, reporting on the
 * main thread as the SDK does, and writes each signal sent to the Android log under "OpenTok".
 */
public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onError(Session session, OpentokError opentokError);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String apiKey;
    private final String sessionId;
    private SessionListener listener;

    public Session(Context context, String apiKey, String sessionId) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }

    public void connect(String token) {
        mainHandler.post(() -> {
            if (apiKey == null || sessionId == null || token == null) {
                listener.onError(this, new OpentokError("Missing api key, session id or token"));
            } else {
                listener.onConnected(this);
            }
        });
    }

    /**
     * This stub only logs the signal, whereas the OpenTok SDK sends it to the other clients
     * connected to the session.
     */
    public void sendSignal(String type, String data) {
        Log.i("OpenTok", "signal session=" + sessionId + " type=" + type + " data=" + data);
    }

    public void disconnect() {
        mainHandler.post(() -> listener.onDisconnected(this));
    }
}

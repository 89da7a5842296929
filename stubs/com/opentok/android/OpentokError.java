package com.opentok.android;

/**
 * Stand-in for the OpenTok SDK's error (the SDK cannot run here): only the message that the
 * session's listener reads.
 */
public class OpentokError {

    private final String message;

    public OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

/*
 * Keeps a list of call clients in arrival order, with every access locked on the instance.
 * removeAllCalls only empties the list and leaves any joined sessions connected.
 */
package ca.telmetec.myhealthaccess.telehealth.opentok;

import java.util.ArrayList;
import java.util.List;

/**
 * The process's record of incoming telehealth calls, oldest first.
 */
public class CallManager {

    private final List<OpenTokTelehealthClient> calls = new ArrayList<>();

    public synchronized void addCall(OpenTokTelehealthClient call) {
        calls.add(call);
    }

    /**
     * A copy, so callers can go through the calls while others are added or removed.
     */
    public synchronized List<OpenTokTelehealthClient> getCalls() {
        return new ArrayList<>(calls);
    }

    public synchronized void removeAllCalls() {
        calls.clear();
    }
}

/*
 * Tracks which phone numbers are in a picked-up cellular call. Its only instance, created lazily,
 * listens for the pickup and disconnect events posted by PstnCallStateEventPublisher.
 */
package co.prisalor.app.activecall;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PstnCallRecordsHelper {

    private static PstnCallRecordsHelper instance;

    /**
     * Used as a set: keys are numbers and the value is always 1. A null number would throw, since
     * ConcurrentHashMap rejects null keys.
     */
    private Map<String, Integer> map = new ConcurrentHashMap<>();

    private PstnCallRecordsHelper() {

    }

    /**
     * Registration happens on first access. Events posted before any getInstance call are not
     * counted.
     */
    public synchronized static PstnCallRecordsHelper getInstance(){
        if (instance == null) {
            instance = new PstnCallRecordsHelper();
            EventBus.getDefault().register(instance);
        }
        return instance;
    }


    public boolean hasActiveCalls(){
        return map.size() > 0;
    }

    public void onEvent(PstnCallStateEventPublisher.PhoneDisconnectedEvent event) {
        map.remove(event.getNumber());
    }

    public void onEvent(PstnCallStateEventPublisher.PhonePickedUpEvent event) {
        // A repeated pickup for the same number keeps one entry, and one disconnect clears it.
        map.put(event.getNumber(), 1);
    }
}

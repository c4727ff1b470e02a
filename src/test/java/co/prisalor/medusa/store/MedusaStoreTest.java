/*
 * Checks the event store over a Robolectric SQLite database. Events come back ordered by
 * timestamp, strictly after a cursor and up to a limit, and deletion removes everything up to and
 * including a timestamp. Events created in a burst without explicit timestamps are each kept.
 */
package co.prisalor.medusa.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import co.prisalor.medusa.events.MedusaEvent;

import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MedusaStoreTest {

    @Test
    public void eventsAreReadInBatchesAfterACursorAndSentOnesAreDeleted() throws Exception {
        MedusaStore store = new MedusaStore(
                new MedusaDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase());
        for (String ts : new String[]{"1700000000003", "1700000000001", "1700000000002"}) {
            await(store.storeEvent(new MedusaEvent(MedusaEvent.EventType.ANALYTICS, "call_" + ts)
                    .addParameter("eventTs", ts)));
        }

        // The events were stored out of order, and reading after 1700000000001 with limit 1 gives
        // only 1700000000002, so the cursor itself is excluded.
        List<MedusaEvent> batch = await(store.getEventsSince(1700000000001L, 1));
        assertEquals(1, batch.size());
        assertEquals("1700000000002", batch.get(0).getTimestamp());
        assertEquals("call_1700000000002", batch.get(0).getParameters().get("eventName"));

        // Deleting until 1700000000002 removes two rows, that one and 1700000000001, leaving only
        // 1700000000003.
        assertEquals(Long.valueOf(2), await(store.deleteEventsUntil(1700000000002L)));
        List<MedusaEvent> left = await(store.getEventsSince(0, 10));
        assertEquals(1, left.size());
        assertEquals("1700000000003", left.get(0).getTimestamp());

        // Events made one right after another, within a millisecond, are all kept.
        List<MedusaEvent> burst = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            burst.add(new MedusaEvent(MedusaEvent.EventType.ANALYTICS, "burst"));
        }
        for (MedusaEvent event : burst) {
            await(store.storeEvent(event));
        }
        // One event left from before plus five from the burst gives six.
        assertEquals(6, await(store.getEventsSince(0, 10)).size());
    }

    /** Results reach the store's futures through the UI thread, so the main looper is run meanwhile. */
    static <T> T await(ListenableFuture<T> future) throws Exception {
        // Idles the main looper up to 1000 times with a 5 ms sleep each, then get returns the
        // value or rethrows the failure.
        for (int i = 0; i < 1000 && !future.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return future.get();
    }
}

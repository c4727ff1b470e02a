/*
 * Checks the JSON key-value stores that KVStoreManager hands out, without signing anyone in.
 * Values written through one store, including a list of PhoneNumber objects and a single one, are
 * read back through a store opened again under the same name. clearAllStores empties both the Zeus
 * store and the default store.
 */
package co.prisalor.app.factories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import co.prisalor.kvstore.JsonKVStore;
import co.prisalor.utils.PhoneNumber;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs on a plain Application, so none of the app's own startup code runs before the stores are
 * opened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KVStoreManagerTest {

    @Test
    public void jsonStoreKeepsTypedObjectsAndListsUntilAllStoresAreCleared() {
        KVStoreManager.setContext(RuntimeEnvironment.getApplication());
        JsonKVStore zeus = KVStoreManager.getZeusStore();
        // The first number's calling code is given with a plus and the second's without.
        List<PhoneNumber> numbers = Arrays.asList(new PhoneNumber("+91", "9800000001"), new PhoneNumber("1", "4155550100"));
        zeus.putObject("all_numbers", numbers);
        zeus.putObject("primary", numbers.get(0));
        zeus.putString("guid", "u1");
        KVStoreManager.getDefaultStore().putBoolean("sip_enabled", true);

        // A store opened again over the same name reads what the first one wrote.
        JsonKVStore again = KVStoreManager.getZeusStore();
        // A generic list needs a TypeToken so Gson can rebuild its PhoneNumber elements; a single
        // object needs only its class.
        List<PhoneNumber> read = again.getObject("all_numbers", new TypeToken<ArrayList<PhoneNumber>>() {}.getType());
        assertEquals(numbers, read);
        // Formatting gives +1-4155550100 for the second number: a plus, the code, a dash, then the
        // number.
        assertEquals("+1-4155550100", read.get(1).getFormattedNumber());
        PhoneNumber primary = again.getObject("primary", PhoneNumber.class);
        assertEquals(numbers.get(0), primary);
        // A key that was never written reads back as null.
        assertNull(again.getObject("preferences", PhoneNumber.class));

        KVStoreManager.clearAllStores();
        assertFalse(KVStoreManager.getZeusStore().contains("all_numbers"));
        // After clearing, a missing string reads null and, below, a missing boolean reads false.
        assertNull(KVStoreManager.getZeusStore().getString("guid"));
        assertFalse(KVStoreManager.getDefaultStore().getBoolean("sip_enabled"));
    }
}

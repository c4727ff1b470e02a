package co.prisalor.kvstore;

import java.util.Map;

/**
 * A persistent store of named values. A key that was never put reads as false, 0 (NaN for a float,
 * "not known yet") or null.
 */
public interface KeyValueStore {

    boolean contains(String key);

    Map<String, ?> getAll();

    boolean getBoolean(String key);

    float getFloat(String key);

    int getInt(String key);

    long getLong(String key);

    String getString(String key);

    void putBoolean(String key, boolean value);

    void putFloat(String key, float value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putString(String key, String value);

    void remove(String key);

    /**
     * Returns whether the emptied store was written to disk.
     */
    boolean clear();
}

/*
 * Implements KeyValueStore over one SharedPreferences object; each getter supplies the interface's
 * default for an absent key. Each put and remove opens its own editor and uses apply, which
 * updates the in-memory values at once and writes to disk in the background. clear uses commit
 * instead, so it can return whether the write succeeded.
 */
package co.prisalor.kvstore;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * A KeyValueStore kept in SharedPreferences, either a named file or a given preferences object.
 */
public class BasicKVStore implements KeyValueStore {
    private final SharedPreferences preferences;

    public BasicKVStore(Context context, String name) {
        // MODE_PRIVATE limits the file to this app.
        this(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public BasicKVStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public boolean contains(String key) {
        return preferences.contains(key);
    }

    @Override
    public Map<String, ?> getAll() {
        return preferences.getAll();
    }

    @Override
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    @Override
    public float getFloat(String key) {
        // NaN lets an absent float be told from a stored 0; test it with Float.isNaN, since NaN ==
        // NaN is false.
        return preferences.getFloat(key, Float.NaN);
    }

    @Override
    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    @Override
    public long getLong(String key) {
        return preferences.getLong(key, 0);
    }

    @Override
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        // Each put is its own editor and write, so several puts in a row are not one atomic
        // change.
        preferences.edit().putBoolean(key, value).apply();
    }

    @Override
    public void putFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    @Override
    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    @Override
    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    @Override
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    @Override
    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    @Override
    public boolean clear() {
        // commit blocks until the emptied file is written, unlike the puts, so the result can be
        // returned.
        return preferences.edit().clear().commit();
    }
}

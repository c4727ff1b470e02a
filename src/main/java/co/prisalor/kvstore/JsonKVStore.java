package co.prisalor.kvstore;

import android.content.Context;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * A BasicKVStore that also keeps objects, each as a JSON string written by Gson.
 */
public class JsonKVStore extends BasicKVStore {
    private static final Gson GSON = new Gson();

    public JsonKVStore(Context context, String name) {
        super(context, name);
    }

    public void putObject(String key, Object value) {
        putString(key, GSON.toJson(value));
    }

    /**
     * The type is a Class, or a TypeToken's type for a generic one such as a list; an absent key
     * gives null.
     */
    public <T> T getObject(String key, Type type) {
        return GSON.fromJson(getString(key), type);
    }

    /**
     * Every entry of the store read as the given class, keyed as stored.
     */
    public <T> Map<String, T> getAllObjects(Class<T> type) {
        Map<String, T> objects = new HashMap<>();
        for (Map.Entry<String, ?> entry : getAll().entrySet()) {
            objects.put(entry.getKey(), GSON.fromJson((String) entry.getValue(), type));
        }
        return objects;
    }
}

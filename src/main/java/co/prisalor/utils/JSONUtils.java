/*
 * Flattens one level of a JSON object into a string map, with no key order kept.
 */
package co.prisalor.utils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JSONUtils {

    /**
     * The object's top-level members, each value as its string form.
     */
    public static Map<String, String> toMap(JSONObject jsonObject) {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString gives each value's string form, so a nested object or array becomes its
            // JSON text.
            map.put(key, jsonObject.optString(key));
        }
        return map;
    }
}

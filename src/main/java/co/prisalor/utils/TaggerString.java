package co.prisalor.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A text template with named placeholders written as {name}, e.g. "Call {name} for {amount}".
 * Values are given with {@link #with(String, Object)}; a placeholder without a value stays as it
 * is in the text.
 */
public class TaggerString {
    private final String template;
    private final Map<String, String> values = new LinkedHashMap<>();

    private TaggerString(String template) {
        this.template = template;
    }

    public static TaggerString from(String template) {
        return new TaggerString(template);
    }

    public TaggerString with(String key, Object value) {
        values.put(key, String.valueOf(value));
        return this;
    }

    public String format() {
        StringBuilder text = new StringBuilder(template);
        for (Map.Entry<String, String> value : values.entrySet()) {
            String tag = "{" + value.getKey() + "}";
            for (int at = text.indexOf(tag); at >= 0; at = text.indexOf(tag, at + value.getValue().length())) {
                text.replace(at, at + tag.length(), value.getValue());
            }
        }
        return text.toString();
    }
}

/*
 * Serializes the fields of any subclass to JSON, using a new Gson on each call.
 */
package to.talk.doorProxy.protocol;

import com.google.gson.Gson;

public abstract class IJson {
    public String toJson() {
        return new Gson().toJson(this);
    }
}

/*
 * Gson-serializable pair linking a local phone number prefix to a destination prefix; both fields
 * keep their JSON names through SerializedName.
 */
package co.prisalor.utils;

import com.google.gson.annotations.SerializedName;

public class NumberMapping {

    @SerializedName("localPrefix") public final PhoneNumber localPrefix;
    @SerializedName("destinationPrefix") public final PhoneNumber destinationPrefix;

    public NumberMapping(PhoneNumber localPrefix, PhoneNumber destinationPrefix) {
        this.localPrefix = localPrefix;
        this.destinationPrefix = destinationPrefix;
    }

    @Override
    public String toString() {
        // Each prefix prints through PhoneNumber.toString, so an unset side shows as null.
        return "NumberMapping{" +
               "localPrefix=" + localPrefix +
               ", destinationPrefix=" + destinationPrefix +
               '}';
    }
}

/*
 * Holds the price groups from a sellingPricesByCountry reply. Converter fills it through addGroup
 * and consumers read getGroups. The SerializedName annotation ties the list to the "groups" key
 * when Gson serializes or reads it.
 */
package co.prisalor.app.conman.client;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FetchPriceByCountryResponse {

    @SerializedName("groups")
    private final List<Group> groups = new ArrayList<>();

    public void addGroup(Group group) {
        groups.add(group);
    }

    /**
     * Returns the internal list itself, so changes made through it change this response.
     */
    public List<Group> getGroups() {
        return groups;
    }

    @Override
    public String toString() {
        return "FetchPriceByCountryResponse{"  +
                "groups=" + groups +
                '}';
    }

    /**
     * One price tier: a type, the effective and label prices, and the dialing prefixes it covers.
     * The constructor takes boxed Floats and stores them as primitive floats.
     */
    public static class Group {
        public String type;
        public float effectivePrice;
        public float labelPrice;
        public List<String> prefixList;

        public Group(String type, Float effectivePrice, Float labelPrice, List<String> prefixList) {
            this.type = type;
            this.effectivePrice = effectivePrice;
            this.labelPrice = labelPrice;
            this.prefixList = prefixList;
        }

        @Override
        public String toString() {
            return "Group{" +
                    ", type='" + type + '\'' +
                    ", effectivePrice=" + effectivePrice +
                    ", labelPrice=" + labelPrice +
                    ", prefixList=" + prefixList +
                    '}';
        }
    }
}

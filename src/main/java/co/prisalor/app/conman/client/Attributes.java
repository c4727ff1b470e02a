/*
 * Holds the attribute names and fixed values used in conman client messages. These include request
 * types "get" and "set", the addressing fields to, from, id and xmlns, and the three call-flow
 * names. They also cover price and slab fields, change-time fields, and country and number fields.
 */
package co.prisalor.app.conman.client;

public class Attributes {
    public static final String TYPE = "type";

    public static final String WHEN = "when";

    public static final String CALL_FLOW = "callFlow";

    public static final String TYPE_GET = "get";

    public static final String TYPE_SET = "set";

    public static final String TO = "to";

    public static final String FROM = "from";

    public static final String ID = "id";

    public static final String XMLNS = "xmlns";

    /**
     * These three call-flow values are camel case, while the matching CallFlowType constants are
     * upper case, so the two spellings differ.
     */
    public static final String CALL_BACK = "callBack";

    public static final String VOIP_OUT = "voipOut";

    public static final String CALL_OUT = "callOut";

    public static final String MAX_VALUE = "maxValue";

    public static final String LABEL = "label";

    /**
     * label_price, default_label and effective_price use underscores while most other attributes
     * are camel case. Keep each spelling exactly as written.
     */
    public static final String LABEL_PRICE = "label_price";

    public static final String DEFAULT_LABEL = "default_label";

    public static final String EFFECTIVE_PRICE = "effective_price";

    public static final String HAS_CHANGED = "hasChanged";

    public final static String EPOCH="epoch";

    public final static String NUMBERS = "numbers";

    /**
     * The constant name and its value differ: code refers to ORIGINAL_PRICE, but the message
     * carries "originalSP".
     */
    public final static String ORIGINAL_PRICE = "originalSP";

    public static final String COUNTRY = "country";

    public static final String ISO = "iso";

    public static final String CALLER_PHONE_NUMBER = "callerPhoneNumber";

    public static final String LAST_CHANGE_TIME = "lastChangeTime";

    public static final String PRICE_SLAB = "priceSlab";

    public static final String SLABS_CONFIG = "slabsConfig";

    public static final String MIN_VALUE = "minValue";

    public static final String COUNTRY_CODE = "countryCode";

    public static final String NATIONAL_NUMBER = "nationalNumber";

    public static final String PRICE = "price";

    public static final String SLAB_NAME = "slabName";

    public static final String SID = "sid";

    public static final String PREFIXES = "prefixes";
}

/*
 * Holds fixed string constants in a class with no state or behavior, so editing a value changes
 * the text everywhere that constant is used.
 */
package co.prisalor.utils.packet;

public class Attributes {
    public static final String ENABLED = "enabled";
    public static final String XMLNS = "xmlns";
    public static final String TYPE = "type";
    public static final String ID = "id";
    /**
     * CALL_ID holds the same string as Stanza.CALL_ID, so changing one without the other makes
     * them differ.
     */
    public static final String CALL_ID = "callId";
    public static final String SID = "sid";
    public static final String FROM = "from";
    public static final String FROM_CURRENCY = "fromCurrency";
    public static final String TO = "to";
    public static final String TO_CURRENCY = "toCurrency";
    public static final String CURRENCY_CODE = "currencyCode";
    public static final String NUMBERS = "numbers";
    public static final String VALUE = "value";
    public static final String TYPE_SET = "set";
    public static final String TYPE_GET = "get";
    public static final String CALL_COUNT = "callCount";
    public static final String EPOCH = "epoch";
    /**
     * DEFAULT_LABEL through EXPIRES_AT are the only snake_case values in this class, so their
     * exact spelling with underscores must be kept.
     */
    public static final String DEFAULT_LABEL = "default_label";
    public static final String EFFECTIVE_PRICE = "effective_price";
    public static final String LABEL_PRICE = "label_price";
    public static final String CLAIMED_AT = "claimed_at";
    public static final String EXPIRES_AT = "expires_at";
    public static final String IMG = "img";
    public static final String TARGET = "target";
    public static final String ISO = "iso";
    public static final String TOKEN = "token";
    public static final String AMOUNT = "amount";
    public static final String WHEN = "when";
    /**
     * The constant name EXPIRY_TIME differs from its value "likelyTimeToExpire", so search by the
     * value when tracing where this key appears.
     */
    public static final String EXPIRY_TIME = "likelyTimeToExpire";
    public static final String AUTO_TOP_UP_AMOUNT = "autoTopUpAmount";
    public static final String LOCKED_AMOUNT = "lockedAmount";
    public static final String NATIONAL_NUMBER = "nationalNumber";
    public static final String PREFIXES = "prefixes";
    public static final String COUNTRY = "country";
    public static final String COUNTRY_CODE = "countryCode";
    /**
     * CREDIT_CARD_SAVED holds "anyCreditCardSaved", which again is not the constant's own name.
     */
    public static final String CREDIT_CARD_SAVED = "anyCreditCardSaved";
    public static final String PRICE = "price";
    public static final String IS_PAID_USER = "isPaidUser";
    public static final String SUPPORTED = "supported";
    public static final String AVAILABLE_BALANCE = "availableBalance";
    /**
     * ZERO is the word "zero", not a number.
     */
    public static final String ZERO = "zero";
    public static final String RATE = "rate";
    public static final String PHONE_NUMBER = "phoneNumber";
    public static final String APP_DOMAIN = "appDomain";
    public static final String HAS_CHANGED = "hasChanged";
    /**
     * CALLER_NUMBER and DESTINATION_NUMBER repeat strings that are also declared in Stanza.
     */
    public static final String CALLER_NUMBER = "callerNumber";
    public static final String CALLER_PHONE_NUMBER = "callerPhoneNumber";
    public static final String DESTINATION_NUMBER = "destinationNumber";
    public static final String LAST_CHANGE_TIME = "lastChangeTime";
    public static final String VERSION = "version";
    public static final String KEY = "key";
    public static final String FORCE = "force";
    public static final String LABEL = "label";
    /**
     * ORIGINAL_PRICE holds the shortened value "originalSP", which does not spell out the
     * constant's name.
     */
    public static final String ORIGINAL_PRICE = "originalSP";
    public static final String RATING = "rating";
}

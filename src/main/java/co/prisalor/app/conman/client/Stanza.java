/*
 * Holds the element names, request names and error markers used in conman messages. These include
 * the iq and error elements, and request names such as fetchSellingPriceByCountry and
 * getPriceSlabs. They also cover the matching response elements, such as sellingPricesByCountry
 * and pricesList.
 */
package co.prisalor.app.conman.client;

public class Stanza {
    public static final String FETCH_GENERIC_POOL_NUMBERS = "fetchGenericPoolNumbers";

    public static final String GENERIC_POOL_NUMBERS_LIST = "genericPoolNumbersList";

    public static final String CALLER_NUMBER = "callerNumber";

    public static final String DESTINATION_NUMBER = "destinationNumber";

    /**
     * This value, GroupPriceFetchNotSupported and ConManException are written as exception class
     * names rather than element names.
     */
    public static final String INSUFFICIENT_INFO_EXCEPTION = "InsufficientInfoException";

    public static final String IQ = "iq";

    public static final String ERROR = "error";

    public static final String GROUP = "group";

    public static final String SEND_DISCOUNTED_RATES = "sendDiscountedRatesForPriceGroup";

    public static final String FETCH_SELLING_PRICE_BY_COUNTRY = "fetchSellingPriceByCountry";

    public static final String SELLING_PRICE = "sellingPrice";

    public static final String GROUP_PRICE_FETCH_NOT_SUPPORTED = "GroupPriceFetchNotSupported";

    /**
     * Unlike the other constants, this value contains spaces and reads as message text, not an
     * identifier.
     */
    public static final String ISO_NOT_SUPPORTED = "ISO not supported";

    public static final String GENERIC_POOL_NUMBERS = "genericPoolNumbers";

    /**
     * Same value as Attributes.NUMBERS, and COUNTRY below also repeats Attributes.COUNTRY. The two
     * classes keep separate constants for identical strings.
     */
    public static final String NUMBERS = "numbers";

    public static final String OTHER = "other";

    public static final String SELLING_PRICE_CHANGE = "sellingPriceChange";

    public static final String GET_SELLING_PRICE_CHANGE_TIME = "getSellingPriceChangeTime";

    public static final String SELLING_PRICES_BY_COUNTRY = "sellingPricesByCountry";

    public static final String COUNTRY = "country";

    public static final String PRICES_LIST = "pricesList";

    public static final String CURRENT_PRICE_SLAB = "currentPriceSlab";

    public static final String CONMAN_EXCEPTION = "ConManException";

    public static final String GET_SELLING_PRICE = "getSellingPrice";

    public static final String GET_CURRENT_PRICE_SLAB_REQUEST = "getCurrentPriceSlabRequest";

    /**
     * The constant name and its value differ: PRICE_SLABS holds "allPriceSlabs".
     */
    public static final String PRICE_SLABS = "allPriceSlabs";

    public static final String GET_PRICE_SLABS ="getPriceSlabs";

    public static final String DEST_NUMBER = "destNumber";
}

/*
 * Holds fixed string constants in a class with no state or behavior, so editing a value changes
 * the text at every place that uses it. Many values come in pairs: a value with a get or fetch
 * prefix and a matching value without it, such as GET_CALL_HISTORY with CALL_HISTORY. A few values
 * end in Exception, and one is a plain phrase.
 */
package co.prisalor.utils.packet;

public class Stanza {
    public static final String IQ = "iq";
    public static final String READ = "read";
    public static final String IMAGE = "image";
    public static final String FEEDBACK = "feedback";
    public static final String TEXT = "text";
    public static final String ITEM = "item";
    public static final String ERROR = "error";
    public static final String BODY = "body";
    public static final String DATA = "data";
    public static final String GROUP = "group";
    public static final String ACTION = "action";
    /**
     * EMPTY holds "empty", a different string from EMPTY_PAYLOAD further down.
     */
    public static final String EMPTY = "empty";
    public static final String CAPTION = "caption";
    public static final String NOTE = "note";
    public static final String OTHER = "other";
    /**
     * EPOCH_TIME holds "epochTime", which differs from Attributes.EPOCH, whose value is just
     * "epoch".
     */
    public static final String EPOCH_TIME = "epochTime";
    public static final String DURATION = "duration";
    public static final String CALL_DETAILS = "callDetails";
    public static final String COST = "cost";
    public static final String NAME = "name";
    public static final String LINK = "link";
    public static final String DESCRIPTION = "description";
    public static final String TITLE = "title";
    /**
     * Each of these four get-prefixed values has a counterpart without the prefix just below, with
     * the next letter lowercased. For example, GET_PHONEBOOK is "getPhonebook" and PHONEBOOK is
     * "phonebook".
     */
    public static final String GET_CALL_HISTORY = "getCallHistory";
    public static final String GET_PHONEBOOK = "getPhonebook";
    public static final String GET_CONVERSION_RATE = "getConversionRate";
    public static final String GET_KUBER_USER = "getKuberUserProfile";
    public static final String CALL_HISTORY = "callHistory";
    public static final String PHONEBOOK = "phonebook";
    public static final String CONVERSION_RATE = "conversionRate";
    public static final String KUBER_USER_PROFILE = "kuberUserProfile";
    public static final String GET_CURRENT_BALANCE = "getCurrentBalance";
    /**
     * The value ends in "ForAUser", which the constant name leaves out; its matching reply name
     * below is NUMBER_OF_CALLS_RESPONSE.
     */
    public static final String GET_NUMBER_OF_CALLS = "getNumberOfCallsForAUser";
    public static final String GET_INVITE_MESSAGE = "getInviteMessage";
    public static final String CALL_BACK_RECEIVED = "callBackReceived";
    public static final String GET_ALL_OFFERS = "getAllOffers";
    /**
     * This value, the other values ending in Exception, and GroupPriceFetchNotSupported start with
     * a capital letter, unlike most values here. String.equals comparisons are case-sensitive, so
     * that capital must be kept.
     */
    public static final String INSUFFICIENT_ROUTE_INFO_EXCEPTION = "InsufficientRouteInfoException";
    public static final String IS_LOCAL_CALLING_SUPPORTED = "isLocalCallingSupported";
    public static final String LOCAL_CALLING_SUPPORT = "localCallingSupport";
    public static final String LOCAL_PREFIX = "localPrefix";
    public static final String INSUFFICIENT_INFO_EXCEPTION = "InsufficientInfoException";
    public static final String CONMAN_EXCEPTION = "ConManException";
    public static final String ALL_OFFERS = "allOffers";
    public static final String BALANCE = "balance";
    public static final String NUMBER_OF_CALLS_RESPONSE = "numberOfCallsResponse";
    public static final String MESSAGE = "message";
    public static final String STATUS = "status";
    /**
     * This is the only value in this class that contains spaces, so it reads as a phrase rather
     * than an identifier.
     */
    public static final String ISO_NOT_SUPPORTED = "ISO not supported";
    public static final String INVITE_MESSAGE = "inviteMessage";
    public static final String INITIATE_CALL = "initiateCall";
    public static final String OFFERS = "offers";
    public static final String ADD_NUMBER = "addNumber";
    public static final String DELETE_NUMBER = "deleteNumber";
    public static final String UPDATE_PROFILE = "updateProfile";
    public static final String GENERIC_POOL_NUMBERS_LIST = "genericPoolNumbersList";
    /**
     * CALL_ID, CALLER_NUMBER and DESTINATION_NUMBER repeat strings declared in Attributes, and
     * changing one copy leaves the other unchanged.
     */
    public static final String CALL_ID = "callId";
    public static final String GET_PONTUS_CONSTANTS = "getPontusConstants";
    public static final String PONTUS_CONSTANTS = "pontusConstants";
    public static final String CALLER_NUMBER = "callerNumber";
    public static final String DESTINATION_NUMBER = "destinationNumber";
    public static final String CALL_IN_PROGRESS_EXCEPTION = "CallInProgressException";
    public static final String LOW_BALANCE_EXCEPTION = "LowBalanceException";
    public static final String SELLING_PRICE = "sellingPrice";
    public static final String SELLING_PRICES_BY_COUNTRY = "sellingPricesByCountry";
    public static final String FETCH_SELLING_PRICE_BY_COUNTRY = "fetchSellingPriceByCountry";
    public static final String GROUP_PRICE_FETCH_NOT_SUPPORTED = "GroupPriceFetchNotSupported";
    public static final String EMPTY_PAYLOAD = "emptyPayload";
    public static final String DESTINATION_PREFIX = "destinationPrefix";
    public static final String SELLING_PRICE_CHANGE = "sellingPriceChange";
    public static final String GET_INITIAL_CREDIT = "getInitialCreditAmount";
    /**
     * The reply value is the request value with "Response" appended, so renaming only
     * GET_INITIAL_CREDIT's value leaves the two out of step.
     */
    public static final String GET_INITIAL_CREDIT_RESPONSE = "getInitialCreditAmountResponse";
    /**
     * The constant names say STATE while the values say Status, both here and in
     * GET_AUTO_TOP_UP_STATE.
     */
    public static final String AUTO_TOP_UP_STATE = "autoTopUpStatus";
    /**
     * This value uses hyphens instead of camelCase, and it is the only value in this class spelled
     * that way.
     */
    public static final String CHANGE_AUTO_TOP_UP_AMOUNT = "change-auto-top-up-amount";
    public static final String UPDATE_AUTO_TOP_UP_STATUS = "updateAutoTopUpStatus";
    public static final String GET_AUTO_TOP_UP_STATE = "getAutoTopUpStatus";
    public static final String REFERRAL_CREDIT = "referralCredit";
    public static final String GET_SELLING_PRICE = "getSellingPrice";
    public static final String FETCH_GENERIC_POOL_NUMBERS = "fetchGenericPoolNumbers";
    /**
     * Singular and plural pairs such as MAPPINGS and MAPPING, PROMOTIONS and PROMOTION, and
     * PREFERENCES and PREFERENCE differ by a single letter.
     */
    public static final String MAPPINGS = "mappings";
    public static final String MAPPING = "mapping";
    public static final String OFFER = "offer";
    public static final String REMARKS = "remarks";
    public static final String POST_FEEDBACK = "postFeedback";
    public static final String GET_ACTIVE_PROMOTIONS = "getActivePromotions";
    public static final String ACTIVE_PROMOTIONS = "activePromotions";
    public static final String APPLY_PROMOTION = "applyPromotion";
    public static final String GET_PROMOTION = "getPromotion";
    public static final String PROMOTIONS = "promotions";
    public static final String PROMOTION = "promotion";
    public static final String PRICES_LIST = "pricesList";
    /**
     * The name splits PAY_OUT into two words, while the value is the single word "payout".
     */
    public static final String PAY_OUT = "payout";
    public static final String PHONEBOOK_UPDATE = "phonebookUpdate";
    public static final String PREFERENCES = "preferences";
    public static final String PREFERENCE = "preference";
    /**
     * Unlike SELLING_PRICE_CHANGE above, this value carries the get prefix and a Time suffix.
     */
    public static final String GET_SELLING_PRICE_CHANGE_TIME = "getSellingPriceChangeTime";
}

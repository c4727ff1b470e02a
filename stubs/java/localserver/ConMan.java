// Stands in for the app's own backend: ConMan, the selling prices (from a small rate table by country,
// with the applied promotion's discount) and the generic pool numbers that call-backs come from.
package localserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ConMan {
    /**
     * iso, calling code, currency, currency units per US dollar, US dollars per minute to call the
     * country, and the national digits its local numbers begin with (two more digits follow).
     */
    static final String[][] COUNTRIES = {
        {"US", "1", "USD", "1", "0.010", "20255501"},
        {"CA", "1", "CAD", "1.36", "0.010", "41655501"},
        {"GB", "44", "GBP", "0.79", "0.020", "20794601"},
        {"IN", "91", "INR", "83", "0.012", "80690001"},
        {"AE", "971", "AED", "3.67", "0.090", "4555010"},
        {"SA", "966", "SAR", "3.75", "0.080", "1155501"},
        {"BR", "55", "BRL", "5", "0.030", "11555501"},
        {"AU", "61", "AUD", "1.52", "0.020", "29876501"},
        {"DE", "49", "EUR", "0.92", "0.020", "30555501"},
        {"SG", "65", "SGD", "1.35", "0.020", "655501"},
    };
    private static final float OTHER_COUNTRIES_RATE = 0.15f;
    /** Where the app's SIP engine registers; the engine is a stand-in, so nothing listens. */
    private static final String SIP_PROXY = "127.0.0.1:5060";
    static final float PROMOTION_DISCOUNT = 0.25f;

    private final long startedAt = System.currentTimeMillis();

    static String[] country(String isoOrCallingCode) {
        for (String[] country : COUNTRIES) {
            if (country[0].equalsIgnoreCase(isoOrCallingCode) || country[1].equals(isoOrCallingCode)) {
                return country;
            }
        }
        return null;
    }

    /** The two numbers call-backs and missed-call checks use in the country; none outside the table. */
    static List<Phone> poolNumbers(String callingCode) {
        List<Phone> pool = new ArrayList<>();
        String[] country = country(callingCode);
        if (country != null) {
            pool.add(Phone.of(country[1], country[5] + "00"));
            pool.add(Phone.of(country[1], country[5] + "01"));
        }
        return pool;
    }

    /** US dollars a minute: the destination's rate, raised for the two legs of a call-back, lowered over Wi-Fi. */
    static float labelPrice(Phone destination, String callFlow) {
        String[] country = country(destination.cc);
        float rate = country == null ? OTHER_COUNTRIES_RATE : Float.parseFloat(country[4]);
        return rate * ("callBack".equals(callFlow) ? 1.5f : "voipOut".equals(callFlow) ? 0.8f : 1f);
    }

    float price(Zeus.Account user, Phone destination, String callFlow) {
        float discount = LocalServer.pontus.claimedAt(user) > 0 ? PROMOTION_DISCOUNT : 0;
        return labelPrice(destination, callFlow) * (1 - discount);
    }

    /** Prices change for a user when the server starts and when the user applies a promotion. */
    long changeTime(Zeus.Account user) {
        return Math.max(startedAt, LocalServer.pontus.claimedAt(user));
    }

    static String money(float value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }

    /**
     * GET getAllCountryConfigs: for each country of the table, the call flows offered to numbers
     * abroad and at home (app-to-app calls among them), and the SIP proxy. India's own numbers are dialled the usual way, and
     * India verifies numbers by a missed call to a pool number; elsewhere a code is sent.
     */
    static Web.Reply countryConfigs() {
        Map<String, Object> configs = new LinkedHashMap<>();
        for (String[] country : COUNTRIES) {
            Map<String, Object> config = new LinkedHashMap<>();
            config.put("interNationalCallFlows", Arrays.asList("CALL_OUT", "CALL_BACK", "VOIP_OUT", "CONFERENCE", "P2P"));
            config.put("nationalCallFlows", country[0].equals("IN") ? new ArrayList<>() : Arrays.asList("CALL_BACK", "VOIP_OUT", "P2P"));
            config.put("clothoEndPoints", Collections.singletonList(SIP_PROXY));
            config.put("proxyEndPoints", Collections.singletonList(SIP_PROXY));
            config.put("isMissedCallVerificationSupported", country[0].equals("IN"));
            config.put("isSupportChatEnabled", true);
            configs.put(country[0], config);
        }
        return Web.Reply.json(200, Collections.singletonMap("configs", configs));
    }

    Xml handle(Zeus.Account user, Xml query) {
        switch (query.name) {
            case "getSellingPrice": {
                Phone destination = Phone.of(query.child("destinationNumber"));
                if (destination == null || Phone.of(query.child("callerNumber")) == null) {
                    return new Xml("InsufficientInfoException");
                }
                String flow = query.attr("callFlow");
                return new Xml("sellingPrice").attr("price", money(price(user, destination, flow)))
                        .attr("originalSP", money(labelPrice(destination, flow)));
            }
            case "getSellingPriceChangeTime":
                return new Xml("sellingPriceChange").attr("epoch", changeTime(user));
            case "fetchSellingPriceByCountry": {
                String[] country = country(query.attr("iso"));
                if (country == null) {
                    return new Xml("GroupPriceFetchNotSupported");
                }
                long lastChange;
                try {
                    lastChange = Long.parseLong(query.attr("lastChangeTime"));
                } catch (NumberFormatException e) {
                    lastChange = 0;
                }
                boolean changed = lastChange < changeTime(user);
                Xml prices = new Xml("sellingPricesByCountry").attr("hasChanged", changed);
                if (changed) {
                    Phone any = Phone.of(country[1], "0");
                    String flow = query.attr("callFlow");
                    // The app looks prices up by the longest prefix of "+CCNNN".
                    prices.add(new Xml("pricesList").add(new Xml("group").attr("type", country[0])
                            .attr("effective_price", money(price(user, any, flow)))
                            .attr("label_price", money(labelPrice(any, flow)))
                            .attr("prefixes", "+" + country[1])));
                }
                return prices;
            }
            case "fetchGenericPoolNumbers": {
                String[] country = country(query.attr("iso"));
                Xml numbers = new Xml("numbers");
                for (Phone phone : poolNumbers(country == null ? "" : country[1])) {
                    numbers.add(phone.xml("n"));
                }
                return new Xml("genericPoolNumbersList").add(new Xml("genericPoolNumbersList")
                        .add(new Xml("genericPoolNumbers").add(numbers)));
            }
            default:
                throw new IllegalArgumentException("conman cannot do " + query.name);
        }
    }
}

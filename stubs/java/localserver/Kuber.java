// Stands in for the app's own backend: Kuber, billing. A billing stand-in, it answers unpaid: every
// balance is 0 and no user has paid, unless a test sets a balance through LocalServer.setBalance.
// It keeps each user's auto top-up choice and converts dollars at the rate table's rates.
package localserver;

import java.util.HashMap;
import java.util.Map;

final class Kuber {
    static final String ADDRESS = "kuber." + LocalServer.APP_DOMAIN;
    private static final float AUTO_TOP_UP_DOLLARS = 10;

    private final Map<String, Float> balances = new HashMap<>();
    private final Map<String, Boolean> autoTopUp = new HashMap<>();

    float balance(Zeus.Account user) {
        Float balance = balances.get(user.guid);
        return balance == null ? 0 : balance;
    }

    void setBalance(Zeus.Account user, float dollars) {
        balances.put(user.guid, dollars);
        LocalServer.door.push(user, ADDRESS, new Xml("balance").attr("availableBalance", ConMan.money(dollars)));
    }

    /** Units of the currency per US dollar; a currency outside the table counts as dollars. */
    static float perDollar(String currency) {
        for (String[] country : ConMan.COUNTRIES) {
            if (country[2].equalsIgnoreCase(currency)) {
                return Float.parseFloat(country[3]);
            }
        }
        return 1;
    }

    Xml handle(Zeus.Account user, Xml query) {
        switch (query.name) {
            case "getInitialCreditAmount":
                // Billing answers unpaid, so sign-up grants no credit.
                return new Xml("getInitialCreditAmountResponse").attr("amount", ConMan.money(0));
            case "getConversionRate": {
                String from = query.attr("fromCurrency");
                String to = query.attr("toCurrency");
                return new Xml("conversionRate").attr("fromCurrency", from).attr("toCurrency", to)
                        .attr("rate", ConMan.money(perDollar(to) / perDollar(from)));
            }
            case "getCurrentBalance":
                return new Xml("balance").attr("availableBalance",
                        ConMan.money(balance(user) * perDollar(query.attr("currencyCode"))));
            case "updateAutoTopUpStatus":
                autoTopUp.put(user.guid, Boolean.parseBoolean(query.attr("enabled")));
                return autoTopUpStatus(user);
            case "getAutoTopUpStatus":
                return autoTopUpStatus(user);
            case "getKuberUserProfile":
                return new Xml("kuberUserProfile").attr("isPaidUser", false);
            default:
                throw new IllegalArgumentException("kuber cannot do " + query.name);
        }
    }

    boolean autoTopUpEnabled(Zeus.Account user) {
        return Boolean.TRUE.equals(autoTopUp.get(user.guid));
    }

    private Xml autoTopUpStatus(Zeus.Account user) {
        return new Xml("autoTopUpStatus").attr("enabled", autoTopUpEnabled(user))
                .attr("anyCreditCardSaved", false).attr("autoTopUpAmount", ConMan.money(AUTO_TOP_UP_DOLLARS));
    }
}

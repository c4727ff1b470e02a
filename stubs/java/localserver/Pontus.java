// Stands in for the app's own backend: Pontus, the referral constants, invite messages, the promotion
// (its page, its application and its push), the offer wall and the warning banners.
package localserver;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Pontus {
    static final String ADDRESS = "pontus." + LocalServer.APP_DOMAIN;
    static final String PROMOTION = "discount25";
    /** US dollars each side gets when an invited friend signs up. */
    private static final float REFERRAL_CREDIT = 0.5f;

    /** When each user applied the promotion, by guid. */
    private final Map<String, Long> claimed = new HashMap<>();

    long claimedAt(Zeus.Account user) {
        Long at = claimed.get(user.guid);
        return at == null ? 0 : at;
    }

    boolean push(Zeus.Account user) {
        return LocalServer.door.push(user, ADDRESS, promotion(user));
    }

    Xml handle(Zeus.Account user, Xml query) {
        switch (query.name) {
            case "getPontusConstants": {
                String[] country = ConMan.country(query.attr("country"));
                float minute = ConMan.labelPrice(Phone.of(country == null ? "0" : country[1], "0"), "callOut");
                return new Xml("pontusConstants")
                        .add(new Xml("referralCredit").text(String.format(Locale.ROOT, "%.2f", REFERRAL_CREDIT)))
                        .add(new Xml("referralMins").text((int) (REFERRAL_CREDIT / minute)))
                        .add(new Xml("supersonicSupportUrl").text(LocalServer.HTTP_BASE + "/faq"));
            }
            case "getPromotion":
                return promotion(user);
            case "getAllOffers":
                return new Xml("allOffers").add(new Xml("offers").add(new Xml("offer").attr("id", "puzzle").attr("payout", "10")
                        .add(new Xml("name").text("Puzzle game"))
                        .add(new Xml("description").text("Install the game and open it once"))
                        .add(new Xml("disclaimer").text("Credit arrives within a day of the install"))
                        .add(new Xml("action").attr("target", LocalServer.HTTP_BASE + "/faq").text("Install"))));
            case "getInviteMessage":
                return inviteMessage(user, query.attr("medium"), "p2p".equals(query.attr("type")));
            case "applyPromotion":
                if (!PROMOTION.equals(query.attr("id")) || claimedAt(user) > 0) {
                    return new Xml("promotionNotApplied");
                }
                claimed.put(user.guid, System.currentTimeMillis());
                LocalServer.door.push(user, ADDRESS, new Xml("body").text("Promotion applied: calls now cost "
                        + (int) (ConMan.PROMOTION_DISCOUNT * 100) + "% less."));
                return new Xml("emptyPayload");
            default:
                throw new IllegalArgumentException("pontus cannot do " + query.name);
        }
    }

    private Xml promotion(Zeus.Account user) {
        Xml promotion = new Xml("promotion").attr("id", PROMOTION)
                .add(new Xml("text").text("Share the app on Facebook and every call costs 25% less."))
                .add(new Xml("note").text("One discount per account."));
        if (claimedAt(user) > 0) {
            return promotion.attr("claimed_at", claimedAt(user));
        }
        return promotion.add(new Xml("action").attr("target", LocalServer.HTTP_BASE + "/pontus/promotion?id=" + PROMOTION).text("Get it"));
    }

    private static Xml inviteMessage(Zeus.Account user, String medium, boolean peerToPeer) {
        String from = (user.firstName + " " + user.lastName).trim();
        String link = LocalServer.HTTP_BASE + "/invite?ref=" + user.guid + "&medium=" + medium;
        return new Xml("inviteMessage")
                .add(new Xml("title").text("Cheap calls to any phone"))
                .add(new Xml("caption").text((from.isEmpty() ? "A friend" : from) + " invites you"))
                .add(new Xml("description").text((peerToPeer ? "Call me free, app to app: "
                        : String.format(Locale.ROOT, "Sign up with my link and we both get $%.2f of calling credit: ", REFERRAL_CREDIT)) + link))
                .add(new Xml("link").text(link));
    }

    /** The promotion's page: its button is the ringo://fbpost link the app's promotion screen catches. */
    String promotionPage(String id) {
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("id", id);
        Map<String, Object> post = new LinkedHashMap<>();
        post.put("name", "Cheap calls to any phone");
        post.put("caption", "I call for less");
        post.put("linkDescription", "Calls to any phone at local rates.");
        post.put("picture", LocalServer.HTTP_BASE + "/faq");
        post.put("link", LocalServer.HTTP_BASE + "/faq");
        String link = "ringo://fbpost?notify=pontus&action=applyPromotion&param=" + encode(Json.write(param))
                + "&fbParam=" + encode(Json.write(post));
        return "<p>Share the app on Facebook and every call costs 25% less.</p><p><a href=\"" + link + "\">Share and get it</a></p>";
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Warnings for the user: an empty balance, and a country where only Wi-Fi calls work. */
    Web.Reply banners(String country, String guid) {
        Zeus.Account user = LocalServer.zeus.find(guid);
        List<Object> banners = new ArrayList<>();
        if (LocalServer.kuber.balance(user) <= 0) {
            banners.add(banner("Your balance is empty", "Top up to make call-out and call-back calls.", LocalServer.HTTP_BASE + "/payment"));
        }
        if (ConMan.country(country) == null) {
            banners.add(banner("Limited service in " + country, "Only Wi-Fi calls work from this country.", LocalServer.HTTP_BASE + "/faq"));
        }
        Map<String, Object> json = new HashMap<>();
        json.put("banners", banners);
        return Web.Reply.json(200, json);
    }

    private static Map<String, Object> banner(String title, String description, String link) {
        Map<String, Object> banner = new LinkedHashMap<>();
        banner.put("title", title);
        banner.put("description", description);
        banner.put("link", link);
        return banner;
    }
}

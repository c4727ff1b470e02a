/*
 * Exercises the Pontus client against the local backend with a signed-in stream user. Offers, the
 * invite message, the referral amount and warning banners are each awaited for up to 10 seconds. A
 * promotion pushed by the server arrives on the stream, can be applied once, and raises an applied
 * event.
 */
package co.prisalor.pontus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.prisalor.app.SignedInStream;
import co.prisalor.config.AppConfig;
import co.prisalor.push.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PontusClientTest {

    /**
     * The base URL joins the insecure protocol, the global endpoint and the Pontus suffix, all
     * read from config.
     */
    private static PontusClient client(SignedInStream user) {
        return new PontusClient(user.streamClient, MessageHandler.getInstance(), AppConfig.getProperty("protocol.insecure")
                + AppConfig.getProperty("proteus.global.endpoint") + AppConfig.getProperty("endpoint.suffix.pontus"));
    }

    @Test
    public void offersInviteMessageReferralCreditAndBannersComeFromPontus() throws Exception {
        SignedInStream user = new SignedInStream();
        PontusClient pontus = client(user);

        List<AppInstallOffer> offers = pontus.getAllOffers(user.guid, user.address).get(10, TimeUnit.SECONDS);
        assertEquals(1, offers.size());
        assertEquals("Puzzle game", offers.get(0).name);
        // Offer links point at the loopback address, so they resolve to the local server.
        assertTrue(offers.get(0).targetUrl.startsWith("http://127.0.0.1:"));

        InviteInfo invite = pontus.getInviteMessage(Medium.WHATSAPP, user.address, user.guid, Locale.US, false).get(10, TimeUnit.SECONDS);
        // The link must carry the user's guid as the referral and the lowercase medium name; the
        // link itself is the failure message.
        assertTrue(invite.getLink(), invite.getLink().contains("ref=" + user.guid + "&medium=whatsapp"));

        ReferralConstants referral = pontus.getInviteOfferAmount(user.guid, user.address, "IN").get(10, TimeUnit.SECONDS);
        // Credits are a float, so they are compared to 0.5 within 0.001.
        assertEquals(0.5f, referral.getCredits(), 0.001f);
        assertTrue(referral.hasMinutes());

        // Nothing paid yet, so the banner warns of the empty balance.
        List<PontusClient.BannerContent> banners = pontus.getWarningBanners("IN", user.guid).get(10, TimeUnit.SECONDS);
        assertEquals("Your balance is empty", banners.get(0).title);
    }

    @Test
    public void aPushedPromotionIsTakenFromTheStreamAndItsApplicationConfirmed() throws Exception {
        SignedInStream user = new SignedInStream();
        PontusClient pontus = client(user);
        BlockingQueue<Promotion> pushed = new LinkedBlockingQueue<>();
        BlockingQueue<String> applied = new LinkedBlockingQueue<>();
        // Handlers are registered before the push so the promotion and its confirmation cannot
        // arrive unobserved.
        pontus.promotionPushMessageReceivedEvent.addHandler(pushed::add);
        pontus.promotionAppliedEvent.addHandler(applied::add);

        assertTrue(LocalServer.pushPromotion(user.guid));
        // poll gives null after 10 seconds without a push, and the following assertion then fails
        // by dereferencing it.
        Promotion promotion = pushed.poll(10, TimeUnit.SECONDS);
        assertTrue(promotion.targetUrl.contains("/pontus/promotion?id=" + promotion.id));

        PontusParameters apply = new PontusParameters("pontus", "applyPromotion", Collections.singletonMap("id", promotion.id));
        // The parameters name the service, the action and the promotion id; the first application
        // returns true and posts a message starting with Promotion applied.
        assertTrue(pontus.applyPromotion(apply, user.guid, user.address).get(10, TimeUnit.SECONDS));
        assertTrue(applied.poll(10, TimeUnit.SECONDS).startsWith("Promotion applied"));
        assertFalse("a promotion applies once", pontus.applyPromotion(apply, user.guid, user.address).get(10, TimeUnit.SECONDS));
    }
}

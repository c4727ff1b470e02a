/*
 * Parses a reply string into a packet and checks its name, attributes, namespaced child, text and
 * an empty element. A document type declaration is expected to be rejected.
 */
package to.talk.stream.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import to.talk.stream.packets.serverProxy.IPacket;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XmlParserTest {

    @Test
    public void serviceReplyBecomesPacketWithAttributesChildrenAndText() throws Exception {
        IPacket iq = XmlParser.parse("<iq from='u1@kuber.apphost.example' id='android_1z' type='result'>"
                + "<stream:balance xmlns:stream='x'>12.5</stream:balance><empty/></iq>");

        assertEquals("iq", iq.getName());
        assertEquals("android_1z", iq.getAttribute("id"));
        assertTrue(iq.isAttributeEqual("type", "result"));
        // The child is found by its local name, and its prefix is reported as the namespace.
        IPacket balance = iq.getChild("balance");
        assertEquals("stream", balance.getNamespace());
        assertEquals("12.5", balance.getText());
        // A self-closing element reports null text.
        assertNull(iq.getChild("empty").getText());
    }

    @Test(expected = XmlParsingException.class)
    public void doctypeIsRefused() throws Exception {
        // The declaration defines an entity used in the body, and parse must throw
        // XmlParsingException instead of expanding it.
        XmlParser.parse("<!DOCTYPE iq [<!ENTITY x 'y'>]><iq>&x;</iq>");
    }
}

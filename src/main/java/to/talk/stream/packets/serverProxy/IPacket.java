/*
 * Contract for a named XML-like element with string attributes, optional text and namespace, and
 * child elements. It supports both building a packet, through setters, putAttribute and addChild,
 * and querying it by name, attribute or child name.
 */
package to.talk.stream.packets.serverProxy;

import java.util.List;
import java.util.Map;

public interface IPacket {
    boolean isNamed(final String name);

    String getName();

    String getAttribute(final String attr);

    String getAttributeOrDefault(final String attr, final String deflt);

    Map<String, String> getAttributes();

    void setText(final String text);

    void setNamespace(final String namespace);

    String getNamespace();

    void putAttribute(final String name, final String value);

    void addChild(final IPacket childPacket);

    boolean isAttributeEqual(final String attr, final String value);

    List<IPacket> getChildren();

    String getText();

    boolean hasAttribute(final String cre_id);

    boolean hasChild(final String name);

    IPacket getChild(final String name);
}

/*
 * Wraps another IPacket and tags it with an entity string, so the pair can be passed wherever an
 * IPacket is expected. Every IPacket call except getAttributeOrDefault is forwarded straight to
 * the wrapped packet. The wrapper keeps no packet state of its own, so setText, putAttribute and
 * addChild change the wrapped packet, and reads show whatever that packet holds at the time.
 * getAttributeOrDefault is built here from the wrapped packet's hasAttribute and getAttribute.
 */
package to.talk.stream.packets.serverProxy;

import java.util.List;
import java.util.Map;

public class IncomingPacket implements IPacket {
    private final IPacket mPacket;

    /**
     * Set once in the constructor and read only through getEntity; no forwarded method uses it.
     */
    private final String mEntity;

    public IncomingPacket(final String entity, final IPacket packet) {
        this.mEntity = entity;
        this.mPacket = packet;
    }

    public String getEntity() {
        return mEntity;
    }

    @Override
    public boolean isNamed(final String name) {
        return mPacket.isNamed(name);
    }

    @Override
    public String getName() {
        return mPacket.getName();
    }

    @Override
    public String getAttribute(String attr) {
        return mPacket.getAttribute(attr);
    }

    @Override
    public String getAttributeOrDefault(String attr, String fallback) {
        // If the wrapped packet reports the attribute as present, its value is returned even when
        // that value is null; the fallback is used only when the attribute is absent.
        if (mPacket.hasAttribute(attr)) {
            return mPacket.getAttribute(attr);
        }
        return fallback;
    }

    @Override
    public Map<String, String> getAttributes() {
        return mPacket.getAttributes();
    }

    @Override
    public void setText(String text) {
        mPacket.setText(text);
    }

    @Override
    public void setNamespace(String namespace) {
        mPacket.setNamespace(namespace);
    }

    @Override
    public String getNamespace() {
        return mPacket.getNamespace();
    }

    @Override
    public void putAttribute(final String key, final String value) {
        mPacket.putAttribute(key,value);
    }

    @Override
    public void addChild(final IPacket child) {
        mPacket.addChild(child);
    }

    @Override
    public boolean isAttributeEqual(final String attr, final String val) {
        return mPacket.isAttributeEqual(attr, val);
    }

    @Override
    public List<IPacket> getChildren() {
        return mPacket.getChildren();
    }

    @Override
    public String getText() {
        return mPacket.getText();
    }

    @Override
    public boolean hasAttribute(String cre_id) {
        return mPacket.hasAttribute(cre_id);
    }

    @Override
    public boolean hasChild(String name) {
        return mPacket.hasChild(name);
    }

    @Override
    public IPacket getChild(String name) {
        return mPacket.getChild(name);
    }
}

/*
 * In-memory IPacket: an element with a name matched without regard to case, attributes in a hash
 * map, children in an insertion-ordered list, and text and namespace that start as null.
 * Attributes and children are added through putAttribute and addChild. getAttributes and
 * getChildren return the live map and list, not copies, so changes a caller makes to them show up
 * in the packet. Child lookups walk the list in order and use each child's own isNamed.
 */
package to.talk.stream.packets.serverProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Packet implements IPacket {
    private final String mName;
    private final Map<String, String> mAttrs;
    private final List<IPacket> mChildren;
    private String mText;
    private String mNamespace;

    public Packet(final String name) {
        this.mName       = name;
        this.mAttrs      = new HashMap<>();
        this.mChildren   = new ArrayList<>();
        this.mText       = null;
        this.mNamespace  = null;
    }

    @Override
    public void putAttribute(final String name, final String value) {
        // A repeated name overwrites the earlier value, and being a HashMap, the attributes keep
        // no stable order.
        mAttrs.put(name, value);
    }

    @Override
    public void addChild(final IPacket childPacket) {
        mChildren.add(childPacket);
    }

    @Override
    public boolean isNamed(final String name) {
        // Ignores case, so a packet named "Message" matches "message"; a null argument gives
        // false.
        return mName.equalsIgnoreCase(name);
    }

    @Override
    public String getAttribute(final String attr) {
        return mAttrs.get(attr);
    }

    @Override
    public String getAttributeOrDefault(final String attr, final String deflt) {
        // Checks that the key is present, so a key stored with a null value gives null, not deflt.
        if (mAttrs.containsKey(attr)) {
            return mAttrs.get(attr);
        }

        return deflt;
    }

    @Override
    public void setText(final String text) {
        mText = text;
    }

    @Override
    public void setNamespace(final String namespace) {
        mNamespace = namespace;
    }

    @Override
    public String getNamespace() {
        return mNamespace;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public Map<String, String> getAttributes() {
        return mAttrs;
    }

    @Override
    public List<IPacket> getChildren() {
        return mChildren;
    }

    @Override
    public String getText() {
        return mText;
    }

    @Override
    public boolean hasAttribute(String cre_id) {
        return mAttrs.containsKey(cre_id);
    }

    @Override
    public boolean hasChild(String name) {
        for (IPacket p : mChildren) {
            if (p.isNamed(name)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public IPacket getChild(String name) {
        // Returns the first matching child in insertion order, or null when none matches; hasChild
        // runs the same scan.
        for (IPacket p : mChildren) {
            if (p.isNamed(name)) {
                return p;
            }
        }

        return null;
    }

    @Override
    public boolean isAttributeEqual(String attr, String val) {
        // An absent attribute gives false, even when val is null.
        if (hasAttribute(attr)) {
            final String v = getAttribute(attr);
            return v.equals(val);
        }

        return false;
    }

    @Override
    public String toString() {
        return "Packet{" +
                "mNamespace='" + mNamespace + '\'' +
                ", mName='" + mName + '\'' +
                ", mAttrs=" + mAttrs +
                ", mChildren=" + mChildren +
                ", mText='" + mText + '\'' +
                '}';
    }
}

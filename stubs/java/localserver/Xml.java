// Stands in for the app's own backend: one XML element of the stanzas the door carries (iq, message),
// read with the JDK's DOM parser and written compactly with single-quoted attributes.
package localserver;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class Xml {
    final String name;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final List<Xml> children = new ArrayList<>();
    String text;

    Xml(String name) {
        this.name = name;
    }

    /** A null value leaves the attribute out. */
    Xml attr(String key, Object value) {
        if (value != null) {
            attrs.put(key, String.valueOf(value));
        }
        return this;
    }

    String attr(String key) {
        return attrs.get(key);
    }

    Xml add(Xml child) {
        children.add(child);
        return this;
    }

    Xml text(Object value) {
        text = value == null ? null : String.valueOf(value);
        return this;
    }

    Xml child(String childName) {
        for (Xml child : children) {
            if (child.name.equalsIgnoreCase(childName)) {
                return child;
            }
        }
        return null;
    }

    String childText(String childName) {
        Xml child = child(childName);
        return child == null ? null : child.text;
    }

    Xml first() {
        return children.isEmpty() ? null : children.get(0);
    }

    static Xml parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return from(factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
    }

    private static Xml from(Element element) {
        Xml xml = new Xml(element.getNodeName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            xml.attr(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        NodeList nodes = element.getChildNodes();
        if (nodes.getLength() == 1 && nodes.item(0).getNodeType() == Node.TEXT_NODE) {
            xml.text = nodes.item(0).getNodeValue();
        }
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                xml.add(from((Element) nodes.item(i)));
            }
        }
        return xml;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> attr : attrs.entrySet()) {
            out.append(' ').append(attr.getKey()).append("='").append(escape(attr.getValue())).append('\'');
        }
        out.append('>');
        if (text != null) {
            out.append(escape(text));
        }
        for (Xml child : children) {
            out.append(child);
        }
        return out.append("</").append(name).append('>').toString();
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }
}

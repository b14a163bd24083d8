package unnamed;

import java.util.Vector;

/**
 * Start tag. The prefix map is the one this element sees: its parent's, with the element's own
 * xmlns declarations pushed on top.
 */
public class Element extends Tag {
    public Element parent;
    public String prefix;
    public String name;
    public String namespace;
    public Vector attributes = new Vector();
    public PrefixMap prefixMap;

    public Element(int lineNumber, Element parent, String prefix, String name) {
        super(lineNumber, null);
        this.type = START_TAG;
        this.parent = parent;
        this.prefix = prefix != null ? prefix : "";
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    /**
     * The first attribute with this local name, whatever its namespace, or null.
     */
    public final Attribute getAttribute(String localName) {
        for (int i = 0; i < attributes.size(); i++) {
            Attribute a = (Attribute)attributes.elementAt(i);
            if (a.localName.equals(localName)) {
                return a;
            }
        }
        return null;
    }
}

package unnamed;

/**
 * One event read by XmlParser: a start tag (Element), an end tag (EndTag) or a piece of text.
 * Text events carry their text; tags carry null there.
 */
public class Tag {
    // event types
    public static final int START_TAG = 64;
    public static final int END_TAG = 16;
    public static final int TEXT = 4;

    public int type;
    public String text;
    public int lineNumber;

    public Tag(int lineNumber, String text) {
        this.type = TEXT;
        this.lineNumber = lineNumber;
        this.text = text;
    }

    /**
     * Null for text; start and end tags return their local name.
     */
    public String getName() {
        return null;
    }

    /**
     * Null for text and end tags, which carry no attributes.
     */
    public Attribute getAttribute(String localName) {
        return null;
    }
}

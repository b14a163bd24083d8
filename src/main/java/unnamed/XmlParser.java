package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Pull parser for the small XML documents of the ad server. nextTag returns start tags, end tags
 * and text in document order. The XML declaration, comments, processing instructions, <!...>
 * declarations and text that is only white space are skipped, and a CDATA section is read as
 * text. A malformed document, or one that ends, throws ParseException with line and column.
 */
public class XmlParser {

    private Reader reader;
    /**
     * The character read ahead, -1 at the end, or NOTHING.
     */
    private int peeked;
    private static final int NOTHING = -2;
    private int line;
    private int column;
    /**
     * Innermost open element, null outside the root.
     */
    private Element current;
    private PrefixMap prefixMap;
    /**
     * End tag of a self-closing element, returned by the next call.
     */
    private Tag pending;
    /**
     * Set when the '<' of a tag was read while the text before it was returned.
     */
    private boolean inTag;

    public XmlParser(Reader reader) {
        this.reader = reader;
        reset();
    }

    public final void reset() {
        peeked = NOTHING;
        line = 1;
        column = 0;
        current = null;
        prefixMap = PrefixMap.EMPTY;
        pending = null;
        inTag = false;
    }

    /**
     * Reads the next event; type must match, and so must namespace and name where not null.
     */
    public final void require(int type, String namespace, String name) throws IOException {
        Tag t = nextTag();
        String ns = null;
        if (t instanceof Element) {
            ns = ((Element)t).namespace;
        } else if (t instanceof EndTag) {
            ns = ((EndTag)t).parent.namespace;
        }
        if (t.type != type || (namespace != null && !namespace.equals(ns))
                || (name != null && !name.equals(t.getName()))) {
            throw error("expected " + (name != null ? name : "event " + type) + " but found "
                    + (t.getName() != null ? t.getName() : "text"));
        }
    }

    /**
     * Returns the next start tag, end tag or text; it never returns null.
     */
    public final Tag nextTag() throws IOException {
        if (pending != null) {
            Tag t = pending;
            pending = null;
            return t;
        }
        if (!inTag) {
            StringBuffer text = new StringBuffer();
            boolean blank = true;
            int textLine = line;
            while (true) {
                int c = read();
                if (c != '<') {
                    if (c == '&') {
                        readEntity(text);
                    } else {
                        text.append((char)c);
                    }
                    blank = blank && c <= ' ';
                } else if (peek() == '!' || peek() == '?') {
                    if (skipMarkup(text)) {
                        blank = false;
                    }
                } else {
                    break;
                }
            }
            if (!blank) {
                inTag = true;
                return new Tag(textLine, text.toString());
            }
        }
        inTag = false;
        return readTag();
    }

    /**
     * Reads a start or end tag; its '<' has been read.
     */
    private Tag readTag() throws IOException {
        int tagLine = line;
        if (peek() == '/') {
            read();
            String qname = readName();
            skipSpace();
            expect('>');
            if (current == null || !qname.equals(qualifiedName(current))) {
                throw error("unexpected </" + qname + ">");
            }
            EndTag end = new EndTag(tagLine, current, current.prefix, current.name);
            closeElement();
            return end;
        }
        String qname = readName();
        // qualified names and values, in turn
        Vector raw = new Vector();
        boolean empty = false;
        while (true) {
            skipSpace();
            if (peek() == '>') {
                read();
                break;
            } else if (peek() == '/') {
                read();
                expect('>');
                empty = true;
                break;
            }
            raw.addElement(readName());
            skipSpace();
            expect('=');
            skipSpace();
            int quote = read();
            if (quote != '"' && quote != '\'') {
                throw error("quote expected");
            }
            StringBuffer value = new StringBuffer();
            for (int c = read(); c != quote; c = read()) {
                if (c == '<') {
                    throw error("'<' in attribute value");
                } else if (c == '&') {
                    readEntity(value);
                } else {
                    value.append((char)c);
                }
            }
            raw.addElement(value.toString());
        }
        PrefixMap map = prefixMap;
        for (int i = 0; i < raw.size(); i += 2) {
            String name = (String)raw.elementAt(i);
            if (name.equals("xmlns")) {
                map = new PrefixMap(map, "", (String)raw.elementAt(i + 1));
            } else if (name.startsWith("xmlns:")) {
                map = new PrefixMap(map, name.substring(6), (String)raw.elementAt(i + 1));
            }
        }
        int colon = qname.indexOf(':');
        Element e = new Element(tagLine, current, colon < 0 ? "" : qname.substring(0, colon),
                qname.substring(colon + 1));
        e.prefixMap = map;
        e.namespace = namespace(map, e.prefix);
        for (int i = 0; i < raw.size(); i += 2) {
            String name = (String)raw.elementAt(i);
            if (!name.equals("xmlns") && !name.startsWith("xmlns:")) {
                // an attribute without a prefix is in no namespace
                colon = name.indexOf(':');
                e.attributes.addElement(new Attribute(colon < 0 ? "" : namespace(map, name.substring(0, colon)),
                        name.substring(colon + 1), (String)raw.elementAt(i + 1)));
            }
        }
        current = e;
        prefixMap = map;
        if (empty) {
            pending = new EndTag(tagLine, e, e.prefix, e.name);
            closeElement();
        }
        return e;
    }

    private void closeElement() {
        current = current.parent;
        prefixMap = current != null ? current.prefixMap : PrefixMap.EMPTY;
    }

    private static String qualifiedName(Element e) {
        return e.prefix.length() == 0 ? e.name : e.prefix + ":" + e.name;
    }

    private String namespace(PrefixMap map, String prefix) throws ParseException {
        String ns = map.lookup(prefix);
        if (ns == null) {
            throw error("undeclared prefix " + prefix);
        }
        return ns;
    }

    /**
     * Skips a processing instruction, comment or declaration after its '<', or appends the text
     * of a CDATA section and returns true.
     */
    private boolean skipMarkup(StringBuffer text) throws IOException {
        if (read() == '?') {
            readUntil("?>", null);
        } else if (peek() == '-') {
            read();
            expect('-');
            readUntil("-->", null);
        } else if (peek() == '[') {
            String start = "[CDATA[";
            for (int i = 0; i < start.length(); i++) {
                expect(start.charAt(i));
            }
            readUntil("]]>", text);
            return true;
        } else {
            // a declaration such as <!DOCTYPE ...>, with any internal subset in brackets
            int depth = 0;
            for (int c = read(); c != '>' || depth > 0; c = read()) {
                if (c == '[') {
                    depth++;
                } else if (c == ']') {
                    depth--;
                }
            }
        }
        return false;
    }

    /**
     * Reads up to and including end, and appends what came before it to out where not null.
     */
    private void readUntil(String end, StringBuffer out) throws IOException {
        StringBuffer sb = new StringBuffer();
        int n = end.length();
        while (!endsWith(sb, end)) {
            sb.append((char)read());
        }
        if (out != null) {
            out.append(sb.toString().substring(0, sb.length() - n));
        }
    }

    /**
     * Compares the tail in place, so that reading a long section stays linear.
     */
    private static boolean endsWith(StringBuffer sb, String end) {
        int offset = sb.length() - end.length();
        if (offset < 0) {
            return false;
        }
        for (int i = 0; i < end.length(); i++) {
            if (sb.charAt(offset + i) != end.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decodes an entity or character reference after its '&' and appends the character.
     */
    private void readEntity(StringBuffer out) throws IOException {
        StringBuffer sb = new StringBuffer();
        for (int c = read(); c != ';'; c = read()) {
            if (c != '#' && !isNameChar(c)) {
                throw error("unterminated entity &" + sb);
            }
            sb.append((char)c);
        }
        String name = sb.toString();
        int code;
        if (name.equals("lt")) {
            code = '<';
        } else if (name.equals("gt")) {
            code = '>';
        } else if (name.equals("amp")) {
            code = '&';
        } else if (name.equals("quot")) {
            code = '"';
        } else if (name.equals("apos")) {
            code = '\'';
        } else {
            try {
                if (name.startsWith("#x")) {
                    code = Integer.parseInt(name.substring(2), 16);
                } else if (name.startsWith("#")) {
                    code = Integer.parseInt(name.substring(1));
                } else {
                    throw error("unknown entity &" + name + ";");
                }
            } catch (NumberFormatException e) {
                throw new ParseException("bad character reference &" + name + ";", e, line, column);
            }
        }
        if (code >= 0x10000) {
            // a surrogate pair
            code -= 0x10000;
            out.append((char)(0xd800 + (code >> 10)));
            out.append((char)(0xdc00 + (code & 0x3ff)));
        } else {
            out.append((char)code);
        }
    }

    private String readName() throws IOException {
        StringBuffer sb = new StringBuffer();
        while (isNameChar(peek())) {
            sb.append((char)read());
        }
        if (sb.length() == 0) {
            throw error("name expected");
        }
        return sb.toString();
    }

    private static boolean isNameChar(int c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '_' || c == '-' || c == '.' || c == ':' || c >= 0x80;
    }

    private void skipSpace() throws IOException {
        while (peek() >= 0 && peek() <= ' ') {
            read();
        }
    }

    private void expect(int expected) throws IOException {
        if (read() != expected) {
            throw error("'" + (char)expected + "' expected");
        }
    }

    private int peek() throws IOException {
        if (peeked == NOTHING) {
            peeked = reader.read();
        }
        return peeked;
    }

    /**
     * The end of the input is an error wherever it comes, since the callers stop at the root's
     * end tag.
     */
    private int read() throws IOException {
        int c = peek();
        peeked = NOTHING;
        if (c == -1) {
            throw error("unexpected end of document");
        } else if (c == '\n') {
            line++;
            column = 0;
        } else {
            column++;
        }
        return c;
    }

    private ParseException error(String message) {
        return new ParseException(message, null, line, column);
    }
}

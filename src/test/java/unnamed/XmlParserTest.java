/*
 * Exercises XmlParser as a pull parser. parser() builds one over a string and resets it, then
 * nextTag() returns each start tag, end tag and text run in document order, and require() reads
 * the next tag and checks its type, namespace and name. failure() reads a broken document until a
 * ParseException and returns its message, whose trailing "@line:column" gives the position where
 * reading stopped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;

public class XmlParserTest {

    private static XmlParser parser(String document) {
        XmlParser p = new XmlParser(new StringReader(document));
        p.reset();
        return p;
    }

    private static void assertTag(int type, String name, Tag t) {
        assertEquals(type, t.type);
        assertEquals(name, t.getName());
    }

    /** Reads the document to the end and returns the message of the ParseException it throws. */
    private static String failure(String document) throws Exception {
        XmlParser p = parser(document);
        try {
            // The 100-read bound and the non-null check make a parser that ends quietly, or never
            // ends, fail instead of hanging.
            for (int i = 0; i < 100; i++) {
                assertTrue(p.nextTag() != null);
            }
        } catch (ParseException e) {
            return e.getMessage();
        }
        fail("no ParseException for " + document);
        return null;
    }

    @Test
    public void readsNestedTagsAttributesEntitiesAndNamespaces() throws Exception {
        XmlParser p = parser("<?xml version=\"1.0\"?>\n<!DOCTYPE response>\n<!-- ads -->\n"
                + "<response xmlns=\"urn:ads\" xmlns:b='urn:b'>\n"
                + "  <ad id=\"7\" type='TXT' b:acc=\"a &amp; &quot;b&quot;\">\n"
                + "    <adtext>1 &lt; 2 &#x41;&#66;<![CDATA[ <raw> ]]></adtext>\n"
                + "    <b:beacon/>\n"
                + "  </ad>\n"
                + "</response>");
        // The default xmlns puts the unprefixed response element in urn:ads; the declaration,
        // doctype and comment before it are skipped.
        p.require(Tag.START_TAG, "urn:ads", "response");
        Element ad = (Element) p.nextTag();
        assertTag(Tag.START_TAG, "ad", ad);
        assertEquals("7", ad.getAttribute("id").value);
        assertEquals("TXT", ad.getAttribute("type").value);
        // Entities are decoded in attribute values, and the b prefix gives acc the namespace
        // urn:b, while the unprefixed id gets an empty namespace rather than the default one.
        assertEquals("a & \"b\"", ad.getAttribute("acc").value);
        assertEquals("urn:b", ad.getAttribute("acc").namespace);
        assertEquals("", ad.getAttribute("id").namespace);
        assertNull(ad.getAttribute("missing"));
        assertEquals("response", ad.parent.getName());
        assertTag(Tag.START_TAG, "adtext", p.nextTag());
        Tag text = p.nextTag();
        assertNull(text.getName());
        // References and the CDATA section join into one nameless text tag, with CDATA content and
        // its spaces kept as written.
        assertEquals("1 < 2 AB <raw> ", text.text);
        assertEquals(6, text.lineNumber);
        assertTag(Tag.END_TAG, "adtext", p.nextTag());
        Element beacon = (Element) p.nextTag();
        assertTag(Tag.START_TAG, "beacon", beacon);
        assertEquals("urn:b", beacon.namespace);
        EndTag end = (EndTag) p.nextTag();
        assertTag(Tag.END_TAG, "beacon", end);
        // A self-closing element yields a start tag and an end tag, and the end tag's parent is
        // that same start element.
        assertSame(beacon, end.parent);
        assertTag(Tag.END_TAG, "ad", p.nextTag());
        p.require(Tag.END_TAG, "urn:ads", "response");
    }

    @Test
    public void requireThrowsOnAnotherTagOrNamespace() throws Exception {
        try {
            parser("<status>ok</status>").require(Tag.START_TAG, null, "response");
            fail();
        } catch (ParseException e) {
            assertTrue(e.getMessage().startsWith("expected response but found status @1:"));
        }
        try {
            // The same name in another namespace also fails.
            parser("<response xmlns='urn:x'/>").require(Tag.START_TAG, "urn:ads", "response");
            fail();
        } catch (ParseException e) {
            assertTrue(e.getMessage().startsWith("expected response"));
        }
    }

    @Test
    public void malformedOrTruncatedDocumentsThrowWithLineAndColumn() throws Exception {
        // The column is the count of characters read on that line: "  <ads><ad>" has 11, so @2:11;
        // likewise "<a>&nbsp;" has 9, so @1:9.
        assertEquals("unexpected end of document @2:11", failure("<response>\n  <ads><ad>"));
        assertEquals("unexpected end of document @1:10", failure("<a><!-- x "));
        assertEquals("unexpected </a> @1:10", failure("<a><b></a>"));
        assertEquals("undeclared prefix p @1:6", failure("<p:a/>"));
        assertEquals("unknown entity &nbsp; @1:9", failure("<a>&nbsp;</a>"));
        assertEquals("quote expected @1:6", failure("<a b=c>"));
    }
}

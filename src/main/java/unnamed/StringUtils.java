/*
 * Holds app-wide settings in static fields, plus two string helpers: a splitter on a literal
 * separator and a URL encoder that works on the text's UTF-8 bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class StringUtils {
	
	public static String appName = "ExpenseTrackerLite";
	public static String appVersion = "1.1";
	public static String vendorName = "Sample Vendor";

	public static String apiKey = "YOUR_API_KEY";
	public static String adUrl = "http://ads.example/ads";

	/**
	 * Splits on every occurrence of the whole separator and keeps empty pieces, e.g. "a,,b" with
	 * "," gives "a", "", "b"; text without the separator comes back as one element.
	 */
	public static String[] split(String original, String separator) {
		Vector nodes = new Vector();
		// Parse nodes into vector
		int index1 = 0;
		int index = 0;
		while ((index1 = original.indexOf(separator, index1)) >= 0) {
			System.out.println("index is " + index1);
			nodes.addElement(original.substring(index, index1));
			index1 += separator.length();
			index = index1;
		}
		// Get the last node
		nodes.addElement(original.substring(index));

		// Create splitted parts array
		String[] result = new String[nodes.size()];
		if (nodes.size() > 0) {
			nodes.copyInto(result);
		}

		return result;
	}

	/**
	 * Keeps letters, digits and . - * _ as they are, turns a space into +, and writes every other
	 * byte of the writeUTF form as % with lowercase hex. For example, "é" becomes %c3%a9.
	 */
	public static String urlEncode(String text) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		StringBuffer sb = new StringBuffer();
		d.writeUTF(text);
		ByteArrayInputStream a = new ByteArrayInputStream(b.toByteArray());
		// Skip the two-byte length prefix written by writeUTF
		a.read();
		a.read();
		int c = a.read();
		while (c >= 0) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '.' || c == '-'
					|| c == '*' || c == '_')
				sb.append((char)c);
			else if (c == ' ')
				sb.append('+');
			else if (c < 128) {
				// ASCII bytes are padded to two hex digits, so a newline (10) gives %0a.
				sb.append('%');
				if (c < 16)
					sb.append('0');
				sb.append(Integer.toString(c, 16));
			} else if (c < 224) {
				// A lead byte below 224 starts a two-byte sequence, so its one continuation byte
				// is read and encoded here as well.
				sb.append('%');
				sb.append(Integer.toString(c, 16));
				c = a.read();
				sb.append('%');
				sb.append(Integer.toString(c, 16));
			} else if (c < 240) {
				// Lead bytes from 224 to 239 start three-byte sequences, the longest that writeUTF
				// produces.
				sb.append('%');
				sb.append(Integer.toString(c, 16));
				c = a.read();
				sb.append('%');
				sb.append(Integer.toString(c, 16));
				c = a.read();
				sb.append('%');
				sb.append(Integer.toString(c, 16));
			}
			c = a.read();
		}
		return sb.toString();
	}

}

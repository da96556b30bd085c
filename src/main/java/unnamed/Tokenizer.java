/*
 * Splits a string on one delimiter character when constructed and hands the pieces out in order.
 * Empty pieces between delimiters are kept but a trailing one is not: "a,,b," gives "a", "", "b".
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class Tokenizer {

	public Vector tokens;
	public Enumeration enumeration;
	public int tokenCount = 0;

	public Tokenizer(String string, char delimiter) {
		split(string, delimiter);
	}

	private void split(String string, char delimiter) {
		int i;
		int start = 0;
		tokens = new Vector();
		i = string.indexOf(delimiter);

		while (i >= 0) {
			tokens.addElement(string.substring(start, i));
			start = i + 1;
			i = string.indexOf(delimiter, start);
		}
		if (!string.substring(start).equals("")) {
			tokens.addElement(string.substring(start));
		}

		tokenCount = tokens.size();
		enumeration = tokens.elements();
	}

	public final String nextToken() {
		// tokenCount counts down the pieces not yet taken, while countTokens stays the total.
		tokenCount--;
		return (String) enumeration.nextElement();
	}

	public final boolean hasMoreTokens() {
		return enumeration.hasMoreElements();
	}

	public final int countTokens() {
		return tokens.size();
	}

}

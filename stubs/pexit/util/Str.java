/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit.util;

import java.util.regex.Pattern;

public class Str {
	/** s split at each delimiter, empty tokens kept. */
	public static String[] getTokens(String s, String delimiter) {
		return s.split(Pattern.quote(delimiter), -1);
	}
}

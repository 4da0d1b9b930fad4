/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

import java.io.File;
import java.util.Random;

public class Util {
	private static final Random random = new Random();

	/** The pattern with random digits where % stands, naming no file that exists. */
	public static String randomFilename(String pattern) {
		String name;
		do {
			name = pattern.replace("%", Integer.toString(random.nextInt(100000000)));
		} while (new File(name).exists());
		return name;
	}

	public static long longValue(Object o) {
		return o == null ? 0 : ((Number) o).longValue();
	}

	public static int intValue(Object o) {
		return o == null ? 0 : ((Number) o).intValue();
	}
}

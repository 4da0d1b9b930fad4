/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

import java.util.Vector;

public class HSort {
	/** Sorts v in place by f.lessThan. */
	public static void hsort(CompareFunc f, Vector v) {
		v.sort((a, b) -> f.lessThan(a, b) ? -1 : f.lessThan(b, a) ? 1 : 0);
	}
}

/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

public class Util {
	public static Object[] setLength(Object[] a, int length) {
		return Arrays.copyOf(a, length);
	}

	public static Vector enumerationToVector(Enumeration e) {
		Vector v = new Vector();
		while (e.hasMoreElements()) v.addElement(e.nextElement());
		return v;
	}

	/** a without its elements from to last, both included. */
	public static Object remove(Object[] a, int from, int last) {
		Object[] b = (Object[]) Array.newInstance(a.getClass().getComponentType(), a.length - (last - from + 1));
		System.arraycopy(a, 0, b, 0, from);
		System.arraycopy(a, last + 1, b, from, a.length - last - 1);
		return b;
	}
}

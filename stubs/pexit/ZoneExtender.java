/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

import java.awt.Container;

public interface ZoneExtender {
	void showOption(Object[] zone, Container box, boolean odd);

	boolean isChanged(Object[] zone);

	void saveOption(Object[] zone);

	void activated(Object[] zone, Object[] zone2, int eventType);
}

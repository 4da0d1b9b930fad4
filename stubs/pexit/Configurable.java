/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

import java.awt.Container;

public interface Configurable {
	void startConfiguration(Container frame);

	boolean endConfiguration();
}

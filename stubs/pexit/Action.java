/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

import java.awt.event.ActionListener;

public interface Action extends ActionListener {
	String getLabel();
}

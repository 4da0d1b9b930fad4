/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

public interface Linked {
	void append(Object o);

	void remove(Object o);
}

/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

public interface Verifier extends Plugin {
	boolean transferred(String path, boolean ok);
}

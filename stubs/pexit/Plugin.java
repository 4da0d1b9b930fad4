/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

public interface Plugin {
	boolean load();

	void loaded();

	void shutdown();

	boolean stack(Plugin p);

	int getVersion();
}

/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

/** What a plug-in does where it says nothing of its own. */
public class DefaultPlugin implements Plugin {
	public boolean load() {
		return true;
	}

	public void loaded() {
	}

	public void shutdown() {
	}

	public boolean stack(Plugin p) {
		return false;
	}

	public int getVersion() {
		return 0;
	}
}

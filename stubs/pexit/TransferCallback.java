/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

public interface TransferCallback {
	void status(String zone, int table, String name, int id, String msg);
}

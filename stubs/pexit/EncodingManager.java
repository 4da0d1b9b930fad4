/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

public interface EncodingManager {
	int getEncoding(String zone, String dest, boolean fileTransfer);
}

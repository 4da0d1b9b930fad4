/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

public interface ChatFilter extends Plugin {
	Object filter(String zone, String address, boolean chatroom, String user, String text, Object[] flexParams, int encoding, boolean outgoing);
}

/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

public interface MessageHandler {
	int getMinState();

	int getMaxState();

	boolean handle(int status, Connection conn, Object o, boolean done);
}

/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

/** A message connection: a MessageHandler says here what the message body is read as. */
public class Connection {
	public Class wantClass;
	public int wantBytes;
	public int flags;
	public int eos;
}

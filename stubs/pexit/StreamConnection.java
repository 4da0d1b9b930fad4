/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

import java.io.InputStream;
import java.io.OutputStream;

/** A transfer under way: its streams on the wire and the copier that it reports to. */
public class StreamConnection {
	public OutputStream os;
	public InputStream is;
	public Copier copier;

	public StreamConnection(OutputStream os, InputStream is, Copier copier) {
		this.os = os;
		this.is = is;
		this.copier = copier;
	}
}

/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit.pex;

/** A message: its header and its body. */
public class AnyOut {
	public Header header;
	public Object body;

	public AnyOut(Header header, Object body) {
		this.header = header;
		this.body = body;
	}
}

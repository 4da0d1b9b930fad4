/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit.pex;

import pexit.GUID;

public class Header {
	public GUID guid;
	public byte type;
	public byte flags;
	public int length;

	public Header(GUID guid, byte type, byte flags, int length) {
		this.guid = guid;
		this.type = type;
		this.flags = flags;
		this.length = length;
	}
}

/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** An input stream that decodes what it reads while its encoded flag is set. */
public abstract class EncodedInputStream extends FilterInputStream implements EncodedStream {
	protected boolean encoded;

	protected EncodedInputStream(InputStream in) {
		super(in);
	}

	/** The inner stream is switched first, as the output streams do. */
	public void setEncoded(boolean encoded, Bytes initEncrypt) {
		if (in instanceof EncodedStream) ((EncodedStream) in).setEncoded(encoded, initEncrypt);
		this.encoded = encoded;
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		int n;
		while ((n = read(b, 0, 1)) == 0);
		return n < 0 ? -1 : b[0] & 0xff;
	}

	/** How many bytes the caller may fill. */
	protected int processReadAhead(byte[] b, int off, int len, int n) {
		return len;
	}
}

/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A stream that encodes (or decodes) what crosses it while its encoded flag is set. */
public interface EncodedStream {
	void setEncoded(boolean encoded, Bytes initEncrypt);

	boolean getEncoded();

	OutputStream getUnencodedOutputStream();

	InputStream getUnencodedInputStream();

	short setData(byte[] b, int off, int len) throws IOException;

	void setEncodedLength(short encodedLength);

	byte getEncoding();
}

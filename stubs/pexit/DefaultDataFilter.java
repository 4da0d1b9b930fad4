/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

/** An encoding holds the encryption level in bits 0-1 and the compression level in bits 2-3. */
public class DefaultDataFilter {
	public static int toEncryptionLevel(int encoding) {
		return encoding & 3;
	}

	public static int toCompressionLevel(int encoding) {
		return (encoding >> 2) & 3;
	}

	public static int toEncoding(int encryption, int compression, int extra) {
		return encryption | compression << 2 | extra << 4;
	}

	public static int getBestEncoding(int ours, int mine, CodingFilter stacked) {
		return mine | (stacked == null ? 0 : stacked.getBestEncoding(ours));
	}
}

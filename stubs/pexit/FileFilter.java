/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

import java.io.InputStream;
import java.io.OutputStream;

public interface FileFilter extends CodingFilter {
	OutputStream filter(OutputStream out, int encoding, boolean initialise);

	InputStream filter(InputStream in, int encoding, boolean initialise);
}

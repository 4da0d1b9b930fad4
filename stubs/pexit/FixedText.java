/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

import java.awt.Dimension;

import javax.swing.JTextField;

/** A text field of a fixed size. */
public class FixedText extends JTextField {
	public FixedText(int width, int height) {
		setPreferredSize(new Dimension(width, height));
	}
}

/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JOptionPane;

/** Lets the user pick one of the zones; root is where the choice starts. */
public class ZoneChooser {
	public static String choose(Object source, String root) {
		Vector zones = Main.db.getAll(6);
		Object[] names = new Object[zones.size()];
		for (int i = 0; i < names.length; i++) names[i] = ((Object[]) zones.elementAt(i))[3];
		return (String) JOptionPane.showInputDialog((Component) source, "Zone:", "Choose a zone",
			JOptionPane.QUESTION_MESSAGE, null, names, names.length > 0 ? names[0] : null);
	}
}

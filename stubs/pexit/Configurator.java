/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

import java.awt.BorderLayout;
import java.awt.Container;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JScrollPane;

import pexit.util.MessageBox;

/** A plug-in's configuration records in an EditList: a column for each non-empty label of the
 * "!"-separated labels (fields from [4]), and an Add button that calls the plug-in's addRow. */
public class Configurator {
	private final EditList list;
	private final FlexParameters plugin;

	public Configurator(Container box, Vector records, FlexParameters plugin, String labels, boolean add) {
		this.plugin = plugin;
		String[] all = labels.split("!", -1);
		Vector names = new Vector();
		Vector fields = new Vector();
		for (int i = 0; i < all.length; i++) {
			if (all[i].length() == 0) continue;
			names.addElement(all[i]);
			fields.addElement(new Integer(4 + i));
		}
		list = new EditList(records, names, fields);
		box.setLayout(new BorderLayout());
		box.add(new JScrollPane(list), BorderLayout.CENTER);
		if (add) {
			JButton button = new JButton("Add");
			button.addActionListener(e -> plugin.addRow(list));
			box.add(button, BorderLayout.SOUTH);
		}
	}

	/** Stores the edited cells; false, with the plug-in's message, where it refuses one. */
	public boolean applyFlex() {
		if (list.isEditing()) list.getCellEditor().stopCellEditing();
		while (!list.edits.isEmpty()) {
			Object[] edit = (Object[]) list.edits.firstElement();
			Object[] record = (Object[]) edit[0];
			int field = ((Integer) edit[1]).intValue();
			String error;
			try {
				edit[2] = EditList.typed(record[field], edit[2]);
				error = plugin.setParameter(edit[1], edit[2]);
			}
			catch (NumberFormatException e) {
				error = "Not a number: " + edit[2];
			}
			if (error != null) {
				MessageBox.error(list, error);
				return false;
			}
			record[field] = edit[2];
			list.edits.removeElementAt(0);
		}
		return true;
	}
}

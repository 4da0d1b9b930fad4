/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/** An editable list of records, a column for each of the given fields; edits wait in edits. */
public class EditList extends JTable {
	final Vector records;
	final Vector edits = new Vector();

	public EditList(Vector records, Vector names, Vector fields) {
		this.records = records;
		setModel(new AbstractTableModel() {
			public int getRowCount() {
				return records.size();
			}

			public int getColumnCount() {
				return fields.size();
			}

			public String getColumnName(int column) {
				return (String) names.elementAt(column);
			}

			public Object getValueAt(int row, int column) {
				Object[] record = (Object[]) records.elementAt(row);
				for (int i = edits.size() - 1; i >= 0; i--) {
					Object[] edit = (Object[]) edits.elementAt(i);
					if (edit[0] == record && edit[1].equals(fields.elementAt(column))) return edit[2];
				}
				return record[(Integer) fields.elementAt(column)];
			}

			public boolean isCellEditable(int row, int column) {
				return true;
			}

			public void setValueAt(Object value, int row, int column) {
				edits.addElement(new Object[] { records.elementAt(row), fields.elementAt(column), value });
			}
		});
	}

	public int getRows() {
		return records.size();
	}

	public void setRecord(int row, Object[] record) {
		if (row == records.size()) records.addElement(record);
		else records.setElementAt(record, row);
		((AbstractTableModel) getModel()).fireTableDataChanged();
	}

	/** typed, as a number where old is one. */
	static Object typed(Object old, Object typed) {
		return old instanceof Number && typed instanceof String ? (Object) Byte.valueOf(((String) typed).trim()) : typed;
	}
}

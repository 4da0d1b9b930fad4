/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

import java.util.Vector;

/** One condition of a query: record field field equals value (type: the kind in bits 0-2). */
public class QueryField {
	public int field;
	public int type;
	public Object value;

	public QueryField(int field, int type, Object value) {
		this.field = field;
		this.type = type;
		this.value = value;
	}

	/** An equality condition for each non-null field of a record. */
	public static QueryField[] toQuery(Object[] record) {
		Vector v = new Vector();
		for (int i = 0; i < record.length; i++) {
			if (record[i] != null) v.addElement(new QueryField(i, 0x18, record[i]));
		}
		QueryField[] qfs = new QueryField[v.size()];
		v.copyInto(qfs);
		return qfs;
	}

	public boolean matches(Object[] record) {
		Object o = field < record.length ? record[field] : null;
		if (o instanceof Number && value instanceof Number) return ((Number) o).doubleValue() == ((Number) value).doubleValue();
		return value == null ? o == null : value.equals(o);
	}
}

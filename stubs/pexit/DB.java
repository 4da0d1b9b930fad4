/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

/** Record helpers: flags, options and the SQL of an attached table. */
public class DB {
	private static final String[] HIDDEN_NAMES = { "PEX_ZONE", "PEX_ID", "PEX_FLAGS" };

	/** The column name of hidden record field i (0 to 2) in a table that has them. */
	public static String getHiddenName(int i) {
		return HIDDEN_NAMES[i];
	}

	public static int getFlag(Object[] record, int field) {
		return record[field] instanceof Number ? ((Number) record[field]).intValue() : 0;
	}

	/** The value of key in the options of record field field ("key=value;key=value"). */
	public static String getOption(Object[] record, int field, String key) {
		if (record[field] == null) return null;
		String[] options = ((String) record[field]).split(";");
		for (int i = 0; i < options.length; i++) {
			if (options[i].startsWith(key + "=")) return options[i].substring(key.length() + 1);
		}
		return null;
	}

	/** Sets key to value in the options, or drops it where value is null. */
	public static void setOption(Object[] record, int field, String key, String value) {
		StringBuffer options = new StringBuffer();
		String[] old = record[field] == null ? new String[0] : ((String) record[field]).split(";");
		for (int i = 0; i < old.length; i++) {
			if (old[i].length() > 0 && !old[i].startsWith(key + "=")) options.append(old[i]).append(";");
		}
		if (value != null) options.append(key).append("=").append(value).append(";");
		record[field] = options.length() == 0 ? null : options.substring(0, options.length() - 1);
	}

	/** An SQL literal: numbers as they are, anything else quoted with its quotes doubled. */
	public static String SQLFormat(Object value, int type) {
		if (value == null) return "NULL";
		if (value instanceof Number) return value instanceof Zone ? Integer.toString(((Zone) value).intValue()) : value.toString();
		return "'" + value.toString().replace("'", "''") + "'";
	}

	/** The WHERE text of qfs: a field below 3 is a hidden column only where the table has them
	 * (hiddenCount 0), any other field i is layout.values[i-3]. */
	public static String toSQLWhere(QueryField[] qfs, Layout layout, int hiddenCount) {
		StringBuffer where = new StringBuffer();
		for (int i = 0; qfs != null && i < qfs.length; i++) {
			int field = qfs[i].field;
			if (field < 3 && hiddenCount != 0) continue;
			if (where.length() > 0) where.append(" AND ");
			where.append(field < 3 ? getHiddenName(field) : layout.values[field - 3].getName());
			where.append(qfs[i].value == null ? " IS NULL" : "=" + SQLFormat(qfs[i].value, qfs[i].type & 7));
		}
		return where.toString();
	}

	public static Object[] toBytes(Object[] record, Object layout, boolean all) {
		return (Object[]) record.clone();
	}
}

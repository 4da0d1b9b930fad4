/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

/** The visible fields of a zone's records: values[i] is record field i+3. */
public class Layout {
	public Field[] values = new Field[0];
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The types indexed by record field: the three hidden fields first. */
	public byte[] getTypes() {
		byte[] types = { 4, 2, 0 };
		types = java.util.Arrays.copyOf(types, 3 + values.length);
		for (int i = 0; i < values.length; i++) types[3 + i] = (byte) values[i].getType();
		return types;
	}
}

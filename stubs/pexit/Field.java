/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

/** A column of a Layout: its name and type (bits 0-4 the kind, bits 5-6 the key). */
public class Field {
	private final String name;
	private int type;

	public Field(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String toString() {
		return name;
	}
}

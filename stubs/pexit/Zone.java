/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

import java.util.Vector;

/** A zone: a number (its id) with a name. */
public class Zone extends Number {
	private static final Vector zones = new Vector();
	private final int id;
	private final String name;

	private Zone(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/** The zone of that name, made at its first use. */
	public static synchronized Zone newZone(String name) {
		for (int i = 0; i < zones.size(); i++) {
			if (((Zone) zones.elementAt(i)).name.equals(name)) return (Zone) zones.elementAt(i);
		}
		Zone zone = new Zone(zones.size() + 1, name);
		zones.addElement(zone);
		return zone;
	}

	static Zone get(int id) {
		return id > 0 && id <= zones.size() ? (Zone) zones.elementAt(id - 1) : null;
	}

	public int intValue() {
		return id;
	}

	public long longValue() {
		return id;
	}

	public float floatValue() {
		return id;
	}

	public double doubleValue() {
		return id;
	}

	public boolean equals(Object o) {
		return o instanceof Zone && ((Zone) o).id == id;
	}

	public int hashCode() {
		return id;
	}

	public String toString() {
		return name;
	}
}

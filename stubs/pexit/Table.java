/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

import java.util.Vector;

/** A zone's records kept elsewhere than in the host's file table (Main.db.addTable). */
public interface Table {
	Vector getAll();

	void addRecord(Object[] values);

	boolean deleteRecord(Object[] record);

	void clear();

	void sort(int index, boolean asc, CompareFunc cf);

	boolean startUpdate(Object[] record);

	boolean saveUpdate(Object[] record);

	/** The record of the zone that the Table is attached to, null once detached. */
	Object[] getZone();
}

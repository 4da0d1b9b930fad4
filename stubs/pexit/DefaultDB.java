/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Timer;

/** The host's tables of records (Object[] rows): 0 parameters and configuration, 1 files,
 * 6 zones, 15 the results of a query to a peer; the peers; the tables attached to zones. */
public class DefaultDB extends DB {
	/** A record's slots: a peer holds a Copier in [18]. */
	public static final int RECORD_LENGTH = 19;
	private static long nextId;
	private final Vector[] tables = new Vector[16];
	final Vector peers = new Vector();
	Object[] self;
	private final Hashtable attached = new Hashtable();
	private final Vector layouts = new Vector();
	private final Hashtable timers = new Hashtable();

	public DefaultDB() {
		for (int i = 0; i < tables.length; i++) tables[i] = new Vector();
	}

	public static String toUser(Object[] peer) {
		return "pex:" + peer[3];
	}

	public static String toName(String user) {
		return user.startsWith("pex:") ? user.substring(4) : user;
	}

	public Object[] newRecord(int zone) {
		return record(Zone.get(zone));
	}

	public Object[] newRecord(Object[] zone) {
		return record(zone == null ? null : (Zone) zone[1]);
	}

	private static synchronized Object[] record(Zone zone) {
		Object[] record = new Object[RECORD_LENGTH];
		record[0] = zone;
		record[1] = new Long(++nextId);
		return record;
	}

	public void addRecord(int table, Object[] record) {
		tables[table].addElement(record);
		Main.ui.refresh();
	}

	public void deleteRecord(int table, Object[] record) {
		tables[table].removeElement(record);
		Main.ui.refresh();
	}

	public void startUpdate(int table, Object[] record) {
	}

	public void saveUpdate(int table, Object[] record) {
		Main.ui.refresh();
	}

	public void clear(int table) {
		tables[table].removeAllElements();
	}

	public Vector getAll(int table) {
		return new Vector(tables[table]);
	}

	public Vector query(int table, QueryField[] qfs, int limit, int unique) {
		Vector found = new Vector();
		Object[] all = tables[table].toArray();
		for (int i = 0; i < all.length && (limit < 0 || found.size() < limit); i++) {
			boolean match = true;
			for (int j = 0; j < qfs.length; j++) match &= qfs[j].matches((Object[]) all[i]);
			if (match) found.addElement(all[i]);
		}
		return found;
	}

	public Object[] getRecord(int table, int field, Object value) {
		Vector found = query(table, new QueryField[] { new QueryField(field, 0x18, value) }, 1, 0);
		return found.isEmpty() ? null : (Object[]) found.firstElement();
	}

	public Object[] getZone(String name) {
		return getRecord(6, 3, name);
	}

	public boolean isFileOriented(Object[] zone) {
		return getTable((String) zone[3]) == null;
	}

	/** The zone's records: those of its attached table, else its files. */
	Vector getRecords(String zone) {
		Table table = getTable(zone);
		return table != null ? table.getAll() : query(1, new QueryField[] { new QueryField(0, 0x1C, Zone.newZone(zone)) }, -1, 0);
	}

	/** The Table attached to the zone while it answers that zone's record, else null. */
	Table getTable(String zone) {
		Table table = (Table) attached.get(zone);
		return table != null && table.getZone() == getZone(zone) ? table : null;
	}

	public void addTable(String zone, String option, String path, int[] columns, Table table) {
		attached.put(zone, table);
		Main.ui.refresh();
	}

	public Vector getPeers(int table, int from, int field, boolean all) {
		return new Vector(peers);
	}

	/** The peer of that user; this machine itself for Main.getMyUser(). */
	public Object[] getPeer(String user) {
		if (user.equals(toUser(self))) return self;
		for (int i = 0; i < peers.size(); i++) {
			if (user.equals(toUser((Object[]) peers.elementAt(i)))) return (Object[]) peers.elementAt(i);
		}
		return null;
	}

	public Object[] getParameterRecord(String title, Object field) {
		Vector found = query(0, new QueryField[] { new QueryField(3, 0x18, title), new QueryField(4, 0x18, field) }, 1, 0);
		return found.isEmpty() ? null : (Object[]) found.firstElement();
	}

	public Vector getConfiguration(String title) {
		return query(0, new QueryField[] { new QueryField(3, 0x18, title) }, -1, 0);
	}

	public Layout findLayout(Layout layout) {
		for (int i = 0; i < layouts.size(); i++) {
			Layout known = (Layout) layouts.elementAt(i);
			if (known.getName().equals(layout.getName()) && Arrays.equals(known.values, layout.values, (a, b) -> a.getName().compareTo(b.getName()))) return known;
		}
		return null;
	}

	public void tryAddLayout(Layout layout) {
		layouts.addElement(layout);
	}

	/** The host calls p.call("IDLE", null) every p.getWaitSecs() seconds while that is above 0. */
	public synchronized void setWaitSecs(Idleable p, int secs) {
		Timer timer = (Timer) timers.get(p);
		if (timer == null) {
			Timer idle = new Timer(secs * 1000, null);
			boolean[] busy = { false };
			idle.addActionListener(e -> {
				if (p.getWaitSecs() <= 0) idle.stop();
				else if (!busy[0]) {
					busy[0] = true;
					try {
						p.call("IDLE", null);
					}
					finally {
						busy[0] = false;
					}
					idle.setDelay(Math.max(1, p.getWaitSecs()) * 1000);
				}
			});
			timers.put(p, timer = idle);
		}
		if (secs > 0 && !timer.isRunning()) timer.start();
	}
}

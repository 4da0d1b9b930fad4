/*
 * Attaches zones to tables of embedded H2 databases through the ODBCTable plugin. It checks that a
 * zone's records follow the table's rows, and that a failed connection or a missing table asks for
 * a logon. The databases are made under the test home before the host starts, with the odbc.dir
 * property pointing at their folder. A zone option of the form odbc=jdbc:odbc:database/TABLE names
 * each attachment. Expected rows are read straight from the database with JDBC and compared with
 * the zone's Table. The tests share one host and database, so rows changed by one test stay for
 * the others.
 */
package pexit.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pexit.FixedText;
import pexit.Main;
import pexit.QueryField;
import pexit.Table;
import pexit.TestHost;

class ODBCTableTest {
	static File databases;
	static ODBCTable odbc;

	static Connection connect(String name, String user, String password) throws Exception {
		// H2 opens the database file under the databases folder and creates it on the first
		// connection. That first user becomes its owner, so "locked" only accepts admin with
		// password secret.
		return DriverManager.getConnection("jdbc:h2:" + new File(databases, name).getPath(), user, password);
	}

	static void sql(String name, String user, String password, String... statements) throws Exception {
		// try-with-resources closes the statement and the connection, even when a statement fails.
		try (Connection c = connect(name, user, password); Statement st = c.createStatement()) {
			for (String statement : statements) st.execute(statement);
		}
	}

	/** The table's rows, ordered by its first column. */
	static List<String> rows(String name, String table) throws Exception {
		List<String> rows = new ArrayList<>();
		// Connects as "me" with no password. ORDER BY 1 sorts by the first column, and each row is
		// joined from its first three columns, the same form that row gives a record.
		try (Connection c = connect(name, "me", ""); Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table + " ORDER BY 1")) {
			while (rs.next()) rows.add(rs.getString(1) + "," + rs.getString(2) + "," + rs.getString(3));
		}
		return rows;
	}

	@BeforeAll
	static void start() throws Exception {
		File home = TestHost.newHome();
		databases = new File(home, "databases");
		// The property is set before the host starts, so the plugin finds the databases when it
		// loads.
		System.setProperty("odbc.dir", databases.getPath());
		// KEPT carries the PEX_ZONE, PEX_ID and PEX_FLAGS columns that the hidden-fields test
		// reads back. "other" has its own STOCK, so a reattached zone shows a different row.
		sql("shop", "me", "", "CREATE TABLE ITEMS (ID INT PRIMARY KEY, NAME VARCHAR(40), PRICE INT)",
			"INSERT INTO ITEMS VALUES (1, 'pen', 3), (2, 'ink', 7), (3, 'pad', 5)",
			"CREATE TABLE STOCK (ID INT PRIMARY KEY, NAME VARCHAR(40), PRICE INT)", "INSERT INTO STOCK VALUES (1, 'box', 9)",
			"CREATE TABLE KEPT (PEX_ZONE INT, PEX_ID BIGINT, PEX_FLAGS INT, NAME VARCHAR(40))", "INSERT INTO KEPT VALUES (0, 5, 0, 'old')");
		sql("locked", "admin", "secret", "CREATE TABLE NOTES (ID INT PRIMARY KEY, TEXT VARCHAR(40), N INT)", "INSERT INTO NOTES VALUES (1, 'note', 1)");
		sql("other", "me", "", "CREATE TABLE STOCK (ID INT PRIMARY KEY, NAME VARCHAR(40), PRICE INT)", "INSERT INTO STOCK VALUES (1, 'bag', 4)");
		// Depot and Stock name a table in their options from the start. The other zones are
		// attached by the tests, and Missing later points at a table that does not exist.
		TestHost.start(home, "zone.Depot=depot", "zone.Depot.options=odbc=jdbc:odbc:shop/STOCK", "zone.Left=left", "zone.Right=right", "zone.Items=items", "zone.Stock=stock", "zone.Stock.options=odbc=jdbc:odbc:shop/STOCK", "zone.Kept=kept", "zone.Notes=notes", "zone.Missing=missing",
			"peer.peer=peer");
		odbc = (ODBCTable) TestHost.plugin(ODBCTable.class);
	}

	/** The zone's Options as the host shows them: the table field, the database field. */
	static List<FixedText> options(Object[] zone) {
		JPanel box = new JPanel();
		// showOption fills the panel with sub-panels holding FixedText fields. They are collected
		// in order: the table field first, then the database field.
		odbc.showOption(zone, box, true);
		List<FixedText> fields = new ArrayList<>();
		for (java.awt.Component panel : box.getComponents()) {
			for (java.awt.Component field : ((JPanel) panel).getComponents()) {
				if (field instanceof FixedText) fields.add((FixedText) field);
			}
		}
		return fields;
	}

	/** The zone's Options with the table and database typed in, OK, as the host does it: the zone's table. */
	static Table attach(String zoneName, String table, String database) throws Exception {
		Object[] zone = Main.db.getZone(zoneName);
		List<FixedText> fields = options(zone);
		fields.get(0).setText(table);
		fields.get(1).setText(database);
		// saveOption stores what was typed into the zone, and activated applies it to the zone, in
		// the same order the host uses after OK.
		odbc.saveOption(zone);
		odbc.activated(zone, zone, 1);
		// the window reads the shown zone's rows on the EDT through the table's one enumeration: let it finish first
		if (!SwingUtilities.isEventDispatchThread()) TestHost.onEDT(() -> {});
		// The zone's table, or null once the zone is detached.
		return TestHost.table(zoneName);
	}

	static String row(Object[] record) {
		// Record fields 3, 4 and 5 hold the table's three columns.
		return record[3] + "," + record[4] + "," + record[5];
	}

	static List<String> records(Table table) {
		List<String> rows = new ArrayList<>();
		for (Object record : table.getAll()) rows.add(row((Object[]) record));
		return rows;
	}

	@Test
	void aZoneAttachedToATableWorksOnItsRows() throws Exception {
		Table table = attach("Items", "ITEMS", "shop");
		// Zone field 18 stores the attachment as an option string.
		assertEquals("odbc=jdbc:odbc:shop/ITEMS", Main.db.getZone("Items")[18]);
		assertEquals(List.of("1,pen,3", "2,ink,7", "3,pad,5"), records(table));

		// A blank record of the zone's layout. Its columns are filled with strings, "4", "cup" and
		// "2", not numbers.
		Object[] added = Main.db.newRecord(Main.db.getZone("Items"));
		added[3] = "4";
		added[4] = "cup";
		added[5] = "2";
		table.addRecord(added);
		Object[] ink = (Object[]) table.getAll().get(1);
		// startUpdate comes before saveUpdate, and the edit is made on a clone: ink's price goes
		// from 7 to 8. Deleting the first record then removes pen.
		table.startUpdate(ink);
		Object[] edited = ink.clone();
		edited[5] = Integer.valueOf(8);
		table.saveUpdate(edited);
		table.deleteRecord((Object[]) table.getAll().get(0));
		assertEquals(List.of("2,ink,8", "3,pad,5", "4,cup,2"), rows("shop", "ITEMS"));
		// an edit that the table refuses, a key already taken, keeps the row
		Object[] pad = (Object[]) table.getAll().get(1);
		table.startUpdate(pad);
		Object[] clash = pad.clone();
		// Key 2 already belongs to ink, so saveUpdate returns false and the rows in the database
		// stay as they were.
		clash[3] = Integer.valueOf(2);
		assertFalse(table.saveUpdate(clash));
		assertEquals(List.of("2,ink,8", "3,pad,5", "4,cup,2"), rows("shop", "ITEMS"));

		// Both sorts pass false and both come out in descending order: by name pad, ink, cup, then
		// by key 4, 3, 2.
		table.sort(1, false, null);
		assertEquals(List.of("3,pad,5", "2,ink,8", "4,cup,2"), records(table));
		table.sort(0, false, null);
		assertEquals(List.of("4,cup,2", "3,pad,5", "2,ink,8"), records(table));
	}

	@Test
	void aQueryWritesItsWhere() throws Exception {
		// One value contains a quote. The WHERE the query writes must match only row 1's "it's",
		// not row 2's "its".
		sql("shop", "me", "", "CREATE TABLE QUOTES (ID INT, NAME VARCHAR(40), N INT)", "INSERT INTO QUOTES VALUES (1, 'it''s', 1), (2, 'its', 2)");
		ODBCTable table = (ODBCTable) attach("Items", "QUOTES", "shop");
		Vector found = table.query(null, new QueryField[] { new QueryField(4, 0x18, "it's") }, -1, 0);
		assertEquals(1, found.size());
		assertEquals("1,it's,1", row((Object[]) found.get(0)));
	}

	@Test
	void aTableWithTheHiddenColumnsKeepsThemInTheHiddenFields() throws Exception {
		Table table = attach("Kept", "KEPT", "shop");
		// The hidden columns fill the record's hidden fields: PEX_ID 5 lands in field 1, and the
		// first visible column, NAME, lands in field 3.
		Object[] old = (Object[]) table.getAll().get(0);
		assertEquals(5L, ((Number) old[1]).longValue());
		assertEquals("old", old[3]);
		Object[] added = Main.db.newRecord(Main.db.getZone("Kept"));
		added[3] = "new";
		table.addRecord(added);
		// A new row gets the zone's field 1 as PEX_ZONE and the record's field 1 as PEX_ID.
		try (Connection c = connect("shop", "me", ""); Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT PEX_ZONE, PEX_ID FROM KEPT WHERE NAME='new'")) {
			rs.next();
			assertEquals(((Number) Main.db.getZone("Kept")[1]).intValue(), rs.getInt(1));
			assertEquals(((Number) added[1]).longValue(), rs.getLong(2));
		}
	}

	@Test
	void aRefusedConnectionAsksForTheLogon() throws Exception {
		Table[] table = new Table[1];
		// The logon window is modal, so attach runs through invokeLater and leaves its table in
		// the array.
		SwingUtilities.invokeLater(() -> {
			try {
				table[0] = attach("Notes", "NOTES", "locked");
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		java.awt.Window logon = TestHost.waitFor("Please logon to database table: jdbc:odbc:locked");
		TestHost.onEDT(() -> {
			((JTextField) ChatEncryptorTest.find(logon, JTextField.class)).setText("admin");
			((JPasswordField) ChatEncryptorTest.find(logon, JPasswordField.class)).setText("secret");
		});
		// After the logon is answered, the table is polled for up to about five seconds.
		TestHost.answer("OK").join();
		for (int i = 0; i < 100 && table[0] == null; i++) TestHost.sleep(50);
		assertEquals(List.of("1,note,1"), records(table[0]));
	}

	@Test
	void aTableThatCannotBeReadAsksForTheLogon() throws Exception {
		// Attach runs on a thread of its own here. Cancelling the logon lets that thread end, and
		// the zone is left with no rows.
		Thread attaching = new Thread(() -> {
			try {
				attach("Missing", "NOSUCH", "shop");
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		attaching.start();
		TestHost.waitFor("Please logon to database table: jdbc:odbc:shop");
		TestHost.answer("Cancel").join();
		attaching.join();
		assertEquals(List.of(), records(TestHost.table("Missing")));
	}

	@Test
	void optionsShowTheAttachmentInTheFormThatTheyStoreIt() throws Exception {
		// Depot started with option shop/STOCK, and the two fields show its table and database
		// separately. Reattaching it to "other" shows that database's row and rewrites field 18.
		Object[] zone = Main.db.getZone("Depot");
		List<FixedText> fields = options(zone);
		assertEquals("STOCK", fields.get(0).getText());
		assertEquals("shop", fields.get(1).getText());
		assertEquals(List.of("1,bag,4"), records(attach("Depot", "STOCK", "other")));
		assertEquals("odbc=jdbc:odbc:other/STOCK", zone[18]);
	}

	@Test
	void emptyingTheTableFieldDetachesEachZone() throws Exception {
		Table right = attach("Right", "STOCK", "shop");
		assertNotNull(attach("Left", "ITEMS", "shop"));
		Object[] zone = Main.db.getZone("Right");
		// Activating an attached zone again keeps the same Table object. Emptying both fields then
		// detaches each zone, so its table becomes null.
		odbc.activated(zone, zone, 1);
		assertSame(right, TestHost.table("Right"));
		for (String name : List.of("Left", "Right")) assertNull(attach(name, "", ""));
	}

	@Test
	void loadedAttachesTheZonesWhoseOptionNamesATable() {
		// Stock was attached when the host loaded. It is no longer file-oriented, and its records
		// are the rows of shop's STOCK.
		assertFalse(Main.db.isFileOriented(Main.db.getZone("Stock")));
		assertEquals(List.of("1,box,9"), records(TestHost.table("Stock")));
	}
}

/*
 * Drives the Chat Encryptor of one running host in two ways: through direct filter calls that send
 * and receive a message, and through its Swing windows. Each test starts with no encryption record
 * and adds its own: a "peer|zone" key, a password, and enabled, level and compression flags. The
 * tests then check that a message comes back as sent only under the right password, that the adder
 * and the password dialog store their records, and that the encoding follows the record. Modal
 * windows are opened through invokeLater and answered from other threads, because they block
 * whoever opens them.
 */
package pexit.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pexit.EditList;
import pexit.Main;
import pexit.TestHost;

class ChatEncryptorTest {
	/**
	 * Set once for the class; FileTransferTest assigns it as well before it calls record.
	 */
	static ChatEncryptor encryptor;

	@BeforeAll
	static void start() throws Exception {
		TestHost.start(TestHost.newHome(), "zone.Shared=shared", "peer.peer=peer");
		encryptor = (ChatEncryptor) TestHost.plugin(ChatEncryptor.class);
	}

	@BeforeEach
	void noRecords() {
		// Clearing the configuration before each test keeps a record from an earlier test from
		// changing the password or encoding that a later test sees.
		Vector records = Main.db.getConfiguration(ChatEncryptor.TITLE);
		for (Object record : records) Main.db.deleteRecord(0, (Object[]) record);
	}

	/** A record as EncryptAdder fills it: "peer|zone", password, enabled, encryption, compression. */
	static Object[] record(String peerZone, String password, int enabled, int encryption, int compression) {
		// The record is added to table 0 and also returned, so a test can change its fields
		// afterwards. Later filter calls then see those changes, as the password and level edits
		// in the first test show.
		Object[] rec = encryptor.newParameter();
		rec[4] = peerZone;
		rec[5] = password;
		rec[ChatEncryptor.ENABLED_FIELD] = Byte.valueOf((byte) enabled);
		rec[ChatEncryptor.ENCRYPT_FIELD] = Byte.valueOf((byte) encryption);
		rec[ChatEncryptor.COMPRESS_FIELD] = Byte.valueOf((byte) compression);
		Main.db.addRecord(0, rec);
		return rec;
	}

	static Object send(String text, int encoding) {
		// This call and receive differ only in the sender, the text, the one-element array that
		// carries the sent object, and the last flag.
		return encryptor.filter("Shared", "pex:peer", false, Main.getMyUser(), text, null, encoding, true);
	}

	static Object receive(Object sent, int encoding) {
		// The text "encrypted" is only what is passed along. The message itself travels as the
		// sent object inside the array.
		return encryptor.filter("Shared", "pex:peer", false, "pex:peer", "encrypted", new Object[] { sent }, encoding, false);
	}

	/**
	 * Depth-first search that returns the first component of the type at any depth, or null when
	 * there is none. ODBCTableTest uses it too.
	 */
	static Component find(Container container, Class type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) return component;
			Component found = component instanceof Container ? find((Container) component, type) : null;
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * Polls 200 times, 50 ms apart, so it waits about ten seconds for a showing window of the
	 * type.
	 */
	static Window waitForWindow(Class type) {
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows()) {
				if (type.isInstance(window) && window.isShowing()) return window;
			}
			TestHost.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	@Test
	void chatToAZoneWithAPasswordGoesEncrypted() throws Exception {
		// An empty peer part makes the key "|Shared", meaning every peer of zone Shared. The
		// record is enabled, at level 1, with no compression.
		Object[] rec = record("|Shared", "password", 1, 1, 0);
		String[] shown = new String[1];
		// The Send click and the read of the chat area run in one EDT task, so the area is read
		// after the click has been handled.
		TestHost.onEDT(() -> {
			((JTextField) find(Main.getFrame(), JTextField.class)).setText("hello");
			TestHost.find(Main.getFrame(), "Send").doClick();
			shown[0] = ((JTextArea) find(Main.getFrame(), JTextArea.class)).getText();
		});
		// The chat area shows the outgoing message as [EncBytes], followed by the text decrypted
		// on the peer's side.
		assertTrue(shown[0].contains("pex:me to pex:peer: [EncBytes]\npex:peer received: hello"), shown[0]);

		int encoding = encryptor.getEncoding("Shared", "pex:peer", false);
		EncBytes sent = (EncBytes) send("hello", encoding);
		assertFalse(Arrays.equals("hello".getBytes(), sent.buf));
		assertEquals("hello", receive(sent, encoding));
		// The next receive reads the edited record array, so a wrong password must not give back
		// "hello".
		rec[5] = "other password";
		assertNotEquals("hello", receive(sent, encoding));
		// Medium set afterwards in the configuration, over an 8-character password
		rec[5] = "password";
		// Level 2 with the 8-character password. Send and receive are both given encoding 2 here,
		// not the value from getEncoding.
		rec[ChatEncryptor.ENCRYPT_FIELD] = Byte.valueOf((byte) 2);
		assertEquals("hello", receive(send("hello", 2), 2));
	}

	/** Plugins, Configure Chat Encryptor, Add: the adder, filled in. */
	static EncryptAdder openAdder(String zone, String password, int encryption) throws Exception {
		// The configuration window is modal, so it is opened through invokeLater. Its Add button
		// is pressed from the answer thread.
		SwingUtilities.invokeLater(() -> ((javax.swing.JFrame) Main.getFrame()).getJMenuBar().getMenu(1).getItem(0).doClick());
		TestHost.answer("Add");
		EncryptAdder adder = (EncryptAdder) waitForWindow(EncryptAdder.class);
		TestHost.onEDT(() -> {
			adder.zoneField.setText(zone);
			adder.passwordField.setText(password);
			// The combo index is the encryption level to store.
			adder.encryptionCombo.setSelectedIndex(encryption);
		});
		return adder;
	}

	@Test
	void addStoresTheRecordInTableZeroAndTheList() throws Exception {
		EncryptAdder adder = openAdder("Shared", "password", 1);
		SwingUtilities.invokeLater(adder.addButton::doClick);
		// The Add click is queued on the EDT, so the record is polled for, up to 100 times at 50
		// ms intervals.
		for (int i = 0; i < 100 && Main.db.getConfiguration(ChatEncryptor.TITLE).isEmpty(); i++) TestHost.sleep(50);
		Vector records = Main.db.getConfiguration(ChatEncryptor.TITLE);
		assertEquals(1, records.size());
		Object[] rec = (Object[]) records.firstElement();
		assertEquals("|Shared", rec[4]);
		assertEquals("password", rec[5]);
		assertEquals(1, ((Byte) rec[ChatEncryptor.ENCRYPT_FIELD]).intValue());
		int[] rows = new int[1];
		// The row count is read on the EDT from the showing windows. The last EditList found is
		// the one that counts.
		TestHost.onEDT(() -> {
			for (Window window : Window.getWindows()) {
				EditList list = window.isShowing() ? (EditList) find(window, EditList.class) : null;
				if (list != null) rows[0] = list.getRows();
			}
		});
		assertEquals(1, rows[0]);
		// OK closes the configuration window. join waits until that press has been made.
		TestHost.answer("OK").join();
	}

	@Test
	void addRefusesAZoneThatDoesNotExist() throws Exception {
		EncryptAdder adder = openAdder("Nowhere", "password", 1);
		SwingUtilities.invokeLater(adder.addButton::doClick);
		// Nowhere is not a zone of the host, so Add shows this message instead of storing a
		// record.
		TestHost.waitFor("Zone does not exist.");
		// In order: OK dismisses the message, the first Cancel closes the adder and sets its
		// cancel flag, and the second closes the configuration window.
		TestHost.answer("OK", "Cancel", "Cancel").join();
		assertTrue(adder.cancel);
		assertTrue(Main.db.getConfiguration(ChatEncryptor.TITLE).isEmpty());
	}

	@Test
	void anEncryptedMessageWithNoPasswordAsksForOne() throws Exception {
		record("|Shared", "password", 1, 1, 0);
		// The message is encrypted while the record exists. The record is then removed, so the
		// receiver has no password for it.
		Object sent = send("hello", 1);
		noRecords();
		Object[] received = new Object[1];
		// Receive opens the modal EncryptDialog and blocks, so it runs through invokeLater and
		// leaves its result in the array.
		SwingUtilities.invokeLater(() -> received[0] = receive(sent, 1));
		EncryptDialog dialog = (EncryptDialog) waitForWindow(EncryptDialog.class);
		TestHost.onEDT(() -> {
			// The OK click is queued again inside the EDT task, so that task returns before the
			// modal warning opens and blocks.
			dialog.passwordField.setText("short");
			SwingUtilities.invokeLater(dialog.okButton::doClick);
		});
		// "short" has five characters, below the 8-character minimum, so the dialog refuses it.
		TestHost.waitFor("Encryption password must be at least 8 characters.");
		TestHost.answer("OK").join();
		TestHost.onEDT(() -> {
			dialog.passwordField.setText("password");
			// Ticking zoneCheck keeps the password as a "|Shared" record. The lines below check
			// that record.
			dialog.zoneCheck.setSelected(true);
			dialog.okButton.doClick();
		});
		// An empty EDT task returns only after the queued events before it have run, including the
		// end of the blocked receive.
		TestHost.onEDT(() -> {});
		assertEquals("hello", received[0]);
		Object[] kept = (Object[]) Main.db.getConfiguration(ChatEncryptor.TITLE).firstElement();
		assertEquals("|Shared", kept[4]);
		assertEquals("password", kept[5]);
	}

	@Test
	void theEncodingFollowsTheRecord() {
		// no record: plain
		assertEquals(0, encryptor.getEncoding("Shared", "pex:peer", false));
		assertEquals("hello", send("hello", 1));
		// a level above 2 is clamped to 2, compression goes in bits 2-3
		Object[] rec = record("|Shared", "123456789012345678901234", 1, 3, 1);
		assertEquals(2 | 1 << 2, encryptor.getEncoding("Shared", "pex:peer", false));
		assertEquals("hello", receive(send("hello", 2), 2));
		// a disabled record: plain
		rec[ChatEncryptor.ENABLED_FIELD] = Byte.valueOf((byte) 0);
		assertEquals(0, encryptor.getEncoding("Shared", "pex:peer", false));
	}
}

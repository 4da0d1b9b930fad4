/*
 * Runs the SyncZones plugin on one host whose peer folders live under the same home. A SyncDialog
 * that is filled in and confirmed starts an agent, and IDLE calls drive that agent to its end. The
 * tests then compare the zone folder with the peer folder, read the error log dialog and check the
 * transfer status. Other tests call gotCheckSumFile directly to check the header and operations
 * built from a checksum file, or drive the task queue with a task that counts its starts. The
 * seeded Random makes the bytes repeat from run to run, though each test's bytes depend on what
 * earlier tests drew.
 */
package pexit.plugins;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pexit.Main;
import pexit.TestHost;

class SyncZonesTest {
	static File home;
	static SyncZones sync;
	/**
	 * One seeded generator is shared by every test, so the values depend on the order in which
	 * tests draw from it.
	 */
	static final Random random = new Random(7);

	@BeforeAll
	static void start() throws Exception {
		home = TestHost.newHome();
		TestHost.start(home, "zone.Shared=zone", "zone.Other=other", "peer.peer=peer", "peer.peer2=peer2");
		sync = (SyncZones) TestHost.plugin(SyncZones.class);
	}

	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	/** Empties the zone and peer folders and the zone's files, then writes these files. */
	static void folders(Object[][] zoneFiles, Object[][] peerFiles) throws Exception {
		// Clears the top-level entries of both folders. It then deletes every record in table 1,
		// including those left by other zones and by checksum files.
		for (String side : new String[] { "zone", "peer" }) {
			File[] old = new File(home, side).listFiles();
			for (int i = 0; old != null && i < old.length; i++) old[i].delete();
		}
		Vector files = Main.db.getAll(1);
		for (int i = 0; i < files.size(); i++) Main.db.deleteRecord(1, (Object[]) files.elementAt(i));
		files("Shared", "zone", "peer", zoneFiles, peerFiles);
	}

	/** Writes the files into the zone's folder, each a file of the zone, and the peer's folder. */
	static void files(String zone, String zoneFolder, String peerFolder, Object[][] zoneFiles, Object[][] peerFiles) throws Exception {
		for (Object[] file : zoneFiles) {
			File f = new File(home, zoneFolder + "/" + file[0]);
			TestHost.write(f, (byte[]) file[1]);
			// Each zone file gets a record with the local user as owner in field 7, the canonical
			// path in field 8 and the length in field 9. Peer files are written only, with no
			// records.
			Object[] rec = Main.db.newRecord(Main.db.getZone(zone));
			rec[7] = Main.getMyUser();
			rec[8] = f.getCanonicalPath();
			rec[9] = Long.valueOf(f.length());
			Main.db.addRecord(1, rec);
		}
		for (Object[] file : peerFiles) TestHost.write(new File(home, peerFolder + "/" + file[0]), (byte[]) file[1]);
	}

	static int pressOK(boolean confirmDelete) throws Exception {
		return pressOK("Shared", "zone", "peer", confirmDelete);
	}

	/** SyncDialog of the zone filled in with the peer, the two folders (the peer's has the peer's
	 * name) and the confirm boxes, and OK pressed: the agent's id. */
	static int pressOK(String zone, String zoneFolder, String peer, boolean confirmDelete) throws Exception {
		// The zone is shown first, and the dialog is built and confirmed in the same EDT task. The
		// peer folder is the folder named after the peer.
		TestHost.onEDT(() -> {
			TestHost.showZone(zone);
			SyncDialog dialog = new SyncDialog(Main.getFrame(), sync);
			dialog.peerCombo.setSelectedItem(peer);
			dialog.localField.setText(new File(home, zoneFolder).getPath());
			dialog.peerField.setText(new File(home, peer).getPath());
			dialog.deleteCheck.setSelected(confirmDelete);
			dialog.okButton.doClick();
		});
		// The agent that was just started is the last in syncs. Its id names its transfer, "Sync
		// Agent #id".
		return ((SyncZones.SyncAgent) sync.syncs.lastElement()).id;
	}

	/** The host's IDLE calls until the agents have ended, a minute at most: an agent takes the
	 * peer's files SyncZones.MINQUERYTIME after its query. */
	static void idleUntilDone() throws Exception {
		// Up to 600 rounds, 100 ms apart, of IDLE on the EDT, about one minute, until no agent is
		// left.
		for (int i = 0; i < 600 && !sync.syncs.isEmpty(); i++) {
			TestHost.onEDT(() -> sync.call("IDLE", null));
			TestHost.sleep(100);
		}
		assertTrue(sync.syncs.isEmpty());
	}

	/** Waits, a minute at most, while the host's own IDLE calls run the agents to their end. */
	static void waitUntilDone() {
		// Used where dialogs must be answered while agents run. Only the host's own IDLE calls
		// drive the agents here.
		for (int i = 0; i < 600 && !sync.syncs.isEmpty(); i++) TestHost.sleep(100);
	}

	static String errorLog() throws Exception {
		String[] text = { null };
		TestHost.onEDT(() -> {
			for (Window window : Window.getWindows()) {
				// Hides every showing SyncErrorDialog and returns the last one's log text, or null
				// when none is showing.
				if (window instanceof SyncErrorDialog && window.isShowing()) {
					text[0] = ((SyncErrorDialog) window).logArea.getText();
					window.setVisible(false);
				}
			}
		});
		return text[0];
	}

	static byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(home, path).toPath());
	}

	@Test
	void synchronizeZoneMakesTheZoneThePeers() throws Exception {
		// changed.bin differs in 10 bytes at 1500 and inserted.bin gains 8 bytes after byte 100.
		// The zone holds only the first 2000 of big.bin's 512 * 5 + 100 = 2660 bytes. local.txt
		// exists only in the zone and peer.txt only at the peer.
		byte[] changed = bytes(3000);
		byte[] changedAtPeer = changed.clone();
		Arrays.fill(changedAtPeer, 1500, 1510, (byte) 'X');
		byte[] inserted = bytes(4000);
		ByteArrayOutputStream insertedAtPeer = new ByteArrayOutputStream();
		insertedAtPeer.write(inserted, 0, 100);
		insertedAtPeer.write("INSERTED".getBytes());
		insertedAtPeer.write(inserted, 100, 3900);
		byte[] big = bytes(512 * 5 + 100);
		folders(new Object[][] { { "changed.bin", changed }, { "inserted.bin", inserted }, { "big.bin", Arrays.copyOf(big, 2000) },
			{ "local.txt", "only here".getBytes() } },
			new Object[][] { { "changed.bin", changedAtPeer }, { "inserted.bin", insertedAtPeer.toByteArray() }, { "big.bin", big },
				{ "peer.txt", "only at the peer".getBytes() } });
		int agent = pressOK(false);
		idleUntilDone();
		for (String name : new String[] { "changed.bin", "inserted.bin", "big.bin", "peer.txt" }) {
			assertArrayEquals(read("peer/" + name), read("zone/" + name), name);
		}
		// local.txt is removed because the peer lacks it. changed.bin and inserted.bin keep their
		// old contents in .syncbak files.
		assertFalse(new File(home, "zone/local.txt").exists());
		assertArrayEquals(changed, read("zone/changed.bin.syncbak"));
		assertArrayEquals(inserted, read("zone/inserted.bin.syncbak"));
		assertEquals("Finished", TestHost.transfer("Sync Agent #" + agent).getStatus());
	}

	@Test
	void aFileDownloadedWholeOrFoundOnDiskKeepsTheListsInStep() throws Exception {
		folders(new Object[][] { { "a.txt", "a here".getBytes() }, { "c.txt", "only here".getBytes() } },
			new Object[][] { { "a.txt", "a at the peer".getBytes() }, { "b.txt", bytes(2000) } });
		// a.txt's file is gone, so its sync fails and it is downloaded whole; b.txt is on disk but not in the zone
		new File(home, "zone/a.txt").delete();
		TestHost.write(new File(home, "zone/b.txt"), bytes(1500));
		// One Yes is pressed in whichever dialog asks first during the run. The host's own IDLE
		// calls drive the agent, so waitUntilDone only waits.
		Thread answers = TestHost.answer("Yes");
		pressOK(false);
		waitUntilDone();
		answers.join();
		assertTrue(errorLog().contains("Synchronization of file '" + new File(home, "zone/a.txt").getCanonicalPath() + "' failed."));
		assertArrayEquals(read("peer/a.txt"), read("zone/a.txt"));
		assertArrayEquals(read("peer/b.txt"), read("zone/b.txt"));
		assertFalse(new File(home, "zone/c.txt").exists());
	}

	@Test
	void aPeerFileThatAnswersTheQueryLateIsWaitedFor() throws Exception {
		folders(new Object[][] { { "a.txt", "a".getBytes() }, { "b.txt", "b".getBytes() } }, new Object[][] { { "a.txt", "a".getBytes() }, { "b.txt", "b".getBytes() } });
		pressOK(false);
		// the peer's answer for b.txt reaches the query's results four seconds after the rest
		Object[][] late = new Object[1][];
		// Polls table 15 on the EDT, up to 2000 times 20 ms apart, for b.txt's query result. It
		// removes that result and keeps it in the array.
		for (int i = 0; i < 2000 && late[0] == null; i++) {
			TestHost.onEDT(() -> {
				for (Object rec : Main.db.getAll(15)) {
					if (((String) ((Object[]) rec)[8]).endsWith("b.txt")) Main.db.deleteRecord(15, late[0] = (Object[]) rec);
				}
			});
			TestHost.sleep(20);
		}
		// The result is put back four seconds later. The agent must still wait for it and take
		// b.txt.
		TestHost.sleep(4000);
		TestHost.onEDT(() -> Main.db.addRecord(15, late[0]));
		waitUntilDone();
		assertTrue(new File(home, "zone/b.txt").exists());
	}

	@Test
	void theDefaultSubtreesLeaveTheZonesFilesOutsideThem() throws Exception {
		folders(new Object[][] { { "x.txt", "x".getBytes() } }, new Object[][] { { "y.txt", "y".getBytes() } });
		// OK is pressed with the dialog's defaults. The run logs "Malformed pathname" and leaves
		// x.txt in place.
		TestHost.onEDT(() -> {
			TestHost.showZone("Shared");
			new SyncDialog(Main.getFrame(), sync).okButton.doClick();
		});
		idleUntilDone();
		assertTrue(new File(home, "zone/x.txt").exists());
		assertTrue(errorLog().contains("Malformed pathname"));
	}

	@Test
	void withNoPeerTheDialogOpensWithOKOff() throws Exception {
		// The peers are copied, cleared, and restored in finally even if the assertion fails, so
		// later tests still find them.
		Vector peers = (Vector) TestHost.peers().clone();
		TestHost.peers().clear();
		try {
			TestHost.onEDT(() -> assertFalse(new SyncDialog(Main.getFrame(), sync).okButton.isEnabled()));
		}
		finally {
			TestHost.peers().addAll(peers);
		}
	}

	@Test
	void twoSynchronisationsAtOnceRebuildEachFileFromItsOwnOperations() throws Exception {
		// one.bin differs at the peer in 10 bytes at 100, and two.bin differs in 700 bytes at
		// 2000.
		byte[] one = bytes(3000), oneAtPeer = one.clone(), two = bytes(5000), twoAtPeer = two.clone();
		Arrays.fill(oneAtPeer, 100, 110, (byte) 'X');
		Arrays.fill(twoAtPeer, 2000, 2700, (byte) 'Y');
		folders(new Object[][] { { "one.bin", one } }, new Object[][] { { "one.bin", oneAtPeer } });
		files("Other", "other", "peer2", new Object[][] { { "two.bin", two } }, new Object[][] { { "two.bin", twoAtPeer } });
		// Two agents are started: Shared with peer, and Other with peer2 in the folder "other".
		int first = pressOK(false), second = pressOK("Other", "other", "peer2", false);
		// each agent's peer has built the operations against its file's checksums: one IDLE call
		// fetches both operations headers before either file is rebuilt
		for (String[] file : new String[][] { { "zone/one.bin", "peer/one.bin", "Shared" }, { "other/two.bin", "peer2/two.bin", "Other" } }) {
			File local = new File(home, file[0]);
			// Each call builds the operations from the checksums of the local copy, the peer's
			// file and the local canonical path, and ties them to the zone and the agent's id.
			assertTrue(sync.gotCheckSumFile(checksums(read(file[0])).getPath(), new File(home, file[1]).getPath(), local.getCanonicalPath(), file[2],
				Main.db.getPeer(Main.getMyUser()), file[2].equals("Shared") ? first : second));
		}
		TestHost.onEDT(() -> sync.call("IDLE", null));
		assertArrayEquals(oneAtPeer, read("zone/one.bin"));
		assertArrayEquals(twoAtPeer, read("other/two.bin"));
		// Both agents are stopped afterwards, and the error log that stopping shows is closed.
		for (int agent : new int[] { first, second }) TestHost.onEDT(() -> TestHost.transfer("Sync Agent #" + agent).setRunning(false));
		errorLog();
	}

	/** A checksum file of data as the synchronising side writes it: per 512-byte block the
	 * rolling checksum (least significant byte first) and the MD5 digest. */
	static File checksums(byte[] data) throws Exception {
		// Per block the entry is 4 checksum bytes plus 16 MD5 bytes, 20 in all. The file is added
		// to table 1 with its path and length.
		File file = new File(home, "data/cs_test" + random.nextInt(100000) + ".pxt");
		try (FileOutputStream out = new FileOutputStream(file)) {
			for (int off = 0; off < data.length; off += 512) {
				int end = Math.min(off + 512, data.length);
				out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(new Roller(data, off, end).getChecksum()).array());
				out.write(MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(data, off, end)));
			}
		}
		Object[] rec = Main.db.newRecord(Main.db.getZone("Shared"));
		rec[8] = file.getPath();
		rec[9] = Long.valueOf(file.length());
		Main.db.addRecord(1, rec);
		return file;
	}

	/** The operations header and the operations that the peer builds against the checksums of old. */
	static byte[][] operations(byte[] old, byte[] peers) throws Exception {
		File peerFile = new File(home, "peer/ops.bin");
		TestHost.write(peerFile, peers);
		Vector before = Main.db.getAll(1);
		// The call uses agent id 99 and the local name "x". The table 1 records it adds are its
		// output files: the one whose path contains oph_ goes in slot 0, the other in slot 1.
		assertTrue(sync.gotCheckSumFile(checksums(old).getPath(), peerFile.getPath(), "x", "Shared", Main.db.getPeer(Main.getMyUser()), 99));
		Vector added = Main.db.getAll(1);
		added.removeAll(before);
		byte[][] ops = new byte[2][];
		for (Object rec : added) ops[((String) ((Object[]) rec)[8]).contains("oph_") ? 0 : 1] = Files.readAllBytes(new File((String) ((Object[]) rec)[8]).toPath());
		return ops;
	}

	static byte[] ints(int... values) {
		// Each value is written as four bytes, least significant first.
		ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : values) b.putInt(v);
		return b.array();
	}

	@Test
	void thePeerBuildsMatchedBlocksAndLiteralRuns() throws Exception {
		// 1536 bytes make three 512-byte blocks, and the change at 600-609 falls in the middle
		// block.
		byte[] old = bytes(1536);
		byte[] peers = old.clone();
		Arrays.fill(peers, 600, 610, (byte) 'X');
		byte[][] ops = operations(old, peers);
		// one block matched, the changed block's 512 bytes literal, then the last block matched
		assertArrayEquals(ints(1, 512, 1), ops[0]);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// The operations hold matched block index 0, the peer's bytes 512 to 1023 as literals,
		// then matched block index 2.
		expected.write(ints(0));
		expected.write(peers, 512, 512);
		expected.write(ints(2));
		assertArrayEquals(expected.toByteArray(), ops[1]);
	}

	@Test
	void aShortLastBlockGoesAsLiteralBytes() throws Exception {
		// The first 1024 bytes make two whole matching blocks, followed by 100 new bytes. The
		// header is 2 and 100, and the operations are blocks 0 and 1 followed by the 100 literal
		// bytes.
		byte[] old = bytes(1024);
		byte[] peers = Arrays.copyOf(old, 1124);
		System.arraycopy(bytes(100), 0, peers, 1024, 100);
		byte[][] ops = operations(old, peers);
		assertArrayEquals(ints(2, 100), ops[0]);
		assertArrayEquals(ints(0, 1), Arrays.copyOf(ops[1], 8));
		assertArrayEquals(Arrays.copyOfRange(peers, 1024, 1124), Arrays.copyOfRange(ops[1], 8, 108));
	}

	@Test
	void aPeerThatCannotBuildTheOperationsSendsASkip() throws Exception {
		folders(new Object[][] { { "a.txt", "a".getBytes() } }, new Object[][] { { "a.txt", "b".getBytes() } });
		int agent = pressOK(false);
		// A checksum file for 10 bytes, one 20-byte entry, is recorded and then overwritten with 7
		// bytes. gotCheckSumFile returns false, and the agent logs a problem at pex:peer.
		File corrupt = checksums(new byte[10]);
		TestHost.write(corrupt, new byte[7]);
		assertFalse(sync.gotCheckSumFile(corrupt.getPath(), new File(home, "peer/a.txt").getPath(), "broken.txt", "Shared", Main.db.getPeer(Main.getMyUser()), agent));
		idleUntilDone();
		assertTrue(errorLog().contains("'broken.txt' could not be synchronized due to problems at pex:peer."));
	}

	@Test
	void confirmAnswersAreFollowedAndToAllCarriesOn() throws Exception {
		folders(new Object[][] { { "a.txt", "a".getBytes() }, { "b.txt", "b".getBytes() }, { "c.txt", "c".getBytes() } },
			new Object[][] { { "z.txt", "z".getBytes() } });
		// With delete confirmation on, the first question is answered No and the second Yes to
		// All. a.txt stays, b.txt and c.txt go, and z.txt arrives.
		Thread answers = TestHost.answer("No", "Yes to All");
		pressOK(true);
		waitUntilDone();
		answers.join();
		assertTrue(sync.syncs.isEmpty());
		assertTrue(new File(home, "zone/a.txt").exists());
		assertFalse(new File(home, "zone/b.txt").exists());
		assertFalse(new File(home, "zone/c.txt").exists());
		assertTrue(new File(home, "zone/z.txt").exists());
	}

	@Test
	void stopEndsTheAgentWithItsErrorLog() throws Exception {
		folders(new Object[][] {}, new Object[][] { { "z.txt", "z".getBytes() } });
		int agent = pressOK(false);
		// Stopping the transfer ends the agent at once: syncs empties, the status reads Stopped,
		// and z.txt is never fetched.
		TestHost.onEDT(() -> TestHost.transfer("Sync Agent #" + agent).setRunning(false));
		assertTrue(sync.syncs.isEmpty());
		assertEquals("Stopped", TestHost.transfer("Sync Agent #" + agent).getStatus());
		assertTrue(errorLog().contains("Synchronization stopped by user."));
		assertFalse(new File(home, "zone/z.txt").exists());
	}

	@Test
	void anEmptyPeerShowsTheErrorLog() throws Exception {
		// An empty peer folder gives the error log, and the local a.txt is kept.
		folders(new Object[][] { { "a.txt", "a".getBytes() } }, new Object[][] {});
		pressOK(false);
		idleUntilDone();
		assertTrue(errorLog().contains("Peer zone empty or connection with peer could not be established."));
		assertTrue(new File(home, "zone/a.txt").exists());
	}

	/** A task that counts its starts. */
	static class Task extends SyncTask {
		int starts;

		/**
		 * The task is bound to the plugin, an agent id, the user pex:me and a blank record of 19
		 * fields.
		 */
		Task(int agent) {
			init(sync, agent, "pex:me", new Object[19]);
		}

		protected void doTask() {
			starts++;
		}

		protected void afterDone() {
		}

		/**
		 * Marks the task finished and takes it out of the list, without starting the next task.
		 */
		public void terminate(boolean startNext) {
			finished = true;
			removeSelf();
		}
	}

	@Test
	void theTaskQueueKeepsOrderAndDoneStartsTheNext() {
		SyncTaskList list = sync.task_list;
		// first and third share agent id 1.
		Task first = new Task(1), second = new Task(2), third = new Task(1);
		list.addElement(first);
		list.addElement(second);
		list.addElement(third);
		assertSame(first, list.firstElement());
		assertSame(third, list.lastElement());
		// done removes first and starts the next task, so second runs once. A second start call
		// does not run it again.
		first.start();
		first.done();
		assertSame(second, list.firstElement());
		assertEquals(1, second.starts);
		second.start();
		assertEquals(1, second.starts);
		// matches compares both the agent id and the user.
		assertTrue(third.matches(1, "pex:me") && !third.matches(2, "pex:me"));
		// terminate removes only third, so second becomes last. After second.done the list is
		// empty and lastElement gives null.
		third.terminate(false);
		assertSame(second, list.lastElement());
		second.done();
		assertTrue(list.isEmpty());
		assertNull(list.lastElement());
	}
}

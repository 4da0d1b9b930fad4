/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import pexit.pex.AnyOut;

/** The protocol. A peer is a loopback: a message sent to a peer is handled by this process's
 * own plug-ins, a peer's zone holds the files under its folder, and a download copies a file
 * on this machine through the filter stack. */
public class DefaultProtocol {
	/** The transfers under way (StreamConnection). */
	public static Vector connections = new Vector();
	private static int queries;
	private final String title = "pex";

	public String getTitle() {
		return title;
	}

	/** Sets the protocol parameter field (a number) to value, making its record in table 0. */
	public void setParameter(Object field, Object value) {
		Object[] record = Main.db.getParameterRecord(title, field);
		if (record == null) {
			record = Main.db.newRecord(Integer.MIN_VALUE);
			record[3] = title;
			record[4] = new Byte(((Number) field).byteValue());
			record[6] = "";
			Main.db.addRecord(0, record);
		}
		record[5] = value;
	}

	public static int initQuery(int table, int resultTable, int limit, int flags, Zone zone, int id) {
		return ++queries;
	}

	/** Fills table 15 with the peer's records of the zone: the files under the peer's folder. */
	public static void queryOne(Object[] peer, int table, Object[] zone, int query, Object destination,
			Object[][] files, int start, boolean b1, boolean b2, int limit, boolean b3, int flags) {
		Main.db.clear(15);
		Vector found = new Vector();
		Main.listFiles(new File((String) peer[8]), found);
		for (int i = 0; i < found.size(); i++) {
			Main.db.addRecord(15, Main.fileRecord(zone, DefaultDB.toUser(peer), (File) found.elementAt(i)));
		}
	}

	/** The query has already ended. */
	public static void stopQuery(int table, String zone, int query) {
	}

	/** Hands the message to each MessageHandler plug-in for its type: the header, then a copy of
	 * the body as the class that the handler asks for, read as off the wire. */
	public void send(Object[] peer, String to, AnyOut ao, int priority, Length[] extra, int flags) {
		int status = ao.header.type & 0xFF;
		for (int i = 0; i < Main.plugins.size(); i++) {
			if (!(Main.plugins.elementAt(i) instanceof MessageHandler)) continue;
			MessageHandler handler = (MessageHandler) Main.plugins.elementAt(i);
			if (status < handler.getMinState() || status > handler.getMaxState()) continue;
			Connection conn = new Connection();
			handler.handle(512, conn, ao.header, true);
			try {
				Object body = conn.wantClass.getDeclaredConstructor().newInstance();
				Field[] fields = conn.wantClass.getFields();
				for (int j = 0; j < fields.length; j++) {
					Object value = ao.body.getClass().getField(fields[j].getName()).get(ao.body);
					if (value instanceof String && ((String) value).endsWith("\n")) value = ((String) value).substring(0, ((String) value).length() - 1);
					fields[j].set(body, value);
				}
				handler.handle(status, conn, body, true);
			}
			catch (Exception e) {
				Main.log(5, "message " + status + " not delivered: " + e);
			}
		}
	}

	public void sendEnterZone(Object[] peer, Object[] zone) {
	}

	public void restart(Connection conn) {
	}

	/** Copies the file of rec[8] ("&ID" names the file record of that id) to filename through the
	 * filter stack, then adds filename to the files and tells progress and the Verifier plug-ins. */
	public boolean download(Object[] rec, Object[] peer, String filename, int mode, boolean delay, boolean dnd, DefaultCopier progress) {
		String source = (String) rec[8];
		if (source.startsWith("&")) {
			Object[] file = Main.db.getRecord(1, 1, new Long(source.substring(1)));
			source = file == null ? null : (String) file[8];
		}
		int encoding = Main.encodingManager == null ? 0 : Main.encodingManager.getEncoding(String.valueOf(rec[0]), DefaultDB.toUser(peer), true);
		if (encoding == 0) encoding = Util.intValue(Main.db.getParameterRecord(title, new Byte((byte) 0x1B))[5]) << 2;
		if (Main.fileFilter != null) encoding = Main.fileFilter.getBestEncoding(encoding);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		StreamConnection connection = new StreamConnection(wire, null, progress);
		connections.addElement(connection);
		peer[18] = progress;
		boolean ok = false;
		try (InputStream in = new FileInputStream(source)) {
			copy(in, Main.fileFilter == null ? wire : Main.fileFilter.filter(wire, encoding, true));
			connection.is = new ByteArrayInputStream(wire.toByteArray());
			File file = new File(filename);
			file.getAbsoluteFile().getParentFile().mkdirs();
			try (InputStream received = Main.fileFilter == null ? connection.is : Main.fileFilter.filter(connection.is, encoding, true)) {
				copy(received, new FileOutputStream(file));
			}
			Main.log(4, "download " + filename + ": " + wire.size() + " bytes crossed, encoding " + encoding);
			Object[] record = Main.db.getRecord(1, 8, filename);
			if (record == null) Main.db.addRecord(1, Main.fileRecord(Main.db.getZone(String.valueOf(rec[0])), Main.getMyUser(), file));
			else record[9] = new Long(file.length());
			ok = true;
		}
		catch (Exception e) {
			Main.log(5, "download of " + source + " failed: " + e);
		}
		connections.removeElement(connection);
		peer[18] = null;
		progress.copyEnd(ok);
		for (int i = 0; i < Main.plugins.size(); i++) {
			if (Main.plugins.elementAt(i) instanceof Verifier) ((Verifier) Main.plugins.elementAt(i)).transferred(filename, ok);
		}
		return ok;
	}

	/** Copies in to out, each end that is an EncodedStream set to encoded. */
	private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		if (in instanceof EncodedStream) ((EncodedStream) in).setEncoded(true, null);
		if (out instanceof EncodedStream) ((EncodedStream) out).setEncoded(true, null);
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
		out.close();
	}
}

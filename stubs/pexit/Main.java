/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

import java.awt.Frame;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

/** The start: pexit.Main [HOME]. Reads HOME/pexit.properties, fills the tables, opens the window
 * and loads the plug-ins. */
public class Main {
	public static DefaultDB db;
	public static DefaultProtocol protocol;
	public static DefaultProtocol pex;
	public static UserInterface ui;
	/** The loaded plug-ins, in load order. */
	static Vector plugins = new Vector();
	/** The tops of the filter stacks, and the first EncodingManager. */
	static FileFilter fileFilter;
	static ChatFilter chatFilter;
	static EncodingManager encodingManager;
	private static String home;

	public static void main(String[] args) throws Exception {
		home = new File(args.length > 0 ? args[0] : ".").getCanonicalPath();
		Properties settings = new Properties();
		File file = new File(home, "pexit.properties");
		if (file.exists()) {
			try (FileReader reader = new FileReader(file)) {
				settings.load(reader);
			}
		}
		else {
			settings.setProperty("zone.Shared", "shared");
			settings.setProperty("peer.peer", "peer");
		}
		new File(home, "data").mkdirs();
		new File(home, "sync").mkdirs();
		db = new DefaultDB();
		ui = new UserInterface();
		protocol = pex = new DefaultProtocol();
		plugins = new Vector();
		fileFilter = null;
		chatFilter = null;
		encodingManager = null;
		db.self = peerRecord(settings.getProperty("user", "me"), home);
		for (Object key : new TreeSet(settings.keySet())) {
			String name = (String) key;
			String folder = settings.getProperty(name);
			if (name.startsWith("peer.")) db.peers.addElement(peerRecord(name.substring(5), folder));
			if (!name.startsWith("zone.") || name.endsWith(".options")) continue;
			Object[] zone = new Object[DefaultDB.RECORD_LENGTH];
			zone[1] = Zone.newZone(name.substring(5));
			zone[3] = name.substring(5);
			zone[8] = new Byte((byte) 7);
			zone[9] = folder(folder);
			zone[18] = settings.getProperty(name + ".options");
			db.addRecord(6, zone);
			Vector files = new Vector();
			listFiles(new File((String) zone[9]), files);
			for (int i = 0; i < files.size(); i++) db.addRecord(1, fileRecord(zone, getMyUser(), (File) files.elementAt(i)));
		}
		String[] names = settings.getProperty("plugins", "pexit.plugins.SyncZones,pexit.plugins.FileCompressor,pexit.plugins.ChatEncryptor,pexit.plugins.ODBCTable").split(",");
		for (int i = 0; i < names.length; i++) {
			Plugin plugin = (Plugin) Class.forName(names[i].trim()).getDeclaredConstructor().newInstance();
			if (!plugin.load()) continue;
			plugins.addElement(plugin);
			if (plugin instanceof FileFilter) {
				if (fileFilter != null) plugin.stack((Plugin) fileFilter);
				fileFilter = (FileFilter) plugin;
			}
			if (plugin instanceof ChatFilter) {
				if (chatFilter != null) plugin.stack((Plugin) chatFilter);
				chatFilter = (ChatFilter) plugin;
			}
			if (plugin instanceof EncodingManager && encodingManager == null) encodingManager = (EncodingManager) plugin;
		}
		for (int i = 0; i < plugins.size(); i++) ((Plugin) plugins.elementAt(i)).loaded();
		ui.start();
		ui.frame.setVisible(true);
	}

	private static String folder(String path) throws IOException {
		File folder = new File(path).isAbsolute() ? new File(path) : new File(home, path);
		folder.mkdirs();
		return folder.getCanonicalPath();
	}

	private static Object[] peerRecord(String name, String folder) throws IOException {
		Object[] peer = new Object[DefaultDB.RECORD_LENGTH];
		peer[3] = name;
		peer[4] = "GUID-" + name;
		peer[8] = folder(folder);
		return peer;
	}

	/** The files under folder, in its sub-folders too. */
	static void listFiles(File folder, Vector files) {
		File[] list = folder.listFiles();
		for (int i = 0; list != null && i < list.length; i++) {
			if (list[i].isDirectory()) listFiles(list[i], files);
			else files.addElement(list[i]);
		}
	}

	static Object[] fileRecord(Object[] zone, String user, File file) {
		Object[] record = db.newRecord(zone);
		record[3] = file.getName();
		record[7] = user;
		record[8] = file.getPath();
		record[9] = new Long(file.length());
		return record;
	}

	public static String getHome() {
		return home;
	}

	public static String getMyUser() {
		return DefaultDB.toUser(db.self);
	}

	public static Object getMyself(int field) {
		return db.self[field];
	}

	public static Frame getFrame() {
		return ui.frame;
	}

	public static UserInterface getUI() {
		return ui;
	}

	public static void log(int level, String message) {
		System.out.println(message);
	}

	public static void status(int level, String message) {
		log(level, message);
		ui.setStatus(message);
	}

	public static boolean onOS(String name) {
		return System.getProperty("os.name").toLowerCase().startsWith(name);
	}

	public static int getMaxRetries() {
		return 3;
	}
}

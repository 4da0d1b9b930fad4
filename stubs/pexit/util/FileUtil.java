/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit.util;

import java.io.File;

/** A file and its new version path+".new", which swapNewFile puts in its place. */
public class FileUtil {
	private final String path;
	private final String backupExtension;

	public FileUtil(String path, String backupExtension, int backups) {
		this.path = path;
		this.backupExtension = backupExtension;
	}

	/** Keeps the file as path+extension and moves path+".new" to path. */
	public boolean swapNewFile() {
		File file = new File(path);
		File backup = new File(path + backupExtension);
		backup.delete();
		return file.renameTo(backup) && new File(path + ".new").renameTo(file);
	}
}

package pexit.plugins;

import pexit.DefaultCopier;
import pexit.Main;

/**
A Copier object for Sync Zones.
*/
public class SyncCopier extends DefaultCopier {
	/** The peer to download from. */
	public Object[] peer;
	/** The name of the file to download. */
	public String filename;
	/** The file to checksum. */
	public String file_to_check;
	/** The corresponding file on this system. */
	public String file_to_modify;
	/** The zone string for file_to_modify. */
	public String zone_str;
	/** The type of download */
	public int type;
	private SyncDownloadInitiator parent;
	/**
	@param filename checksum blocks or ops header filename
	@param machine_name The machine that has the file
	@param size The expected size of the file
	@param rec source record
	@param type The type of download
	@param peer The peer to download from
	@param file_to_check The file to checksum
	@param file_to_modify The corresponding file on this system.
	@param zone_str The zone string for file_to_modify
	@param parent The task that started this download
	 */
	public SyncCopier(String filename,
			String machine_name,
			long size,
			Object[] rec,
			int type,
			Object[] peer,
			String file_to_check,
			String file_to_modify,
			String zone_str,
			SyncDownloadInitiator parent) {
		// No parent or copying list is given to the base class; the initiator is kept in its own
		// field and told through copyEnd.
		super(0,
				filename,
				machine_name,
				0,
				0L,
				size,
				rec,
				null /* Do not set parent yet  */,
				null /* copying_list */,
				0);
		this.type = type;
		this.peer = peer;
		this.filename = filename;
		this.file_to_check = file_to_check;
		this.file_to_modify = file_to_modify;
		this.zone_str = zone_str;
		this.parent = parent;
	}
	/** Starts the download. */
	public void init() {
		Main.protocol.download(
				rec,
				peer,
				filename, // srcfilename
				64, // mode
				false,           // delay
				false,            // dnd
				this // progress
				);
	}
	/** Done */
	public void copyEnd(boolean success) {
		super.copyEnd(success);
		// done() goes on to afterDone, which reads this copier's status, so the base copyEnd runs
		// first.
		parent.done();
	}
	/** Terminates the download. */
	public void terminate() {
		// Calls only the base copyEnd, so a terminated download never reaches the initiator's
		// done().
		super.copyEnd(true);
	}
	}

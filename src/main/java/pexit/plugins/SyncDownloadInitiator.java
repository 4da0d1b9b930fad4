package pexit.plugins;

import pexit.DefaultCopier;
import pexit.Main;
import pexit.Progress;

/**
This class gets and processes files downloaded in the Synchronize Zones
plugin.  Which file is which is determined by the {@link #type type}
variable.
<P>It is used to download checksum files, operations header files
and operations files from the peers.
<P>After a checksum file is downloaded, it calls
{@link SyncZones#gotCheckSumFile SyncZones.gotCheckSumFile}<tt>()</tt>.
*/
public class SyncDownloadInitiator extends SyncTask {
	private SyncCopier copier;
	private SyncHeader header;
	private String filename;
	private String machineName;
	private long size;
	private Object[] rec;
	private int type;
	private String file_to_check;
	private String file_to_modify;
	private String zone_str;
	/**
	Used to initiate a download of a checksum block file
	(TYPE_CHECKSUMS) or an operations header file (TYPE_OPERATIONS_HEADER).
	@param filename The name of the file to download
	@param header The header describing the file
	@param rec The source record
	@param type The type of download
	@param peer The peer to send the request to
	@param parent The SyncZones instance that created this downloader
	*/

	public SyncDownloadInitiator(String filename,
				     SyncHeader header,
				     Object[] rec,
				     int type,
				     Object[] peer,
				     SyncZones parent) {
		this.filename = filename;
		this.machineName = header.machine_name;
		this.size = header.filesize;
		this.rec = rec;
		this.type = type;
		this.file_to_check = header.file_to_check;
		this.file_to_modify = header.file_to_modify;
		this.zone_str = header.zone_str;
		this.header = header;
		// TYPE_CHECKSUMS registers the header's machine as the agent machine and
		// TYPE_OPERATIONS_HEADER the local user; any other type leaves parent, the agent fields and
		// peer unset.
		switch (type) {
			case SyncZones.TYPE_CHECKSUMS:
				init(parent, header.agent_id, header.machine_name, peer);
				break;
			case SyncZones.TYPE_OPERATIONS_HEADER:
				init(parent, header.agent_id, Main.getMyUser(), peer);
				break;
			default:
				break;
		}
	}
	/**
	Download the operations header
	@param size The expected size of the operations header file
	*/
	public SyncDownloadInitiator(String filename,
				     SyncHeader header,
				     long size,
				     Object[] rec,
				     int type,
				     Object[] peer,
				     SyncZones parent) {
		this.filename = filename;
		this.machineName = header.machine_name;
		this.size = size;
		this.rec = rec;
		this.type = type;
		this.file_to_check = header.file_to_check;
		this.file_to_modify = header.file_to_modify;
		this.zone_str = header.zone_str;
		this.header = header;
		// The agent machine is always the local user here.
		init(parent, header.agent_id, Main.getMyUser(), peer);
	}
	/**
	@param agent_id The agent ID that is requiring this file.
	*/
	public SyncDownloadInitiator(String filename,
				     String machine_name,
				     long size,
				     Object[] rec,
				     int type,
				     Object[] peer,
				     SyncZones parent,
				     int agent_id) {
		this.filename = filename;
		this.machineName = machine_name;
		this.size = size;
		this.rec = rec;
		this.type = type;
		// header stays null, so this constructor suits only TYPE_OPERATIONS and TYPE_FILE, whose
		// branches in afterDone do not read it.
		this.file_to_check = null;
		this.file_to_modify = null;
		this.zone_str = null;
		init(parent, agent_id, Main.getMyUser(), peer);
	}
	/** Starts downloading the file. */
	protected void doTask() {
		// The copier is made only when the task starts, so terminate before then finds copier
		// null.
		copier =
			new SyncCopier(
				filename,
				machineName,
				size,
				rec,
				type,
				peer,
				file_to_check,
				file_to_modify,
				zone_str,
				this);
		copier.init();
	}
	/**
	Terminates the download, and removes this task from the task list.
	@param startNext Whether to start the next task in the queue
	*/
	public void terminate(boolean startNext) {
		if (copier != null) {
			copier.terminate();
		}
		// finished makes a later done() return at once, so afterDone never runs for a terminated
		// task.
		finished = true;
		running = false;
		removeSelf();
		if (startNext && (next != null)) {
			next.start();
		}
	}

	/** Notifies the parent of the downloaded file, depending on its type. */
	protected void afterDone() {
		// Any status other than "Finished" returns without telling the parent.
		if (!((Progress) copier).getStatus().equals("Finished")) {
			// Didn't finish:
			return;
		}
		switch (copier.type) {
			case SyncZones.TYPE_CHECKSUMS :
				parent.gotCheckSumFile(copier.filename,
					copier.file_to_check,
					copier.file_to_modify,
					copier.zone_str,
					copier.peer,
					header.agent_id);
				break;
			case SyncZones.TYPE_OPERATIONS_HEADER :
				parent.gotOpsHeaderFile(header, copier.filename);
				break;
			case SyncZones.TYPE_OPERATIONS :
				parent.gotOpsFile(copier.type,
					copier.filename,
					copier.file_to_modify,
					copier.zone_str,
					agent_id);
				break;
			case SyncZones.TYPE_FILE :
				// Confirms that all operations were downloaded.
				SyncZones.SyncAgent agent = parent.getAgent(agent_id);
				// getAgent can return null; the acknowledgement is then dropped.
				if (agent != null) agent.acknowledgeDownloadCompletion();
				break;
			default :
				break;
		}
	}
	public boolean timedOut() {
		// A maximum of 0 means downloads never time out.
		if (Main.getMaxRetries() == 0) {
			return false;
		}
		return (((DefaultCopier) copier).getRetries() >= Main.getMaxRetries());
	}
	public void logTimeOut() {
		String fname = "'?";
		switch (copier.type) {
			case SyncZones.TYPE_CHECKSUMS :
				fname = "checksums for '" + copier.file_to_check;
				break;
			case SyncZones.TYPE_OPERATIONS_HEADER :
				fname = "operations header for '" + copier.file_to_modify;
				break;
			case SyncZones.TYPE_OPERATIONS :
				fname = "operations for '" + copier.file_to_modify;
				break;
			case SyncZones.TYPE_FILE :
				fname = "'" + copier.filename;
				break;
			default :
				break;
		}
		// Each case opens a quote that this closes, e.g. "Download of checksums for 'x' timed
		// out."
		fname = "Download of " + fname + "' timed out.";
		// A checksum time-out tells the peer to skip the file instead of logging.
		if (copier.type == SyncZones.TYPE_CHECKSUMS) {
			parent.sendSkipMessage(copier.peer, file_to_modify, agent_id);
		} else {
			SyncZones.SyncAgent agent = parent.getAgent(agent_id);
			if (agent != null)
				agent.log(
					1,
					fname);
		}
	}
	public String toString() {
		return super.toString() + "   " + filename;
	}
	}

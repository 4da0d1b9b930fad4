package pexit.plugins;

/**
This is the header for a CheckSumBlocks or OperationsHeader file.
Special note about the <tt>String</tt>s:
each string field ends in a newline, so an empty field
has length 1, not 0.
*/
public class SyncHeader {
	/** The zone string, ending in a newline. */
	public String zone_str = "\n";
	/** The peer machine name, ending in a newline. */
	public String machine_name = "\n";
	/** The file to checksum, ending in a newline. */
	public String file_to_check = "\n";
	/** The file to modify, ending in a newline. */
	public String file_to_modify = "\n";
	/** The file_to_download */
	public long file_to_download;
	/** The file2_to_download */
	public long file2_to_download;
	/** The file_size */
	public long filesize = -1;
	/** The file2_size */
	public long filesize2 = -1;
	/** The minimum level of cleanliness. */
	public int level = -1;
	/** The error or status message, ending in a newline. */
	public String msg = "\n";
	/** The ID of the agent that this task is related to. */
	public int agent_id;
	/**
	Creates a new, empty SyncHeader.
	*/
	public SyncHeader() {}
	/**
	Constructs a SyncHeader for the given parameters.
	Null strings are stored as empty fields.
	*/
	public SyncHeader(String zone_str,
					  String machine_name,
					  String file_to_check,
					  String file_to_modify,
					  long file_to_download,
					  long file2_to_download,
					  long filesize,
					  long filesize2,
					  int agent_id) {
		// A null string becomes "\n", the same as an unset field, so it counts 1 in getLength.
		this.zone_str = (zone_str == null ? "" : zone_str) + "\n";
		this.machine_name = (machine_name == null ? "" : machine_name) + "\n";
		this.file_to_check = (file_to_check == null ? "" : file_to_check) + "\n";
		this.file_to_modify = (file_to_modify == null ? "" : file_to_modify) + "\n";
		this.file_to_download = file_to_download;
		this.file2_to_download = file2_to_download;
		this.filesize = filesize;
		this.filesize2 = filesize2;
		this.agent_id = agent_id;
	}
	/**
	Constructs a SyncHeader for the given parameters.
	The other fields keep their defaults.
	@param file_to_modify The local file to modify
	@param agent_id The agent ID on the peer machine
	*/
	public SyncHeader(String file_to_modify, int agent_id) {
		// Unlike the nine-argument constructor, file_to_modify is stored as given, with no newline
		// appended.
		this.agent_id = agent_id;
		this.file_to_modify = file_to_modify;
	}
	/**
	Constructs a SyncHeader for the given parameters.
	The other fields keep their defaults.
	@param agent_id The agent ID
	@param machine_name The machine name
	*/
	public SyncHeader(int agent_id, String machine_name) {
		this.agent_id = agent_id;
		// machine_name is stored as given, with no newline appended.
		this.machine_name = machine_name;
	}
	/**
	Gets the length, in bytes, of this header.
	<P>The length is 32 plus the lengths of the string fields.
	*/
	public int getLength() {
		// A header with every string left unset gives 32 + 5 = 37. length() counts chars, so this
		// matches bytes only where each char takes one byte.
		return 32
			+ zone_str.length()
			+ machine_name.length()
			+ file_to_check.length()
			+ file_to_modify.length()
			+ msg.length();
	}
	}

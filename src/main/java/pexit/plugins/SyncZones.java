package pexit.plugins;

import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import pexit.Action;
import pexit.Actionable;
import pexit.AnyAction;
import pexit.CompareFunc;
import pexit.Connection;
import pexit.DefaultDB;
import pexit.DefaultPlugin;
import pexit.DefaultProtocol;
import pexit.GUID;
import pexit.HSort;
import pexit.Idleable;
import pexit.Main;
import pexit.MessageHandler;
import pexit.Plugin;
import pexit.QueryField;
import pexit.QueryStopper;
import pexit.TransferCallback;
import pexit.Util;
import pexit.Verifier;
import pexit.Zone;
import pexit.pex.AnyOut;
import pexit.pex.Header;
import pexit.util.FileUtil;
import pexit.util.MessageBox;

/** This plugin implements the rsync algorithm, which synchronizes the files in your Zone
  * with the files in a peer's Zone.
  * It makes use of progress and error log indicators to supply feedback during the synchronization 
  * process.
  */
public class SyncZones extends DefaultPlugin implements
	QueryStopper, Idleable, MessageHandler, Verifier, Actionable
{
	/** The default <B>String</B> value to save synchronization files.
	  * It is comprised of the return value of <I>getHome()</I> plus a <B>"sync"</B> subdirectory.
	  */
	public static final String DEFAULT_SYNC_DIR = getHome()+"sync"+File.separator;
	
	/** The <B>String</B> value of the subdirectory to save data associated with this plugin.
	  */
	private static final String dataDir = getHome()+"data"+File.separator;
	
	/** Specifies minimum time (in milliseconds) between attempts to query a peer's Zone. */
	public static int MINQUERYTIME = 10000;

	/** Specifies maximum time (in milliseconds) between attempts to query a peer's Zone. */
	public static int MAXQUERYTIME = 240000;
	
	/** The Vector contains the SyncAgents, each of which handles one synchronization.
	  */
	protected Vector syncs = new Vector();
	

	// These are the "operation number ids" (aka "operation types") used in PEX headers for
	// synchronization.
	/** Constant representing the checksum operation in PEX headers. */
	public static final int TYPE_CHECKSUMS = 0;
	
	/** Constant representing the operation header in PEX headers. */
	public static final int TYPE_OPERATIONS_HEADER = 1;
	
	/** Constant representing the operation in PEX headers. */
	public static final int TYPE_OPERATIONS = 2;
	
	/** Constant representing the file operation in PEX headers. */
	public static final int TYPE_FILE = 3;
	
	
	/** The tempFiles Vector contains all temporary files used when performing synchronization. 
	  * The temporary file include checksum, operation and header files used to update files in 
	  * the local shared directory. The file is an instance of the TempFile class.
	  */
	private Vector tempFiles = new Vector();
	
	/** The SyncTaskList class stores all current synchronization tasks.
	  */
	public SyncTaskList task_list = new SyncTaskList();
	
	/** The message digest object which performs the MD5 algorithm, used as the strong check
	  * of a block whose rolling checksum (more details can be found in the Roller class) matched.
	  */
	private MessageDigest md5;
	
	/** Stores the next SyncAgent identifier. */
	private int nextAgentId;
	
	/** Reference to SyncDialog object which specifies which zone you wish to synchronize 
	  * with.
	  */
	private SyncDialog syncDialog;
	
	/** The default downloading option used when handling synchronization files.
	  * If user confirmation must be asked before a file is downloaded, then this value
	  * should be <B>true</B>.
	  */
	public static final boolean DEFAULT_CONFIRM_DOWNLOAD = false;
	
	/** The default deleting option used when handling synchronization files.
	  * If user confirmation must be asked before any files are deleted from the shared
	  * directory, then this value should be <B>true</B>, else it should be <B>false</B>.
	  */
	public static final boolean DEFAULT_CONFIRM_DELETE = false;

	/** The default sync-files option used when handling synchronization files. This option is
	  * asked when the remote and local files differ.
	  * If all these synchronization files should be updated without asking user confirmation,
	  * then this value should be <B>false</B>.
	  */
	public static final boolean DEFAULT_CONFIRM_SYNC = false;

	/** The synchronize Zones GUI popup menu item.
	  */
	Action[] actions = {new AnyAction("Synchronize Zone","", 4, false, -1) {
			
		/** The event handler for user actions performed on the menu item.
		  * When it is called, the synchronization dialog, which selects which zone you wish
		  * to synchronize, is displayed to the user.
		  * @param ae ActionEvent created when the menu has been pressed.
		  */
		public void actionPerformed(ActionEvent ae) {
			// Display dialog.
			syncDialog = new SyncDialog(ae.getSource(), SyncZones.this);
			syncDialog.show();
		}
		public String getLabel() { return "Synchronize Zone"; }
	}
	};	

	/**	A reference to the next Verifier plugin stacked after this plugin. 
	  * Each verifier can either remove something or change it as they are activated as a
	  * stack. This variable stores a reference to the stacked object.
	  */
	protected Verifier stacked;
	
	public void loaded() {
		nextAgentId = 1;
	}

	public Action[] getActions() {
		return actions;
	}
	
	/** The shutdown method is called to destroy all permanent data generated by the particular
	  * plugin object. Container objects are therefore no longer needed and should stop waiting
	  * for results or dispatching events.
	  * @see pexit.Plugin#shutdown()
	  */
	public void shutdown() {
		// Stop all agents, then delete any remaining temporary files.
		synchronized(syncs) {
			while (!syncs.isEmpty()) terminateAndRemoveAgent((SyncAgent)syncs.firstElement(), true);
		}
		synchronized(tempFiles) {
			while (!tempFiles.isEmpty()) {
				((TempFile)tempFiles.firstElement()).delete(false);
				tempFiles.removeElementAt(0);
			}
		}
	}

	/** The stack method stores a reference to the next object to access.
	  * @see pexit.Verifier
	  * @param p Plugin object to stack.
	  */
	public boolean stack(Plugin p) {
		if (stacked == null) stacked = (Verifier)p;
		else if (!((Plugin)stacked).stack(p)) {
			p.stack(stacked);
			stacked = (Verifier)p;
		}
		return true;
	}
	
	/** The transferred method is called once the given file has completed transfer.
	  * If the transfer failed, the matching temporary file is deleted.
	  * @see pexit.Verifier
	  * @param path <B>String</B> pathname of file transferred.
	  * @param ok <B>boolean</B> value specifying whether transfer occurred ok.
	  */
	public boolean transferred(String path, boolean ok) {
		if (stacked != null) stacked.transferred(path, ok);
		if (ok) return true;
		int i = tempFiles.indexOf(new TempFile(path));
		if (i != -1) {
			((TempFile)tempFiles.elementAt(i)).delete(true);
			tempFiles.removeElementAt(i);
		}
		return true;
	}
	
	public void dialogOK(boolean confirmDel, boolean confirmDwnld, boolean confirmSync, 
				String peer, String localR, char localS, String peerR, char peerS)
	{
		Main.status(3, "Working");
		syncDialog = null;
		// Get peer record.
		Object[] prec = Main.db.getPeer(peer);
		// Get tab information.
		String zone = Main.ui.getTab(Main.ui.getTableNo()).getZoneName();
		
		syncs.addElement(new SyncAgent(this, nextAgentId++, Main.getUI().getTableNo(),
			zone, prec, new FileSysInfo(localR, localS),
			new FileSysInfo(peerR, peerS), confirmDel,confirmDwnld,confirmSync));
		awaken();
	}
	
	public void awaken() { Main.db.setWaitSecs(this, 2); }
	
	/** The getHome method determines the HOME directory.
	  * @return A <B>String</B> containing the pathname of the home directory.
	  */
	public static String getHome(){
		String home = Main.getHome();
		if (!home.endsWith(File.separator)) home +=File.separator;
		return home;
	}
	
	//*********************************************************************************************
	// static char determineSeparatorChar(String)
	//*********************************************************************************************
	/** The determineSeparatorChar method returns a character representing the separator scheme used
	  * in the given pathname.
	  * The string parameter is searched for either "\" or "/", and the appropriate separator is 
	  * returned.
	  * If the supplied string does not contain reference to either of the separator schemes, then
	  * the null char '\0' is returned.
	  * @param s the String representation of the pathname used to determine separator type 
	  */
	public static char determineSeparatorChar(String s){
		if (s.indexOf("\\") > -1) return '\\';
		else if (s.indexOf("/") > -1) return '/';
		else return '\0';
	}
	
	public int getWaitSecs() {
		return (syncs.size() == 0 && task_list.isEmpty()) ? 0 : 2;
	}
	
	// Functions concerned with Agents and Tasks
	//-----------------------------------------------------------------------------------------
	/** Terminates a given Sync Agent.  The SyncAgent with the given identifier is removed from the
	  * Vector containing all Sync Agents, thus cancelling the synchronization.
	  * @return <B>void</B>
	  */
	public void terminateAndRemoveAgent(int id) {
		terminateAndRemoveAgent(getAgent(id), true);
	}
	
	//*********************************************************************************************
	// private void terminateAndRemoveAgent(SyncAgent, boolean)
	//*********************************************************************************************
	/** This terminateAndRemoveAgent method terminates the synchronization that the supplied agent
	  * is currently involved in, and removes it from the Sync Agent Vector.
	  * @param agent the SyncAgent which is to be cancelled
	  * @param byUser whether the user stopped the synchronization
	  * @return <B>void</B>
	  */
	private void terminateAndRemoveAgent(SyncAgent agent, boolean byUser) {
		if (agent != null) {
			agent.terminate(byUser);
			synchronized(syncs) { syncs.removeElement(agent); }
		}
	}
	
	public void call(String func, Object param) {
		if (func != "IDLE") return;
		// Handle Sync Agents.
		synchronized(syncs) {
			for (int i = 0, len = syncs.size(); i < len; ++i) {
				SyncAgent agent = (SyncAgent)syncs.elementAt(i);
				if (!agent.update(false)) {
					terminateAndRemoveAgent(agent, false);
					--i; --len;
				}
			}
		}
		
		// Handle other objects in the list.
		synchronized(task_list) {
			try {
				SyncTask cur = (SyncTask)task_list.firstElement();
				while(cur != null) {
					if (!cur.isRunning()) cur.start();
					else if (cur instanceof SyncDownloadInitiator &&
							((SyncDownloadInitiator)cur).timedOut()) 
					{
						((SyncDownloadInitiator)cur).logTimeOut();
						cur.terminate(true);
					}
					cur = cur.next;
				}
			}
			catch (NoSuchElementException nsee) {}
		}
		// Check for TempFile objects which have been waiting too long to act.
		synchronized(tempFiles) {
			int i = 0;
			int len = tempFiles.size();
			while(i < len) {
				if (((TempFile)tempFiles.elementAt(i)).expire()) { 
					tempFiles.removeElementAt(i); --len;
				}
				else ++i;
			}
		}
	}
	
	
	public void stopQuery(int table, String zone, int queryNo) {
		synchronized(syncs) {
			for (int i = 0, len = syncs.size(); i < len; ++i)
				((SyncAgent)syncs.elementAt(i)).stopQuery(table, zone, queryNo);
		}
	}
		
	public void clearQuery(int table, String zoneName, int idNo, Vector v) {
		
	}

	/** Retrieves the Sync Agent with the given identifier from the Sync Agent vector.  This
	  * vector contains the active synchronizations between your zone(s) and remote zone(s).
	  * @param id the unique sync identity number
	  * @return The particular SyncAgent identified by the given id value, or null if no such Sync
	  *	Agent exists.
	  */
	public SyncAgent getAgent(int id) {
		int i = syncs.indexOf(new SyncAgent(this, id));
		if (i > -1) return (SyncAgent)syncs.elementAt(i); else return null;
	}
	
	/** Terminates and removes the SyncTasks belonging to the agent named in the given header.  
	  * @param p SyncHeader that contains the agent id and machine name
	  * @return <B>void</B>
	  */
	private void terminateTask(SyncHeader p) {
		terminateTask(p.agent_id, p.machine_name);
	}
	
	/** Terminates and removes the SyncTasks that match the given agent and user.  
	  * @param agentId identifier of the SyncAgent whose tasks are removed
	  * @param user The user name the tasks belong to
	  */
	private void terminateTask(int agentId, String user) {
		synchronized(task_list) {
			SyncTask cur;
			try { cur = (SyncTask)task_list.firstElement(); }
			catch (NoSuchElementException nsee) { return; }
			while(cur != null) {
				SyncTask temp = cur.next;
				if (cur.matches(agentId, user)) {
					cur.terminate(false);
					task_list.removeElement(cur);
				}
				cur = temp;
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////
	
	/**	Logs that an exception has occurred.
	  * @param e the thrown exception
	  */
	private void logException(Exception e) {
		Main.log(5, "SYNC - "+e.toString());
	}
	
	private void logError(Error e) {
		Main.log(5, "SYNC - "+e.toString());
	}

	/** Writes an int to a given <B>OutputStream</B>.
	  * Each int is written 1 byte at a time, least significant byte first, with each iteration
	  * shifting the bits of the int to the right by 8 bits.
	  * @param os the OutputStream to which the numbers are written
	  * @param i the number to write
	  * @return <B>void</B>
	  */
	private void writeInt(OutputStream os, int i) throws IOException {
		for(int j = 0; j < 4; ++j) {
			os.write((byte)(i & 0xff));	// equivalent to (byte)i.
			i = i >> 8;					// update i to next byte
		}
	}

	/** Transforms 4-bytes to an integer starting at a certain index of the byte array.
	  * @param ba the byte array from which the integer is derived
	  * @param offset the position in ba of the first byte in the sequence build up the integer
	  *	@return the derived int from the byte array, at the specified location
	  */
	private int readInt(byte[] ba, int offset) {
		byte[] i = new byte[4];
		System.arraycopy(ba, offset, i, 0, 4);
		int val = 0;
		for (int idx = 0; idx < 4; ++idx) val += ((i[idx] & 0x000000ff) << idx*8 );
		return val;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	//*********************************************************************************************
	// public void sendSkipMessage(Object[] peer, String path, int agentId)
	//*********************************************************************************************
	/** The sendSkipMessage method builds a message comprising both the header and message body,
	  * and sends it to the given peer.
	  * The message tells the given peer that the zone file should be skipped, due to some error
	  * forming its batch.  The agentId is also required.
	  * The msg is sent using a MessageSender SyncTask.
	  * @param peer the peer to which the skip message is sent
	  * @param path The pathname of the skipped file.
	  * @param agentId the id of the peer's SyncAgent
	  * @return <B>void</B>
	  */
	public void sendSkipMessage(Object[] peer, String path, int agentId) {
		SyncHeader sh = new SyncHeader(path, agentId);
		Header h = new Header(new GUID((String)peer[4]), (byte)-123,
                                (byte)0, sh.getLength());
		AnyOut ao = new AnyOut(h, sh);
		synchronized(task_list) {
			task_list.addElement(
                        new SyncMessageSender(peer, ao, this, agentId, DefaultDB.toUser(peer)));
		}
		awaken();
	}
	

	//*********************************************************************************************
	// private void requestChecksumFile(SyncHeader msg)
	//*********************************************************************************************
	/** The requestChecksumFile method starts the download of the checksum file a peer has
	  * generated for one of its files.
	  * The method establishes a download initiator task to handle the actual download.
	  * @param msg the SyncHeader describing the checksum file
	  * @return <B>void</B>
	  */
	private void requestChecksumFile(SyncHeader msg) {
		Object[] zone = Main.db.getZone(msg.zone_str);
		Object[] rec = Main.db.newRecord(zone);
		rec[1] = new Long(msg.file_to_download);
		rec[7] = msg.machine_name;
		rec[8] = "&"+msg.file_to_download;
		rec[9] = new Long(msg.filesize);
		SyncDownloadInitiator sti = new SyncDownloadInitiator( Util.randomFilename(dataDir+
                                "cs_%.pxt"),msg, rec, TYPE_CHECKSUMS,Main.db.getPeer(msg.machine_name), this);
		synchronized (task_list) { task_list.addElement(sti); }
		awaken();
	}
	
	public boolean gotCheckSumFile( String checksumFilePath, String localFileName, String file,
									String zone, Object[] peer, int agentId)
	{
		// Initiate stage 2 of synchronization - build operations from the peer's checksums.
		Object[] rec = Main.db.getRecord(1, 8, checksumFilePath);
		
		if(rec == null)
		{
			sendSkipMessage(peer, file, agentId);
			return false;				 
		}
		TempFile checksumFile = new TempFile(rec);
		tempFiles.addElement(checksumFile);
		File f = new File(checksumFilePath);
		FileInputStream fis = null;
		try { 
			fis = new FileInputStream(f); }
		catch(FileNotFoundException fnfe) { logException(fnfe); 
			sendSkipMessage(peer, file, agentId);
			return false; }
		int val;
		Hashtable ht = new Hashtable();
		Object old;		// used when replacing existing entries
		HashValue hv = null;
		Integer key = null;
		boolean error = false;
		try {
			// Each entry is a 4-byte rolling checksum followed by a 16-byte MD5 digest.
			int entry_number = -1;
			byte block[] = new byte[20];
			while((val = fis.read(block)) != -1) {
				if (val != 20) throw new CorruptChecksumFileException();// Corrupt file
				++entry_number;
				// See if vector exists for this key yet
				int c = readInt(block, 0);
				byte[] md5 = new byte[16];
				System.arraycopy(block, 4, md5, 0, 16);
				hv = new HashValue( this, md5, entry_number);
				key = new Integer(c);
				if ((old = ht.put( key, hv)) != null) {
					// Is old value a vector or single entry?
					if (old instanceof Vector) {
						// put back multiple entries
						((Vector)old).addElement(hv);
						ht.put( key, old);
					}
					else {
						// Create and add multiples to a vector.
						Vector entries = new Vector();
						entries.addElement(old);
						entries.addElement(hv);
						ht.put( key, entries);
					}
				}
			}	// end while
		}
		catch (IOException ioe) { 
			logException(ioe);
			error = true;
		}
		catch (OutOfMemoryError oome) { 
			logError(oome);
			error = true;
		}
		catch (CorruptChecksumFileException ccfe) {
			logException(ccfe);
			error = true;
		}
		finally {
			closeStream(fis);			
			if (error) {
				sendSkipMessage(peer, file, agentId);
				return false;
			}
		}
		checksumFile.delete(true);
		tempFiles.removeElement(checksumFile);

		// Generate rolling checksums over the local file.
		// The operations file receives matched block numbers and literal bytes,
		// the operations header file receives the counts of each run.
		File local = new File(localFileName);
		File opsTempFile = new File(Util.randomFilename(dataDir+"op_%.pxt"));
		File opsheaderTempFile = new File(Util.randomFilename(dataDir+"oph_%.pxt"));
		InputStream localIn;	
		OutputStream opsfos = null;
		BufferedOutputStream opsheaderbos = null;
		try { 
			localIn = new BufferedInputStream(new FileInputStream(local)); }
		catch(FileNotFoundException fnfe) {
			sendSkipMessage(peer, file, agentId);
			return false; }
		try { 
			opsfos = new FileOutputStream(opsTempFile);
			opsheaderbos = new BufferedOutputStream(new FileOutputStream(opsheaderTempFile)); 
			Roller roller = null;	// used for the rolling sums
			md5 = MessageDigest.getInstance("MD5");
			int total_blocks = 0;	// matched blocks since the last literal run
			byte [] in_block = new byte[512];
			while (true) {
				val = localIn.read(in_block);
				if (val != -1) {
					// The block is read into memory, and the roller is initialized.
					roller = new Roller(in_block, 0, val);
					// Check to see if block matches checksum of one from the list sent by peer.
					hv = findMatch(ht, roller.getChecksum(), in_block, val);
					if (hv != null) {
						total_blocks++;
						writeInt(opsfos, hv.block_num);
						continue;
					}
				}
				// write out how many blocks matched before the literal bytes
				writeInt(opsheaderbos, total_blocks);
				if (val == -1) break;
				if (val < 512) {	// reached end of file and no match on last short block
					opsfos.write(in_block);
					writeInt(opsheaderbos, val);	// write the number of literal bytes
					break;
				}
				// Roll one byte at a time, emitting literal bytes, until a block matches again.
				int literal = 0;
				byte[] hold_block = new byte[512];
				System.arraycopy(in_block, 0, hold_block, 0, 512);
				int n;
				do {
					literal++;
					opsfos.write(hold_block[0]);
					if ((n = localIn.read()) == -1) {
						break;
					}
					//shift remaining contents on buffer back one position
					for(int cnt = 0; cnt < 511; cnt++) {
						hold_block[cnt] = hold_block[cnt+1];
					}
					hold_block[511] = (byte)n;
					roller.roll((byte)n);
					hv = findMatch(ht, roller.getChecksum(), hold_block, 512);
				} while (hv == null);

				if (n == -1) {
					byte[] save_block = new byte[hold_block.length-1];
					for(int cnt = 0; cnt < 511; cnt++) {
						save_block[cnt] = hold_block[cnt+1];
					}
					literal += save_block.length;
					opsfos.write(save_block);
					// This is the last time through the loop
					writeInt(opsheaderbos, literal);
					break;
				}
				writeInt(opsheaderbos, literal);
				total_blocks = 1;
				writeInt(opsfos, hv.block_num);
			}
		}
		catch(IOException ioe) {
			logException(ioe);
			error = true;
		}
		catch(NoSuchAlgorithmException nsae) {
			logException(nsae);
			error = true;
		}
		finally {
			closeStream(localIn);
			closeStream(opsfos);
			closeStream(opsheaderbos);
			if (error) {
				sendSkipMessage(peer, file, agentId);
				return false;
			}
		}
		
		if (!sendOpsFiles(peer, opsheaderTempFile, opsTempFile, zone, file, agentId)) {
			sendSkipMessage(peer, file, agentId);
		}
		return true;
	}

	private boolean closeStream(InputStream is){
		if(is == null) return false;
		try{	is.close();
		} catch(IOException ioe){return false;
		} 
		return true;
	}
	
	private boolean closeStream(OutputStream os){
		if(os == null) return false;
		try{	os.close();}
		catch(IOException ioe){
			return false;
		}
		return true;
	}
	
	private boolean closeStream(RandomAccessFile raf){
		if(raf == null) return false;
		try{	
			raf.close();}catch(IOException ioe){
			return false;
		}
		return true;
	}


	//*********************************************************************************************
	// private HashValue findMatch(Hashtable ht, int key, byte[] buffer, int buf_size)
	//*********************************************************************************************
	/** Looks up the block whose rolling checksum and MD5 digest both match the given buffer.
	  * @param ht Store the <I>HashValue</I> generated by two checksum numerical values.
	  * @param key The 32-bit Adler checksum generated from a particular block. (Used as a <I>key</I> in the Hashtable).
	  * @param buffer The block upon which the checksum was ran.
	  * @param buf_size The size of the block.
	  * @return the matching HashValue, or null if there is none
	  */
	private HashValue findMatch(Hashtable ht, int key, byte[] buffer, int buf_size) {
		Object value = ht.get(new Integer(key));
		if (value != null) {
			// Check if a HashValue exists OR a vector of HashValues
			if (value instanceof HashValue) {
				// Perform Strong check
				if (((HashValue)value).MD5CSMatch(buffer, buf_size)) {
					return (HashValue)value;
				}
			}
			else {	// Vector
				// Check each MD5CS until a match is found or until we run out of entries
				Vector values = (Vector)value;
				for (int cnt = 0, items = values.size(); cnt < items; cnt++) {
					HashValue v = (HashValue)values.elementAt(cnt);
					if (v.MD5CSMatch(buffer, buf_size)) {
						return v;
					}
				}
			}
		} // end of non-null value
		return null;	
	}

	private boolean sendOpsFiles(Object[] peer, File opsHeaderFile, File opsTempFile, String zone, String path,	int agentId) {
		String user = Main.getMyUser();
		Object[] zs = Main.db.getZone(zone);
		// Add operations header file to database
		Object[] opsheader = Main.db.newRecord(zs);
		opsheader[7] = user;
		try { opsheader[8] = opsHeaderFile.getCanonicalPath(); }
		catch (IOException e) { logException(e); return false; }
		opsheader[9] = new Long(opsHeaderFile.length());
		Main.db.addRecord(1, opsheader);
		tempFiles.addElement(new TempFile(opsheader));
		// Add operations file to database
		Object[] opsrec = Main.db.newRecord(zs);
		opsrec[7] = user;
		try { opsrec[8] = opsTempFile.getCanonicalPath(); }
		catch (IOException e) { logException(e); return false; }
		opsrec[9] = new Long(opsTempFile.length());
		Main.db.addRecord(1, opsrec);
		tempFiles.addElement(new TempFile(opsrec));
		// Create metamessage.
		SyncHeader sh = new SyncHeader(zone, user, null, path,
			Util.longValue(opsheader[1]),
			Util.longValue(opsrec[1]),
			Util.longValue(opsheader[9]), 
			Util.longValue(opsrec[9]),	agentId);
			
		Header h = new Header( new GUID((String)peer[4]),
			(byte)-125, (byte)0, sh.getLength());
		AnyOut ao = new AnyOut(h, sh); 
		// Create message sender to send it to the peer.
		synchronized(task_list) { task_list.addElement(new SyncMessageSender(
			peer, ao, this, agentId, DefaultDB.toUser(peer))); }
		// Start it running.
		awaken();
		return true;
	}
	
	/** The requestOpsHeaderFile method starts the download of the operations header file the
	  * peer has generated.
	  * @param msg the SyncHeader object containing the current sync information Such as the message
	  * type, etc.
	  * @return <B>void</B>
	  */
	private void requestOpsHeaderFile(SyncHeader msg) {
		SyncAgent sa = getAgent(msg.agent_id);
		if (sa == null) return;
		Object[] zone = Main.db.getZone(msg.zone_str);
		Object[] rec = Main.db.newRecord(zone);
		rec[1] = new Long(msg.file_to_download);
		rec[7] = msg.machine_name;
		rec[8] = "&"+msg.file_to_download;
		rec[9] = new Long(msg.filesize);
		SyncDownloadInitiator sti = new SyncDownloadInitiator(Util.randomFilename(dataDir+
                                "oph_%.pxt"),
			msg, rec, TYPE_OPERATIONS_HEADER,Main.db.getPeer(msg.machine_name), this );
		synchronized(task_list) {
			task_list.addElement(sti);
		}
		awaken();
		sa.setCurrentTask(sti);
	}
	
	/** Called when the operations header file has been downloaded; requests the operations file.
	  * @param msg The SyncHeader object containing any data needed regarding this synchronization.
	  * @param opsHeaderPath The local operation header path.
	  */
	public boolean gotOpsHeaderFile(SyncHeader msg, String opsHeaderPath) {
		SyncAgent sa = getAgent(msg.agent_id);
		if (sa == null) return false;
		Object[] rec = Main.db.getRecord(1, 8, opsHeaderPath);
		if(rec == null) return false;
		sa.addTempFile(rec);
		sa.opsHeaderPath = opsHeaderPath;
		
		// Create operations file request.
		Object[] zone = Main.db.getZone(msg.zone_str);
		Object[] opsrec = Main.db.newRecord(zone);
		opsrec[1] = new Long(msg.file2_to_download);
		opsrec[7] = msg.machine_name;
		opsrec[8] = "&"+msg.file2_to_download;
		opsrec[9] = new Long(msg.filesize2);
		SyncDownloadInitiator sti = new SyncDownloadInitiator( Util.randomFilename(dataDir
                                +"op_%.pxt"),msg,msg.filesize2,opsrec,TYPE_OPERATIONS
			, Main.db.getPeer(msg.machine_name), this );
		synchronized(task_list) { task_list.addElement(sti); }
		awaken();
		sa.setCurrentTask(sti);
		return true;
	}
	
	public boolean gotOpsFile(int type, String path_operations, String path_local, String zone, int agentId) {

		Object[] rec = Main.db.getRecord(1, 8, path_operations);
		if(rec == null) return false;
		SyncAgent sa = getAgent(agentId);
		if (sa == null) return false;
		sa.addTempFile(rec);
		int debug = 0;			// set to 1 to print the rebuild operations
		File operations = null;
		File operationsheader = null;
		File oldfile = null;
		File newfile = null;
		String oldfileName = null;
		operationsheader = new File(sa.opsHeaderPath);
		operations = new File(path_operations);
		oldfile = new File(path_local);
		try { 
			oldfileName = oldfile.getCanonicalPath();
		}
		catch (IOException e) { 
			logException(e); 
			return false; 
		}
		
		newfile = new File( oldfileName + ".new");
		
		Object[] new_f = Main.db.newRecord(Main.db.getZone(zone));
		new_f[8] = newfile.getPath();
		sa.addTempFile(new_f);
		Main.db.addRecord(1, new_f);
		
		InputStream brdr = null;
		InputStream ifis = null;
		RandomAccessFile raf = null;
		OutputStream ofos = null;
		boolean error = false;
		boolean mismatch = false;
		try { brdr = new BufferedInputStream(new FileInputStream(operationsheader));
			ifis = new FileInputStream(operations); 
			raf = new RandomAccessFile(oldfile, "r");
			ofos = new FileOutputStream(newfile);

			byte [] buffer = new byte[4];
			byte [] in_block = new byte[512];
			int good_block = 0;
			int matches = 0;
			while(brdr.read(buffer) == 4) {
				// get read blocks
				matches = readInt(buffer, 0);
				if (debug != 0) {
					System.out.println("\nSYNC - OPS - blocks:");
				}
				// copy the matched blocks from the old file
				byte [] opfile_read = new byte[4];
				for (int x = 0; x < matches; x++) {
					if (ifis.read(opfile_read) != 4) {
						throw new CorruptOperationsFileException("Unexpected EOF found while reading block references from ops file.");
					}
					good_block = readInt(opfile_read, 0);
					if (debug != 0) {
						System.out.print(good_block * 512 + ", ");
					}
					raf.seek(good_block * 512);
					int val = raf.read(in_block);
					if (val == -1) {
						throw new CorruptOperationsFileException();
					}
					ofos.write(in_block, 0, val);
				}
				
				// Restore literal bytes
				if (brdr.read(buffer) != 4) break;	// end of file
				mismatch = true;
				int buf_size = readInt(buffer, 0);
				if (debug != 0) {
					System.out.println("\nSYNC - OPS - bytes:");
				}
				byte [] stragglers = new byte[buf_size];
				if (ifis.read(stragglers) < buf_size) {
					throw new CorruptOperationsFileException("Unexpected EOF found while reading literal bytes from ops file.");
				}
				if (debug != 0) {
					for (int z = 0; z < stragglers.length; z++) {
						System.out.print(stragglers[z] + ".");
					}
				}
				ofos.write(stragglers);
			}	// End while.
		} 
		catch (IOException ioe) { 
			logException(ioe);
			error = true;
		} 
		catch (CorruptOperationsFileException cofe) { 
			logException(cofe);
			error = true;
		}
		finally {
			closeStream(brdr);
			closeStream(ifis);		
			closeStream(raf);
			closeStream(ofos);
			
			if (error) {
				return false;
			}
		}
		
		if (debug != 0) {
			System.out.println();
		}
		SyncAgent sa2 = getAgent(agentId);
		if (mismatch) {
			// replace the local file only if the user agrees
			if(sa2.confirmSyncFile()) {
				Long newFileSize = new Long(newfile.length());
				FileUtil fu = new FileUtil( path_local, ".syncbak", 1);
				if(fu.swapNewFile()) {
					Object[] localfile = Main.db.getRecord(1, 8 ,path_local);
					if (localfile != null) {
						Main.db.startUpdate(1, localfile);
						localfile[9] = newFileSize;
						Main.db.saveUpdate(1, localfile);
					}
					else {
						if (sa2 != null) Main.log(5, "SYNC - Couldn't find record for '" + path_local + "' to modify file size.");
					}
				}
				else {
					if (sa2 != null) sa2.log(1, "'" + path_local + "' not modified.");
				}
			} else {
				newfile.delete();
			}
		} else {	// no literal bytes, so delete the new tmp file
			newfile.delete();
		} 
		Main.log(4, "SYNC - Operations for '" +path_local + "' complete.");
		
		if (sa2 != null) sa2.acknowledgeSyncCompletion();
		return true;
	}
	
	private void handleNoOp(SyncHeader msg) {
		SyncAgent sa = getAgent(msg.agent_id);
		if (sa != null) sa.acknowledgeNoOp(msg.file_to_modify);
	}
	
	public int getMinState() { return 129; }
	public int getMaxState() { return 133; }
	public boolean handle(int status, Connection conn, Object o, boolean done) {
		if (!done && status != 512) {
			return true;
		}
		
		switch(status) {
			case 129:	requestChecksumFile((SyncHeader)o);	 	break;	// checksums
			case 131:	requestOpsHeaderFile((SyncHeader)o);		break;	// operations header
			case 133:	handleNoOp((SyncHeader)o);				break;	// skip
			
			case 512: {
				// Message header: the SyncHeader body is read next.
				Header h = (Header)o;
				conn.wantClass = SyncHeader.class;
				conn.wantBytes = h.length;
				// clear the top flag bits in case one is set from a prior transfer
				conn.flags &= 0x0FFFFFFF;
				if (!done) {
					conn.flags |= 0x40000000;
				}
				conn.eos = 10;
				return true;
			}
				
			default:
				Main.log(2, "SYNC - Received unknown message: "+status);
				Main.pex.restart(conn);
				return false;
		}
		Main.pex.restart(conn);
		return true;
	}
	
	public int getVersion() {
		return 0x02020000;
	}

	//*************************************************************************************************
	// SyncAgent class
	//*************************************************************************************************
	/** The SyncAgent class acts as an extension of the SyncZones plugin.  A number of SyncAgents
	  * can exist at any given moment.  An existing SyncAgent signifies the occurrence of a
	  * synchronization that needs to be executed.
	  * For our needs, the term <I>sync</I> means; compare the local and peer file structure and
	  * bring the local files in line with the peer's.
	  * @see pexit.plugins.SyncZones
	  */
	static class SyncAgent implements CompareFunc {
		/** The identity number associated with this particular SyncAgent.
		  * This value is used to compare the SyncAgent with other sync agents.  If two
		  * SyncAgent IDs are equal, then the corresponding SyncAgents are equal.
		  */
		public final int id;
		
		/** The table of the tab the synchronization was started from.
		  */
		int table;
		
		/** The name of the local Zone that is currently synchronizing with a peer(s) Zone.
		  */
		String zone_str;
		
		/** The peer listed that is currently synchronizing with the local Zone. */
		Object[] peer;

		FileSysInfo localInfo;

		FileSysInfo peerInfo;

		/** Specifies whether the peer should be asked to <I>enterZone</I> during the synchronization.
		  */
		boolean needEnterZone;
		
		/** The number of update ticks to wait after entering the Zone before the peer is queried.
		  * This gives the peer some time to add its files to its Zone.
		  */
		short waitTicks;
		
		/** Determines if a Zone query still has to be sent to the peer.
		  * This variable is set to <B>true</B> initially, and reverts to <B>false</B> once
		  * the query has been sent.
		  */
		boolean needQuery;
		
		/** Specifies whether the file lists have been prepared and the comparison of the local
		  * and peer files is running.
		  */
		boolean inSync;
		
		/** Specifies the start time of the query between the two nodes.
		  */
		long queryTime;
		
		int callbackId;
		
		TransferCallback transferCallback;

		/** The Vector containing local file records that have been queried from the local Zone.
		  */
		private Vector localRecords;
		
		/** The Vector containing all peer file records that have been queried from the peer Zone.
		  * The vector is a copy of the results of the Zone query made to the peer.
		  */
		private Vector peerRecords;
		
		/** The number of local file records that have been queried from the local Zone. */
		private int localCount;
		
		/** The number of peer file records that have been queried from the peer Zone. */
		private int peerCount;
		
		/** The index in localRecords of the local file record currently being compared.
		  */
		private int localIndex;
		
		/** The index in peerRecords of the peer file record currently being compared.
		  */
		private int peerIndex;
		
		/** The current local file record that has been retrieved from the local Zone and stored in
		  * the localRecords vector.
		  */
		Object[] localRecord;

		/** The current peer file record that has been retrieved from the peer Zone and stored in the
		  * peerRecords vector.
		  */
		Object[] peerRecord;

		/** Constant indicating that no requests are made between the local and peer machines.
		  */
		public static final int NO_WORK = 0;
		
		/** Constant indicating that a file is being downloaded from the peer.
		  */
		public static final int DOWNLOAD = 1;
		
		/** Constant indicating that a synchronization between one peer and another peer
		  * is occurring.
		  */
		public static final int SYNCHRONIZATION = 2;

		/** The current type of operation that is being executed between the local and peer nodes.
		  */
		private int workState;
		
		/**	The current SyncTask that is being used during a synchronization.
		  */
		private SyncTask currentTask;
		
		/** The start time of the current task, in milliseconds.
		  */
		private long taskStartTime;
		
		/** The cached path to the operations header file downloaded from peer.
		  */
		private String opsHeaderPath;
		
		/** Specifies whether user confirmation of deleting files is required.
		  * If this value is <B>true</B>, then the user will be prompted with a confirmation box for 
		  * each file that does not exist in the peer's Zone, but does exist in the local Zone.
		  */
		private boolean confirmDelete;
		
		/** Specifies whether user confirmation of downloading files is required.
		  * If this value is <B>true</B> then the user will be prompted with a confirmation box for 
		  * each file that is present in the peer node, and not present in the local node.
		  */
		private boolean confirmDownload;
		
		/** Specifies whether a user confirmation of syncing a file is required.
		  * If this value is <B>true</B>, then a confirmation dialog will be show which will ask the 
		  * user for confirmation of syncing each file that is present in both the local
		  * filesystem and the peer filesystem
		  */
		private boolean confirmSync;

		/** The confirmation String array given in each confirmation box.
		  * This array holds each of the following values - Yes, Yes to All, No, and No to All.
		  */
		private final String[] choices = { "Yes", "Yes to All", "No", "No to All", };

		/** Stores the user's choice whether a file missing at the peer is deleted from the local
		  * Zone and filesystem.
		  */
		private int deleteChoice;
		
		/** Stores the user's choice whether files missing locally are downloaded.
		  * In this way, the user decisions are cached when "to All" was chosen.
		  */
		private int downloadChoice;
		
		/** Stores the user's choice whether differing files are synchronized.
		  * In this way, the user decisions are cached when "to All" was chosen.
		  */
		private int syncChoice;
		
		/** A file to store error information for the current sync.
		  */
		private File errorLogFile;

		/** Error stream for writing error information to for the current sync.
		  * The PrintWriter is wrapped by a BufferedWriter, which wraps FileWriter.
		  * It is used to write error messages to a file.
		  */
		private PrintWriter errorLog;

		/** The number of messages that have been logged by this agent.
		  */
		private int errorCount;

		/** The Vector that holds all temporary files between the local and peer.
		  * These files will be cleaned up after synchronization is complete.
		  */
		private Vector tempFiles;
		
		/** The progress bar displayed during a synchronization process.
		  */
		private SyncProgress progress;
		
		/** The plugin this agent belongs to.
		  */
		private final SyncZones owner;

		//*********************************************************************************************
		// public SyncAgent(SyncZones, int, int, String, Object[] FileSysInfo, FileSysInfo, boolean, boolean, boolean)
		//*********************************************************************************************
		/** This constructor creates a Synchronization Agent, which is responsible for
		  * comparing a particular local Zone to a peer(s) Zone, and performing any relevant
		  * synchronization operations between the two.
		  * @param owner The plugin the agent belongs to.
		  * @param id The integer identification value associated
		  * @param table The integer associated with the current tab selected by the user in the user
		  *	interface.
		  * @param zone_str The String name of the local Zone being synchronized.
		  * @param peer The Object[] denoting the peer(s) matching the given peer name parameter.
		  * @param localInfo A FileSysInfo object for the local Zone, holding its root pathname
		  *	and separator char.
		  * @param peerInfo FileSysInfo object for the peer(s) Zone.
		  * @param confirmDelete A <B>boolean</B> value specifying whether delete operations should be
		  *	confirmed.
		  * @param confirmDownload A <B>boolean</B> value specifying whether download operations should be
		  *	confirmed.
		  * @param confirmSync A <B>boolean</B> value specifying whether sync operations should be
		  *	confirmed.
		  */
		public SyncAgent(SyncZones owner, int id, int table, String zone_str, Object[] peer,
				FileSysInfo localInfo, FileSysInfo peerInfo, boolean confirmDelete, 
				boolean confirmDownload, boolean confirmSync)
		{
			this.owner = owner;
			needEnterZone = true;
			waitTicks = 5;
			needQuery = true;
			inSync = false;
			workState = NO_WORK;
			currentTask = null;

			this.id = id;
			this.table = table;
			this.zone_str = zone_str;
			this.peer = peer;
			this.localInfo = localInfo;
			this.peerInfo = peerInfo;
			this.confirmDelete = confirmDelete;
			this.confirmDownload = confirmDownload;
			this.confirmSync = confirmSync;
			deleteChoice = 0;
			downloadChoice = 0;
			syncChoice = 0;
			
			// Initialize error reporting.
			errorCount = 0;
			try {
				errorLogFile = new File(Util.randomFilename(SyncZones.dataDir
						+"sync_errors_%.log" ));
				errorLog = new PrintWriter(new BufferedWriter(new FileWriter(errorLogFile)));
				errorLog.println("Error Log for Synchronization Agent #"+id);
				errorLog.println("Started: "
					+(new SimpleDateFormat("MMM dd HH:mm:ss")).format(new Date()));
			}
			catch (IOException ioe) { owner.logException(ioe); }

			// Create progress indicator.
			progress = new SyncProgress(id, owner);
			progress.setStatus("Starting");
			
			tempFiles = new Vector();
		}

		/**
		  * This constructor is used to look up agents by id.
		  */
		public SyncAgent(SyncZones owner, int id) {
			this.owner = owner;
			needEnterZone = true;
			waitTicks = 5;
			needQuery = true;
			inSync = false;
			workState = NO_WORK;
			currentTask = null;

			this.id = id;
		}

		
		public void acknowledgeNoOp(String path) {
			log(2, "'" + path + "' could not be synchronized due to problems at " 
				+ DefaultDB.toUser(peer) + ".");

			skipSync();
		}
		

		private void closeErrorLog() {
			if (errorLog != null) {
				errorLog.println("Ended: "
					+(new SimpleDateFormat("MMM dd HH:mm:ss")).format(new Date()));
				errorLog.close();
			}
		}

		/**
		  * This method displays the error log for a particular SyncAgent if one exists.
		  * If no errors have occurred during the synchronization, no errorLog
		  * will be displayed to the user.
		  */
		private void showErrorLog() {
			if (errorCount > 0) {
				try {
					BufferedReader br = new BufferedReader(new FileReader(errorLogFile));
					SyncErrorDialog sed = new SyncErrorDialog(
						Main.ui.getBestFrame(null), errorLogFile.getPath(), errorCount);

					String line;
					while ((line = br.readLine()) != null) { sed.addLine(line); }
					br.close();
					sed.setVisible(true);
				}
				catch (IOException ioe) {}
			}
		}
		
		
		//*********************************************************************************************
		// public void addTempFile(Object[])
		//*********************************************************************************************/
		/** This method adds a specified temporary file to the SyncAgent's Vector.
		  * @param p the temporary Object[] to add to the Vector. 
		  * @return <B>void</B>
		  */
		public void addTempFile(Object[] p) {
			tempFiles.addElement(new TempFile(p));
		}

		//*********************************************************************************************
		// public void cleanUpTempFiles()
		//*********************************************************************************************/
		/** This method cleans up synchronization temporary files that actually exist on the local
		  * machine.  A cycle is just run through them all, and they are deleted.
		  * @return <B>void</B>
		  */
		public void cleanUpTempFiles() {
			for (int i = 0, len = tempFiles.size(); i < len; ++i)
				((TempFile)tempFiles.elementAt(i)).delete(true);
		}

		//*********************************************************************************************
		// public void terminate(boolean)
		//*********************************************************************************************
		/** The terminate method ends a synchronization process.
		  * If it is not complete, it is stopped.  Its tasks are terminated, the error log is closed
		  * and shown, and temporary files are deleted.
		  * @return <B>void</B>
		  */
		public void terminate(boolean stopped) {
			if (stopped) log(1, "Synchronization stopped by user.");
			else {
				String ps = progress.getStatus();
				if (ps != "Finished" && !ps.startsWith("Failed")) {
					progress.stop();
				}
			}
			owner.terminateTask(id, Main.getMyUser());
			closeErrorLog();
			showErrorLog();
			cleanUpTempFiles();
		}

		//*********************************************************************************************
		// public void acknowledgeSyncCompletion()
		//*********************************************************************************************
		/** The acknowledgeSyncCompletion method executes necessary confirmations once the current
		  * synchronization process is complete.
		  * The progress indicator is advanced, and the local and peer indexes are incremented.
		  * @return <B>void</B>
		  */
		public void acknowledgeSyncCompletion() {
			progress.addProgress(1);
			workState = NO_WORK;
			currentTask = null;
			++localIndex;
			++peerIndex;
		}

		public void acknowledgeDownloadCompletion() {
			progress.addProgress(1);
			workState = NO_WORK;
			currentTask = null;
			++peerIndex;
		}
		
		//*********************************************************************************************
		// private void skipDownload()
		//*********************************************************************************************
		/** The skipDownload method skips the download of the current peer file.
		  * The progress bar on the SyncAgent is incremented, and the work state of the SyncAgent is
		  * returned to a state of no work.  The current task is nullified, and the
		  * peer index is incremented.
		  * @return <B>void</B>
		  */
		private void skipDownload() {
			progress.addProgress(1);
			workState = NO_WORK;
			currentTask = null;
			++peerIndex;
		}

		//*********************************************************************************************
		// private void skipSync()
		//*********************************************************************************************
		/** The skipSync method skips the synchronization of the current local and peer file.
		  * The progress bar on the SyncAgent is incremented, and the work state of the SyncAgent is
		  * returned to a state of no work.  The current task is nullified, and the local and
		  * peer indexes are incremented by 1.
		  * @return <B>void</B>
		  */
		private void skipSync() {
			progress.addProgress(1);
			workState = NO_WORK;
			currentTask = null;
			++peerIndex;
			++localIndex;
		}

		/** Synchronize the local zone with the given remote zone, one step per call.
		  * @param force Force to update the agent.
		  * @return false if the agent has finished or failed and should be removed
	 	  */
		public synchronized boolean update(boolean force) {
			// update() must be the driving function as there is a relationship
			// between local and remote files that need to be analyzed sequentially

			long tickTime = System.currentTimeMillis();
			if (needEnterZone) {
				Main.pex.sendEnterZone(peer, Main.db.getZone(zone_str));
				needEnterZone = false;
				return true;
			}
			else if (waitTicks > 0) {
				--waitTicks;
				return true;
			}
			else if (needQuery) {
				Object[] lzone = Main.db.getZone(zone_str);
			
				queryTime = tickTime;
				
				Object [][] files = new Object[1][];
				files[0] = Main.db.newRecord(Util.intValue(lzone[1])); 

				int qid = DefaultProtocol.initQuery(table, 15, -1, 
					64, (Zone)lzone[1], -1);
			
				DefaultProtocol.queryOne(peer, table, lzone, qid, null, 
					files, 0, false, false, -1, true, 0);

				needQuery = false;
				return true;
			} 
			else if (workState != NO_WORK) {
				// Synchronization in progress with currentTask.
				if (tickTime - taskStartTime > 600000L) {	// Task has taken too long.
					log(1, "Synchronization of '"+peerRecord[8] + "' timed out.");
					currentTask.terminate(false);
	 				if ((currentTask instanceof SyncDownloadInitiator) && workState == DOWNLOAD) {
						skipDownload();
					}
					else {
						skipSync();
					}
				}
				return true;
			}
			// synchronize agent
			else if (inSync) {
				// loop over both sorted file lists
				while ((peerIndex < peerCount) && (localIndex < localCount) ) {
					localRecord = (Object[])localRecords.elementAt(localIndex);
					peerRecord = (Object[])peerRecords.elementAt(peerIndex);
						
					int cmp = comparePaths();
					
					if (cmp == 0) {	
						if (sendChecksums()) {
							return true;
						} else if (MessageBox.confirm(Main.getFrame(), "Sync Failed", 
									"Synchronization of '"+ localRecord[8] + 
									"' failed.  Do you wish to download the entire file from peer " + 
									DefaultDB.toUser(peer) + " instead?") == 0) {
							// Download the whole file instead; it stands for this local record.
							++localIndex;
							downloadFile(true);
							return true;
						} else {
						 	skipSync();
						} 
					} 
					else if (cmp < 0) handlePeerMissing(); // peer missing
					else if (cmp > 0) {
						// local missing
						downloadFile(false);
						return true;
					}
				}	// end while

				while (localIndex < localCount) {	// local files left but no remote files left
					localRecord = (Object[])localRecords.elementAt(localIndex);
					handlePeerMissing();
				}
				if (peerIndex < peerCount) {		// remote files left but no local files left
					peerRecord = (Object[])peerRecords.elementAt(peerIndex);
					downloadFile(false);
					return true;
				}
				else {
					Main.status( 3, "Synchronization with " + DefaultDB.toUser(peer) 
							+ " complete.");
					return false;
				}
			} // end if inSync
			if (peerRecords != null) {
				// The query results have already been taken.
				return true;
			}
			if (!force && queryTime >= tickTime - SyncZones.MINQUERYTIME) {
				return true;
			}
			peerRecords = Main.db.getAll(15);
			if ((peerRecords != null) && (peerRecords.size() != 0) || 
					(queryTime >= tickTime - SyncZones.MAXQUERYTIME)) {
				if (peerRecords == null) {
					return true;
				}
				if (peerRecords.size() == 0 ) {	
					log(1, "Peer zone empty or connection " +
						   "with peer could not be established.  (No " +
						   "synchronization performed.)");
					return false;
				}
				peerRecords = (Vector)peerRecords.clone();
			}
			else {
				failed("Query timed out.");
				return false;
			}
			// Stop the query and clear its results.
			DefaultProtocol.stopQuery(table, zone_str, -1);

			Main.db.clear(15);
			// Determine the peer's separator from its first path if it is not known.
			if (peerInfo.separator == '\0') {
				Object[] pp = (Object[])peerRecords.elementAt(0);
				peerInfo.separator = SyncZones.determineSeparatorChar(((String)pp[8]));
				if (peerInfo.separator == '\0') {
					peerInfo.separator = localInfo.separator;
					if (!peerInfo.pathRoot.endsWith(new Character(peerInfo.separator).toString()))
						peerInfo.pathRoot += peerInfo.separator;
				}
			}

			if (!prepareSync()) { return false; }
			return true;		// tells us that we are still working on the sync
		}


		private boolean prepareSync() {

			Object[] zone = Main.db.getZone(zone_str);
			if (Main.db.isFileOriented(zone)) {
				QueryField[] qfs = { new QueryField(0, 28, (Zone)zone[1]) };

				localRecords = Main.db.query(1, qfs, -1, 0);

				// Sort the local files based on path
				HSort.hsort( this, localRecords);	
				// Sort the peer files based on path, as comparePaths converts it to a local one.
				HSort.hsort( new CompareFunc() {
					public boolean lessThan(Object thisElement, Object thatElement) {
						return( toLocalPath((String)((Object[])thisElement)[8]).compareTo(
							toLocalPath((String)((Object[])thatElement)[8])) < 0 );
					}
				}, peerRecords);
				// Reset counters used by loop.
				localIndex = peerIndex = 0;
				localCount = localRecords.size();
				peerCount = peerRecords.size();
				progress.setMax(peerCount);
				progress.setStatus("Running");
			}
			inSync = true;
			return true;
		}


		private void handlePeerMissing() {
			// Only files in the local subtree are synchronized.
			if (!((String)localRecord[8]).startsWith(localInfo.pathRoot)) {
				++localIndex;
				return;
			}
			Main.log(4, "SYNC -    peer missing [" 
				+ localInfo.trimRoot((String)localRecord[8])
				+"]  " + (localIndex+1) +"/"+ localCount + " L");
				           
			if (confirmDelete) {
				deleteChoice = MessageBox.confirm( Main.getFrame(), "Delete File?",
					"Zone at " + DefaultDB.toUser(peer) + " does not contain '"
					+ localRecord[8] + "'.  "
					+ "Delete this file from your zone and filesystem?",
					choices);
			}

			switch (deleteChoice) {
				case 1 :	deleteChoice = 0;	// Yes to All
							confirmDelete = false;
				case 0 :	Main.db.deleteRecord(1, localRecord);	// Yes
							new File((String)localRecord[8]).delete();
				case 2 :	break;	// No: keep this file and advance.
				case 3 :	deleteChoice = 2;	// No to All
							confirmDelete = false;
				default :	break;
			}
			++localIndex;
		}

		// convert remote paths to local paths for comparison
		private int comparePaths() {
			return ((String)localRecord[8]).compareTo(toLocalPath((String)peerRecord[8]));
		}

		/**	Downloads the current peer file.
		  * @param syncFile <CODE>true</CODE> if the whole file should be downloaded even if it
		  *		exists locally.
		  * @return <B>false</B> if the file was skipped because of its path, or its
		  * synchronization could not be started; <B>true</B> otherwise.
		  */
		private boolean downloadFile(boolean syncFile) {
			Main.log(4, "SYNC -    local missing [" 
				+ peerInfo.trimRoot((String)peerRecord[8]) +"]  "
				+ (peerIndex+1) + "/" + peerCount + " P");
				
			if (confirmDownload) {
				downloadChoice = MessageBox.confirm(Main.getFrame(), "Download File?",
							"Local zone does not contain '"
			              	+ peerRecord[8] + "'.  "
			            	+ "Download this file from " +   DefaultDB.toUser(peer) + "?",
			            	choices);
			}
			switch (downloadChoice) {
				case 1 :	confirmDownload = false;	// Yes to All
							downloadChoice = 0;
				case 0 :	break;	// Yes
				case 3 :	confirmDownload = false;	// No to All
							downloadChoice = 2;
				case 2 :	skipDownload();	// No
							return true;
				default :	break;
			}
			
			// convert path
			String path = toLocalPath((String)peerRecord[8]);

			// validate path
			if (!localInfo.isValidPath(path)) {
				// reject malformed
				log(2, "   Malformed pathname: '" + path + "'    (file not transferred)");
				skipDownload();
				return false;
			}
			try {
				if (!localInfo.isUnderRoot(path)) {	//remote paths should map to local paths one-to-one
					log(2, "   WARNING: pathname not under expected subtree: '" 
							+ path + "'   Possible malicious peer intentions?   "
							+ "(file not transferred)");
					skipDownload();
					return false;
				}
			}
			catch (IOException ioe) {
				owner.logException(ioe);
				log(2, "Suspicious path: '" + path + "'    (file not transferred)");
				skipDownload();
				return false;
			}

			File localFile = new File(path);
			if (localFile.exists() && !syncFile) {
				// The file exists but is not in the zone: add it to the zone
				// and synchronize it instead of downloading it.
				Main.log(4, "SYNC -    '" + path + "' exists, but was not in zone.");
				localRecord = Main.db.newRecord(((Zone)peerRecord[0]).intValue());
				localRecord[7] = Main.getMyUser();
				localRecord[8] = path;
				localRecord[9] = new Long(localFile.length());
				Main.db.addRecord(1, localRecord);
				// The record is not in localRecords, but the sync's end advances localIndex.
				--localIndex;
				
				// Initiate the sync between local and remote files.
				boolean started = sendChecksums();
				if (!started) {
					skipSync();
				}
				return started;
			} 
			else {
				// download the whole file.
				Main.log(4, "SYNC -    Initiating download of " + path );
				SyncDownloadInitiator sti = new SyncDownloadInitiator( path, 
						DefaultDB.toUser(peer),
						((Long)peerRecord[9]).longValue(), peerRecord, 
	                                        TYPE_FILE, peer, owner, id );
				synchronized (owner.task_list) { 
					owner.task_list.addElement(sti); }
					
				// Begin execution of given SyncTask
				beginTask(sti, DOWNLOAD);
			}
			return true;
		}

		private void beginTask(SyncTask task, int wState) {
			currentTask = task;
			workState = wState;
			taskStartTime = System.currentTimeMillis();
		}
		
		//*********************************************************************************************
		// private String toLocalPath(String)
		//*********************************************************************************************
		/** The toLocalPath method returns a pathname representation of the given file as it would appear
		  * in the local filesystem.
		  * @param rpath the pathname of the peer file giving the file's location
		  *	@return String representing the absolute path of the given remote file
		  */
		private String toLocalPath(String rpath) {
			// replace separator in remote path with local separator
			String tailPath = peerInfo.trimRoot(rpath);
			String localPath = tailPath.replace( peerInfo.separator, localInfo.separator);
			return( localInfo.pathRoot + localPath );
		}

		
		//*********************************************************************************************
		// private boolean sendChecksums()
		//*********************************************************************************************
		/** The sendChecksums method generates the checksum file of the current local file and
		  * sends a message to the peer to fetch it.
		  * Each 512-byte block of the file gets a rolling checksum and an MD5 digest.
		  * @return <B>boolean</B> showing whether the checksum operation was started or skipped
		  * (<B>true</B>), or failed (<B>false</B>)
		  */
		private boolean sendChecksums() {
			Main.log(4, "SYNC -    syncing [" 
				+ peerInfo.trimRoot( (String)peerRecord[8] )+"]  "
				+ (1+peerIndex) + "/" + peerCount + " P");
					
			if (!confirmSync && syncChoice == 2) {
				skipSync();
				return true;
			}
			
			File csfile = new File( (String)localRecord[8] );
				
			FileInputStream cfis = null;
			File cs = new File(Util.randomFilename(SyncZones.dataDir + "cs_%.pxt"));
			FileOutputStream cfos = null;
			boolean error = false;
			Object[] crec = null;
			try { cfis = new FileInputStream(csfile); 
				cfos = new FileOutputStream(cs);
				
				MessageDigest md;
				int val;
				md = MessageDigest.getInstance("MD5");
				int c = 0;
				byte block[] = new byte[512];
				while((val = cfis.read(block)) != -1) {
					// calculate the checksum value from the initial Adler-32 calculation
					Roller roller = new Roller(block, 0, val);
					c = roller.getChecksum();
					// write it to the file
					owner.writeInt(cfos, c);
					// calculate and add the validating md5 code
					byte[] mdarray = new byte[val];
					System.arraycopy(block, 0, mdarray, 0, val);
					byte[] md5_digest = md.digest(mdarray);
					cfos.write(md5_digest);
				}
				crec = Main.db.newRecord(((Zone)localRecord[0]).intValue());
				crec[7] = Main.getMyUser();
				crec[8] = cs.getCanonicalPath();		 
			}
			catch (FileNotFoundException fnfe) { 
				owner.logException(fnfe); 
				error = true;
			} 
			catch (IOException ioe) { 
				owner.logException(ioe); 
				error = true;
			}
			catch (NoSuchAlgorithmException nsae) { 
				owner.logException(nsae); 
				error = true;
			}
			
			finally {
				owner.closeStream(cfis);
				owner.closeStream(cfos);

				if (error) {
					log(1, "Synchronization of file '" + localRecord[8] 
							+ "' failed.");
					return false;
				}
			}
			
			addTempFile(crec);

			// validate checksum file has correct size for number of bytes in file being duplicated
			long cs_file_size = cs.length();
			long file_size = csfile.length();
			if ((( (file_size / 512L) + (file_size % 512L == 0L ? 0L : 1L) )
					* (4+16) ) != cs_file_size) {
				Main.log(5, "SYNC - Checksum generation for '" + localRecord[8] 
					+ "' failed (invalid checksum file size).");
				log(1, "Synchronization of file '" + localRecord[8] + "' failed.");
				return false;
			}
			crec[9] = new Long(cs_file_size);
			
			// Manually add file to library
			Main.db.addRecord(1, crec);
		
			SyncHeader msg = new SyncHeader(zone_str, (String)crec[7],
					(String)peerRecord[8], (String)localRecord[8],
					Util.longValue(crec[1]), 0L, 
					Util.longValue(crec[9]), 0L, id);
			
			Header h = new Header(new GUID((String)peer[4]), (byte)-127,
				(byte)0, msg.getLength() );
			AnyOut ao = new AnyOut(h, msg);
			SyncMessageSender sms = new SyncMessageSender(peer, ao, owner, id, 
				(String)crec[7]);
			synchronized (owner.task_list) {
				owner.task_list.addElement(sms);
			}
			beginTask(sms, SYNCHRONIZATION);

			return true;
		}
			
		//*********************************************************************************************
		// public void setCurrentTask(SyncTask) 
		//*********************************************************************************************
		/** Sets the Synchronization Agent's currently assigned task to do.
		  * @param st the SyncTask to assign to the current Agent.
		  * @return <B>void</B>
		  */
		public void setCurrentTask(SyncTask st) {
			currentTask = st;
		}

		public void stopQuery(int table2, String zone, int queryId) {
			if ((peerRecords == null) && (table2 == table) && (zone.equals( zone_str))) {
				// the query has ended before the results were taken
				update(true);
			}
		}


		//*********************************************************************************************
		// public boolean lessThan(Object, Object)
		//*********************************************************************************************
		/** Implements the comparison function in CompareFunc to obtain a comparison of two file records.
		  * This is used internally for sorting the file records by path.
		  * @param thisElement the Object of the first file record
		  * @param thatElement the Object of the second file record
		  * @return <B>true</B> if the first object is less than the second, <B>false</B> if otherwise.
		  */
		public boolean lessThan(Object thisElement, Object thatElement) {
			Object[] op = (Object[])thisElement;
			Object[] sp = (Object[])thatElement;
			return( ((String)(op[8])).compareTo((String)(sp[8])) < 0 );
		}		

		//*********************************************************************************************
		// public void failed(String)
		//*********************************************************************************************
		/** Reports why the SyncAgent failed. 
		  * The details of the failure are contained in the <B>msg</B> string parameter.
		  * @param msg the explaining the reason for the SyncAgent being stopped.
		  * @return <B>void</B>
		  */
		public void failed(String msg) {
			if (transferCallback != null) {
			   	transferCallback.status(zone_str, table, zone_str, 
					callbackId, msg);
			}
			else Main.status(1, "Sync \""+zone_str+"\" failed.\n" + msg);
		}
		
		//*********************************************************************************************
		// public void log(int, String)
		//*********************************************************************************************
		/** Logs a message and records it in the SyncAgent's error log.
		  * If the log file of the current Agent exists, then the message is recorded in a file
		  * on the machine's local disk system.
		  */
		public void log(int type, String s) {
			Main.log(type, "SYNC - "+s);
			
			++errorCount;
			if(errorLog != null) errorLog.println(s);
		}

		//*********************************************************************************************
		// public boolean equals(Object) overriding Object method
		//*********************************************************************************************
		/** Overrides the <B>equals</B> method defined in the <B>Object</B> class. 
		  * Each SyncAgent should have its own unique identification value, so if the
		  * value passed is the same as this particular SyncAgent's ID, the given objects are equal.
		  * @param o Object to check for equality.
		  * @return <B>boolean</B> <B>true</B> if the given object is equal to the current object,
		  * <B>false</B> if they are different.
		  */
		public boolean equals(Object o) {
			return id == ((SyncAgent)o).id;
		}

		//*********************************************************************************************
		// boolean confirmSyncFile()
		//*********************************************************************************************
		/** Gets user confirmation whether the current file should be replaced by its synchronized
		  * version.  If confirmation is required, a dialog asks the user; "to All" answers are
		  * remembered for the rest of this synchronization.
		  * @return <B>boolean</B> value of true meaning the synchronization can proceed, false if
		  * the user declines it.
		  */
		private boolean confirmSyncFile() {
			if (confirmSync) {
				syncChoice = MessageBox.confirm(Main.getFrame(), "Synchronize File?",
							"Your file '"+ localRecord[8] + "' is different from '"
			              	+ peerRecord[8] + "' on " 
					  		+ DefaultDB.toUser(peer) + ". Do you wish to synchronize it?",
			            	choices);
			}
			switch (syncChoice) {
				case 1 :	confirmSync = false;	// Yes to All
							syncChoice = 0;
				case 0 : 	// Yes
					return true;
				case 3 :	confirmSync = false;	// No to All
							syncChoice = 2;
				case 2 :	// No; the caller acknowledges the completion of this file
							return false;
				default :	return true;
			}
		}

	} // End SyncAgent class

	//*************************************************************************************************
	// TempFile class
	//*************************************************************************************************
	/** The TempFile class defines a temporary file to be stored on the local machine during
	  * a synchronization process between it and a remote machine.  The file is removed after
	  * synchronization.
	  * @see pexit.plugins.SyncZones
	  */
	static class TempFile {
		private final Object[] p;
		private final long creationTime;
		
		/** The default lifetime of a given temporary file used in synchronization between two boxes.
		  * Any value associated with this field, is defined in milliseconds.
		  */
		public static final long DEFAULT_LIFETIME = 120000L;	// 2 minutes.
		
		/** The lifetime of this temporary file.
		  * It is derived from the file size, or <I>DEFAULT_LIFETIME</I> if the size is unknown.
		  */
		public final long lifetime;

		//*********************************************************************************************
		// public TempFile(Object[])
		//*********************************************************************************************
		/** This constructor stores a given file record in memory.
		  * In addition to storing the record, it also sets the maximum amount of time that the
		  * TempFile may exist, based on the file size.
		  * @param p the Object[] file record.
		  */
		public TempFile(Object[] p) {
			this.p = p;
			creationTime = System.currentTimeMillis();
			
			Long l = (Long)p[9];
			if (l != null) {
				lifetime = 40000L + ((l.longValue()) * 2L);	// approximately 2 secs per KB
	        }
	        else lifetime = DEFAULT_LIFETIME;
	    }


		public TempFile(String path) {
			p = new Object[12];
			p[8] = path;
			creationTime = 0;
			lifetime = 0;
		}
		
		//*********************************************************************************************
		// public boolean expire()
		//*********************************************************************************************
		/** This method returns whether a particular TempFile has expired.
		  * If it has, the temporary file is deleted.
		  * @return <B>boolean</B> value showing whether the TempFile has expired. <B>true</B> if yes,
		  * <B>false</B> if otherwise.
		  */
		public boolean expire() {
			if (System.currentTimeMillis() - creationTime > lifetime) {
				delete(true);
				return true;
	        }
			else return false;
		}
			
		//*********************************************************************************************
		// public void delete(boolean)
		//*********************************************************************************************
		/** This method deletes the temporary file from the disk and its record from the
		  * file table.
		  * @param byTimeout whether the deletion is caused by expiry
		  * @return <B>void</B>
		  */
		public void delete(boolean byTimeout) {
			new File((String)p[8]).delete();
			Main.db.deleteRecord(1, p);
		}
			
		//*********************************************************************************************
		// public boolean equals(Object) overrides method from Object class
		//*********************************************************************************************
		/** Overrides the default <B>equals</B> method as specified in the Object class.
		  * This method compares the pathnames of this particular TempFile record with the
		  * given TempFile file record. If both have the same
		  * pathname, then the objects are said to be <I>equal</I>.
		  * @param o the Object to check
		  * @return boolean value of <B>true</B> if the given object is the same as the current object.
		  * <B>false</B> if they differ.
		  */
		public boolean equals(Object o) {
			return ((String)((TempFile)o).p[8]).equals(p[8]);
		}

	} // End TempFile class

	//*************************************************************************************************
	// HashValue class
	//*************************************************************************************************
	/** Stores the checksum values of one block of the peer's file.
	  * The class allows the calculated 32-bit Adler checksum, along with its 
	  * accompanying 128-bit MD5 checksum, to be compared to those of local blocks.
	  */
	static class HashValue {
		/** The MD5 digest of the block.
		  */
		public byte[] md5cs;

		/** The number of the block the MD5 digest was generated from.
		  */
		public int block_num;
		private final SyncZones owner;

		//*********************************************************************************************
		// public HashValue(SyncZones, byte[], int)
		//*********************************************************************************************
		/** This constructor creates a HashValue object.
		  * @param owner the plugin whose MD5 digest is used for matching.
		  * @param md5cs The MD5 digest of the block.
		  * @param block_num The block number the checksum is based on.
		  */
		public HashValue(SyncZones owner, byte[] md5cs, int block_num) {
			this.owner = owner;
			this.md5cs = md5cs;
			this.block_num = block_num;
	    }

		//*********************************************************************************************
		// public boolean MD5CSMatch(byte[], int)
		//*********************************************************************************************
		/** The MD5CSMatch method determines whether the MD5 digest stored in the
		  * <B>HashValue</B> object matches the MD5 digest of the given bytes.
		  * Returns <B>true</B> if all match, and <B>false</B> if otherwise.
		  * @param input The input byte array, which the MD5 checksum algorithm is run upon.
		  * @param size The number of bytes of the input array to use.
		  * @return <B>boolean</B> value showing whether the digests match.
		  */
		public boolean MD5CSMatch(byte[] input, int size) {
			byte[] digest = new byte[size];
			System.arraycopy(input, 0, digest, 0, size);
			byte[] finalDigest = owner.md5.digest(digest);
			// compare
			for (int i = 0; i < 16; ++i) {
				if (finalDigest[i] != md5cs[i]) return false;
			}
			return true;
		}

	} // End HashValue class

	//*************************************************************************************************
	// FileSysInfo class
	//*************************************************************************************************
	/** The FileSysInfo class encapsulates the root path and separator information of one side
	  * of a synchronization.
	  */
	static class FileSysInfo {
		/** Contains the root pathname of the synchronized files.
		  */
		public String pathRoot;
		
		/** Contains the character used as the separator between pathname subfolders.
		  */
		public char separator;

		//*********************************************************************************************
		// public FileSysInfo(String, char)
		//*********************************************************************************************
		/** This is the constructor for the FileSysInfo object.
		  * @param pathRoot the root pathname
		  * @param sep the character used to separate pathname subdirectories in filenames of the
		  *	related file system
		  */
		public FileSysInfo(String pathRoot, char sep) {
			this.pathRoot = pathRoot;
			separator = sep;
		}
		
		//*********************************************************************************************
		// public String getSeparatorString()
		//*********************************************************************************************
		/** The getSeparatorString method returns the separator character as a string.
		  */
		public String getSeparatorString() {
			return new Character(separator).toString();
		}

		//*********************************************************************************************
		// public String trimRoot(String)
		//*********************************************************************************************
		/** Returns the given pathname without the root pathname, if it starts with it.
		  * @param pathname String of the path to perform the root path remove operation upon
		  */
		public String trimRoot(String pathname) {
			if (pathname.startsWith(pathRoot))
				return pathname.substring(pathRoot.length());
			else return pathname;
		}
		
		//*********************************************************************************************
		// public boolean isUnderRoot(String)
		//*********************************************************************************************
		/** Checks to see whether the given pathname lies under the root pathname.
		  * This is used for security checks, i.e. to make sure the peer cannot make files be
		  * written outside of the synchronized directory.
		  * @param pathname of file to be checked
		  * @return <B>true</B> if the pathname is under the root pathname.
		  * 	   <B>false</B> if not.
		  */
		public boolean isUnderRoot(String pathname) throws IOException {
			String pr = (new File(pathRoot)).getCanonicalPath();
			String pn = (new File(pathname)).getCanonicalPath();
			if (Main.onOS("win")) {
				pr = pr.toLowerCase();
				pn = pn.toLowerCase();
			}
			if (!pr.endsWith(File.separator)) pr += File.separator;
			return pn.startsWith(pr);
		}


		//*********************************************************************************************
		// public boolean isValidPath(String)
		//*********************************************************************************************
		/** Checks to see whether the given pathname is well formed.  Two consecutive separator
		  * chars signify a malformed or potentially threatening filename.
		  * @param pathname of file to be checked
		  * @return <B>true</B> if the given pathname is valid, <B>false</B> otherwise.
		  */
		public boolean isValidPath(String pathname) {
			int err = 0;
			if (pathname.indexOf(getSeparatorString()+getSeparatorString()) != -1)
				err++;

			return err == 0;
		}

	} // End FileSysInfo class

	/** Exception thrown if a checksum file does not consist of whole 20-byte entries.
	  */
	static class CorruptChecksumFileException extends Exception {
		/** The default constructor.
		  */
		public CorruptChecksumFileException() { }

		public CorruptChecksumFileException(String msg) {
			super(msg);
		}
	}

	/** Exception thrown if a particular operations file is corrupt.
	  */
	static class CorruptOperationsFileException extends Exception {
		/** Default constructor.
		  */
		public CorruptOperationsFileException() { }

		public CorruptOperationsFileException(String msg){
			super(msg);
		}
	}
}

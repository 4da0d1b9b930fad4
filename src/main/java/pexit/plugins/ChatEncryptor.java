/*
 * Encrypts and decrypts chat text and file streams with DES, using passwords stored as database
 * records keyed by a "peer|zone" string. The chat filter turns outgoing text into an EncBytes
 * payload and turns incoming payloads back into text, while the stream filters wrap the streams of
 * connections found through findCopier. Both paths get their key from findPassword, which looks a
 * record up through getRecord and, for incoming data only, can ask the user through EncryptDialog.
 * Other CodingFilter and ChatFilter plugins are chained through stack and receive the work this
 * plugin passes on. The static ISCHATENCRYPTION flag, set by load and cleared by shutdown,
 * controls only the chat path.
 */
package pexit.plugins;

import java.awt.Container;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import pexit.ChatFilter;
import pexit.CodingFilter;
import pexit.Configurable;
import pexit.Configurator;
import pexit.Copier;
import pexit.DB;
import pexit.DES;
import pexit.DefaultDB;
import pexit.DefaultDataFilter;
import pexit.DefaultPlugin;
import pexit.DefaultProtocol;
import pexit.EditList;
import pexit.EncodingManager;
import pexit.FileFilter;
import pexit.FlexParameters;
import pexit.Main;
import pexit.Plugin;
import pexit.QueryField;
import pexit.StreamConnection;
import pexit.Zone;
import pexit.util.Str;
import pexit.util.Util;

/**
 * Plugin to encrypt chat messages.
 */
public class ChatEncryptor extends DefaultPlugin implements ChatFilter,Configurable,FlexParameters,FileFilter,EncodingManager {
  public static final String COPYRIGHT = "Copyright (C) 2000-2002 Sample Soft. All rights reserved.";
  public static String TITLE = "Chat Encryptor";
  /**
   * Shared by every instance; the chat filter returns text unchanged while it is false, so chat
   * passes through before load and after shutdown, whereas the stream filters never read it.
   */
  public static boolean ISCHATENCRYPTION = false;
  
  /**
   * Record slots after the database's own fields; newParameter pads each record to TOTAL_FIELDS so
   * that slots 9 to 11 exist.
   */
  public static final int ENABLED_FIELD = 9;
  public static final int ENCRYPT_FIELD = 10;
  public static final int COMPRESS_FIELD = 11;
  public static final int TOTAL_FIELDS = 12;
  
  public static final int MAX_ENCRYPTION_LEVEL = 2;
  
  /**
   * Head of the chain of other coding plugins; the stream filters and getBestEncoding hand on to
   * it.
   */
  protected CodingFilter stackedCodingFilter;
  
  /**
   * Head of the chain of other chat plugins, used when a requested level is beyond what this
   * plugin gives.
   */
  protected ChatFilter stackedChatFilter;
  
  public boolean load() {
    ISCHATENCRYPTION = true;
    String title = Main.protocol.getTitle();
    // register the encryption level parameter with its default if it is missing
    if (Main.db.getParameterRecord(title,new Byte((byte)28)) == null) {
      Main.protocol.setParameter(new Integer(28), new Byte((byte)2));
      Object[] params = (Object[])Main.db.getParameterRecord(title,
		  new Byte((byte)28));
      params[6] = "Level of encryption for pex chat";
    }
    
    return super.load();

  }
  
  public void shutdown() {
    ISCHATENCRYPTION = false;
  }
  
  /**
   * Outgoing text comes back as an EncBytes rather than a String. Incoming text comes back
   * decrypted, as "encrypted" when no payload is found, or as null when DES fails. The outgoing
   * flag is passed as findPassword's nodialog argument, so only incoming messages can open the
   * password dialog.
   */
  public Object filter(String zone,String address,boolean chatroom,
	  String user,String text,Object[] flexParams,int ei, boolean outgoing) {
    if (ei == 0 || !ISCHATENCRYPTION)
      return text;
    
    int encryptionLevel = DefaultDataFilter.toEncryptionLevel(ei);
    
    if (encryptionLevel <= 0)
      return text;
      
    int keymax = getMyBestEncoding(ei);
    // When the requested level exceeds what getMyBestEncoding allows, the message goes to the
    // stacked chat filter, or passes unchanged if there is none.
    if (encryptionLevel > keymax) { 
      if (stackedChatFilter != null)
	  	return stackedChatFilter.filter(zone,address,chatroom,
		  user,text,flexParams,ei,outgoing);
      else
	  	return text;
    }
    
    int keysize = DES.getKeyLength(keymax);
    // Null means no stored record and no password given, so the text passes as it is.
    byte[] key = findPassword(address,zone,chatroom,outgoing,keymax);
    if (key == null)
      return text;
    // a shorter password leaves the rest of the key zero, as in the file streams
    byte[] keyBytes = new byte[keysize];
    // A password longer than the key is cut at keysize bytes.
    System.arraycopy(key,0,keyBytes,0,Math.min(key.length,keysize));
   
    try {
      if (outgoing) {
	    // Both directions convert text with the platform default charset, through getBytes and new
	    // String, so both peers must share that charset for the text to survive.
	    byte[] encbytes = DES.DESEncrypt(keyBytes,text.getBytes(),keymax);
	    
        return new EncBytes(encbytes);
      }
      else {

	    // The ciphertext travels as the first EncBytes among flexParams; a message without one
	    // yields the literal "encrypted" in place of its text.
	    if (flexParams == null)
	      return "encrypted";
	    byte[] encbytes = null;
	    for (int i=0;i<flexParams.length;i++) {
	      if (flexParams[i] instanceof EncBytes) {
	        encbytes = ((EncBytes)flexParams[i]).buf;
	        break;
	      }
	    }
	    if (encbytes == null)
	      return "encrypted";       
	    return new String(DES.DESDecrypt(keyBytes,encbytes,keymax));
      }
    }
    catch(Exception e) {
	  // Any exception during DES work yields null, not the raw text.
	  return null;
    }
    
  }
  
  /**
   * Merges this plugin's own best encoding with the stacked coding filter's through
   * DefaultDataFilter.
   */
  public int getBestEncoding(int ei) {
    return DefaultDataFilter.getBestEncoding(ei,
		this.getMyBestEncoding(ei),this.stackedCodingFilter);
  }
  
  /**
   * The CodingFilter branch is tested first, so a plugin that implements both interfaces joins
   * only the coding chain. When the slot is taken and the current head refuses the newcomer, the
   * newcomer becomes the head and the old chain is stacked below it. The method returns true in
   * every case.
   */
  public boolean stack(Plugin next) {
    if (next instanceof CodingFilter) {
      if (stackedCodingFilter == null)
	    stackedCodingFilter = (CodingFilter)next;
      else if (!((Plugin)stackedCodingFilter).stack(next)) {
	    next.stack(stackedCodingFilter);
	    stackedCodingFilter = (CodingFilter)next;
      }
    }
    
    else if (next instanceof ChatFilter) {
      if (stackedChatFilter == null)
	    stackedChatFilter = (ChatFilter)next;
      else if (!((Plugin)stackedChatFilter).stack(next)) {
	    next.stack(stackedChatFilter);
	    stackedChatFilter = (ChatFilter)next;
      }
    }
    
    return true;
  }

  /**
   * The level is clamped to MAX_ENCRYPTION_LEVEL, so a request for level 3 becomes
   * toEncoding(2,0,0), with both compression parts set to zero.
   */
  protected int getMyBestEncoding(int ei) {
    int keymax = DefaultDataFilter.toEncryptionLevel(ei);
    if (keymax > MAX_ENCRYPTION_LEVEL)
      keymax = MAX_ENCRYPTION_LEVEL;
    
    return DefaultDataFilter.toEncoding(keymax,0,0);
  }
  
  public String setParameter(Object field,Object value) {
    return null;
  }
  
  /**
   * Returns slot 5, which holds the password in this plugin's records, of the record that
   * Main.db.getRecord finds, or null when it finds none.
   */
  public Object getParameter(Object field) {
    Object[] rec = Main.db.getRecord(0,4,field);
    return rec == null ? null : rec[5];
  }
  
  public String setID(Object id) {
    return null;
  }
  
  public Object[] newParameter() {
    // Slot 3 holds TITLE, the value getRecord queries on, so records created here are the ones
    // this plugin's lookups find.
    Object[] rec = Main.db.newRecord(Integer.MIN_VALUE);
    rec = Util.setLength(rec,TOTAL_FIELDS);
    rec[0] = Zone.newZone("/~/Configuration/ChatEncryptor");
    rec[3] = TITLE;
    rec[6] = "";
    return rec;
  }
  
  private Configurator configurator;
  
  public void startConfiguration(Container frame) {
      configurator = new Configurator(frame,Main.db.getConfiguration(TITLE),
	  this,"Peer|Zone!Encryption Password!!!!Enabled!Encryption Level!Compresion Level",true);
  }
  
  /**
   * Valid only after startConfiguration, which is the only place configurator is assigned.
   */
  public boolean endConfiguration() {
    if (!configurator.applyFlex())
      return false;
    
    return true;
  }
  
  public boolean addRow(EditList table) {
    // EncryptAdder is modal, so its constructor returns only after the dialog closes; on cancel
    // nothing is stored, otherwise the record goes into database table 0 and is appended after the
    // table's last row.
    EncryptAdder adder = new EncryptAdder(this,table);
    if (adder.cancel)
      return false;
    
    Object[] rec = newParameter();
    adder.fillRec(rec);
    Main.db.addRecord(0,rec);
    table.setRecord(table.getRows(),rec);
    return true;
  }
  
  public String[] getChoices(Object field) {
	return null;
  }
  
  /**
   * Returns the first record that matches, comparing the peer when chatroom is true and the zone
   * otherwise; for example, with chatroom true, "peerA|/Chat/Room" matches any message from peerA
   * whatever its zone. With nodialog set, disabled records (enabled flag 0) are skipped; otherwise
   * they still supply a password.
   */
  private Object[] getRecord(String address,String zone,
		boolean chatroom,boolean nodialog) {
	// The address is reduced to a name with DefaultDB.toName; a null address stays null.
	String peer = address == null ?
		address : DefaultDB.toName(address);
			
    QueryField[] qfs = new QueryField[1];
    qfs[0] = new QueryField(3,24,
		ChatEncryptor.TITLE);
    Vector recs = Main.db.query(0,qfs,-1,0);
    for (int i=0;i<recs.size();i++) {
      Object[] rec0 = (Object[])recs.elementAt(i);
      // field 4 holds "peer|zone"
      String[] vals = Str.getTokens((String)rec0[4],"|");
      // Field 4 holds the "peer|zone" key, split here on "|".
      boolean disabled = DB.getFlag(rec0,ENABLED_FIELD) == 0;
      if (disabled && nodialog)
		continue;
      if ((!chatroom || vals[0].equals(peer)) && (chatroom||
	      vals[1].equals(zone)))
        return rec0;
    }
	return null;
  }
  
  private byte[] findPassword(String address,String zone,
		boolean chatroom,boolean nodialog,int ei) {
  	String peer = address == null ?
  		address : DefaultDB.toName(address);
  		
  	// A stored record always wins. Without one, a nodialog call returns null, and any other call
  	// shows EncryptDialog; a cancelled dialog or an empty password also returns null.
  	Object[] rec = getRecord(address,zone,chatroom,nodialog);
    
    if (rec == null) {
      if (nodialog)
        return null;
      EncryptDialog dialog = new EncryptDialog(this,peer,zone,chatroom);
      String pw = dialog.getPassword();
      if (dialog.cancel || pw.equals(""))
        return null;
      boolean keepforpeer = dialog.getKeepForPeer();
      boolean keepforzone = dialog.getKeepForZone();
      // EncryptDialog adds only one of its two checkboxes, so the stored key is "peer|" or
      // "|zone". With no box ticked, the password is used for this message only and is not saved.
      if (keepforpeer || keepforzone) {
        String peerstr = "";
        if (keepforpeer)
          peerstr = peer;
          
        peerstr += "|";
        if (keepforzone)
          peerstr += zone;
          
        rec = newParameter();
        rec[4] = peerstr;
        rec[5] = pw;
        dialog.useEncryption();
        // The ei passed in is saved as given, and getEncoding later reads it back as the
        // encryption bits.
        rec[ENCRYPT_FIELD] = new Byte((byte)ei);
          
        rec[COMPRESS_FIELD] = new Byte((byte)0);
        // A record created from the dialog starts enabled and without compression.
        rec[ENABLED_FIELD] = new Byte((byte)1);
        Main.db.addRecord(0,rec);
      }
      
      // The password is converted with the platform default charset, the same as the stored path
      // below.
      return pw.getBytes();
    }
    else
      return ((String)rec[5]).getBytes();
  }
  

  /**
   * The low two bits of ei give the encryption level; for example, getEncoding with compression 1
   * and encryption 2 builds ei 6, and 6 & 3 gives 2. Outgoing streams never open a dialog. The
   * encryptor wraps the raw stream first, so the stacked coding filter sits outside it and handles
   * the data before it is encrypted.
   */
  public OutputStream filter(OutputStream os,int ei, boolean fileTransfer) {
	int encryptionLevel = ei & 3;
	OutputStream os0 = os;
	
	try {
	  if (encryptionLevel != 0) {
	    // findCopier matches the stream by reference; if it returns null, the getZone call throws,
	    // and the catch below handles it.
	    Copier copier = findCopier(true,os);	
		String zone = copier.getZone();
		byte[] pw = findPassword(copier.getUser(),zone,fileTransfer,true,encryptionLevel);
		os0 = new EncryptorOStream(os0,encryptionLevel,pw);			
	  }
				
	  // The stacked coding filter is applied whether or not this stream was encrypted.
	  if (stackedCodingFilter != null)
		os0 = ((FileFilter)stackedCodingFilter).
			filter(os0,ei,fileTransfer);
	}
    catch(Exception e) {
      // without its copier or password the stream does not go out unencrypted
      if (encryptionLevel != 0 && os0 == os)
        throw new IllegalStateException("an encrypted transfer without its copier or password: "+e);
    }
	// If the stacked filter returns null, the original stream is returned.
	return os0 == null ? os : os0;
  }
  
  /**
   * Reads use the same layering: the decryptor sits next to the raw stream, so data is decrypted
   * before the stacked filter sees it. Here nodialog is false, so a missing password may prompt
   * the user.
   */
  public InputStream filter(InputStream is,int ei, boolean fileTransfer) {
	int encryptionLevel = ei & 3;
	InputStream is0 = is;
		
	try {
	  if (encryptionLevel != 0) {			
	    Copier copier = findCopier(false,is);	
	    String zone = copier.getZone();	
	    byte[] pw = findPassword(copier.getUser(),zone,fileTransfer,false,encryptionLevel);
		is0 = new DecryptorIStream(is0,encryptionLevel,pw);		
	  }
	
	  if (stackedCodingFilter != null)
		is0 = ((FileFilter)stackedCodingFilter).filter(is0,ei,
			fileTransfer);
	}
	catch(Exception e) {
	  // nor is an encrypted stream read as it is
	  if (encryptionLevel != 0 && is0 == is)
	    throw new IllegalStateException("an encrypted transfer without its copier or password: "+e);
	}
	return is0 == null ? is : is0;
  }
  
  /**
   * Disabled records are skipped because the lookup runs with nodialog. Slots 10 and 11 must hold
   * Byte values, as fillRec and findPassword store them. They are combined as compression shifted
   * left by 2 OR encryption, and the result goes through getBestEncoding.
   */
  public int getEncoding(String zone,String dest,boolean fileTransfer) {
  	Object[] rec = getRecord(dest,zone,fileTransfer,true);
  	if (rec == null)
  	  return 0;
  	
    if (DB.getFlag(rec,ENABLED_FIELD) == 0)
  	  return 0;	

  	int ei = ((Byte)rec[COMPRESS_FIELD]).intValue() << 2 |
  		((Byte)rec[ENCRYPT_FIELD]).intValue(); 
  	return getBestEncoding(ei);
  }
  
  public int getVersion() {
    return 33685504;
  }

  /**
   * Scans the shared connection list and compares streams by reference; an exception on one
   * element is swallowed and the scan moves on, and the method returns null when no connection
   * matches.
   */
  private Copier findCopier(boolean outgoing,Object os) {
    Vector connections = DefaultProtocol.connections;
    int siz0 = connections.size();
    for (int j=0;j<siz0;j++) {
      try {
        StreamConnection connection = (StreamConnection)connections.elementAt(j);
        if (outgoing && connection.os == os)
          return connection.copier;
        else if (!outgoing && connection.is == os)
          return connection.copier;
      }
	catch(Exception e) {}
    }
    return null;
  }

  
}

/*
 * Modal dialog that collects one password record for ChatEncryptor: peer, zone, password, enabled
 * flag, and encryption and compression levels. The constructor builds the layout and blocks in
 * show() until Add passes validateFields or Cancel sets cancel. The caller then checks cancel and,
 * if it is false, calls fillRec to copy the choices into a record. Combo indices are stored as the
 * values themselves, so the item order of each combo is part of the record format.
 */
package pexit.plugins;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import pexit.ZoneChooser;
import pexit.DB;
import pexit.DES;
import pexit.Main;
import pexit.util.MessageBox;

/** 
 * dialog for adding a password
 * 
 */
class EncryptAdder extends JDialog {
  /**
   * Set by Cancel; addRow reads it after the modal dialog has closed.
   */
  public boolean cancel;
  JLabel peerLabel;
  JComboBox peerCombo;
  JLabel zoneLabel;
  JTextField zoneField;
  JButton zoneButton;
  JLabel passwordLabel;
  JTextField passwordField;
  JLabel passwordHint;
  JLabel enabledLabel;
  JComboBox enabledCombo;
  JLabel encryptionLabel;
  JComboBox encryptionCombo;
  JLabel compressionLabel;
  JComboBox compressionCombo;
  JButton addButton;
  JButton cancelButton;
  
  private final ChatEncryptor encryptor;
  
  public EncryptAdder(ChatEncryptor encryptor,Object frame) {
	// The true argument makes the dialog modal, which is why show() at the end of the constructor
	// blocks.
	super(Main.ui.getBestFrame(frame),true);
	this.encryptor = encryptor;

	cancel = false;
	
	peerLabel = new JLabel();
	peerCombo = new JComboBox();
	zoneLabel = new JLabel();
	zoneField = new JTextField();
	zoneButton = new JButton();
	passwordLabel = new JLabel();
	passwordField = new JTextField();
	passwordHint = new JLabel();
	enabledLabel = new JLabel();
	enabledCombo = new JComboBox();
	encryptionLabel = new JLabel();
    encryptionCombo = new JComboBox();
	compressionLabel = new JLabel();
	compressionCombo = new JComboBox();
	addButton = new JButton();
	cancelButton = new JButton();

	Container cp = getContentPane();	
    setTitle("Add encryption password");
    setSize(400,280);
    // A null layout means every control is placed by the absolute bounds set below.
    cp.setLayout(null);
    
    Main.getUI().besideFrame(this);

    peerLabel.setText("Peer: ");
    peerLabel.setBounds(10,30,70,20);
    cp.add(peerLabel);
    
    Vector peers = Main.db.getPeers(0,0,8,false);
    // The empty first item stands for no peer; validateFields tests for index 0, and fillRec
    // stores it as empty text before "|".
    peerCombo.addItem("");
    for (int i=0;i<peers.size();i++) {
      Object[] peer = (Object[])peers.elementAt(i);
      // Peers with no name in slot 3 are left out of the list.
      if (peer[3] != null)
      	peerCombo.addItem(peer[3]);
    }
    peerCombo.setBounds(100,30,290,26);
    cp.add(peerCombo);
    
    zoneLabel.setText("Zone: ");
    zoneLabel.setBounds(10,62,70,20);
    cp.add(zoneLabel);
    
    zoneField.setBounds(100,60,259,26);
    cp.add(zoneField);
    
    zoneButton.setLabel("...");
    zoneButton.setBounds(364,60,26,26);
    cp.add(zoneButton);
    
    zoneButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The chooser opens at /Chat/Chatrooms; a null result, from a cancelled chooser, leaves
        // the field unchanged.
        String zone = ZoneChooser.choose(e.getSource(),
                                         "/Chat/Chatrooms");
        if (zone == null)
          return;
        zoneField.setText(zone);
      }
    });
    
    passwordLabel.setText("Password: ");
    passwordLabel.setBounds(10,97,70,20);
    cp.add(passwordLabel);
    
    passwordField.setBounds(100,95,100,26);
    cp.add(passwordField);

    passwordHint.setText(" no password required");
    passwordHint.setBounds(210,97,200,20);
    cp.add(passwordHint);
    
    enabledLabel.setText("Enabled: ");
    enabledLabel.setBounds(10,130,70,20);
    cp.add(enabledLabel);
    
    enabledCombo.addItem("No");
    enabledCombo.addItem("Yes");
    enabledCombo.setSelectedIndex(1);
    enabledCombo.setBounds(100,130,100,26);
    cp.add(enabledCombo);
    
    encryptionLabel.setText("Encryption: ");
    encryptionLabel.setBounds(10,160,70,20);
    cp.add(encryptionLabel);
    
    encryptionCombo.addItem("None");
    encryptionCombo.addItem("Minimum");
    encryptionCombo.addItem("Medium");
    encryptionCombo.addItem("Maximum");
    encryptionCombo.setSelectedIndex(0);
    encryptionCombo.setBounds(100,160,100,26);
    cp.add(encryptionCombo);
    
    encryptionCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The hint follows the combo index only; the real length check happens in validateFields
        // through DES.getKeyLength.
        int index = encryptionCombo.getSelectedIndex();
        String str = null;
        switch(index) {
          case 0: str = " no password required"; 	break;
          case 1: str = " must be at least 8 characters"; 	break;
          case 2: str = " must be at least 24 characters"; 	break;
          case 3: str = " encryption level unsupported"; 	break;
        }
        passwordHint.setText(str);
      }
    });
    
    compressionLabel.setText("Compression: ");
    compressionLabel.setBounds(10,190,70,20);
    cp.add(compressionLabel);
    
    compressionCombo.addItem("None");
    compressionCombo.addItem("Minimum");
    compressionCombo.addItem("Medium");
    compressionCombo.addItem("Maximum");
    compressionCombo.setSelectedIndex(0);
    compressionCombo.setBounds(100,190,100,26);
    cp.add(compressionCombo);
    
    addButton.setLabel("Add");
    addButton.setBounds(220,225,80,26);
    cp.add(addButton);
    
    addButton.addActionListener(new ActionListener() {
    	public void actionPerformed(ActionEvent e) {
    	  // The dialog stays open until validation passes.
    	  if (validateFields())
    	    setVisible(false);
    	}
    });
        
    cancelButton.setLabel("Cancel");
    cancelButton.setBounds(310,225,80,26);
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancel = true;
        setVisible(false);
      }
    });
    cp.add(cancelButton);
    
    // Blocks until setVisible(false) is called by Add or Cancel.
    this.show();
  }
  
  private boolean validateFields() {
    String zone = zoneField.getText();

    // At least one of peer or zone is required, since getRecord matches on one of them.
    if (peerCombo.getSelectedIndex() == 0 && zone.equals("")) {
      MessageBox.error(Main.ui.getBestWindow(this),
          "Peer and Zone cannot both be empty.");
      return false;
    }
    
    if (!zone.equals("")) {
      Object[] zone0 = Main.db.getZone(zone);
      if (zone0 == null) {
        MessageBox.error(Main.ui.getBestWindow(this),
            "Zone does not exist.");
        return false;
      }
      else if (DB.getFlag(zone0,8) < 7) {
        MessageBox.error(Main.ui.getBestWindow(this),
            "You are not the owner of " + zone +
            ". Only owners may set a zone as encrypted.");
        return false;
      }
    }
  
    String pw = passwordField.getText();
    // The combo index serves directly as the level passed to DES.getKeyLength, and the same index
    // is stored by fillRec; "None" is checked with getKeyLength(0).
    int ei = encryptionCombo.getSelectedIndex();
    int keylen = DES.getKeyLength(ei);
    if (pw.length() < keylen) {
      MessageBox.error(Main.ui.getBestWindow(this),
          "Encryption password must be at least " +
          keylen + " characters for this encryption type.");
      return false;
    }
    
    return true;
  }
  
  /**
   * With the empty peer item and zone "/Chat/Room", slot 4 becomes "|/Chat/Room". Enabled "Yes" is
   * index 1, a nonzero flag, whereas "No" is 0, so lookups made with nodialog skip that record.
   * getEncoding later places the compression index in the bits above the two encryption bits.
   */
  public void fillRec(Object[] rec) {
    rec[4] = peerCombo.getSelectedItem()+"|"+zoneField.getText();
    rec[5] = passwordField.getText();
    rec[ChatEncryptor.ENCRYPT_FIELD] = new Byte((byte)encryptionCombo.getSelectedIndex());
    rec[ChatEncryptor.COMPRESS_FIELD] = new Byte((byte)compressionCombo.getSelectedIndex());
    rec[ChatEncryptor.ENABLED_FIELD] = new Byte((byte)enabledCombo.getSelectedIndex());
  }
  
}

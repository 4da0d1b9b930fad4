/*
 * Modal prompt shown by ChatEncryptor.findPassword when incoming data has no stored password. The
 * constructor builds the form and blocks in show() until Okay accepts a password of at least 8
 * characters or Cancel sets cancel; the caller then reads the password and the checkbox getters.
 * The fileTransfer flag decides whether the password can be kept for the peer or for the zone.
 */
package pexit.plugins;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import pexit.Main;
import pexit.util.MessageBox;

/** 
 * password dialog
 * 
 */
class EncryptDialog extends JDialog {
  public boolean cancel;
  JLabel messageLabel;
  JLabel passwordLabel;
  JLabel peerLabel;
  JLabel zoneLabel;
  JTextField passwordField;
  JCheckBox peerCheck;
  JCheckBox zoneCheck;
  JCheckBox useCheck;
  JButton okButton;
  JButton cancelButton;
  
  private final ChatEncryptor encryptor;
  
  /**
   * Only one of peerCheck and zoneCheck is added to the form, so the other stays unselected and
   * its getter returns false; findPassword therefore never keeps a password for both peer and zone
   * at once.
   */
  public EncryptDialog(ChatEncryptor encryptor,
  		String peer,String zone,boolean fileTransfer) {
	// Modal and owned by the main frame, so show() at the end blocks the caller.
	super(Main.getFrame(),true);
	this.encryptor = encryptor;
	
	cancel = false;
	
	messageLabel = new JLabel();
	passwordLabel = new JLabel();
	peerLabel = new JLabel();
	zoneLabel = new JLabel();
	passwordField = new JTextField();
	peerCheck = new JCheckBox();
	zoneCheck = new JCheckBox();
	useCheck = new JCheckBox();
	okButton = new JButton();
	cancelButton = new JButton();
	
    Container cp = getContentPane();
    setTitle("Missing password for decryption");
    setSize(500,250);
    cp.setLayout(null);
    
    Main.getUI().besideFrame(this);
          
    messageLabel.setText("An encrypted message for which there is no password available has been received.");
    messageLabel.setBounds(10,30,480,20);
    cp.add(messageLabel);
    
    peerLabel.setText("    Peer: "+peer);
    peerLabel.setBounds(10,50,480,20);
    cp.add(peerLabel);
    
    zoneLabel.setText("    Zone: "+zone);
    zoneLabel.setBounds(10,70,480,20);
    cp.add(zoneLabel);
    
    passwordLabel.setText("Password:");
    passwordLabel.setBounds(10,115,60,15);
    cp.add(passwordLabel);
    
    passwordField.setBounds(90,110,200,30);
    cp.add(passwordField);
    
    if (fileTransfer) {
      peerCheck.setLabel("Use this password for all encrypted messages from this peer");
      peerCheck.setBounds(10,155,400,20);
      cp.add(peerCheck);
    }
    else {
      zoneCheck.setLabel("Use this password for all encrypted messages from this zone");
      zoneCheck.setBounds(10,155,400,20);
      cp.add(zoneCheck);
    }
    
    useCheck.setLabel("Use this encryption on outgoing messages to this " +
    	(fileTransfer ? "peer" : "zone"));
    useCheck.setBounds(10,185,400,20);
    cp.add(useCheck);
    
    okButton.setLabel("Okay");
    okButton.setBounds(410,155,80,26);
    cp.add(okButton);
    
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // A password that is too short keeps the dialog open.
        if (validatePassword())
        	setVisible(false);
      }
    });
    
    cancelButton.setLabel("Cancel");
    cancelButton.setBounds(410,189,80,26);
    
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
		cancel = true;
		setVisible(false);
      }
    });
    cp.add(cancelButton);
    
    this.show();
  }
  
  /**
   * The minimum is a fixed 8 characters whatever the encryption level, unlike EncryptAdder, which
   * uses DES.getKeyLength for the chosen level.
   */
  private boolean validatePassword() {
    if (passwordField.getText().length() < 8) {
      MessageBox.error(Main.ui.getBestWindow(this),
          "Encryption password must be at least 8 characters.");
      return false;
    }
    return true;
  }
  
  public String getPassword() {
	return passwordField.getText();
  }
  
  public boolean getKeepForPeer() {
    return peerCheck.isSelected();
  }
  
  public boolean getKeepForZone() {
    return zoneCheck.isSelected();
  }
  
  public boolean useEncryption() {
    return useCheck.isSelected();
  }
  
}

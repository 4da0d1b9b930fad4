/*
 * Shows a non-modal dialog where the user picks a peer, a local subtree, a peer subtree and three
 * confirm checkboxes, then passes those choices to SyncZones.dialogOK when OK is pressed. The
 * constructor lays everything out on one GridBagLayout: labels in column 0, their fields right
 * after them, the checkboxes in column 3, the message in row 3 and the buttons in row 4. OK and
 * Cancel both come through actionPerformed, and closing the window goes through
 * SyncDialogWindowListener to onWindowClosing; every one of these paths only hides the dialog.
 */
package pexit.plugins;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import pexit.DefaultDB;
import pexit.Main;
import pexit.UserInterface;

/**
The dialog to get user input about what to synchronize.
*/
public class SyncDialog extends JDialog implements ActionListener {
	SyncZones parent;
	JButton okButton;
	String okCommand = "OK";
	JButton cancelButton;
	String cancelCommand = "Cancel";
	JTextArea messageArea;
	JCheckBox downloadCheck;
	String downloadLabel = "Confirm download";
	JCheckBox deleteCheck;
	String deleteLabel = "Confirm delete";
	JCheckBox modifyCheck;
	String modifyLabel = "Confirm modify";
	JComboBox peerCombo;
	String peerLabel = "Peer:";
	JTextField localField;
	String localLabel = "Local subtree:";
	JTextField peerField;
	String peerSubtreeLabel = "Peer subtree:";
	/**
	Builds the dialog: a peer list, the local and peer subtrees,
	and checkboxes to confirm deletes, downloads and modifies.
	@param owner the owner of the plugin
	@param parent the SyncZones object to notify on OK
	*/
	public SyncDialog(Object owner, SyncZones parent) {
		// The false argument makes the dialog non-modal, so the caller does not wait here; the
		// choices come back later through parent.dialogOK.
		super(Main.ui.getBestFrame(owner), false);
		Container dpane = getContentPane();
		this.parent = parent;
		GridBagLayout gbag = new GridBagLayout();
		// One constraints object is reused for every component; setConstraints stores a copy, so
		// changing gbc afterwards does not move components already placed.
		GridBagConstraints gbc = new GridBagConstraints();
		dpane.setLayout(gbag);
		setSize(680, 350);
		setTitle("Synchronize Zones");
		Main.ui.bestLocation(this, owner);
		JLabel peerLabel2 = new JLabel(peerLabel);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 5, 5, 0);
		gbag.setConstraints(peerLabel2, gbc);
		dpane.add(peerLabel2);
		gbc.fill = GridBagConstraints.NONE;
		peerCombo = new JComboBox();
		// Each peer name has its first "pex:".length() characters removed for display, and
		// actionPerformed adds "pex:" back before calling dialogOK; with no peers the combo stays
		// empty.
		Vector peers = Main.db.getPeers(0, 0, 8, false);
		int vsize = peers.size();
		String srcusr;
		Object[] rec;
		for (int i = 0; i < vsize; i++) {
			rec = (Object[]) peers.elementAt(i);
			srcusr = DefaultDB.toUser(rec);
			srcusr = srcusr.substring("pex:".length());
			peerCombo.addItem(srcusr);
		}
		if (vsize > 0) peerCombo.setSelectedIndex(0);
		// A RELATIVE gridx puts the combo in the next column of row 0, right after its label; the
		// two text fields below are placed the same way.
		gbc.gridx = GridBagConstraints.RELATIVE;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 0, 5, 10);
		gbag.setConstraints(peerCombo, gbc);
		dpane.add(peerCombo);
		gbc.fill = GridBagConstraints.NONE;
		JLabel localLabel2 = new JLabel(localLabel);
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 5, 5, 0);
		gbag.setConstraints(localLabel2, gbc);
		dpane.add(localLabel2);
		gbc.fill = GridBagConstraints.NONE;
		// Both subtree fields start with SyncZones.DEFAULT_SYNC_DIR.
		localField = new JTextField(SyncZones.DEFAULT_SYNC_DIR, 25);
		gbc.gridx = GridBagConstraints.RELATIVE;
		gbc.insets = new Insets(5, 0, 5, 10);
		gbag.setConstraints(localField, gbc);
		dpane.add(localField);
		JLabel peerSubtreeLabel2 = new JLabel(peerSubtreeLabel);
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 5, 5, 0);
		gbag.setConstraints(peerSubtreeLabel2, gbc);
		dpane.add(peerSubtreeLabel2);
		gbc.fill = GridBagConstraints.NONE;
		peerField = new JTextField(SyncZones.DEFAULT_SYNC_DIR, 25);
		gbc.gridx = GridBagConstraints.RELATIVE;
		gbc.insets = new Insets(5, 0, 5, 10);
		gbag.setConstraints(peerField, gbc);
		dpane.add(peerField);
		deleteCheck = new JCheckBox(deleteLabel, false);
		// The delete checkbox is pinned to column 3, row 0; this column lies to the right of the
		// text fields.
		gbc.gridx = 3;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 10, 5, 5);
		gbag.setConstraints(deleteCheck, gbc);
		dpane.add(deleteCheck);
		downloadCheck = new JCheckBox(downloadLabel, false);
		// With gridx still 3, a RELATIVE gridy stacks the download and modify checkboxes under the
		// delete checkbox, in rows 1 and 2.
		gbc.gridy = GridBagConstraints.RELATIVE;
		gbc.insets = new Insets(5, 10, 5, 5);
		gbag.setConstraints(downloadCheck, gbc);
		dpane.add(downloadCheck);
		modifyCheck = new JCheckBox(modifyLabel, false);
		gbc.insets = new Insets(5, 10, 5, 5);
		gbag.setConstraints(modifyCheck, gbc);
		dpane.add(modifyCheck);
		gbc.fill = GridBagConstraints.NONE;
		String msg =
			"Synchronizing Zones makes every record in this zone the same"
			+ " as the peer record, and every file referenced in this zone"
			+ " the same as the peer file.  Only files in the specified"
			+ " subtrees will be synchronized.\n\n"
			+ "Synchronizing Zones may do any or all of the following:\n"
			+ "1) Delete files on your system\n"
			+ "2) Download files from the peer system\n"
			+ "3) Modify existing files on your system\n\n"
			+ "Are you sure you wish to Synchronize Zones?";
		messageArea = new JTextArea(msg, 10, 60);
		messageArea.setLineWrap(true);
		messageArea.setWrapStyleWord(true);
		messageArea.setPreferredSize(new Dimension(560, 160));
		messageArea.setEditable(false);
		gbc.gridx = 0;
		gbc.gridy = 3;
		// The message spans five columns; gridwidth is reset to 1 right after so that each button
		// fills only one cell.
		gbc.gridwidth = 5;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbag.setConstraints(messageArea, gbc);
		dpane.add(messageArea);
		gbc.gridwidth = 1;
		okButton = new JButton(okCommand);
		okButton.addActionListener(this);
		// Without a peer there is nothing to synchronize with.
		okButton.setEnabled(vsize > 0);
		// OK goes in column 1 and Cancel in column 2, both in row 4, below the message.
		gbc.gridx = 1;
		gbc.gridy = 4;
		gbag.setConstraints(okButton, gbc);
		dpane.add(okButton);
		cancelButton = new JButton(cancelCommand);
		cancelButton.addActionListener(this);
		gbc.gridx = 2;
		gbc.gridy = 4;
		gbag.setConstraints(cancelButton, gbc);
		dpane.add(cancelButton);
		// The listener sends window closing to onWindowClosing, which hides the dialog and does
		// not dispose of it.
		addWindowListener(new SyncDialogWindowListener(this));
	}
	/** Whether the components were already shifted by the insets. */
	boolean laidOut = false;
	public void addNotify() {
		// The size is read before super.addNotify; after it the window has insets, which are then
		// added so the content keeps the 680 by 350 set in the constructor.
		Dimension size = getSize();
		super.addNotify();
		// addNotify can run again if the dialog becomes displayable again; without this flag the
		// insets would be added a second time and the dialog would grow.
		if (laidOut) {
			return;
		}
		Insets insets = getInsets();
		setSize(insets.left + insets.right + size.width,
				insets.top + insets.bottom + size.height);
		// These are the window's direct children, not the content pane's children, so the whole
		// root pane moves by the inset offset.
		Component[] components = getComponents();
		for (int i = 0; i < components.length; i++) {
			Point point = components[i].getLocation();
			point.translate(insets.left, insets.top);
			components[i].setLocation(point);
		}
		laidOut = true;
	}
	public void setVisible(boolean isVisible) {
		if (isVisible) {
			// Centering over the parent on each show replaces the position that bestLocation set
			// in the constructor.
			UserInterface.center(this, getParent());
		}
		super.setVisible(isVisible);
	}
	void onWindowClosing(WindowEvent e) {
		setVisible(false);
	}
	/** Handles the OK and Cancel buttons. */
	public void actionPerformed(ActionEvent e) {
		// The commands equal the button labels because a JButton's action command defaults to its
		// text.
		String command = e.getActionCommand();
		if (command.equals(okCommand)) {
			setVisible(false);
			String local_subtree = localField.getText();
			// The local subtree is made to end with this machine's File.separatorChar; for
			// example, "sync" becomes "sync/" where the separator is '/'. A subtree that already
			// ends with it is left unchanged.
			char local_separator_char = File.separatorChar;
			String s = new Character(local_separator_char).toString();
			if (!local_subtree.endsWith(s)) {
				local_subtree += local_separator_char;
			}
			String peer_subtree = peerField.getText();
			// The peer separator is guessed from the text itself; when determineSeparatorChar
			// returns '\0', the peer subtree is passed unchanged and '\0' is passed as its
			// separator.
			char peer_separator_char =
				SyncZones.determineSeparatorChar(peer_subtree);
			if (peer_separator_char != '\0') {
				s = new Character(peer_separator_char).toString();
				if (!peer_subtree.endsWith(s)) {
					peer_subtree += peer_separator_char;
				}
			}
			// The three flags follow the checkbox order delete, download, modify; OK is enabled
			// only when there is at least one peer, so a selected item exists here.
			parent.dialogOK(
				deleteCheck.isSelected(),
				downloadCheck.isSelected(),
				modifyCheck.isSelected(),
				"pex:" + peerCombo.getSelectedItem(),
				local_subtree,
				local_separator_char,
				peer_subtree,
				peer_separator_char);
		}
		if (command.equals(cancelCommand)) {
			setVisible(false);
		}
	}
	}

/*
 * Shows a scrollable, read-only log of synchronization errors. The constructor writes the log file
 * name and the error count, callers then add each error with addLine, and both the Close button
 * and the window's close box only hide the dialog.
 */
package pexit.plugins;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import pexit.UserInterface;

/**
Displays an error log for the synchronize zones plugin. */
public class SyncErrorDialog extends JDialog implements ActionListener {
	JButton closeButton;
	String closeCommand = "Close";
	JTextArea logArea;
	/**
	 * super(frame) gives a non-modal dialog; log_lines is only printed as a count and does not
	 * limit how many lines addLine accepts.
	 */
	public SyncErrorDialog(Frame frame, String filename, int log_lines) {
		super(frame);
		Container dpane = getContentPane();
		dpane.setLayout(new FlowLayout());
		setSize(920, 400);
		setTitle("Zone Synchronization Error Log");
		logArea = new JTextArea("Log file: " + filename + "\n", 16, 80);
		logArea.setEditable(false);
		logArea.append(Integer.toString(log_lines) + " errors.\n");
		dpane.add(new JScrollPane(logArea));
		closeButton = new JButton(closeCommand);
		closeButton.addActionListener(this);
		dpane.add(closeButton);
		addWindowListener(new SyncErrorDialogWindowListener(this));
	}
	public void addLine(String line) {
		// A newline is added after each line, so callers pass text without one.
		logArea.append(line + "\n");
	}
	public void setVisible(boolean isVisible) {
		if (isVisible) {
			UserInterface.center(this, getParent());
		}
		super.setVisible(isVisible);
	}
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (command.equals(closeCommand)) {
			setVisible(false);
		}
	}
	void onWindowClosing(WindowEvent e) {
		setVisible(false);
	}
	}

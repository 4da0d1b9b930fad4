/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit.util;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/** The host's message boxes. */
public class MessageBox {
	public static void error(Object parent, String message) {
		JOptionPane.showMessageDialog((Component) parent, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/** 0 for Yes, 1 for No. */
	public static int confirm(Object parent, String title, String message) {
		return JOptionPane.showConfirmDialog((Component) parent, message, title, JOptionPane.YES_NO_OPTION);
	}

	/** The index of the chosen answer, -1 when the box is closed. */
	public static int confirm(Object parent, String title, String message, String[] choices) {
		return JOptionPane.showOptionDialog((Component) parent, message, title, JOptionPane.DEFAULT_OPTION,
			JOptionPane.QUESTION_MESSAGE, null, choices, choices[0]);
	}

	/** "user\npassword", or null when cancelled. */
	public static String logon(Object parent, String message, String user, String password) {
		JTextField userField = new JTextField(user);
		JPasswordField passwordField = new JPasswordField(password);
		JPanel panel = new JPanel(new GridLayout(0, 1));
		panel.add(new JLabel(message));
		panel.add(new JLabel("User:"));
		panel.add(userField);
		panel.add(new JLabel("Password:"));
		panel.add(passwordField);
		if (JOptionPane.showConfirmDialog((Component) parent, panel, "Logon", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return null;
		return userField.getText() + "\n" + new String(passwordField.getPassword());
	}
}

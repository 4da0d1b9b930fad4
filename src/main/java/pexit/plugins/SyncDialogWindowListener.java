/*
 * Forwards window-closing events that come from its own SyncDialog to that dialog's
 * onWindowClosing; all other window events keep WindowAdapter's empty defaults.
 */
package pexit.plugins;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
The window listener for the Sync dialog.
*/
class SyncDialogWindowListener extends WindowAdapter {
	private final SyncDialog dialog;
	SyncDialogWindowListener(SyncDialog dialog) {
		this.dialog = dialog;
	}
	public void windowClosing(WindowEvent e) {
		if (e.getSource() == dialog) {
			dialog.onWindowClosing(e);
		}
	}
	}

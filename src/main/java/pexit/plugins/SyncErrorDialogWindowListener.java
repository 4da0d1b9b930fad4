/*
 * Sends window-closing events from its own SyncErrorDialog to that dialog's onWindowClosing, which
 * hides it; other window events do nothing.
 */
package pexit.plugins;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
The window listener for the Sync Error dialog.
*/
class SyncErrorDialogWindowListener extends WindowAdapter {
	private final SyncErrorDialog dialog;
	SyncErrorDialogWindowListener(SyncErrorDialog dialog) {
		this.dialog = dialog;
	}
	public void windowClosing(WindowEvent e) {
		if (e.getSource() == dialog) {
			dialog.onWindowClosing(e);
		}
	}
	}

/*
 * Starts the host on a fresh home with one zone and one peer, then checks what start leaves
 * behind: the compression and chat-encryption parameter records, the Chat Encryptor as the outer
 * file filter, the zone menu's first item, and the data and sync folders under the home.
 */
package pexit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.swing.JMenu;

import org.junit.jupiter.api.Test;

import pexit.plugins.ChatEncryptor;

class MainTest {
	@Test
	void startLoadsTheFourPlugins() throws Exception {
		File home = TestHost.newHome();
		TestHost.start(home, "zone.Shared=shared", "peer.peer=peer");
		// Parameter records are looked up by owner and a Byte id, and field 6 holds their
		// description.
		assertEquals("File compression level", Main.db.getParameterRecord("pex", Byte.valueOf((byte) 0x1B))[6]);
		assertEquals("Level of encryption for pex chat", Main.db.getParameterRecord("pex", Byte.valueOf((byte) 28))[6]);
		assertTrue(Main.fileFilter instanceof ChatEncryptor);
		// encryption clamped to 2 by the Chat Encryptor, compression 3 from the File Compressor under it
		assertEquals(0x0E, Main.fileFilter.getBestEncoding(0x0F));
		JMenu zoneMenu = Main.ui.frame.getJMenuBar().getMenu(0);
		assertEquals("Synchronize Zone", zoneMenu.getItem(0).getText());
		assertTrue(new File(home, "data").isDirectory() && new File(home, "sync").isDirectory());
	}
}

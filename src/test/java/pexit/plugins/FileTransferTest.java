/*
 * Checks file transfers under the File Compressor and the Chat Encryptor. One path runs a whole
 * download through the host's protocol, from the peer folder into the zone folder, and reads the
 * byte count and encoding from what the protocol prints. The other path writes data through the
 * compressor's output filter at each level and reads it back through its input filter. The tests
 * share one host, and a test that sets the compression parameter or adds a record changes what a
 * later download uses.
 */
package pexit.plugins;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pexit.DefaultCopier;
import pexit.EncodedStream;
import pexit.Main;
import pexit.TestHost;

class FileTransferTest {
	static File home;

	@BeforeAll
	static void start() throws Exception {
		home = TestHost.newHome();
		TestHost.start(home, "zone.Shared=shared", "peer.peer=peer");
	}

	/** Downloads data from the peer as Synchronize Zones does: the bytes that crossed and the encoding. */
	static int[] download(byte[] data) throws Exception {
		// The record's field 8 names the file on the peer's side. The download writes it to the
		// same name in the zone's shared folder.
		File source = new File(home, "peer/file.bin");
		TestHost.write(source, data);
		File target = new File(home, "shared/file.bin");
		Object[] peer = Main.db.getPeer("pex:peer");
		Object[] rec = Main.db.newRecord(Main.db.getZone("Shared"));
		rec[8] = source.getPath();
		ByteArrayOutputStream said = new ByteArrayOutputStream();
		// System.out is swapped out to capture the "N bytes crossed, encoding E" line. It is
		// restored in finally, even when the download throws.
		PrintStream out = System.out;
		System.setOut(new PrintStream(said, true));
		try {
			Main.protocol.download(rec, peer, target.getPath(), 64, false, false,
				new DefaultCopier(0, target.getPath(), "pex:peer", 0, 0L, data.length, rec, null, null, 0));
		}
		finally {
			System.setOut(out);
		}
		// The downloaded file must match byte for byte. The returned pair is the crossed byte
		// count and the encoding.
		assertArrayEquals(data, Files.readAllBytes(target.toPath()));
		Matcher m = Pattern.compile("(\\d+) bytes crossed, encoding (\\d+)").matcher(said.toString());
		assertTrue(m.find(), said.toString());
		return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) };
	}

	static byte[] text(int size) {
		StringBuilder s = new StringBuilder();
		// Appends numbered lines until there are at least size characters, then cuts to exactly
		// size. The result is repetitive and so compresses well.
		for (int i = 0; s.length() < size; i++) s.append("line ").append(i).append(" of a compressible file\n");
		return s.substring(0, size).getBytes();
	}

	@Test
	void downloadsCrossCompressedAndEncrypted() throws Exception {
		byte[] data = text(100000);
		// Parameter 0x1B is the file compression level, so the download's encoding is 3 << 2 = 12
		// and fewer than 25000 of the 100000 bytes cross.
		Main.protocol.setParameter(Integer.valueOf(0x1B), Byte.valueOf((byte) 3));
		int[] compressed = download(data);
		assertEquals(3 << 2, compressed[1]);
		assertTrue(compressed[0] < data.length / 4, "crossed " + compressed[0]);

		ChatEncryptorTest.encryptor = (ChatEncryptor) TestHost.plugin(ChatEncryptor.class);
		// A "peer|" record covers every zone of pex:peer at level 1 with compression 2. Bits 2-3
		// of the encoding then come from the record's 2, not the parameter's 3, so 1 | 2 << 2 = 9.
		ChatEncryptorTest.record("peer|", "password", 1, 1, 2);
		int[] encrypted = download(data);
		assertEquals(1 | 2 << 2, encrypted[1]);
		assertTrue(encrypted[0] < data.length / 4, "crossed " + encrypted[0]);
		// The record is removed so later downloads in this class go unencrypted.
		Main.db.deleteRecord(0, (Object[]) Main.db.getConfiguration(ChatEncryptor.TITLE).firstElement());
	}

	@Test
	void anEncryptedTransferWithoutItsCopierDoesNotGoPlain() {
		ChatEncryptor encryptor = (ChatEncryptor) TestHost.plugin(ChatEncryptor.class);
		// Without a copier, encryption on either stream direction must throw IllegalStateException
		// instead of returning a stream.
		assertThrows(IllegalStateException.class, () -> encryptor.filter(new ByteArrayOutputStream(), 1, true));
		assertThrows(IllegalStateException.class, () -> encryptor.filter(new ByteArrayInputStream(new byte[0]), 1, true));
	}

	/** data written through the compressor's output filter at level and read back through its input filter. */
	static byte[] roundTrip(FileCompressor compressor, int level, byte[] data, boolean deflates) throws Exception {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// The level goes into bits 2-3 of the encoding. Only levels above 0 must give a
		// DeflaterOStream.
		OutputStream out = compressor.filter(wire, level << 2, true);
		assertEquals(deflates, out instanceof DeflaterOStream);
		// Encoding is switched on only for streams that take it, with no init bytes.
		if (out instanceof EncodedStream) ((EncodedStream) out).setEncoded(true, null);
		// the first byte alone, through write(int)
		out.write(data[0]);
		out.write(data, 1, data.length - 1);
		out.close();
		// The input filter is built with the same encoding and is switched on the same way, so it
		// undoes what the output filter did.
		InputStream in = compressor.filter(new ByteArrayInputStream(wire.toByteArray()), level << 2, true);
		if (in instanceof EncodedStream) ((EncodedStream) in).setEncoded(true, null);
		return in.readAllBytes();
	}

	@Test
	void compressionLevelsBigAndEmptyFiles() throws Exception {
		FileCompressor compressor = new FileCompressor();
		byte[] random = new byte[50000];
		new Random(3).nextBytes(random);
		// Text and seeded random data must survive every level. getBestEncoding drops the
		// encryption bits: level 2 asks 2 << 2 | 3 = 11 and gets 8.
		for (int level = 0; level < 4; level++) {
			assertArrayEquals(text(40000), roundTrip(compressor, level, text(40000), level != 0), "level " + level);
			assertArrayEquals(random, roundTrip(compressor, level, random, level != 0), "random, level " + level);
			assertEquals(level << 2, compressor.getBestEncoding(level << 2 | 3));
		}
		// An empty file downloaded at compression level 2 must arrive as an empty file.
		Main.protocol.setParameter(Integer.valueOf(0x1B), Byte.valueOf((byte) 2));
		download(new byte[0]);
	}

	@Test
	void aWriteDeflatedPastTheBufferAndAFilterStackedBelow() throws Exception {
		FileCompressor compressor = new FileCompressor();
		// 200000 random bytes hardly compress, so at level 2 the deflater gets a single write
		// larger than its buffer.
		byte[] random = new byte[200000];
		new Random(5).nextBytes(random);
		assertArrayEquals(random, roundTrip(compressor, 2, random, true));
		// the stacked filter's streams wrap the deflater and the inflater
		compressor.stack(new ChatEncryptor());
		assertArrayEquals(text(40000), roundTrip(compressor, 3, text(40000), true));
	}
}

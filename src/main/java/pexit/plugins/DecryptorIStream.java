package pexit.plugins;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import pexit.DES;
import pexit.EncodedInputStream;
import pexit.EncodedStream;

/**
 * Decrypts what an EncryptorOStream wrote: while encoded, it reads one block at a time, the
 * length of its encrypted bytes in four bytes and then those bytes, and hands out the decrypted
 * bytes.
 */
public class DecryptorIStream extends EncodedInputStream {
	byte level;
	byte[] key;
	byte[] block = new byte[0]; // the decrypted block
	int position; // how much of it was read

	/**
	 * The key is the password's first DES.getKeyLength(level) bytes.
	 */
	public DecryptorIStream(InputStream in,int encryptionLevel,byte[] password) {
		super(in);
		level=(byte)encryptionLevel;
		key=Arrays.copyOf(password, DES.getKeyLength(encryptionLevel));
	}

	public boolean getEncoded() {
		if(in instanceof EncodedStream) {
			return ((EncodedStream)in).getEncoded() & super.encoded;
		}
		return super.encoded;
	}

	public OutputStream getUnencodedOutputStream() {
		return null;
	}

	public InputStream getUnencodedInputStream() {
		if(in instanceof EncodedStream) {
			return ((EncodedStream)in).getUnencodedInputStream();
		}
		return in;
	}

	public int read(byte b[], int off, int len) throws IOException {
		if(!super.encoded) return in.read(b, off, len);
		if(len == 0) return 0;
		if(position == block.length) {
			int first=in.read();
			if(first == -1) return -1;
			DataInputStream data=new DataInputStream(in);
			byte[] encrypted=new byte[first<<24 | data.readUnsignedByte()<<16 | data.readUnsignedShort()];
			data.readFully(encrypted);
			try {
				block=DES.DESDecrypt(key, encrypted, level);
			} catch(Exception e) {
				throw new IOException("decryption failed: "+e);
			}
			position=0;
		}
		int n=Math.min(len, block.length-position);
		System.arraycopy(block, position, b, off, n);
		position+=n;
		return n;
	}

	/**
	 * Blocks are decrypted as they are read, so a block handed in here is not kept.
	 */
	public short setData(byte []b,int off,int len) throws IOException {
		return 0;
	}

	public void setEncodedLength(short encodedLength) {
	}

	public byte getEncoding() {
		byte innerEncoding=0x00;
		if(in instanceof EncodedStream) innerEncoding=((EncodedStream)in).getEncoding();
		// Same layout as the encrypting side: level in bits 0-1 over the inner encoding.
		return (byte)(this.level|innerEncoding);
	}
}

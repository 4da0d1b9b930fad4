package pexit.plugins;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import pexit.Bytes;
import pexit.DES;
import pexit.EncodedStream;

/**
 * A DES-encrypting filter output stream for the <tt>EncodedStream</tt>. While encoded, each write
 * goes out as one block: the length of its encrypted bytes in four bytes, then those bytes.
 */
public class EncryptorOStream extends FilterOutputStream implements EncodedStream {
	boolean encoded = false;
	byte level;
	byte[] key;

	/**
	 * The key is the password's first DES.getKeyLength(level) bytes.
	 */
	public EncryptorOStream( OutputStream out, int encryptionLevel, byte[] password ) {
		super( out );
		this.level = (byte) encryptionLevel;
		key = Arrays.copyOf( password, DES.getKeyLength( encryptionLevel ) );
	}

	public void setEncoded( boolean encoded, Bytes initEncrypt ) {
		if ( out instanceof EncodedStream ) {
			( (EncodedStream) out ).setEncoded( encoded, initEncrypt );
		}
		this.encoded = encoded;
	}

	public boolean getEncoded() {
		if ( out instanceof EncodedStream ) {
			return ( (EncodedStream) out ).getEncoded() & this.encoded;
		}
		return this.encoded;
	}

	public OutputStream getUnencodedOutputStream() {
		if ( out instanceof EncodedStream ) {
			return ( (EncodedStream) out ).getUnencodedOutputStream();
		}
		return out;
	}

	public InputStream getUnencodedInputStream() {
		return null;
	}

	public void write( int b ) throws IOException {
		write( new byte[] { (byte) b }, 0, 1 );
	}

	public void write( byte b[], int off, int len ) throws IOException {
		if ( !encoded ) {
			out.write( b, off, len );
			return;
		}
		if ( len == 0 ) return;
		byte[] block;
		try {
			block = DES.DESEncrypt( key, Arrays.copyOfRange( b, off, off + len ), level );
		}
		catch ( Exception ex ) {
			throw new IOException( "encryption failed: " + ex );
		}
		new DataOutputStream( out ).writeInt( block.length );
		out.write( block );
	}

	/**
	 * Blocks are encrypted as they are written, so a block handed in here goes on unchanged.
	 */
	public short setData( byte[] b, int off, int len ) throws IOException {
		return (short) len;
	}

	public void setEncodedLength( short encodedLength ) {
	}

	public byte getEncoding() {
		byte innerEncoding = 0x00;
		if ( out instanceof EncodedStream ) {
			innerEncoding = ( (EncodedStream) out ).getEncoding();
		}
		// The level goes in bits 0-1 on top of the inner encoding.
		return (byte) ( this.level | innerEncoding );
	}
}

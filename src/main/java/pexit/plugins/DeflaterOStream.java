/*
 * Compresses bytes written through it with a java.util.zip.Deflater while encoding is on, and
 * passes them unchanged to the wrapped stream while it is off. setEncoded switches the mode on
 * this layer and on any inner EncodedStream, and resets the deflater when switched off. Streaming
 * writes deflate into one shared buffer. setData instead finishes the deflater on each block and
 * hands the whole block on. getEncoding packs this layer's level index into bits 2 and 3, above
 * the inner stream's bits.
 */
package pexit.plugins;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.Deflater;

import pexit.Bytes;
import pexit.EncodedStream;

/**
 * A deflating filter output stream for the <tt>EncodedStream</tt>
 */
public class DeflaterOStream extends FilterOutputStream implements EncodedStream {

	/**
	 * Maps a two-bit level index 0 to 3 to a Deflater level, where index 0 means no compression.
	 */
	static final int[] COMPRESSION_LEVELS = { Deflater.NO_COMPRESSION, 2, 4, 8 };
	protected Deflater deflater; // the compression engine
	protected byte[] buffer; // holds the deflated output
	boolean encoded = false;
	byte level;
	/**
	 * Holds -1 when no deflated bytes are waiting in buffer; otherwise it is the byte count from
	 * the last deflate call.
	 */
	int outLength = -1;

	public DeflaterOStream( OutputStream out, int compressionLevel ) {
		super( out );
		this.level = (byte) compressionLevel;
		buffer = new byte[16384];
		try {
			deflater = new Deflater( COMPRESSION_LEVELS[compressionLevel] );
		}
		catch ( ArrayIndexOutOfBoundsException ex ) {
			// An index outside 0 to 3 lands here, but level keeps that out-of-range value for
			// getEncoding.
			deflater = new Deflater( Deflater.NO_COMPRESSION );
		}
	}

	public void setEncoded( boolean encoded, Bytes initEncrypt ) {
		if ( out instanceof EncodedStream ) {
			( (EncodedStream) out ).setEncoded( encoded, initEncrypt );
		}
		this.encoded = encoded;
		try {
			if ( !this.encoded ) deflater.reset();
		}
		catch ( Exception ex ) {
		}
	}

	public boolean getEncoded() {
		if ( out instanceof EncodedStream ) {
			// Counts as encoded only when both this layer and the inner stream are encoded.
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

	public void write( byte[] b ) throws IOException {
		write( b, 0, b.length );
	}

	public void write( byte b[], int off, int len ) throws IOException {
		if ( !encoded ) {
			System.out.println( "    Encrypter.write: just a straight write: " + len );
			out.write( b, off, len );
		}
		else {
			if ( !checkInput( b, off, len ) ) return;
			if ( outLength < 0 ) {
				deflater.setInput( b, off, len );
				// make sure we get it all: each full buffer goes out before the next deflate
				while ( !deflater.needsInput() ) {
					// Each deflate call that still leaves input pending has filled the buffer, so
					// it is written at once; the count from the last call stays in outLength for
					// the write below.
					outLength = deflater.deflate( buffer, 0, buffer.length );
					if ( !deflater.needsInput() ) out.write( buffer, 0, outLength );
				}
			}
			// Zero means the deflater kept all the input internally, so there is nothing to write,
			// and the pending marker is cleared.
			if ( outLength == 0 ) {
				outLength = -1;
				return;
			}
			out.write( buffer, 0, outLength );
			outLength = -1;
		}
	}

	/**
	 * Finishes the deflater on each block, so the block is a complete stream. The buffer grows
	 * until the whole block is deflated. Once finished, further calls throw until
	 * setEncoded(false) resets.
	 */
	public short setData( byte[] b, int off, int len ) throws IOException {
		if ( deflater.finished() ) { throw new IOException( "write beyond end of stream" ); }
		if ( !checkInput( b, off, len ) ) {
			// With empty input the inner stream still gets a setData call, covering the buffer's
			// first outLength bytes, or none when outLength is negative.
			if ( out instanceof EncodedStream ) { return ( (EncodedStream) out ).setData( buffer, 0, Math.max( outLength, 0 ) ); }
			return 0;
		}
		deflater.setInput( b, off, len );
		if ( !deflater.finished() ) deflater.finish();
		outLength = deflater.deflate( buffer, 0, buffer.length );
		while ( !deflater.finished() ) {
			// Doubling, for example from 16384 to 32768, leaves a free tail; deflate resumes at
			// offset outLength. The larger buffer is kept for later calls.
			buffer = Arrays.copyOf( buffer, buffer.length * 2 );
			outLength += deflater.deflate( buffer, outLength, buffer.length - outLength );
		}
		if ( out instanceof EncodedStream ) { return ( (EncodedStream) out ).setData( buffer, 0, outLength ); }
		return (short) outLength;
	}

	private boolean checkInput( byte b[], int off, int len ) {
		// The OR is negative exactly when any operand is negative. This catches a negative off or
		// len, an int overflow of off + len, and a range past the array end: off 10, len 5 and
		// length 12 give 12 - 15 = -3.
		if ( ( off | len | ( off + len ) | ( b.length - ( off + len ) ) ) < 0 ) {
			throw new IndexOutOfBoundsException();
		}
		else if ( len == 0 ) { return false; }
		return true;
	}

	public void setEncodedLength( short encodedLength ) {
	}

	public byte getEncoding() {
		byte innerEncoding = 0x00;
		if ( out instanceof EncodedStream ) {
			innerEncoding = ( (EncodedStream) out ).getEncoding();
		}
		// Level 2 with inner encoding 0x01 gives 2 << 2 | 1 = 0x09.
		return (byte) ( this.level << 2 | innerEncoding );
	}

	public void close() throws IOException {
		// Just in case the finish() method has not been called yet.
		finish();
		// The wrapped stream is flushed after finish() writes the deflater's trailing output, and
		// only then closed.
		out.flush();
		out.close();
	}

	public void finish() throws IOException {
		if ( !encoded ) return;
		if ( !deflater.finished() ) deflater.finish();
		for ( ;; ) {
			// Drains the finished deflater chunk by chunk, writing only the chunks that are not
			// empty.
			if ( deflater.finished() ) return;
			int len = deflater.deflate( buffer, 0, buffer.length );
			if ( len > 0 ) {
				out.write( buffer, 0, len );
			}
			//No New Data
			else if ( deflater.finished() ) return;
		}
	}
}

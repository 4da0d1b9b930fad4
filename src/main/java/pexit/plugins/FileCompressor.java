package pexit.plugins;

import java.io.InputStream;
import java.io.OutputStream;

import pexit.DefaultDataFilter;
import pexit.DefaultPlugin;
import pexit.FileFilter;
import pexit.Main;
import pexit.Plugin;

/**
 * The file compression plugin
 * 
 */

public class FileCompressor extends DefaultPlugin implements FileFilter {
	/**
	 * The copyright message for these classes
	 */

	public final static String COPYRIGHT = "Copyright (C) 2000-2002 Example Vendor. All rights reserved.";

	/** Title variable specifying the title of the plugin */
	public static String TITLE = "File Compressor";

	/** Set while the plugin is loaded */
	public static boolean ISFILECOMPRESSION = false;

	protected FileFilter stacked;

	/**
	 * @return true on success
	 */
	public boolean load() {
		// Cleared again in shutdown.
		ISFILECOMPRESSION = true;
		String title = Main.protocol.getTitle();
		// The parameter is registered only when no record exists, so a stored value is kept. Entry
		// 6 of the new record takes the label.
		if ( Main.db.getParameterRecord( title, new Byte( (byte) 0x1B ) ) == null ) {
			Main.protocol.setParameter( new Integer( 0x1B ), new Byte( (byte) 0x00 ) );
			Object[] tempEntry = (Object[]) Main.db.getParameterRecord( title, new Byte( (byte) 0x1B ) );
			tempEntry[6] = "File compression level";
		}
		return super.load();
	}

	public void shutdown() {
		ISFILECOMPRESSION = false;
	}

	/**
	 * Tell The sender whether the file filter offers any advantages
	 */
	public int getBestEncoding( int ourEncoding ) {
		return DefaultDataFilter.getBestEncoding( ourEncoding, getMyBestEncoding( ourEncoding ), stacked );
	}

	/**
	 * Stack the plugin to handle multiple file filtering protocols
	 */
	public boolean stack( Plugin bottom ) {
		// if this is the first one
		if ( stacked == null ) {
			this.stacked = (FileFilter) bottom;
		}
		//else give it to the last one
		else {
			if ( !( (Plugin) stacked ).stack( bottom ) ) {
				bottom.stack( stacked );
				this.stacked = (FileFilter) bottom;
			}
		}
		return true;
	}

	/**
	 * Clamped to 0..3 because the level has only two bits in the encoding.
	 */
	protected int getMyBestEncoding( int ourEncoding ) {
		int compressionLevel = DefaultDataFilter.toCompressionLevel( ourEncoding );
		if ( compressionLevel < 0 ) {
			compressionLevel = 0;
		}
		else if ( compressionLevel > 3 ) {
			compressionLevel = 3;
		}
		return DefaultDataFilter.toEncoding( 0, compressionLevel, 0 );
	}

	public OutputStream filter( OutputStream out, int encoding, boolean initialise ) {
		// Bits 2-3 of the encoding, the same field that getEncoding writes.
		int compressionLevel = ( encoding >> 2 ) & 0x03;
		OutputStream base = out;
		try {
			if ( compressionLevel != 0 ) {
				base = new DeflaterOStream( base, compressionLevel );
			}
			if ( stacked != null ) {
				// The stacked filter wraps the deflater, so written data passes through it before
				// compression.
				base = stacked.filter( base, encoding, initialise );
			}
		}
		catch ( Exception ex ) {
		}
		// Any failure while building the chain leaves at most the original stream.
		if ( base == null ) base = out;
		return base;
	}

	public InputStream filter( InputStream in, int encoding, boolean initialise ) {
		int compressionLevel = ( encoding >> 2 ) & 0x03;
		InputStream base = null;
		try {
			if ( compressionLevel != 0 ) {
				base = new InflaterIStream( in, compressionLevel );
			}
			if ( stacked != null ) {
				base = stacked.filter( base == null ? in : base, encoding, initialise );
			}
		}
		catch ( Exception ex ) {
		}
		if ( base == null ) base = in;
		return base;
	}
}

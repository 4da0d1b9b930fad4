/*
 * Reads data through an Inflater while encoding is on, and while it is off fills the caller's
 * range straight from the wrapped stream. In encoded mode with no block length set, it inflates as
 * a stream and calls fill() whenever the Inflater needs more input. After setEncodedLength, the
 * next read consumes that many compressed bytes with a fresh Inflater and then returns to stream
 * mode. setData can also push compressed bytes straight into the Inflater. getEncoding packs the
 * level the same way the deflating stream does.
 */
package pexit.plugins;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

import pexit.EncodedInputStream;
import pexit.EncodedStream;

public class InflaterIStream extends EncodedInputStream {
	/**
	 * Caps one block's inflated output and sizes the buffer for compressed input.
	 */
	int maxOutput = 16384;
	byte level;
	protected Inflater inf;
	protected byte[] buffer;
	 private boolean finished = false;
	/**
	 * -1 means no block length is set.
	 */
	int encodedLength=-1;

	public InflaterIStream(InputStream in,int compressionLevel) {
		super(in);
		level=(byte)compressionLevel;
		buffer=new byte[ maxOutput];
		inf = new Inflater();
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
		
	
	
    public int read() throws IOException {
        return super.read();
    }
    
	    public int read(byte b[]) throws IOException {
	        
	      return read(b, 0, b.length);
        }


    public int read(byte b[], int off, int len) throws IOException {
    	int toRead=encodedLength;
		// plain data: read exactly len bytes
		if(!super.encoded) {
			int remaining=len;
			int count;
			while(remaining>0) {
				// The offset moves past the bytes already read: with len 10 and 4 bytes read, the
				// next call reads 6 bytes at off + 4. If the stream ends early, the result is -1
				// and any bytes already read are not reported.
				count=in.read(b,off+len-remaining,remaining);
				if(count==-1) return  -1;
				remaining-=count;
			}
			toRead=len;
		}
		if(!super.encoded ) return toRead;
		
		
        // This is the same overflow-safe bounds check used by the deflating stream.
        if ((off | len | (off + len) | (b.length - (off + len))) < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }
        try {
	           int n=0;
	          
	        if(encodedLength<=0) {
	    		// The inherited processReadAhead sets the output limit for inflate.
	    		int outLimit=processReadAhead(b,off,len,0);
	            // Inflate returns 0 while it lacks input. The loop refills and retries, and gives
	            // -1 on stream end or when a dictionary is needed.
	            while ((n = inf.inflate(b, off, outLimit)) == 0) {
	                if (inf.finished() || inf.needsDictionary()) {
	                    return -1;
	                }
	                if (inf.needsInput()) {
	                    fill();
	                }
	            }
	        	return n;
	        } else  { 
	        	boolean payLoad=in instanceof EncodedStream;
	        	// Each block is decoded as its own zlib stream, so the old Inflater is ended to
	        	// free its native memory and a new one is started.
	        	inf.end();
	        	inf=new Inflater();
	        	int outLimit=Math.min(maxOutput, len);
		        while(toRead>0) {
		        	int count=in.read(buffer, 0, Math.min(toRead, buffer.length));
		        	if (count == -1) {
		        		throw new EOFException("Unexpected end of ZLIB input stream");
		        	}
		            toRead-=count;
	 	            inf.setInput(buffer, 0, count);
		            n += inf.inflate(b, off + n, outLimit-n);
		     		// When the wrapped stream is itself an EncodedStream, only a single read pass
		     		// is made.
		     		if(payLoad) break;  
		    	}
  	            // A block length covers one read only, and clearing it returns the stream to
  	            // streaming mode.
  	            encodedLength=-1;
  	           
		       return  n;
	        }
	        
        } catch (DataFormatException e) {
            String s = e.getMessage();
            // DataFormatException is rethrown as ZipException, which is an IOException.
            throw new ZipException(s != null ? s : "Invalid ZLIB data format");
        }
    }
	//Return max output if plain or data length on encoded
	public int available() throws IOException {
		// Here it reports the Inflater's leftover input plus the wrapped stream's available bytes.
		// If the wrapped stream has none but input is left, it reports maxOutput; otherwise it
		// reports 0.
		if(!super.encoded || encodedLength==-1 ) {
			int toReturn=inf.getRemaining();
			if( super.available()>0) {
				toReturn +=super.available();
			} else if(toReturn>0){
				toReturn= maxOutput;				 
			}else {
				toReturn=0;	
			}
			return toReturn;
		}else {
			if(super.available()==0) {
				return 0;
				
			}
			// While a block length is set and the wrapped stream has bytes, that length is
			// reported.
			return encodedLength;
				
		}
			
	}
	public void setEncodedLength(short encodedLength) {
		if(in instanceof EncodedStream) ((EncodedStream)in).setEncodedLength(encodedLength);
		this.encodedLength=encodedLength;
	}	
	public void close() throws IOException {
		inf.end();
		in.close();
		}
	public short setData(byte []b,int off,int len) throws IOException {
		if(in instanceof EncodedStream) ((EncodedStream)in).setData(b,off,len);
		// Compressed bytes go straight into the Inflater, and the return value is always 0.
		this.inf.setInput(b, off, len);
		return 0;
	}
	/**
	     * Fills input buffer with more data to decompress.
	*/
	protected void fill() throws IOException {
	    int len=in.read(buffer, 0, buffer.length);
	    if (len == -1) {
	        // Running out of input partway through a compressed stream is reported as EOF.
	        throw new EOFException("Unexpected end of ZLIB input stream");
	    }
	    inf.setInput(buffer, 0, len);
	}
	
	public byte getEncoding() {
		byte innerEncoding=0x00;
		if(in instanceof EncodedStream) innerEncoding=((EncodedStream)in).getEncoding();
		return (byte)((this.level<<2)|innerEncoding);
	}
	
	
}

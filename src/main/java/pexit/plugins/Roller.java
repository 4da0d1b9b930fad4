package pexit.plugins;

/**
The Roller class is used to calculate rolling checksums.
The roll() method allows finding matching blocks in O(n) time,
instead of O(n^2).
<P>This is an important part of the Synchronize Zones plugin.
*/
public class Roller {
	int lo;
	int hi;
	int size;
	byte[] bs;
	int ix;
	/**
	Constructs a new Roller object and sets it up to roll.
	@param bs The array of bytes to roll among.  It is assumed
	that all bytes in this array can be rolled into, but only
	bytes between <tt>start</tt> and <tt>end</tt> are permitted
	to be used.
	@param start The first index in bs to be used.
	@param end The first index <em>not</em> to be used
	(<tt>start</tt> must be less than <tt>end</tt>).
	<P><b>Warning:</b> No bounds-checking is performed.
	*/
	public Roller(byte[] bs, int start, int end) {
		int value;
		size = end - start;
		this.bs = bs;
		for (int index = start; index < end; index++) {
			value = bs[index] & 0xff;
			lo += value;
			// (end - 1 - index + 1) is the distance from the end, so for bytes a, b, c, hi = 3a +
			// 2b + c and lo = a + b + c.
			hi += (end - 1 - index + 1) * value;
		}
	}
	public final int getChecksum() {
		// The sums may overflow an int; the wrap still leaves the low 16 bits of each correct.
		return ((hi & 0xffff) << 16) | (lo & 0xffff);
	}
	/**
	Rolls the array of bytes.  Each time you call this,
	the "window" starting at index <tt>start</tt> and ending
	at index <tt>end</tt> (from the constructor) moves
	one byte further along the array.
	<P>For example, if this is constructed with
	<tt>Roller(bs, 0, bs.length)</tt>, then the first time you call
	roll, the constructed window changes from [0, bs.length] to
	[1, bs.length+1].  The second time you call it, the window
	changes to [2, bs.length+2], and so on until you get to
	[bs.length-1, 2*bs.length-1].
	@param newByte The byte to roll into bs.  It replaces the oldest
	byte in the window, which is lost.
	 */
	public void roll(byte newByte) {
		int old;
		old = bs[ix] & 0xff;
		bs[ix] = newByte;
		// ix marks the oldest byte, kept as a ring of size bytes from index 0 of bs, and wraps
		// back to 0.
		ix = (ix + 1) % size;
		lo += (newByte & 0xff) - old;
		// With lo already updated, every kept byte gains weight 1, the new byte enters at 1 and
		// the old byte's weight of size drops out: a, b, c rolled by d gives 3b + 2c + d.
		hi += lo - size * old;
	}
}

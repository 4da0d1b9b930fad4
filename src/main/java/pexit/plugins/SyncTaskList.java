package pexit.plugins;

import java.util.NoSuchElementException;

/**
A doubly-linked list used as a queue for requests for
the Synchronize Zones plugin.
This is also useful for checking the connection.
<P>Not synchronized, so lock <tt>this</tt>.
@see pexit.plugins.SyncTask SyncTask
*/
public class SyncTaskList {
	private SyncTask first;
	private SyncTask last;
	/**
	Adds the element to the list.
	Sets prev and next variables as necessary.
 	*/
	public void addElement(SyncTask e) {
		// last is only meaningful while first is set.
		if (first == null) {
			first = e;
			e.prev = null;
		} else {
			last.next = e;
			e.prev = last;
		}
		last = e;
		// Clears next so a task added again does not keep a stale link.
		e.next = null;
	}
	/**
	Removes the task from the list.
	Sets prev and next variables as necessary.
*/
	public void removeElement(SyncTask e) {
		// e must be in this list. Its own prev and next are left as they were, so a removed task
		// still points at its old neighbours.
		if (e.prev == null) {
			// first:
			first = e.next;
		} else {
			e.prev.next = e.next;
		}
		if (e.next == null) {
			// last:
			last = e.prev;
		} else {
			e.next.prev = e.prev;
		}
	}
	/**
	Similar to Vector.
	@return the first element
	 @throws NoSuchElementException if this is empty
	*/
	public SyncTask firstElement() {
		if (first == null) {
			throw new NoSuchElementException();
		}
		return first;
	}
	/**
	Similar to Vector.
	@return the last element, or null if this is empty
	*/
	public SyncTask lastElement() {
		// Returns null when empty, whereas firstElement throws.
		return last;
	}
	/**
	Useful for debugging.
	*/
	public void print() {
		SyncTask task = first;
		System.out.println("Tasks:");
		for (;task != null; task = task.next) {
			System.out.println(task);
		}
	}
	/**
	@return true if is empty.
	 */
	public boolean isEmpty() {
		return first == null;
	}
}

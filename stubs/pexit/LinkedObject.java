/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

/** A node of a singly linked list that holds an object. */
public class LinkedObject implements Linked {
	public Object object;
	public LinkedObject next;

	public LinkedObject(Object object, LinkedObject next) {
		this.object = object;
		this.next = next;
	}

	public void append(Object o) {
		LinkedObject last = this;
		while (last.next != null) last = last.next;
		last.next = o instanceof LinkedObject ? (LinkedObject) o : new LinkedObject(o, null);
	}

	/** Unlinks the first node after this one whose object equals o. */
	public void remove(Object o) {
		for (LinkedObject pos = this; pos.next != null; pos = pos.next) {
			if (pos.next.object.equals(o)) {
				pos.next = pos.next.next;
				return;
			}
		}
	}
}

/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

/** A menu action that a plug-in offers (Actionable); the host lists it by its label. */
public abstract class AnyAction implements Action {
	protected String label;

	public AnyAction(String label, String icon, int menu, boolean checked, int key) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}

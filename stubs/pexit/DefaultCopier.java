/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

import java.util.Vector;

/** A transfer or other long task, listed in the window's transfers while the host runs. */
public class DefaultCopier implements Copier, Progress {
	public Object[] rec;
	public long at;
	public long max;
	public boolean running = true;
	public boolean cancelled;
	public long lastProgress = System.currentTimeMillis();
	protected int retries;
	protected String name;
	protected String user;
	private String status = "";

	public DefaultCopier(int type, String name, String user, int flags, long start, long size, Object[] rec,
			Object parent, Vector copying, int options) {
		this.name = name;
		this.user = user;
		this.rec = rec;
		UserInterface.transfers.addElement(this);
		Main.ui.refresh();
	}

	public String getZone() {
		return rec == null || rec[0] == null ? null : rec[0].toString();
	}

	public String getUser() {
		return user;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
		Main.ui.refresh();
	}

	public void setMax(long max) {
		this.max = max;
	}

	/** When at reaches max the copy ends. */
	public void addProgress(long n) {
		at += n;
		lastProgress = System.currentTimeMillis();
		if (max > 0 && at >= max) copyEnd(true);
	}

	public void copyEnd(boolean ok) {
		running = false;
		setStatus(ok ? "Finished" : "Failed");
	}

	/** The transfers' Stop calls this with false; true when it stopped. */
	public boolean setRunning(boolean run) {
		running = run;
		return !run;
	}

	public int getRetries() {
		return retries;
	}

	public String toString() {
		return name;
	}
}

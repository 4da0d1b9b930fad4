package pexit.plugins;

import pexit.DefaultCopier;
import pexit.Main;

/**
A Progress object for a Synchronize Zones agent.
*/
public class SyncProgress extends DefaultCopier {
	private SyncZones parent;
	private int agent_id;
	/**
	Creates the progress object with the default options.
	*/
	public SyncProgress(int agent_id, SyncZones parent) {
		this(agent_id, parent, 3);
	}
	/**
	@param options the progress options
	@param parent The SyncZones object that owns the agent.
	*/
	public SyncProgress(int agent_id,
	                        SyncZones parent,
	                        int options) {
		super(0,
			"Sync Agent #"+Integer.toString(agent_id),
			Main.getMyUser(),
			0,
			0L,
			0L,
			null,
			null,
			null,
			options);
		this.agent_id = agent_id;
		this.parent = parent;
	}
	/**
	Sets the status to "Finished" if everything was copied,
	"Failed" otherwise.
	*/
	public void copyEnd(boolean success) {
		super.copyEnd(success);
		// The status follows at and max, replacing whatever the base copyEnd set; a run with max 0
		// and at 0 counts as finished.
		if (at == max) {
			setStatus("Finished");
		} else {
			setStatus("Failed");
		}
	}
	/**
	Resumes transfer or stops the agent and removes it.
	@param run true to resume transfer, false to abort
	@return true if aborted, false otherwise
	*/
	public synchronized boolean setRunning(boolean run) {
		running = run;
		if (run) {
			cancelled = false;
			// lastProgress restarts from the moment of resuming.
			lastProgress = System.currentTimeMillis();
			return false;
		} else {
			setStatus("Stopped");
			// Unlike stop(), this also removes the agent from the parent.
			parent.terminateAndRemoveAgent(agent_id);
			return true;
		}
	}
	/**
	Stops progress without any confirmation.
	*/
	public synchronized void stop() {
		running = false;
		setStatus("Stopped");
	}
	}

package pexit.plugins;

import pexit.Copier;

/**
A task to be queued for the Synchronize Zones plugin.
<P>In the Synchronize Zones task list, <i>next</i> and
<i>prev</i> point in the direction of <i>last</i> in
SyncTaskList.  <i>prev</i> is NULL for the first element.
<P>Useful for connection management.
*/
public abstract class SyncTask {
	/** The next task to do after this in the queue.
	*/
	public SyncTask next;
	/** The task previous to this in the queue.
	*/
	public SyncTask prev;
	/** The SyncZones object that owns this task. */
	protected SyncZones parent;
	/** Whether the task is currently running */
	protected boolean running = false;
	/** The ID of the agent on the peer of the task. */
	public int agent_id;
	/** The name of the machine running the agent. */
	protected String agent_machine;
	/** The peer used by this task. */
	protected Object[] peer;
	/**
	Whether the task has finished.
	Set by <tt>done()</tt> and <tt>terminate()</tt>.
	*/
	protected boolean finished = false;
	/**
	Sets various instance variables.
	This is called by the constructors of the classes which extend SyncTask.
	<P>
	<table border="1">
	<caption><b>List of variables and their sources</b></caption>
	<tr><td><b>Name</b></td><td><b>SyncTask Variable</b></td></tr>
	<tr><td><tt>parent</tt></td><td>{@link #parent parent}</td></tr>
	<tr><td><tt>agent_id</tt></td><td>{@link #agent_id agent_id}</td></tr>
	<tr><td><tt>agent_machine</tt></td><td>{@link #agent_machine agent_machine}</td></tr>
	<tr><td><tt>peer</tt></td><td>{@link #peer peer}</td></tr>
	</table>
	*/
	protected void init(SyncZones parent,
			int agent_id,
			String agent_machine,
			Object[] peer) {
		this.parent = parent;
		this.agent_id = agent_id;
		this.agent_machine = agent_machine;
		this.peer = peer;
	}
	/**
	Starts the task if not finished, not already running, and
	connection isn't busy.
	Identical to <tt>doTask()</tt> except that it checks before
	initiating it.
	*/
	public void start() {
		// connectionIsBusy keeps more than one transfer from running on a peer's connection; a
		// blocked task stays in the list until start is called again.
		if (running || finished || connectionIsBusy()) {
			return;
		}
		running = true;
		doTask();
	}

	/**
	Whatever the task should do to start it.
	Does not check if already running.
	*/

	protected abstract void doTask();
	/**
	Call when the task completes normally.
	If next isn't null, then next.start() is called.
	Also removes from list.
	*/
	public void done() {
		// Guards against a second call, which would remove the task from the list again and rerun
		// afterDone.
		if (finished) {
			return;
		}
		finished = true;
		running = false;
		// The next task starts before this one leaves the list and before afterDone runs.
		if (next != null) {
			next.start();
		}
		// Remove from list:
		synchronized (parent.task_list) {
			parent.task_list.removeElement(this);
		}
		afterDone();
	}
	/**
	Does whatever needs to be done after task is removed from list.
	*/
	protected abstract void afterDone();

	/**
	Terminates the task if running.  Sets <tt>running=false</tt>.
	Removes itself from the queue in the <tt>SyncZones</tt>
	object.
	What else it does depends on it if a download or message.
	@param startNext Whether to start the next task in the queue.
	*/

	public abstract void terminate(boolean startNext);
	/**
	Whether the task is currently running.
	*/
	public boolean isRunning() {
		return running;
	}
	/**
	Whether the task is currently finished.
	*/
	public boolean isFinished() {
		return finished;
	}
	/**
	Whether the connection being used for this task is busy
	uploading/downloading.  Used to ensure that only one of these
	is going across at a time.  Returns true if
	<tt>peer[18]</tt> is a {@link pexit.Copier Copier}.
	*/
	public boolean connectionIsBusy() {
		// Slot 18 of the peer record holds a Copier while a transfer is using that connection, so
		// peer must have at least 19 entries.
		if (peer [18] instanceof Copier) {
			return true;
		}
		return false;
	}
	/**
	Removes itself from the task list.
	Should only be called before {@link #done done}, as
	done does this anyway.
	*/
	protected void removeSelf() {
		synchronized (parent.task_list) {
			parent.task_list.removeElement(this);
		}
	}
	/**
	Whether the task has the same settings responding
	to
	a Synchronize Zones request with the given parameters.
	Used to find out if we already have a task waiting for
	the requester.
	@param agent_id the ID of the agent that requested the
		  synchonization
	@param machine_name the name of the machine that requested
		the synchonization
	@return true if agent_id equals {@link #agent_id agent_id},
	  and machine_name equals {@link #agent_machine agent_machine}.*/
	public boolean matches(int agent_id, String machine_name) {
		// agent_machine must not be null; init sets it.
		return (this.agent_id == agent_id)
			&& (this.agent_machine.equals(machine_name));
	}
	/**
	Returns statistics useful for debugging.
	*/
	public String toString() {
		return "Agent ID: "+Integer.toString(agent_id)+"   "
			+ agent_machine + "   "
			+ ((running) ? "run" : "   ")+"   ";
	}
	}

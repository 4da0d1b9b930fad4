package pexit.plugins;

import pexit.Length;
import pexit.Main;
import pexit.pex.AnyOut;

/** Sends a message to a peer for a sync. */
public class SyncMessageSender extends SyncTask {
	private AnyOut ao;
	/*
	@param peer The peer machine
	@param ao The message to send
	@param parent The owner of the message
	@param agent_id The agent on the peer machine
	@param localMachineName The name of the local machine
	*/
	public SyncMessageSender(
			Object[] peer, AnyOut ao, SyncZones parent,
		int agent_id, String localMachineName) {
		this.ao = ao;
		init(parent, agent_id, localMachineName, peer);
	}
	/** Sends the message (does not wait for a return message) */
	protected void doTask() {
		Main.pex.send(
			peer,
			(String) null,
			ao,
			14,
			(Length[]) null,
			0);
		// The send does not wait for a reply, so the task finishes at once and the next queued
		// task can start.
		done();
	}
	/** Does nothing */
	protected void afterDone() {
	}
	/** Terminates the message if it was somehow blocked */
	public void terminate(boolean startNext) {
		// startNext is ignored; the next task is never started from here.
		finished = true;
		running = false;
		removeSelf();
	}
	}

/*
 * Records one deadlock as an ordered list of groups, each naming the thread that waits, the
 * monitor it waits to lock and the thread holding it. Callers append groups with add and read them
 * back through an unmodifiable view.
 */
package de.galbevo.tda;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Deadlock {

	private final List<DeadlockGroup> _groups = new ArrayList<DeadlockGroup>();

	public List<DeadlockGroup> getGroups() {
		// Read-only wrapper over the live list, so groups added later show through it.
		return Collections.unmodifiableList(_groups);
	}

	public void add(Thread waitingThread, String waitingToLockMonitor, Thread lockingThread) {
		_groups.add(new DeadlockGroup(waitingThread, waitingToLockMonitor, lockingThread));
	}

	public static class DeadlockGroup {
		private final Thread _waitingThread;
		private final String _waitingToLockMonitor;
		private final Thread _lockingThread;

		public DeadlockGroup(Thread waitingThread, String waitingToLockMonitor, Thread lockingThread) {
			_waitingThread = waitingThread;
			_waitingToLockMonitor = waitingToLockMonitor;
			_lockingThread = lockingThread;
		}

		public Thread getWaitingThread() {
			return _waitingThread;
		}

		public String getMonitor() {
			return _waitingToLockMonitor;
		}

		public Thread getLockingThread() {
			return _lockingThread;
		}
	}
}

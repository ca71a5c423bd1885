/*
 * Thread built from a header line and a StackTrace. Its name and state are derived lazily through
 * ThreadUtil and cached, while the lock addresses it holds and waits on are recomputed from the
 * trace on each call.
 */
package de.galbevo.tda;

import java.util.ArrayList;
import java.util.List;

public class ThreadImpl implements Thread {

	private static final String WAITING_TO_LOCK = "- waiting to lock ";
	private static final String WAITING_ON = "- waiting on ";
	private static final String PARKING_TO_WAIT_FOR = "- parking to wait for ";
	private static final String LOCKED = "- locked ";

	private final String _thread;
	private final StackTrace _stackTrace;
	private String _name;
	private State _state;
	private boolean _inDeadlock;

	public ThreadImpl(String thread, StackTrace stackTrace) {
		this(thread, stackTrace, null, null);
	}

	public ThreadImpl(String thread, StackTrace stackTrace, String name, State state) {
		_thread = thread;
		_stackTrace = stackTrace;
		_name = name;
		_state = state;
	}

	public String getThread() {
		return _thread;
	}

	public String getName() {
		// Derived from the header only once; a name passed to the constructor is kept as given.
		if (_name == null) {
			_name = ThreadUtil.extractThreadName(getThread());
		}
		return _name;
	}

	public StackTrace getStackTrace() {
		return _stackTrace;
	}

	/**
	 * Collects addresses from "- locked <...>" lines in trace order without duplicates; e.g. two
	 * lines locking <0x1> give [0x1].
	 */
	public List<String> getLocked() {
		List<String> result = new ArrayList<String>();
		for (String line : getStackTrace()) {
			line = line.trim();
			if (line.startsWith(LOCKED)) {
				String objectId = getAddress(line);
				if (!result.contains(objectId)) {
					result.add(objectId);
				}
			}
		}
		return result;
	}

	public boolean isLocked() {
		return !getLocked().isEmpty();
	}

	public List<String> getWaiting() {
		List<String> result = new ArrayList<String>();
		for (String line : getStackTrace()) {
			line = line.trim();
			// Counts "waiting to lock", "waiting on" and "parking" lines, and unlike getLocked it
			// keeps repeated addresses.
			if (line.startsWith(WAITING_TO_LOCK) || line.startsWith(WAITING_ON) || line.startsWith(PARKING_TO_WAIT_FOR)) {
				result.add(getAddress(line));
			}
		}
		return result;
	}

	public boolean isWaiting() {
		return !getWaiting().isEmpty();
	}

	public boolean inDeadlock() {
		return _inDeadlock;
	}

	public void setInDeadlock(boolean inDeadlock) {
		_inDeadlock = inDeadlock;
	}

	public State getState() {
		if (_state == null) {
			_state = ThreadUtil.extractState(this);
		}
		return _state;
	}

	private String getAddress(String line) {
		// Takes the text between the first < and the first >, or between &lt; and &gt; for
		// HTML-escaped lines; e.g. "- locked <0x1a2b> (a Foo)" gives 0x1a2b.
		if (line.indexOf("<") != -1) {
			return line.substring(line.indexOf("<") + 1, line.indexOf(">"));
		}
		return line.substring(line.indexOf("&lt;") + "&lt;".length(), line.indexOf("&gt;"));
	}
}

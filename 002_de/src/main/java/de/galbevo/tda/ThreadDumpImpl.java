/*
 * Mutable ThreadDump filled by setters during parsing. The thread and deadlock setters copy into
 * lists owned by this object, and the version is found lazily from thread names and cached until
 * the thread list changes.
 */
package de.galbevo.tda;

import de.galbevo.common.VersionInfo;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThreadDumpImpl implements ThreadDump {
	/**
	 * Matches a thread name that begins with the VersionInfo prefix followed by a version; group 1
	 * is the whole version text handed to FsVersion.
	 */
	private static final Pattern FS_VERSION_PATTERN = Pattern.compile(VersionInfo.getVersionInfoPrefix() + "(" + FsVersion.PATTERN.pattern() + ").*");

	private String _headline;
	private FsVersion _fsVersion;
	private LinkedList<Thread> _threads;
	private LinkedList<Deadlock> _deadlocks;
	private HeapInformation _heapInformation;
	private String _raw;
	/**
	 * Stops a failed search from running again on every call while _fsVersion stays null.
	 */
	private boolean _fsVersionSearched;

	public ThreadDumpImpl() {
		_threads = new LinkedList<Thread>();
		_deadlocks = new LinkedList<Deadlock>();
	}

	@Override
	public String getHeadline() {
		return _headline;
	}

	public void setHeadline(String headline) {
		_headline = headline;
	}

	@Override
	public FsVersion getFsVersion() {
		// The first thread whose name matches wins; if none matches, null is cached as the answer.
		if (_fsVersion == null && !_fsVersionSearched) {
			for (Thread thread : getThreads()) {
				Matcher matcher = FS_VERSION_PATTERN.matcher(thread.getName());
				if (matcher.matches()) {
					_fsVersion = FsVersion.fromString(matcher.group(1));
					break;
				}
			}
			_fsVersionSearched = true;
		}
		return _fsVersion;
	}

	@Override
	public List<Thread> getThreads() {
		return _threads;
	}

	public void setThreads(List<Thread> threads) {
		// Clearing both fields makes the next getFsVersion call search the new threads.
		_fsVersionSearched = false;
		_fsVersion = null;
		_threads.clear();
		_threads.addAll(threads);
	}

	public void addThread(Thread thread) {
		_fsVersionSearched = false;
		_fsVersion = null;
		_threads.add(thread);
	}

	@Override
	public List<Deadlock> getDeadlocks() {
		return _deadlocks;
	}

	public void setDeadlocks(List<Deadlock> deadlocks) {
		_deadlocks.clear();
		_deadlocks.addAll(deadlocks);
	}

	@Override
	public HeapInformation getHeapInformation() {
		return _heapInformation;
	}

	public void setHeapInformation(HeapInformation heapInformation) {
		_heapInformation = heapInformation;
	}

	@Override
	public String getRaw() {
		return _raw;
	}

	public void setRaw(String raw) {
		_raw = raw;
	}

	@Override
	public Iterator<Thread> iterator() {
		return getThreads().iterator();
	}
}

/*
 * Analyzer that stores the thread dump list it is given and keeps that list reference rather than
 * copying it.
 */
package de.galbevo.tda;

import java.util.Date;
import java.util.List;

public class DefaultAnalyzerImpl extends AbstractAnalyzerImpl {
	private final List<ThreadDump> _threadDumps;

	public DefaultAnalyzerImpl(List<ThreadDump> threadDumps) {
		// Uses id -1, no comment and the current time as the capture time.
		this(-1, null, new Date(System.currentTimeMillis()), threadDumps);
	}

	public DefaultAnalyzerImpl(long id, String comment, Date time, List<ThreadDump> threadDumps) {
		this(id, comment, time, threadDumps, null);
	}

	public DefaultAnalyzerImpl(long id, String comment, Date time, List<ThreadDump> threadDumps, FsVersion fsVersion) {
		super(id, comment, time, fsVersion);
		_threadDumps = threadDumps;
	}

	@Override
	public List<ThreadDump> getThreadDumps() {
		return _threadDumps;
	}
}

/*
 * One dump: headline, threads, deadlocks, heap section, raw text and version; iterating yields its
 * threads.
 */
package de.galbevo.tda;

import java.util.List;

public interface ThreadDump extends Iterable<Thread> {
	String getHeadline();

	FsVersion getFsVersion();

	List<Thread> getThreads();

	List<Deadlock> getDeadlocks();

	HeapInformation getHeapInformation();

	String getRaw();
}

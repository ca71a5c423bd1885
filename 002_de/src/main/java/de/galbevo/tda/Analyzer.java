/*
 * Read view of one analysis: its id, comment, time, version and thread dumps.
 */
package de.galbevo.tda;

import java.util.Date;
import java.util.List;

public interface Analyzer {
	long getId();

	String getComment();

	Date getTime();

	FsVersion getFsVersion();

	List<ThreadDump> getThreadDumps();

	boolean containsRawDumps();
}

/*
 * Schedule task settings for reporting: a long maximum compaction runtime and a
 * CompactionStorage.CompactionInformation value, each exposed as a setter and getter pair.
 */
package de.galbevo.firstspirit.access.schedule;

import de.galbevo.firstspirit.report.CompactionStorage;

public interface ReportingTask extends ScheduleTask {

	void setMaxCompactionRuntime(long _maxCompactionRuntime);

	long getMaxCompactionRuntime();

	void setCompactionInformation(CompactionStorage.CompactionInformation _compactionInformation);

	CompactionStorage.CompactionInformation getCompactionInformation();

}

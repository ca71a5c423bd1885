/*
 * Read access to one project's usage figures (dates, recent user ids, session peak, disk bytes)
 * plus a reset of them.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import java.util.Date;
import java.util.List;

public interface ProjectStatistic {
	long getProjectId();

	Date getLastModified();

	Date getLastReleased();

	Date getLastAccessed();

	Date getStatisticStartTime();

	void resetStatisticInfo();

	List<Long> getLastUsers();

	long getMaxSessions();

	Date getCreationDate();
	long getHDDBytes();
}

/*
 * Gives a statistics view of one project over a ProjectStatisticDTO plus a RepositoryManager. Most
 * getters return the DTO's stored values unchanged. getLastModified first asks the repository for
 * the latest revision time and falls back to the stored date. getStatisticStartTime falls back to
 * the creation date.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.storage.RevisionImpl;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class NewProjectStatisticImpl implements ProjectStatistic {

	private final ProjectStatisticDTO _dto;
	/**
	 * Used only by getLastModified to look up the project's latest revision.
	 */
	private final RepositoryManager _manager;



	public NewProjectStatisticImpl( ProjectStatisticDTO dto, RepositoryManager manager ) {
		_dto = dto;
		_manager = manager;
	}


	private ProjectStatisticDTO getDto() {
		return _dto;
	}


	public Date getCreationDate() {
		return getDto().getCreationDate();
	}


	public long getHDDBytes() {
		return getDto().getHDDBytes();
	}


	public Date getLastAccessed() {
		return getDto().getLastAccessed();
	}


	public Date getLastModified() {
		try {
			// A null revision, as well as an IOException, falls through to the date stored in the
			// DTO.
			final RevisionImpl latestRevision = _manager.getLatestRevisionIfRepositoryIsOpen( getDto().getProjectId() );
			if ( latestRevision != null ) {
				// The revision time is passed to Date(long), so it is treated as milliseconds
				// since the epoch.
				return new Date( latestRevision.getCommitOrCreationTime() );
			}
		}
		catch ( IOException e ) {
			// The error is logged and not rethrown, so callers still receive the stored date.
			Logging.logError( "unable to get latest project revision - " + e, e, NewProjectStatisticImpl.class );
		}
		return getDto().getLastModified();
	}


	public Date getLastReleased() {
		return getDto().getLastReleased();
	}


	public List<Long> getLastUsers() {
		return getDto().getLastUsers();
	}


	public long getMaxSessions() {
		return getDto().getMaxSessions();
	}


	public long getProjectId() {
		return getDto().getProjectId();
	}


	public Date getStatisticStartTime() {
		final Date startTime = getDto().getStatisticStartTime();
		if ( startTime == null ) {
			// no start time stored -> fall back to the project creation date
			return getCreationDate();
		}
		return startTime;
	}


	public void resetStatisticInfo() {
		// This wrapper holds no statistic values of its own, so later getters see whatever the DTO
		// holds after the reset.
		getDto().resetStatisticInfo();
	}

}

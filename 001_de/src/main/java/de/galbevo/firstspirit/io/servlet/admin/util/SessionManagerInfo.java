package de.galbevo.firstspirit.io.servlet.admin.util;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.server.sessionmanagement.Session;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A SessionManagerInfo object collects and prepares session counts per project.
 */
public class SessionManagerInfo implements Serializable 
{
	/** Maps a project ID to the number of its sessions of type CHILD. */
	private Map<Long, Integer> _projectSessionCounts;
	
	/** Maps a project ID to the number of its non-dummy sessions. */
	private Map<Long, Integer> _userSessionCounts;
	
	private final static long serialVersionUID = 2112347641161882429L;
	
	/**
	 * Creates a new object collecting session counts per project.
	 * @param sessionManager A SessionManager.
	 * @param projects A List of Project objects.
	 */
	public SessionManagerInfo(SessionManager sessionManager, List<Project> projects) {	
		// The maps must exist and contain every project before counting, because sessions of
		// unlisted projects are skipped.
		initCountMaps(projects);
		countSessions(sessionManager);
	}

	private void countSessions(SessionManager sessionManager) {
		List<Session> sessions = sessionManager.getSessions();
		for (Session session : sessions) {
			if (session.isBoundToProject()) {
				long id = session.getProjectId();
				// Both maps are filled from the same project list, so both checks pass or fail
				// together.
				if (_projectSessionCounts.containsKey(id) && _userSessionCounts.containsKey(id)) {
					// A CHILD session is counted in both maps, because it is also not DUMMY.
					if (session.getType().equals(Session.Type.CHILD))
						_projectSessionCounts.put(id, _projectSessionCounts.get(id) + 1);
					if (!session.getType().equals(Session.Type.DUMMY))
						_userSessionCounts.put(id, _userSessionCounts.get(id) + 1);
				}
			}
		}
	}

	private void initCountMaps(List<Project> projects) {
		_projectSessionCounts = new HashMap<Long, Integer>();
		_userSessionCounts = new HashMap<Long, Integer>();
		for (Project project : projects) {
			_projectSessionCounts.put(project.getId(), 0);
			_userSessionCounts.put(project.getId(), 0);
		}
	}
	
	/* getter methods */
	
	/**
	 * Returns the number of sessions of type CHILD for this project.
	 */
	public int getProjectSessionCount(long projectId) {
		// Unboxing throws for a project ID that was not in the constructor's project list.
		return _projectSessionCounts.get(projectId);
	}
	
	/**
	 * Returns the number of non-dummy sessions for this project.
	 */
	public int getUserSessionCount(long projectId) {
		// Unboxing throws for a project ID that was not in the constructor's project list.
		return _userSessionCounts.get(projectId);
	}

}

package de.galbevo.firstspirit.server.sessionmanagement;

import de.galbevo.common.ApiDoc;

import javax.management.openmbean.CompositeData;

/**
 * JMX Bean for session counting.
 *
 * A single Session counters is kept per user/project. Filter configuration
 * allows to exclude users or groups from counting.
 */
@ApiDoc(comment = "Filtered counter for sessions - global, separated by session type, user or project", since = "5.2.902")
public interface FilteredSessionMBean
{
	/**
	 * The JMX bean name.
	 */
	String JMX_NAME = "de.galbevo.firstspirit.manager:type=SessionManager,name=SessionCounter";

	/**
	 * @return Count of sessions on this FirstSpirit server.
	 */
	@ApiDoc(comment = "Get count of sessions on this FirstSpirit server", since = "5.2.902")
	long getSessionCount();

	/**
	 * @return Count of sessions subject to licence limitations on this FirstSpirit server.
	 */
	@ApiDoc(comment = "Get count of sessions subject to licence limitations on this FirstSpirit server", since = "5.2.902")
	long getLicenseSessionCount();

	/**
	 * @return Count of existing project sessions on this FirstSpirit server.
	 */
	@ApiDoc(comment = "Get count of existing project sessions on this FirstSpirit server", since = "5.2.902")
	int getProjectSessionCount();

	/**
	 * @return Per-Project session counters.
	 */
	@ApiDoc(comment = "Get counter data for existing project sessions on this FirstSpirit server", since = "5.2.902")
	CompositeData[] getProjectSessions();

	/**
	 * @return Count of existing user sessions on this FirstSpirit server.
	 */
	@ApiDoc(comment = "Get count of existing user sessions on this FirstSpirit server", since = "5.2.902")
	int getUserSessionsCount();

	/**
	 * @return Per-User session counters.
	 */
	@ApiDoc(comment = "Get counter data for existing user sessions on this FirstSpirit server", since = "5.2.902")
	CompositeData[] getUserSessions();

	/**
	 * Set list of <em>excluded</em> user logins of users which should not be considered for session counting.
	 *
	 * @param users The list of user logins as comma separated string.
	 */
	@ApiDoc(comment = "Set list of of user logins to exclude from session counting (comma separated)", since = "5.2.902")
	void excludedUsers(java.lang.String users);

	/**
	 * Set list of <em>excluded</em> external group names on group basis which should not be considered for session counting.
	 *
	 * @param groups The list of group names as comma separated string.
	 */
	@ApiDoc(comment = "Set list of of external group names to exclude from session counting (comma separated)", since = "5.2.902")
	void excludedGroups(java.lang.String groups);
}

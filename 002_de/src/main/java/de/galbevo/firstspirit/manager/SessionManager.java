package de.galbevo.firstspirit.manager;

import de.galbevo.common.Authorize;
import de.galbevo.common.NotAuthorized;
import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.access.InvalidSessionException;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.common.ServiceStoppedException;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;
import de.galbevo.firstspirit.server.communication.notification.MaintenanceMessage;
import de.galbevo.firstspirit.server.io.Execution;
import de.galbevo.firstspirit.server.io.ExecutionStrategy;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.sessionmanagement.InvalidTemporaryPropertyException;
import de.galbevo.firstspirit.server.sessionmanagement.InvalidTicketException;
import de.galbevo.firstspirit.server.sessionmanagement.MaintenanceInfo;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.usermanagement.InvalidUserException;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;

@PublicManager
public interface SessionManager {

	static final String NAME = "SessionManager";
	
	/**
	 * 20 minutes, expressed in milliseconds (1,200,000).
	 */
	static final long DEFAULT_SESSION_TIMEOUT = TimeUnit.MINUTES.toMillis( 20 );
	/**
	 * 5 minutes, expressed in milliseconds (300,000).
	 */
	static final long TICKET_TIMEOUT = TimeUnit.MINUTES.toMillis( 5 );
	/**
	 * 5 minutes in milliseconds. This is the window after which an unread temporary property
	 * causes a logged warning.
	 */
	static final long TEMPORARY_PROPERTY_TIMEOUT = TimeUnit.MINUTES.toMillis( 5 );
	static final String MAINTENANCE_FILE_NAME = "maintenance.xml";

	/**
	 * invalid session id, is returned for example by login, if the session file does not exist
	 */
	static final long INVALID_SESSION = -1;

	/**
	 * retruns the number of sessions in the initial state.
	 * This may be the number of users logged in to this application
	 *
	 * @return the number of logged in users
	 */
	int getUserSessionCount( final long userId );

	/**
	 * Returns the number of sessions.
	 *
	 * @param projectId the id of the project, where want to count the sessions, -1 for all projects
	 * @return the number of sessions matching the given criteria
	 */
	int getUserSessionCount( final long userId, final long projectId );

	/**
	 * returns a list of active sessions
	 *
	 * @return a list of active sessions
	 */
	List<Session> getSessions();

	/**
	 * Performs the login for the user
	 *
	 * @param projectmanagerProperties the properties to login with
	 * @return the session id for the logged in user
	 */
	@Authorize
	@NotAuthorized
	long login( final String userName, final Map projectmanagerProperties ) throws MaximumNumberOfSessionsExceededException,
			AuthenticationException;

	/**
	 * Alternative method for logging on to the server.
	 *
	 * @param projectmanagerProperties Hashtable for example that contains the system properties
	 * @param type
	 */
	@Authorize
	@NotAuthorized
	long login( final String userName, final Map projectmanagerProperties,
				final String type ) throws MaximumNumberOfSessionsExceededException, AuthenticationException;

	/**
	 * Logon user via JAAS.
	 *
	 * @param subject JAAS Subject
	 * @return the new session id
	 * @throws AuthenticationException
	 * @see java.security.PrivilegedAction
	 */
	@Authorize
	@NotAuthorized
	long login( final Subject subject, Session.Type type ) throws AuthenticationException, MaximumNumberOfSessionsExceededException;

	/**
	 * Alternative login with a specified type-string instead of Type.Client.
	 */
	@Authorize
	@NotAuthorized
	long login( final Subject subject, Session.Type type,
				final String info ) throws AuthenticationException, MaximumNumberOfSessionsExceededException;

	/**
	 * This login is an alternative to the LoginModule.
	 * Instead of username/password this kind of login uses the Subject provided by WebSuccessCallbackHandler.
	 * <p/>
	 * The returned session could be used from a web application.
	 *
	 * @param userDTO the only principal representing the user to be logged in
	 * @return the session id for the just created session
	 * @throws de.galbevo.firstspirit.server.authentication.AuthenticationException
	 *          if authentication failed
	 * @throws de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException
	 *          if license restrictions do not allow for a new session
	 * @see de.galbevo.firstspirit.client.login.WebSuccessCallbackHandler
	 */
	long login( final UserDTO userDTO ) throws MaximumNumberOfSessionsExceededException, AuthenticationException;

	/**
	 * Logs on the supplied userDTO as a type of session and with a GUID as info.
	 * See {@link SessionManager#login(UserDTO)} for further details.
	 */
	long login( final UserDTO userDTO, Session.Type type, final String info )
			throws MaximumNumberOfSessionsExceededException, AuthenticationException;

	/**
	 * Log off the user from the server. Note that there are no assertions made if this session belongs
	 * to a particular user! Everyone may log himself off the server, anytime!
	 *
	 * @param sessionId session id of the session to log out
	 */
	void logout( long sessionId );

	/**
	 * log off the supplied user, and the given session
	 *
	 * @param userDTO   user to log off
	 * @param sessionId session id of session to log off
	 * @throws de.galbevo.firstspirit.common.ServiceStoppedException
	 *          while server shutdown
	 */
	void logout( final UserDTO userDTO, final Long sessionId ) throws ServiceStoppedException;

	/**
	 * logs off the supplied user, and the given session
	 *
	 * @param fullUserName username of user to log off
	 * @param sessionId    session id of session to log off
	 * @throws de.galbevo.firstspirit.server.usermanagement.InvalidUserException
	 *          if the username is null or no user was found with the given username
	 * @throws de.galbevo.firstspirit.common.ServiceStoppedException
	 *          while server shutdown
	 */
	void logout( final String fullUserName, final Long sessionId ) throws InvalidUserException, ServiceStoppedException;

	/**
	 * requests the binding of this session to the supplied project id.
	 * Be aware, that from this point onwards, the user will have the exclusive
	 * access to the given project; there can only be one user having
	 * a particular project bound
	 *
	 * @param projectId project id of project to exclusively bind to session
	 */
	void requestProjectBind( long sessionId, long projectId ) throws CMSException;

	/**
	 * remove the project binding of the given session
	 *
	 * @param sessionId id of session for which the project binding should be removed
	 */
	void unbindSession( long sessionId ) throws CMSException;

	/**
	 * returns the bound project for the session given by session id, or null
	 *
	 * @param sessionId id of session for which the project should be returned
	 * @return the ProjectDTO bound to the session
	 */
	ProjectDTO getProject( long sessionId ) throws InvalidSessionException;

	/**
	 * returns a list of all active session ids for a particular user
	 *
	 * @param userDTO the user for which to get a list if sessions
	 * @return a list of active sessions
	 */
	List<Long> getSessionIDs( final UserDTO userDTO );

	/**
	 * returns the user id to which a particular session belongs to
	 *
	 * @param sessionId id of session
	 * @return user id belonging to the given session id
	 */
	long getUserID( long sessionId ) throws InvalidSessionException;

	/**
	 * Checks the session id if the session still exists.
	 * Throws a InvalidSessionException if the session never existed or if it has been destroyed.
	 *
	 * @param sessionID session id to verify
	 * @throws de.galbevo.firstspirit.access.InvalidSessionException
	 *          if the session is not valid
	 */
	void checkSessionID( long sessionID ) throws InvalidSessionException;

    /**
     * Links a second session to a first session.
	 * This is necessary for the communication between clients, otherwise the right session wouldn't be found on the server-side.
     *
     * @param sessionId the session id to be linked to the second one
     * @param otherSessionId other session id to be linked to
     */
    void linkSessions(Long sessionId, Long otherSessionId);


    /**
	 * Sets the type of a specific session.
	 *
	 * @param sessionId the session id
     * @param type the new session type
     */
	void setType( Long sessionId, Session.Type type );


    /**
	 * Creates a dummy session.
	 *
	 * @param project the project, to which the dummy session should be attached
     * @param info additional information about this login aka session
     * @return the session id of the dummy session
     */
	Long getDummySession( ProjectDTO project, String info );

	/**
	 * Closes a dummy session created via {@link #getDummySession(ProjectDTO, String)}.
	 *
	 * @param sessionId the dummy session id
	 */
	void closeDummySession( Long sessionId );

	/**
	 * if a session does not time out, it may be refreshed to reset the
	 * TTL value using this mechanism.
	 *
	 * @param sessionID the session id
	 */
	@Execution( ExecutionStrategy.PRIORITIZED )
	void refreshSession( long sessionID ) throws InvalidSessionException;

	/**
	 * Returns the server session object for the given session id.
	 *
	 * @param sessionId the session id to get the session object for
	 * @return the server based session object
	 */
	Session getSession( long sessionId );

	/**
	 * Returns the number of users currently logged in.
	 *
	 * @return number of logged on users
	 */
	int getActiveUsers();

	/**
	 * Returns the number of projects with logged in Users.
	 * @return the number of projects, which have at least on logged in user.
	 */
	int getActiveProjects();

	/**
	 * Creates a ticket for the specified session. This can be used to attach
	 * another {@link de.galbevo.common.tools.Service} to this server session,
	 * e.g. when working with Portlets or a Preview.
	 *
	 * @param sessionId
	 * @param dbBind
	 * @param forceNew
	 * @throws InvalidSessionException
	 */
	String createTicket( long sessionId, boolean dbBind, boolean forceNew ) throws InvalidSessionException;

	/**
	 * Retrieves the session data for a previously created ticket and optionally
	 * the corresponding data connection binding.
	 *
	 * @param ticketId
	 * @param withConnection
	 * @return
	 * @throws InvalidTicketException
	 */
	TicketInfo validateTicket( String ticketId, boolean withConnection ) throws InvalidTicketException;

	/**
	 * Removes a ticket explicitly.
	 *
	 * @param ticketId
	 */
	void removeTicket( String ticketId );

	/**
	 * Returns the currently available session count from the one specified in the
	 * license, which means even no sessions are currently alive, a lack of data results smaller
	 * than 1 from this method, e.g. -5.
	 *
	 * @return
	 */
	int getLicenseMaxSessions();

	/**
	 * Serializes a temporary property value and returns its key. After it has
	 * been retrieved one single time, the property will be removed automatically,
	 * using the removeTemporaryProperty method.
	 * - If the property is not retrieved within {@link #TEMPORARY_PROPERTY_TIMEOUT}
	 * a warning is logged to the server log.
	 * - If the property could not be found, a warning is logged to the server log.
	 * - If the property could not be serialized due to a data corruption,
	 * a warning is logged to the server log.
	 *
	 * @param value
	 * @return
	 * @see InvalidTemporaryPropertyException
	 * @see #TEMPORARY_PROPERTY_TIMEOUT
	 */
	String addTemporaryProperty( Object value );

	/**
	 * Deserializes a previously added temporary property based on its key.
	 *
	 * @param key
	 * @return
	 * @throws InvalidTemporaryPropertyException if the property could not be
	 *                                           found or deserialized properly.
	 * @see #addTemporaryProperty(Object)
	 * @see #TEMPORARY_PROPERTY_TIMEOUT
	 */
	Object removeTemporaryProperty( String key ) throws InvalidTemporaryPropertyException;

	/**
	 * Returns true if there has been any live session related to the given project id or false if there has never been one.
	 *
	 * @param projectId the id of the project to check
	 */
	public boolean hasSessions( final long projectId );

	/**
	 * Creates a new instance of MaintenanceInfo, which either for the server (projectId = -1) or for a specific project (projectId > 0).
	 *
	 * @param projectId the id of the project for which a new MaintenanceInfo will be created to be saved
	 * @return the newly created MaintenanceInfo object
	 */
	public MaintenanceInfo createMaintenance( final long projectId );

	/**
	 * Updates the MaintenanceInfo. Updates only if an entry with the given id already exists and an update is necessary or the projectId is supported by the given MaintenanceInfo bean.
	 *
	 * @param maintenanceInfo the bean with which the entry with his given id will be overwritten
	 */
	public void updateMaintenance( final MaintenanceInfo maintenanceInfo );

	/**
	 * If the maintenance with the given id is not yet inactive it will be made inactive and a synchronization will be initialized.
	 *
	 * @param projectId the id of the project whose maintenance should be stopped
	 * @return <code>true</code> if a state change and an synchronisation have been introduced, otherwise <code>false</code>
	 */
	public boolean stopMaintenance( final long projectId );

	/**
	 * Returns a list of all MaintenanceInfo beans.
	 *
	 * @return a List of all currently stored MaintenanceInfo objects
	 */
	public List<MaintenanceInfo> getMaintenanceInfos();

	/**
	 * Returns the maintenance info relevant for task creation in the given project.
	 *
	 * @param projectId the id of the project to check
	 */
	public MaintenanceInfo isTaskCreationInactive( final long projectId );

	/**
	 * Returns a preloadable maintenance info object, for the get maintenance module action.
	 *
	 * @return the current maintenance info for the client representation
	 */
	@NotAuthorized
	public MaintenanceMessage getPublicMaintenanceMessage();

	/**
	 * Callable without authorization. It reports whether the given codebase key is accepted.
	 */
	@NotAuthorized
	public boolean validateJnlpCodebaseKey( final String codebaseKey );

	/**
	 * Holds the data belonging to a ticket.
	 */
	public interface TicketInfo extends Serializable {
		/**
		 * The session the ticket was created for.
		 */
		long getSessionId();

		/**
		 * The owner of that session.
		 */
		long getUserId();
	}
}

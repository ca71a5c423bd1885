package de.galbevo.firstspirit.server.sessionmanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.access.InvalidSessionException;
import de.galbevo.firstspirit.access.auth.FSParentSessionPrincipal;
import de.galbevo.firstspirit.access.auth.FSSessionTypePrincipal;
import de.galbevo.firstspirit.access.auth.FSUserPrincipal;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.common.ServiceStoppedException;
import de.galbevo.firstspirit.manager.AuthenticationManager;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.MessageManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.authentication.AuthLoginContext;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;
import de.galbevo.firstspirit.server.authentication.AuthenticationUtil;
import de.galbevo.firstspirit.server.authentication.MapCallbackHandler;
import de.galbevo.firstspirit.server.communication.notification.MaintenanceMessage;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.MaintenanceEvent;
import de.galbevo.firstspirit.server.event.MaintenanceEventImpl;
import de.galbevo.firstspirit.server.event.SessionEvent;
import de.galbevo.firstspirit.server.event.SessionEventImpl;
import de.galbevo.firstspirit.server.event.TypeEventFilter;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.usermanagement.InvalidUserException;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

/**
 * The server's session manager: login and sessions, tickets, temporary properties and maintenance mode.
 * The number of sessions subject to the licence is limited by {@link #maxSessions}, set from the licence.
 */
public class SessionManagerImpl extends AbstractManager implements SessionManager {

  private static final Class<?> LOGGER = SessionManagerImpl.class;

  private static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=SessionManager";

  /** period of the housekeeping task (session timeout, tickets, temporary properties, maintenance) */
  private static final long CHECK_PERIOD = TimeUnit.SECONDS.toMillis(10);

  /**
   * maximum number of sessions subject to the licence (0 = unlimited), set from the licence.
   */
  public static volatile int maxSessions;

  private final Map<Long, Session> _sessions = new ConcurrentHashMap<>();
  private final Map<String, Ticket> _tickets = new ConcurrentHashMap<>();
  private final Map<String, TemporaryProperty> _temporaryProperties = new ConcurrentHashMap<>();
  private final Map<Long, MaintenanceInfo> _maintenances = new ConcurrentHashMap<>();
  /**
   * Starts at the current time and hands out both session and maintenance ids. loadMaintenances
   * raises it to the highest restored id, so new ids stay above stored ones.
   */
  private final AtomicLong _nextId = new AtomicLong(System.currentTimeMillis());
  private final SecureRandom _random = new SecureRandom();
  private FilteredSessionMBeanImpl _filteredSessionMBean;
  private ScheduledFuture<?> _checkTask;

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public Class<?> getManagerInterface() {
    return SessionManager.class;
  }

  @Override
  public void startManager() {
    if (maxSessions > 0) {
      Logging.logInfo("limited to " + maxSessions + " sessions", SessionManager.class);
    }
    _filteredSessionMBean = new FilteredSessionMBeanImpl(getHost());
    getManager(EventManager.class).addEventListener(new TypeEventFilter<SessionEvent>(Event.EventType.SESSION), _filteredSessionMBean);
    registerMBean(FilteredSessionMBean.JMX_NAME, _filteredSessionMBean);
    registerMBean(JMX_NAME, ManagerMBean.class, new Manager());
    // Stored maintenances are loaded before the first check, so their due events fire in that
    // first run.
    loadMaintenances();
    // The first run is one period after start, and then every ten seconds.
    _checkTask = getManager(ExecutionManager.class).scheduleAtFixedRate(this::check, "SessionManager.check", CHECK_PERIOD, CHECK_PERIOD);
    super.startManager();
  }

  @Override
  public void stopManager() {
    if (_checkTask != null) {
      // A running check is allowed to finish. Maintenances stay in memory and on disk, but
      // sessions, tickets and temporary properties are dropped.
      _checkTask.cancel(false);
      _checkTask = null;
    }
    unRegisterMBean(JMX_NAME);
    unRegisterMBean(FilteredSessionMBean.JMX_NAME);
    if (_filteredSessionMBean != null) {
      getManager(EventManager.class).removeEventListener(_filteredSessionMBean);
      _filteredSessionMBean = null;
    }
    _sessions.clear();
    _tickets.clear();
    _temporaryProperties.clear();
    super.stopManager();
  }

  // --- sessions ---

  @Override
  public int getUserSessionCount(final long userId) {
    return getUserSessionCount(userId, -1);
  }

  @Override
  public int getUserSessionCount(final long userId, final long projectId) {
    int count = 0;
    for (final Session session : _sessions.values()) {
      // A projectId of -1 counts the user's sessions in every project.
      if (session.getUser().getId() == userId && (projectId == -1 || session.getProjectId() == projectId)) {
        count++;
      }
    }
    return count;
  }

  @Override
  public List<Session> getSessions() {
    return new ArrayList<>(_sessions.values());
  }

  @Override
  public long login(final String userName, final Map projectmanagerProperties) throws MaximumNumberOfSessionsExceededException, AuthenticationException {
    return login(userName, projectmanagerProperties, ConnectionManager.AUTH_DEFAULT);
  }

  @Override
  @SuppressWarnings("unchecked")
  public long login(final String userName, final Map projectmanagerProperties, final String type) throws MaximumNumberOfSessionsExceededException, AuthenticationException {
    // The caller's map is copied, never modified. "login" is added only when the caller didn't set
    // it.
    final Map<Object, Object> params = projectmanagerProperties != null ? new HashMap<>(projectmanagerProperties) : new HashMap<>();
    params.putIfAbsent("login", userName);
    AuthLoginContext context = null;
    try {
      // A null type falls back to the default authentication, and the context is closed on every
      // path.
      final String loginModule = AuthenticationUtil.getMappedLoginModule(getHost(), type != null ? type : ConnectionManager.AUTH_DEFAULT);
      context = getManager(AuthenticationManager.class).createLoginContext(loginModule, new MapCallbackHandler(params));
      context.login();
      return login(context.getSubject(), Session.Type.MAIN);
    } catch (final LoginException e) {
      throw new AuthenticationException("Login failed: " + e.getMessage(), e);
    } finally {
      IoUtil.safeClose(context);
    }
  }

  @Override
  public long login(final Subject subject, final Session.Type type) throws AuthenticationException, MaximumNumberOfSessionsExceededException {
    return login(subject, type, null);
  }

  @Override
  public long login(final Subject subject, final Session.Type type, final String info) throws AuthenticationException, MaximumNumberOfSessionsExceededException {
    // A null subject leads to the AuthenticationException below, before the subject's principals
    // are read.
    final FSUserPrincipal principal = subject != null ? FSUserPrincipal.from(subject) : null;
    // a principal may carry the login name only
    final UserDTO user = principal == null ? null
        : principal.getUser() != null ? principal.getUser() : getManager(UserManager.class).getUserByLoginName(principal.getName());
    if (user == null) {
      throw new AuthenticationException("no user in subject");
    }
    Session.Type sessionType = type;
    final Set<FSSessionTypePrincipal> typePrincipals = subject.getPrincipals(FSSessionTypePrincipal.class);
    // A session-type principal in the subject overrides the type passed in.
    if (!typePrincipals.isEmpty()) {
      sessionType = typePrincipals.iterator().next().getType();
    }
    final long sessionId = login(user, sessionType, info);
    final Set<FSParentSessionPrincipal> parents = subject.getPrincipals(FSParentSessionPrincipal.class);
    // Only the first parent principal is used, and it makes the new session its child.
    if (!parents.isEmpty()) {
      linkSessions(parents.iterator().next().getParentSessionId(), sessionId);
    }
    return sessionId;
  }

  @Override
  public long login(final UserDTO userDTO) throws MaximumNumberOfSessionsExceededException, AuthenticationException {
    return login(userDTO, Session.Type.WEB, null);
  }

  @Override
  public long login(final UserDTO userDTO, final Session.Type type, final String info) throws MaximumNumberOfSessionsExceededException, AuthenticationException {
    // the user is taken from the user manager, not from the caller
    final UserDTO user = userDTO != null ? getManager(UserManager.class).getUserByID(userDTO.getId()) : null;
    if (user == null) {
      throw new AuthenticationException("unknown user" + (userDTO != null ? ": " + userDTO.getLoginName() : ""));
    }
    return createSession(user, null, type != null ? type : Session.Type.MAIN, info).getID();
  }

  private Session createSession(final UserDTO user, final ProjectDTO project, final Session.Type type, final String info)
      throws MaximumNumberOfSessionsExceededException {
    final long now = System.currentTimeMillis();
    for (final MaintenanceInfo maintenance : _maintenances.values()) {
      if (maintenance.getProjectIds().isEmpty() && maintenance.isSessionCreationInactive(now) && type != Session.Type.DUMMY
          && !maintenance.isUserAllowed(user, -1, getManager(ProjectManager.class), true)) {
        throw new MaintenanceModeException(maintenance);
      }
    }
    final Session session;
    // The count and the insert share one lock, so two logins can't both pass at the limit. With a
    // limit of 5 and 5 counted sessions, the next counted login is refused.
    synchronized (_sessions) {
      final int limit = maxSessions;
      if (limit > 0 && Session.LICENCE_TYPES.contains(type) && getLicenseSessionCount() >= limit) {
        Logging.logWarning("maximum number of sessions (" + limit + ") exceeded, login of '" + user.getLoginName() + "' refused", LOGGER);
        throw new MaximumNumberOfSessionsExceededException(limit);
      }
      session = new Session(user, project, _nextId.incrementAndGet(), type, info);
      _sessions.put(session.getID(), session);
    }
    if (Logging.isDebugEnabled(LOGGER)) {
      Logging.logDebug("session " + session.getID() + " (" + type + ") created for '" + user.getLoginName() + '\'', LOGGER);
    }
    // Fired outside the lock so listeners don't hold up other logins.
    fireEvent(new SessionEventImpl(SessionEvent.Operation.SESSION_CREATED, session.getProjectId(), session.getID(), type, user.getId()));
    return session;
  }

  /**
   * Counts only types in LICENCE_TYPES. Callers hold the _sessions lock.
   */
  private int getLicenseSessionCount() {
    int count = 0;
    for (final Session session : _sessions.values()) {
      if (Session.LICENCE_TYPES.contains(session.getType())) {
        count++;
      }
    }
    return count;
  }

  @Override
  public void logout(final long sessionId) {
    // Removing first makes a second logout of the same id a no-op and ends recursion through
    // parent links. Its tickets go with the session.
    final Session session = _sessions.remove(sessionId);
    if (session == null) {
      return;
    }
    _tickets.values().removeIf(ticket -> ticket.getSessionId() == sessionId);
    fireEvent(new SessionEventImpl(SessionEvent.Operation.SESSION_REMOVED, session.getProjectId(), sessionId, session.getType(), session.getUser().getId()));
    // child sessions end with their parent
    for (final Session child : getSessions()) {
      if (child.hasParent() && child.getParentId() == sessionId) {
        logout(child.getID());
      }
    }
  }

  @Override
  public void logout(final UserDTO userDTO, final Long sessionId) throws ServiceStoppedException {
    // Only this variant refuses work while the manager is stopped.
    checkStarted();
    if (sessionId != null) {
      final Session session = _sessions.get(sessionId);
      // A given id ends only a session of this user. A null id ends all of the user's sessions.
      if (session != null && session.getUser().getId() == userDTO.getId()) {
        logout(sessionId);
      }
    } else {
      for (final Long id : getSessionIDs(userDTO)) {
        logout(id);
      }
    }
  }

  @Override
  public void logout(final String fullUserName, final Long sessionId) throws InvalidUserException, ServiceStoppedException {
    final UserDTO user = fullUserName != null ? getManager(UserManager.class).getUserByLoginName(fullUserName) : null;
    if (user == null) {
      throw new InvalidUserException("unknown user: " + fullUserName);
    }
    logout(user, sessionId);
  }

  private void checkStarted() throws ServiceStoppedException {
    if (!isStarted()) {
      throw new ServiceStoppedException("SessionManager stopped");
    }
  }

  @Override
  public void requestProjectBind(final long sessionId, final long projectId) throws CMSException {
    final Session session = getValidSession(sessionId);
    // A maintenance on the project that refuses this user blocks the bind.
    final MaintenanceInfo maintenance = getActiveMaintenance(projectId, session.getUser());
    if (maintenance != null) {
      throw new MaintenanceModeException(maintenance);
    }
    session.bindToProject(projectId);
    fireEvent(new SessionEventImpl(SessionEvent.Operation.SESSION_BIND, projectId, sessionId, session.getType(), session.getUser().getId()));
  }

  @Override
  public void unbindSession(final long sessionId) throws CMSException {
    final Session session = getValidSession(sessionId);
    // The unbind event is fired only when a binding existed.
    if (session.isBoundToProject()) {
      final long projectId = session.getProjectId();
      session.unbindFromProject();
      fireEvent(new SessionEventImpl(SessionEvent.Operation.SESSION_UNBIND, projectId, sessionId, session.getType(), session.getUser().getId()));
    }
  }

  @Override
  public ProjectDTO getProject(final long sessionId) throws InvalidSessionException {
    final Session session = getValidSession(sessionId);
    return session.isBoundToProject() ? getManager(ProjectManager.class).getProject(session.getProjectId()) : null;
  }

  @Override
  public List<Long> getSessionIDs(final UserDTO userDTO) {
    final List<Long> result = new ArrayList<>();
    for (final Session session : _sessions.values()) {
      if (session.getUser().getId() == userDTO.getId()) {
        result.add(session.getID());
      }
    }
    return result;
  }

  @Override
  public long getUserID(final long sessionId) throws InvalidSessionException {
    return getValidSession(sessionId).getUser().getId();
  }

  @Override
  public void checkSessionID(final long sessionID) throws InvalidSessionException {
    getValidSession(sessionID);
  }

  private Session getValidSession(final long sessionId) throws InvalidSessionException {
    final Session session = _sessions.get(sessionId);
    if (session == null) {
      throw new InvalidSessionException("invalid session: " + sessionId, sessionId);
    }
    return session;
  }

  @Override
  public void linkSessions(final Long sessionId, final Long otherSessionId) {
    // An unknown child is ignored. The parent id isn't checked against the live sessions.
    final Session other = _sessions.get(otherSessionId);
    if (other != null) {
      other.setParentId(sessionId);
    }
  }

  @Override
  public void setType(final Long sessionId, final Session.Type type) {
    // An unknown session is ignored and keeps no type.
    final Session session = _sessions.get(sessionId);
    if (session != null) {
      synchronized (_sessions) {
        // a session turning into one subject to the licence counts against the limit like a new one
        final int limit = maxSessions;
        if (limit > 0 && Session.LICENCE_TYPES.contains(type) && !Session.LICENCE_TYPES.contains(session.getType())
            && getLicenseSessionCount() >= limit) {
          throw new IllegalStateException("Maximum number of sessions exceeded!");
        }
        session.setType(type);
      }
    }
  }

  @Override
  public Long getDummySession(final ProjectDTO project, final String info) {
    try {
      return createSession(getManager(UserManager.class).getSystemUser(), project, Session.Type.DUMMY, info).getID();
    } catch (final MaximumNumberOfSessionsExceededException e) {
      // dummy sessions are not subject to the licence
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void closeDummySession(final Long sessionId) {
    final Session session = sessionId != null ? _sessions.get(sessionId) : null;
    // Only dummy sessions are closed here; any other id is left alone.
    if (session != null && session.isDummy()) {
      logout(sessionId);
    }
  }

  @Override
  public void refreshSession(final long sessionID) throws InvalidSessionException {
    getValidSession(sessionID).refreshSession();
  }

  @Override
  public Session getSession(final long sessionId) {
    return _sessions.get(sessionId);
  }

  @Override
  public int getActiveUsers() {
    final Set<Long> users = new HashSet<>();
    // Dummy sessions are excluded, and a user with several sessions counts once.
    for (final Session session : _sessions.values()) {
      if (!session.isDummy()) {
        users.add(session.getUser().getId());
      }
    }
    return users.size();
  }

  @Override
  public int getActiveProjects() {
    final Set<Long> projects = new HashSet<>();
    for (final Session session : _sessions.values()) {
      if (!session.isDummy() && session.isBoundToProject()) {
        projects.add(session.getProjectId());
      }
    }
    return projects.size();
  }

  @Override
  public boolean hasSessions(final long projectId) {
    for (final Session session : _sessions.values()) {
      if (!session.isDummy() && session.getProjectId() == projectId) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int getLicenseMaxSessions() {
    return maxSessions;
  }

  // --- tickets ---

  @Override
  public String createTicket(final long sessionId, final boolean dbBind, final boolean forceNew) throws InvalidSessionException {
    final Session session = getValidSession(sessionId);
    // Unless forceNew is set, a live ticket of the same session with the same dbBind is reused.
    if (!forceNew) {
      for (final Map.Entry<String, Ticket> entry : _tickets.entrySet()) {
        final Ticket ticket = entry.getValue();
        if (ticket.getSessionId() == sessionId && ticket._dbBind == dbBind && !ticket.isExpired(System.currentTimeMillis())) {
          return entry.getKey();
        }
      }
    }
    final String ticketId = newKey();
    _tickets.put(ticketId, new Ticket(sessionId, session.getUser().getId(), dbBind));
    return ticketId;
  }

  @Override
  public TicketInfo validateTicket(final String ticketId, final boolean withConnection) throws InvalidTicketException {
    // withConnection consumes the ticket, so it works once. Otherwise the ticket stays until it
    // expires or is removed.
    final Ticket ticket = ticketId != null ? (withConnection ? _tickets.remove(ticketId) : _tickets.get(ticketId)) : null;
    if (ticket == null || ticket.isExpired(System.currentTimeMillis())) {
      throw new InvalidTicketException("invalid ticket: " + ticketId);
    }
    return ticket;
  }

  @Override
  public void removeTicket(final String ticketId) {
    if (ticketId != null) {
      _tickets.remove(ticketId);
    }
  }

  private String newKey() {
    // 130 random bits in base 32 give at most 26 characters, fewer when leading digits are zero.
    return new BigInteger(130, _random).toString(32);
  }

  // --- temporary properties ---

  @Override
  public String addTemporaryProperty(final Object value) {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(value);
    } catch (final IOException e) {
      throw new IllegalArgumentException("temporary property not serializable: " + e, e);
    }
    final String key = newKey();
    _temporaryProperties.put(key, new TemporaryProperty(bytes.toByteArray()));
    return key;
  }

  @Override
  public Object removeTemporaryProperty(final String key) throws InvalidTemporaryPropertyException {
    // One use only: the entry is removed before reading, so a corrupted one is gone as well.
    final TemporaryProperty property = key != null ? _temporaryProperties.remove(key) : null;
    if (property == null) {
      Logging.logWarning("temporary property not found: " + key, LOGGER);
      throw new InvalidTemporaryPropertyException("temporary property not found: " + key);
    }
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(property._data))) {
      return in.readObject();
    } catch (final IOException | ClassNotFoundException e) {
      Logging.logWarning("temporary property corrupted: " + key, e, LOGGER);
      throw new InvalidTemporaryPropertyException("temporary property corrupted: " + key, e);
    }
  }

  // --- maintenance ---

  @Override
  public MaintenanceInfo createMaintenance(final long sessionId) {
    // The new maintenance isn't stored until updateMaintenance. The initiator is -1 when the
    // session is unknown.
    final Session session = _sessions.get(sessionId);
    return new MaintenanceInfo(_nextId.incrementAndGet(), session != null ? session.getUser().getId() : -1);
  }

  @Override
  public void updateMaintenance(final MaintenanceInfo maintenanceInfo) {
    // Negative ids are ignored.
    if (maintenanceInfo == null || maintenanceInfo.getId() < 0) {
      return;
    }
    _maintenances.put(maintenanceInfo.getId(), maintenanceInfo);
    // Due events fire at once instead of waiting up to ten seconds for the next check.
    checkMaintenances(System.currentTimeMillis());
    saveMaintenances();
  }

  @Override
  public boolean stopMaintenance(final long maintenanceId) {
    // The maintenance is removed even when it had already ended. In that case no event or message
    // follows and the result is false.
    final MaintenanceInfo info = _maintenances.remove(maintenanceId);
    if (info == null || info.isMaintenanceEnded(System.currentTimeMillis())) {
      return false;
    }
    info.setLastEvent(MaintenanceEvent.Operation.MAINTENANCE_CANCELLED);
    fireEvent(new MaintenanceEventImpl(MaintenanceEvent.Operation.MAINTENANCE_CANCELLED, info));
    postMaintenanceMessage(MaintenanceMessage.Type.END, info);
    saveMaintenances();
    return true;
  }

  @Override
  public List<MaintenanceInfo> getMaintenanceInfos() {
    final List<MaintenanceInfo> infos = new ArrayList<>(_maintenances.values());
    Collections.sort(infos);
    return infos;
  }

  @Override
  public MaintenanceInfo isTaskCreationInactive(final long projectId) {
    final long now = System.currentTimeMillis();
    for (final MaintenanceInfo info : _maintenances.values()) {
      if (info.isProject(projectId) && info.isTaskCreationInactive(now)) {
        return info;
      }
    }
    return null;
  }

  @Override
  public MaintenanceMessage getPublicMaintenanceMessage() {
    final long now = System.currentTimeMillis();
    // Only global maintenances with a public message count, in sort order. Within one, a running
    // maintenance beats the session warning, which beats the warning.
    for (final MaintenanceInfo info : getMaintenanceInfos()) {
      if (info.getShowPublicMessage() && info.getProjectIds().isEmpty() && !info.isMaintenanceEnded(now)) {
        if (info.isMaintenanceActive(now)) {
          return new MaintenanceMessage(MaintenanceMessage.Type.MAINTENANCE, info, null);
        }
        if (info.isSessionWarningMessageActive(now)) {
          return new MaintenanceMessage(MaintenanceMessage.Type.SESSION_WARNING, info, null);
        }
        if (info.isWarningMessageActive(now)) {
          return new MaintenanceMessage(MaintenanceMessage.Type.WARNING, info, null);
        }
      }
    }
    return null;
  }

  @Override
  public boolean validateJnlpCodebaseKey(final String codebaseKey) {
    if (codebaseKey == null) {
      return false;
    }
    final ServerManager serverManager = getManager(ServerManager.class);
    for (final Session session : _sessions.values()) {
      if (codebaseKey.equals(session.getJnlpCodebaseKey(serverManager))) {
        return true;
      }
    }
    return false;
  }

  /** returns the maintenance refusing sessions of the given user for the given project, or null */
  private MaintenanceInfo getActiveMaintenance(final long projectId, final UserDTO user) {
    final long now = System.currentTimeMillis();
    for (final MaintenanceInfo info : _maintenances.values()) {
      if (info.isProject(projectId) && info.isSessionCreationInactive(now)
          && !info.isUserAllowed(user, projectId, getManager(ProjectManager.class), true)) {
        return info;
      }
    }
    return null;
  }

  /**
   * Obsolete maintenances are dropped. For each due event, an event is fired and a matching
   * message is posted, and a started maintenance may end sessions. The file is written only when
   * something changed.
   */
  private void checkMaintenances(final long now) {
    boolean changed = false;
    for (final Iterator<MaintenanceInfo> it = _maintenances.values().iterator(); it.hasNext(); ) {
      final MaintenanceInfo info = it.next();
      if (info.isObsolete(now)) {
        it.remove();
        changed = true;
        continue;
      }
      for (final MaintenanceEvent.Operation operation : info.getEvents(now)) {
        changed = true;
        fireEvent(new MaintenanceEventImpl(operation, info));
        switch (operation) {
          case MAINTENANCE_WARNING:
            postMaintenanceMessage(MaintenanceMessage.Type.WARNING, info);
            break;
          case MAINTENANCE_SESSION_WARNING:
            postMaintenanceMessage(MaintenanceMessage.Type.SESSION_WARNING, info);
            break;
          case MAINTENANCE_STARTED:
            postMaintenanceMessage(MaintenanceMessage.Type.MAINTENANCE, info);
            if (info.getEndSessions()) {
              endSessions(info);
            }
            break;
          case MAINTENANCE_ENDED:
          case MAINTENANCE_CANCELLED:
            postMaintenanceMessage(MaintenanceMessage.Type.END, info);
            break;
          default:
            break;
        }
      }
    }
    if (changed) {
      saveMaintenances();
    }
  }

  // --- maintenance persistence (SERVER_DATA_DIR/maintenance.xml, properties in xml form) ---

  private File getMaintenanceFile() {
    return new File(new File(getHost().getBaseDir(), SERVER_DATA_DIR), MAINTENANCE_FILE_NAME);
  }

  /**
   * Keys are "<id>.<field>". Groups are separated by newlines, the numeric lists by commas. The
   * six times are written in the order loadMaintenances reads them back. The method is
   * synchronized so two writes of the file don't interleave.
   */
  private synchronized void saveMaintenances() {
    final Properties properties = new Properties();
    for (final MaintenanceInfo info : _maintenances.values()) {
      final String prefix = info.getId() + ".";
      properties.setProperty(prefix + "initiator", Long.toString(info.getInitiatorUserId()));
      properties.setProperty(prefix + "name", info.getName() != null ? info.getName() : "");
      properties.setProperty(prefix + "message", info.getMessage() != null ? info.getMessage() : "");
      properties.setProperty(prefix + "projects", join(info.getProjectIds()));
      properties.setProperty(prefix + "users", join(info.getAllowedUserIds()));
      properties.setProperty(prefix + "groups", String.join("\n", info.getAllowedGroupNames()));
      properties.setProperty(prefix + "flags", info.getEndSessions() + "," + info.getRefuseTasks() + ',' + info.getShowPublicMessage());
      properties.setProperty(prefix + "times", join(Arrays.asList(info.getInitialTime(), info.getWarningTime(), info.getSessionWarningTime(),
          info.getRefuseSessionTime(), info.getStartTime(), info.getEstimatedEndTime())));
      properties.setProperty(prefix + "schedule", Long.toString(info.getScheduleEntryId()));
      if (info.getLastEvent() != null) {
        properties.setProperty(prefix + "last", info.getLastEvent().name());
      }
    }
    final File file = getMaintenanceFile();
    try {
      file.getParentFile().mkdirs();
      try (OutputStream out = new FileOutputStream(file)) {
        properties.storeToXML(out, "maintenance mode");
      }
    } catch (final IOException e) {
      Logging.logError("couldn't save " + file + " - " + e, e, LOGGER);
    }
  }

  /**
   * One maintenance is read for each "<id>.times" key. For "17.times" the prefix is "17." and the
   * id is 17. An entry with bad numbers, fewer than six times or fewer than three flags is logged
   * and skipped, and the others still load.
   */
  private void loadMaintenances() {
    final File file = getMaintenanceFile();
    if (!file.isFile()) {
      return;
    }
    final Properties properties = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      properties.loadFromXML(in);
    } catch (final IOException e) {
      Logging.logError("couldn't read " + file + " - " + e, e, LOGGER);
      return;
    }
    for (final String key : properties.stringPropertyNames()) {
      if (!key.endsWith(".times")) {
        continue;
      }
      final String prefix = key.substring(0, key.length() - "times".length());
      try {
        final long id = Long.parseLong(prefix.substring(0, prefix.length() - 1));
        final MaintenanceInfo info = new MaintenanceInfo(id, Long.parseLong(properties.getProperty(prefix + "initiator", "-1")));
        info.setName(properties.getProperty(prefix + "name", ""));
        info.setMessage(properties.getProperty(prefix + "message", ""));
        info.setProjectIds(split(properties.getProperty(prefix + "projects", "")));
        info.setAllowedUserIds(split(properties.getProperty(prefix + "users", "")));
        final String groups = properties.getProperty(prefix + "groups", "");
        info.setAllowedGroupNames(groups.isEmpty() ? Collections.emptyList() : Arrays.asList(groups.split("\n")));
        final String[] flags = properties.getProperty(prefix + "flags", "false,false,false").split(",");
        info.setEndSessions(Boolean.parseBoolean(flags[0]));
        info.setRefuseTasks(Boolean.parseBoolean(flags[1]));
        info.setShowPublicMessage(Boolean.parseBoolean(flags[2]));
        final List<Long> times = split(properties.getProperty(key));
        // same order as MaintenanceInfo.update, the setters check each time against the one before
        info.setInitialTime(times.get(0));
        info.setWarningTime(times.get(1));
        info.setSessionWarningTime(times.get(2));
        info.setRefuseSessionTime(times.get(3));
        info.setStartTime(times.get(4));
        info.setEstimatedEndTime(times.get(5));
        info.setScheduleEntryId(Long.parseLong(properties.getProperty(prefix + "schedule", "-1")));
        final String last = properties.getProperty(prefix + "last");
        if (last != null) {
          info.setLastEvent(MaintenanceEvent.Operation.valueOf(last));
        }
        _maintenances.put(id, info);
        // The id counter is raised past restored ids, so new maintenances don't reuse them.
        _nextId.accumulateAndGet(id, Math::max);
      } catch (final RuntimeException e) {
        Logging.logWarning("couldn't restore maintenance '" + prefix + "' - " + e, e, LOGGER);
      }
    }
  }

  /**
   * For example [1, 2, 3] gives "1,2,3", and an empty list gives "".
   */
  private static String join(final List<Long> values) {
    final StringBuilder sb = new StringBuilder();
    for (final Long value : values) {
      if (sb.length() > 0) {
        sb.append(',');
      }
      sb.append(value);
    }
    return sb.toString();
  }

  /**
   * Blank parts are skipped, so "" gives an empty list. A part that isn't a number throws
   * NumberFormatException.
   */
  private static List<Long> split(final String values) {
    final List<Long> result = new ArrayList<>();
    for (final String value : values.split(",")) {
      if (!value.trim().isEmpty()) {
        result.add(Long.parseLong(value.trim()));
      }
    }
    return result;
  }

  /** ends the sessions of users not allowed during the given maintenance */
  private void endSessions(final MaintenanceInfo info) {
    final ProjectManager projectManager = getManager(ProjectManager.class);
    for (final Session session : getSessions()) {
      if (!session.isDummy() && (info.getProjectIds().isEmpty() || info.isProject(session.getProjectId()))
          && !info.isUserAllowed(session.getUser(), session.getProjectId(), projectManager, true)) {
        Logging.logInfo("maintenance " + info.getId() + ": ending session " + session.getID(), LOGGER);
        logout(session.getID());
      }
    }
  }

  private void postMaintenanceMessage(final MaintenanceMessage.Type type, final MaintenanceInfo info) {
    // Recipients are the sessions present at posting time. A failed post is only logged, so
    // maintenance handling goes on.
    final List<Long> recipients = new ArrayList<>();
    for (final Session session : _sessions.values()) {
      if (!session.isDummy() && (info.getProjectIds().isEmpty() || info.isProject(session.getProjectId()))) {
        recipients.add(session.getID());
      }
    }
    try {
      getManager(MessageManager.class).postMessage(new MaintenanceMessage(type, info, recipients.toArray(new Long[0])));
    } catch (final RuntimeException e) {
      Logging.logWarning("couldn't post maintenance message - " + e, e, LOGGER);
    }
  }

  // --- housekeeping ---

  private void check() {
    final long now = System.currentTimeMillis();
    for (final Session session : getSessions()) {
      // child sessions live as long as their parent
      final boolean parentAlive = session.hasParent() && _sessions.containsKey(session.getParentId());
      // Dummy sessions never time out. Other sessions time out after DEFAULT_SESSION_TIMEOUT since
      // their last access, unless their parent is still alive.
      if (!session.isDummy() && !parentAlive && now - session.getLastAccessTime().getTime() > DEFAULT_SESSION_TIMEOUT) {
        Logging.logInfo("session " + session.getID() + " of '" + session.getUser().getLoginName() + "' timed out", LOGGER);
        logout(session.getID());
      }
    }
    _tickets.values().removeIf(ticket -> ticket.isExpired(now));
    for (final Iterator<Map.Entry<String, TemporaryProperty>> it = _temporaryProperties.entrySet().iterator(); it.hasNext(); ) {
      final Map.Entry<String, TemporaryProperty> entry = it.next();
      // Temporary properties not taken within TEMPORARY_PROPERTY_TIMEOUT are dropped and logged.
      if (now - entry.getValue()._created > TEMPORARY_PROPERTY_TIMEOUT) {
        Logging.logWarning("temporary property not retrieved in time: " + entry.getKey(), LOGGER);
        it.remove();
      }
    }
    checkMaintenances(now);
  }

  private void fireEvent(final Event event) {
    getManager(EventManager.class).fireEvent(event);
  }

  private static final class Ticket implements TicketInfo {
    private static final long serialVersionUID = 1L;

    private final long _sessionId;
    private final long _userId;
    private final boolean _dbBind;
    private final long _created = System.currentTimeMillis();

    Ticket(final long sessionId, final long userId, final boolean dbBind) {
      _sessionId = sessionId;
      _userId = userId;
      _dbBind = dbBind;
    }

    @Override
    public long getSessionId() {
      return _sessionId;
    }

    @Override
    public long getUserId() {
      return _userId;
    }

    boolean isExpired(final long now) {
      // Expires only once strictly more than TICKET_TIMEOUT has passed since creation.
      return now - _created > TICKET_TIMEOUT;
    }
  }

  private static final class TemporaryProperty {
    private final byte[] _data;
    private final long _created = System.currentTimeMillis();

    TemporaryProperty(final byte[] data) {
      _data = data;
    }
  }

  /**
   * The JMX view of the manager. The session count includes dummy sessions, but the user and
   * project counts exclude them.
   */
  public class Manager implements ManagerMBean {
    @Override
    public int getSessionCount() {
      return getSessions().size();
    }

    @Override
    public int getActiveUsers() {
      return SessionManagerImpl.this.getActiveUsers();
    }

    @Override
    public int getActiveProjects() {
      return SessionManagerImpl.this.getActiveProjects();
    }
  }

  public static interface ManagerMBean {
    int getSessionCount();

    int getActiveUsers();

    int getActiveProjects();
  }
}

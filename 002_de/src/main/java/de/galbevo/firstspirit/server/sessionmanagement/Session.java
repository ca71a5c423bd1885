package de.galbevo.firstspirit.server.sessionmanagement;

import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

/**
 * This class represents a session, which is opened for a user at a
 * {@link de.galbevo.firstspirit.manager.ServerManager}.
 */
public class Session implements Serializable {

    /**
     * The serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /** The project id that indicated that the session is not bound to a specific project. */
    private static final int NO_PROJECT_BOUND = -2;

    /**
     * This enum defines the activation of a session.
     */
    public enum Type {
        MAIN,
        CHILD,
        DUMMY,
        REMOTE,
        WEB,
        WEBEDIT,
        WEBEDIT_SUB,
        WEBMONITOR,
        STAGING
    }

    /** A set containing all {@code Type}s, which are counted as consuming a license */
    public static final Set<Type> LICENCE_TYPES = Collections.unmodifiableSet(EnumSet.of(Type.MAIN, Type.WEBEDIT_SUB, Type.WEBMONITOR, Type.STAGING));

    /**
     * The currently logged in user.
     */
    private final UserDTO _user;

    /**
     * The IP, from which this session is used.
     */
    private final String _ip;

    /**
     * The activation of this session.
     */
    private Type _type;

    /** The id of the parent session, if any. */
    private Long _parentId;

    /**
     * Times are epoch milliseconds, and the last access time starts out equal to the creation
     * time.
     */
    private final long _createTime;
    private long _lastAccess;
    private long _processorTime;
    private long _calls;

    /**
     * Holds NO_PROJECT_BOUND while no project is bound; it can be rebound or unbound at any time
     * after construction.
     */
    private long _projectId;

    /**
     * Created lazily on first request and then cached for the lifetime of the session.
     */
    private String _jnlpCodebaseKey;

    private final long _id;

    Session(final UserDTO user, final ProjectDTO project, final long id, final Type type, final String ip) {
        _user = user;
        // A null project leaves the session unbound.
        _projectId = project != null ? project.getID() : NO_PROJECT_BOUND;
        _id = id;
        _type = type;
        _parentId = null;
        _createTime = System.currentTimeMillis();
        _lastAccess = _createTime;
        _ip = ip;
    }

    public void refreshSession() {
        _lastAccess = System.currentTimeMillis();
    }

    public Date getCreateTime() {
        return new Date(_createTime);
    }

    public Date getLastAccessTime() {
        return new Date(_lastAccess);
    }

    /**
     * Binds this session to a project.
     *
     * @param projectId the project id to bind this session to
     */
    void bindToProject(final long projectId) {
        _projectId = projectId;
    }

    /**
     * Unbinds this session from a project.
     */
    void unbindFromProject() {
        _projectId = NO_PROJECT_BOUND;
    }

    /**
     * Returns the IP, from which this session is used,
     * e.g. a ServerManager running on this machine.
     *
     * @return IP Address in 8.8.8.8 format.
     */
    public String getIP() {
        return _ip;
    }

    /**
     * Returns the user, who logged in to initialize this session,
     * e.g. a ServerManager.
     *
     * @return Current active user
     */
    public UserDTO getUser() {
        return _user;
    }

    /**
     * Helper method to check this session's binding state.
     *
     * @return {@code true} if this session is bound to a project; {@code false} otherwise
     */
    public boolean isBoundToProject() {
        return _projectId != NO_PROJECT_BOUND;
    }

    /**
     * Returns the id of the project this session is bound to.
     *
     * @return the bound project's id or -2 if this session is not bound to a project
     * @see #isBoundToProject
     */
    public long getProjectId() {
        return _projectId;
    }

    /**
     * Returns this session's id.
     *
     * @return this session's id
     */
    public long getID() {
        return _id;
    }

    /**
     * Increments the call counter and adds the given time to the processor total, so the average
     * per call is processorTime / calls.
     */
    public void addCall(final long time) {
        _calls++;
        _processorTime += time;
    }

    /**
     * @return The ServerManager calls in this session
     */
    public long getNumberOfCalls() {
        return _calls;
    }

    /**
     * @return The collected processor time of all calls in this session
     */
    public long getProcessorTime() {
        return _processorTime;
    }

    /**
     * Returns, how the session was started, e.g. client start method.
     *
     * @return Activation of this session.
     */
    public Type getType() {
        return _type;
    }

    protected void setType(final Type type) {
        _type = type;
    }

    public boolean isDummy() {
        return _type == Type.DUMMY;
    }

    public boolean hasParent() {
        return _parentId != null;
    }

    /**
     * Callers should check hasParent first, because this throws when no parent id is set.
     */
    public long getParentId() {
        if (_parentId == null) {
            throw new IllegalStateException("No parent session [id=" + _id + ", user=" + _user.getLoginName() + "]!");
        }
        return _parentId;
    }

    protected void setParentId(final Long parentId) {
        _parentId = parentId;
    }

    String getJnlpCodebaseKey(final ServerManager serverManager) {
        if(_jnlpCodebaseKey == null) {
            _jnlpCodebaseKey = JnlpCodebaseKey.create(serverManager, _user);
        }
        return _jnlpCodebaseKey;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int in the same way as Long.hashCode; this matches equals,
        // which compares ids only.
        return (int) (_id ^ (_id >>> 32));
    }

    @Override
    public boolean equals(final Object obj) {
        // Identity is the session id alone, and the instanceof check also accepts subclasses.
        if(obj instanceof Session) {
            final Session session = (Session) obj;
            return session.getID() == _id;
        }
        return false;
    }
}

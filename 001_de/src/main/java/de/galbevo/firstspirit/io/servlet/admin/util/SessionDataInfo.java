package de.galbevo.firstspirit.io.servlet.admin.util;

import de.galbevo.common.util.AbstractComparator;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Sessiondata Object is an utility class to collect and prepare all relevant session information
 * from the underlying {@link de.galbevo.firstspirit.server.sessionmanagement.Session}.
 */
@findbugs.SuppressWarnings("EI_EXPOSE_REP")
public class SessionDataInfo implements Serializable
{

	/** order modes */
	public static final int ORDER_ID = 0;
	/**
	 * Each order mode is an index understood by SessionDataInfoComparator; a value outside 0 to 6
	 * makes every pair compare equal, so sorting keeps the input order.
	 */
	public static final int ORDER_TYPE = 1;
	public static final int ORDER_USER = 2;
	public static final int ORDER_PROJECT = 3;
	public static final int ORDER_ACCESS_TIME = 4;
	public static final int ORDER_LOGIN_TIME = 5;
	public static final int ORDER_IP = 6;

	/** sessionID */
	private long _id;
	/** client ip address */
	private String _ip;
	/** active user of the session */
	private UserDTO _user;
	/** session type */
	private Session.Type _type;
	/** sessionID of parent session */
	private Long _parentId;
	/** true if session has parent session */
	private boolean _hasParent;
	/** current project of the session */
	private transient Project _project;
	/** login time */
	private Date _createTime;
	/** last access time */
	private Date _lastAccess;
	/** processor time used by the session */
	private long _processorTime;
	/** number of client calls to the server for this session */
	private long _calls;
	
	/** list of all child sessions of this session, null if no child session attached */ 
	private List<SessionDataInfo> _childSessions;

	/**
	 * SessionDataInfo comperator for sorting a list of SessionDataInfos by requested order mode
	 */
	public static class SessionDataInfoComparator implements Comparator<SessionDataInfo>, Serializable {

		private int _orderMode;

		private final static long serialVersionUID = 1845705373533005393L;

		public SessionDataInfoComparator(int order){
			_orderMode=order;
		}

		@Override
		public int compare(SessionDataInfo l, SessionDataInfo r) {
			switch (_orderMode) {
				case ORDER_ID: {
					// Sessions are sorted by ID in descending order, unlike every other mode,
					// which sorts ascending.
					if (l.getId() < r.getId()) return 1;
					if (l.getId() == r.getId()) return 0;
					return -1;
				}
				case ORDER_TYPE: {
					// Types are compared by their string form, so the order is alphabetical by
					// name rather than by declaration order; a null type throws.
					return l.getType().toString().compareTo(r.getType().toString());
				}
				case ORDER_USER: {
					// User names are compared without regard to case; a session without a user, or
					// a user without a name, throws here.
					return l.getUser().getName().compareToIgnoreCase(r.getUser().getName());
				}
				case ORDER_PROJECT: {
					// A session not bound to a project sorts as if its project name were empty,
					// which places it before any named project.
					String pl = "";
					String pr = "";
					Project l1 = l.getProject();
					if (l1!=null) {
						pl=l1.getName();
					}
					Project r1 = r.getProject();
					if (r1!=null) {
						pr=r1.getName();
					}
					return AbstractComparator.<String>asc().compare(pl, pr);
				}
				case ORDER_ACCESS_TIME: {					
					return AbstractComparator.<Date>asc().compare(l.getLastAccessTime(),r.getLastAccessTime());
				}
				case ORDER_LOGIN_TIME: {
					return AbstractComparator.<Date>asc().compare(l.getCreateTime(),r.getCreateTime());
				}
				case ORDER_IP: {
					return AbstractComparator.<String>asc().compare(l.getIP(),r.getIP());
				}
			}
			// Unknown order modes fall through to here and treat all sessions as equal.
			return 0;
		}
	}

	private final static long serialVersionUID = -826523593371650623L;
	
	/* getter methods */

	public boolean hasParent() {
		// Reports the flag copied from the session, not whether a parent ID is set.
		return isHasParent();
	}

	public long getParentId() {
		// Unboxing a null parent ID throws, so call this only when hasParent() is true; the ID is
		// stored only for sessions that have a parent.
		return _parentId;
	}

	public UserDTO getUser() {
		return _user;
	}

	public Project getProject() {
		return _project;
	}

	public Date getCreateTime() {
		return _createTime;
	}

	public Date getLastAccessTime() {
		return getLastAccess();
	}

	public long getNumberOfCalls() {
		return getCalls();
	}

	public boolean isDummy() {
		return getType() == Session.Type.DUMMY;
	}

	public boolean isLicenseType() {
		return Session.LICENCE_TYPES.contains(getType());
	}

	public Session.Type getType() {
		return _type;
	}

	public long getProcessorTime() {
		return _processorTime;
	}

	/* static methods */

	/**
	 * Parses a list of sesions and create a new list of SessionDataInfo objects.
	 * The new list is also sorted: parent sessions and their child sessions are combined in one SessionDataInfo object.
	 * Child sessions are added to the 'ChildSessions' list of the parent SessionDataInfo object.
	 * The original session list itself is not changed.
	 * @param sesslist A list of Session objects to be parsed.
	 * @param connection A connection to a FirstSpirit server.
	 * @return A sorted list of SessionDataInfo objects.
	 */
	public static List<SessionDataInfo> getSessionDataInfosSorted(List<Session> sesslist, Connection connection) {

		List<SessionDataInfo> sessionDataInfosRoot = new ArrayList<SessionDataInfo>();
		// Child sessions are grouped by parent ID before their parents are known, so children may
		// come before their parent in the input list.
		Map<Long, List<SessionDataInfo>> childSessionsByParentId = new HashMap<Long, List<SessionDataInfo>>();

		for (Session session : sesslist) {
			// Only one level is grouped: a child that itself has children keeps none, and a child
			// whose parent is missing from the input is dropped from the result.
			if (session.hasParent()) {
				long parentId = session.getParentId();
				if (childSessionsByParentId.containsKey(parentId)) {
					childSessionsByParentId.get(parentId).add(getSessionDataInfo(session, connection));
				} else {
					List<SessionDataInfo> sessionChilds = new ArrayList<SessionDataInfo>();
					sessionChilds.add(getSessionDataInfo(session, connection));
					childSessionsByParentId.put(parentId, sessionChilds);
				}
			} else {
				sessionDataInfosRoot.add(getSessionDataInfo(session, connection));
			}
		}

		for (SessionDataInfo sessionRoots : sessionDataInfosRoot) {
			// A root with no children gets null rather than an empty list, and hasChildSessions()
			// relies on that null.
			sessionRoots.setChildSessions(childSessionsByParentId.get(sessionRoots.getId()));
		}

		return sessionDataInfosRoot;
	}
	
	

	/**
	 * Parses a list of sesions and returns a sorted and ordered list of SessionDataInfo objects.
	 * getSessionDataInfosSorted is called before sorting so only parent sessions are in the list.
	 * The parameter 'order' defines the order of the ordered list:
	 * <ul>
	 * <li> ORDER_ID - ID of sessions</li> 
	 * <li> ORDER_TYPE - Session type</li>
	 * <li> ORDER_USER - Owner of sessions</li>
	 * <li> ORDER_PROJECT - Projects sessions are bound to</li>
	 * <li> ORDER_ACCESS_TIME - Last access time</li>
	 * <li> ORDER_LOGIN_TIME - Login time / creation time of sessions </li>
	 * <li> ORDER_IP - Client ip address</li>
	 * </ul>
	 * @param sesslist A list of Session objects to be sorted. 
	 * @param connection A connection to a FirstSpirit server.
	 * @param order The order mode.
	 * @return A sorted and ordered list of SessionDataInfo objects. 
	 */
	public static List<SessionDataInfo> getSessionDataInfosSortedOrdered(List<Session> sesslist, Connection connection, int order) { 
	
		List<SessionDataInfo> sessionDataInfos = getSessionDataInfosSorted(sesslist, connection);
		// Only root sessions are reordered; each child list keeps the input order.
		Collections.sort(sessionDataInfos, new SessionDataInfoComparator(order));	
		return sessionDataInfos;
	}

	/**
	 * Parses a list of sesions and create a new list of SessionDataInfo objects.
	 * @param sesslist A list of Session objects to be parsed.
	 * @param connection A connection to a FirstSpirit server.
	 * @return A list of SessionDataInfo objects.
	 */
	public static List<SessionDataInfo> getSessionDataInfos(List<Session> sesslist, Connection connection) {

		List<SessionDataInfo> sessionDataInfos = new ArrayList<SessionDataInfo>();

		for (Session session : sesslist) {
			sessionDataInfos.add(getSessionDataInfo(session, connection));
		}

		return sessionDataInfos;

	}
	
	/**
	 * Parses a Session object and create a new SessionsDataInfo object.
	 * @param session A Session object to be parsed.
	 * @param connection A connection to a FirstSpirit server.
	 * @return A SessionDataInfo objects.
	 */
	public static SessionDataInfo getSessionDataInfo(Session session, Connection connection) {
		SessionDataInfo sessionDataInfo = new SessionDataInfo();
		sessionDataInfo.setCalls(session.getNumberOfCalls());
		sessionDataInfo.setCreateTime(session.getCreateTime());
		sessionDataInfo.setId(session.getID());
		sessionDataInfo.setIP(session.getIP());
		sessionDataInfo.setLastAccess(session.getLastAccessTime());
		sessionDataInfo.setHasParent(session.hasParent());
		if (session.hasParent()) {
			sessionDataInfo.setParentId(session.getParentId());
		}
		sessionDataInfo.setProcessorTime(session.getProcessorTime());
		if (session.isBoundToProject()) {
			// The project is looked up through the connection, so the connection may be null only
			// when no session is bound to a project.
			sessionDataInfo.setProject(connection.getProjectById(session.getProjectId()));
		}
		sessionDataInfo.setType(session.getType());
		sessionDataInfo.setUser(session.getUser());

		return sessionDataInfo;
	}

	/* getters and setters */



	public long getId() {
		return _id;
	}

	public void setId(long id) {
		_id = id;
	}

	public void setUser(UserDTO user) {
		_user = user;
	}

	public void setType(Session.Type type) {
		_type = type;
	}

	public void setParentId(Long entry) {
		_parentId = entry;
	}

	public void setProject(Project entry) {
		_project = entry;
	}

	public void setCreateTime(Date entry) {
		_createTime = entry;
	}

	public Date getLastAccess() {
		return _lastAccess;
	}

	public void setLastAccess(Date entry) {
		_lastAccess = entry;
	}

	public void setProcessorTime(long entry) {
		_processorTime = entry;
	}

	public long getCalls() {
		return _calls;
	}

	public void setCalls(long entry) {
		_calls = entry;
	}

	public boolean isHasParent() {
		return _hasParent;
	}

	public void setHasParent(boolean entry) {
		_hasParent = entry;
	}

	public List<SessionDataInfo> getChildSessions() {
		return _childSessions;
	}

	public void setChildSessions(List<SessionDataInfo> entry) {
		_childSessions = entry;
	}

	public boolean hasChildSessions() {
		return _childSessions != null;
	}
	
	public String getIP() {
		return _ip;
	}

	public void setIP(String entry) {
		_ip = entry;
	}

}

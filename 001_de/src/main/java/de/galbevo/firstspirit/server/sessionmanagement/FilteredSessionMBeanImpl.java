/*
 * Counts server sessions from session events and exposes the counts as a JMX dynamic MBean, with
 * one global counter plus per-user and per-project counters, each holding one atomic count per
 * session type. onEvent drops events whose user cannot be found or is excluded by login or group;
 * create and remove events adjust the global and user counters, while bind and unbind adjust only
 * the project counters. Reads of the per-type attributes are answered from the global counter, and
 * every other attribute and operation goes to a DocumentedMBean built over the
 * FilteredSessionMBean interface. Changing an exclusion list rebuilds all counters by replaying
 * the current sessions through onEvent.
 */
package de.galbevo.firstspirit.server.sessionmanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.common.util.Synchronizer;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.ServerShuttingDownException;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventFilter;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.SessionEvent;
import de.galbevo.firstspirit.server.event.SessionEventImpl;
import de.galbevo.firstspirit.server.event.TypeEventFilter;
import de.galbevo.firstspirit.server.projectmanagement.ExternalGroupDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class FilteredSessionMBeanImpl
		implements EventListener<SessionEvent>, FilteredSessionMBean, DynamicMBean
{
	private static final Class<?> LOGGER = FilteredSessionMBean.class;

	private static final String PROJECT_ID = "Project ID";
	private static final String PROJECT_NAME = "Project Name";
	private static final String USER_ID = "User ID";
	private static final String USER_LOGIN = "User Login";

	private static final String SESSION_COUNT = "Session Count";
	private static final String LICENSE_SESSION_COUNT = "License Session Count";

	/**
	 * One attribute name per Session.Type, indexed by ordinal; the same order sizes every
	 * SessionCounter array and supplies the trailing item names of both composite types.
	 */
	private static final String[] TYPE_NAMES;
	private static final MBeanAttributeInfo[] SESSTION_TYPE_ATTRIBUTES;

	private static final CompositeType PROJECT_COUNTER_TYPE;
	private static final CompositeType USER_COUNTER_TYPE;

	/**
	 * The composite item order is four fixed items followed by the per-type items, and
	 * getProjectSessions and getUserSessions must pass their values in exactly that order.
	 */
	static
	{
		try
		{
			// values() returns the constants in ordinal order, so index i here matches the counter
			// slot used by SessionCounter.increment.
			final Session.Type[] types = Session.Type.values();

			TYPE_NAMES = new String[types.length];
			final String[] typeDescriptions = new String[types.length];
			final OpenType<?>[] typeTypes = new OpenType[types.length];

			for (int i = 0; i < types.length; i++)
			{
				TYPE_NAMES[i] = "Type " + StringUtil.toCamelCase(types[i].toString()) + " Session Count";
				typeDescriptions[i] = "Session count of session type " + types[i];
				typeTypes[i] = SimpleType.LONG;
			}

			SESSTION_TYPE_ATTRIBUTES = new MBeanAttributeInfo[types.length];

			for (int i = 0; i < types.length; i++)
			{
				// Each per-type attribute is readable, not writable and not an "is" getter, so
				// setAttribute cannot change it.
				SESSTION_TYPE_ATTRIBUTES[i] = new MBeanAttributeInfo(TYPE_NAMES[i],
						long.class.getName(), typeDescriptions[i], true, false, false);
			}

			// Item types are LONG, STRING, LONG, LONG and then LONG for each session type, so the
			// matching values must be boxed Long, String, Long, Long and the Long values from
			// getTypes.
			PROJECT_COUNTER_TYPE = new CompositeType("ProjectSessionCountType", "Count of sessions for a project",
					concat(new String[]{PROJECT_ID, PROJECT_NAME, SESSION_COUNT, LICENSE_SESSION_COUNT}, TYPE_NAMES),
					concat(new String[]{PROJECT_ID, PROJECT_NAME, SESSION_COUNT, "Session count subject to licence limitations"}, typeDescriptions),
					concat(new OpenType[]{SimpleType.LONG, SimpleType.STRING, SimpleType.LONG, SimpleType.LONG}, typeTypes));

			USER_COUNTER_TYPE = new CompositeType("UserSessionCountType", "Count of sessions for a user",
					concat(new String[]{USER_ID, USER_LOGIN, SESSION_COUNT, LICENSE_SESSION_COUNT}, TYPE_NAMES),
					concat(new String[]{USER_ID, USER_LOGIN, SESSION_COUNT, "Session count subject to licence limitations"}, typeDescriptions),
					concat(new OpenType[]{SimpleType.LONG, SimpleType.STRING, SimpleType.LONG, SimpleType.LONG}, typeTypes));
		}
		catch (OpenDataException e)
		{
			// A failure here makes class initialization fail, so the class cannot be used at all.
			throw new IllegalStateException(e);
		}
	}

	private final ManagerHost _managerHost;
	private final SessionCounter _globalCounter;
	/**
	 * Keyed by project id; an entry is created on the first bind and removed once none of its type
	 * counts is positive.
	 */
	private final Map<Long, SessionCounter> _projectCounters;
	/**
	 * Keyed by user id; created on the first session creation and removed once none of its type
	 * counts is positive.
	 */
	private final Map<Long, SessionCounter> _userCounters;
	/**
	 * Its result for an id serves as the monitor around the get-or-create, update and removal of
	 * that id's counter.
	 */
	private final Synchronizer<Object> _synchronizer;

	/**
	 * Plain HashSets, replaced wholesale by the setters and read by accept on every event.
	 */
	private final Set<String> _excludedUsers;
	private final Set<String> _excludedGroups;
	private final DocumentedMBean _delegate;
	private final MBeanInfo _mBeanInfo;

	/**
	 * Builds the published MBeanInfo from the delegate's reflected info with the per-type
	 * attributes appended, so JMX clients see both kinds of attribute.
	 */
	FilteredSessionMBeanImpl(final ManagerHost managerHost)
	{
		try
		{
			// Core.
			_managerHost = managerHost;
			_globalCounter = new SessionCounter();
			_projectCounters = new ConcurrentHashMap<Long, SessionCounter>();
			_userCounters = new ConcurrentHashMap<Long, SessionCounter>();
			_synchronizer = Synchronizer.create();
			// Filter.
			_excludedUsers = new HashSet<String>();
			_excludedGroups = new HashSet<String>();
			// Internal delegate.
			_delegate = new DocumentedMBean(this, FilteredSessionMBean.class);
			final MBeanInfo mBeanInfo = _delegate.getMBeanInfo();
			_mBeanInfo = new MBeanInfo(
					FilteredSessionMBean.class.getName(),
					mBeanInfo.getDescription(),
					concat(mBeanInfo.getAttributes(), SESSTION_TYPE_ATTRIBUTES),
					mBeanInfo.getConstructors(),
					mBeanInfo.getOperations(),
					mBeanInfo.getNotifications()
			);
		}
		catch (NotCompliantMBeanException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public MBeanInfo getMBeanInfo()
	{
		return _mBeanInfo;
	}

	/**
	 * Per-type names are answered from the global counter slot i, which is that type's ordinal;
	 * any other name goes to the delegate.
	 */
	public Object getAttribute(final String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException
	{
		for (int i = 0; i < TYPE_NAMES.length; i++)
		{
			if (TYPE_NAMES[i].equals(attribute))
			{
				return _globalCounter.getType(i);
			}
		}

		return _delegate.getAttribute(attribute);
	}

	/**
	 * A name that fails is logged and left out, so the returned list can be shorter than the
	 * requested names.
	 */
	public AttributeList getAttributes(final String[] attributeNames)
	{
		final AttributeList results = new AttributeList();

		for (final String attributeName : attributeNames)
		{
			try
			{
				final Object value = getAttribute(attributeName);
				results.add(new Attribute(attributeName, value));
			}
			catch (AttributeNotFoundException | MBeanException | ReflectionException e)
			{
				Logging.logWarning("Error accessing attribute '" + attributeName + "' - " + e, e, LOGGER);
			}
		}

		return results;
	}

	public void setAttribute(final Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException
	{
		_delegate.setAttribute(attribute);
	}

	public AttributeList setAttributes(final AttributeList attributes)
	{
		return _delegate.setAttributes(attributes);
	}

	public Object invoke(final String actionName, final Object[] params, final String[] signature) throws MBeanException, ReflectionException
	{
		return _delegate.invoke(actionName, params, signature);
	}

	/**
	 * Only creation and removal touch the global counter, so binding a session to a project never
	 * changes getSessionCount.
	 */
	public void onEvent(final SessionEvent event)
	{
		if (accept(event))
		{
			final Session.Type sessionType = event.getSessionType();
			final long userId = event.getUserId();
			final long projectId = event.getProjectId();

			switch (event.getOperation())
			{
				case SESSION_CREATED:
					_globalCounter.increment(sessionType);

					// Holding the per-user monitor stops another thread from removing an empty
					// counter between the lookup and the increment, which would lose the count.
					synchronized (_synchronizer.get(userId))
					{
						getUserCounter(userId).increment(sessionType);
					}
					break;

				case SESSION_REMOVED:
					// The global counter is updated outside any monitor because each slot is an
					// AtomicLong.
					_globalCounter.decrement(sessionType);

					synchronized (_synchronizer.get(userId))
					{
						final SessionCounter counter = getUserCounter(userId);
						counter.decrement(sessionType);

						// Removing empty counters keeps the map size equal to the number of users
						// with counted sessions, which getUserSessionsCount reports.
						if (counter.isEmpty())
						{
							_userCounters.remove(userId);
						}
					}
					break;

				case SESSION_BIND:
					synchronized (_synchronizer.get(projectId))
					{
						getProjectCounter(projectId).increment(sessionType);
					}
					break;

				case SESSION_UNBIND:
					synchronized (_synchronizer.get(projectId))
					{
						final SessionCounter counter = getProjectCounter(projectId);
						counter.decrement(sessionType);

						if (counter.isEmpty())
						{
							_projectCounters.remove(projectId);
						}
					}
					break;

				default:
					//ignore
					break;
			}
		}
	}

	/**
	 * Sum over all type slots of the global counter.
	 */
	public long getSessionCount()
	{
		return _globalCounter.get();
	}

	public long getLicenseSessionCount()
	{
		return _globalCounter.getLicense();
	}

	/**
	 * Counts projects holding a counter entry, not the sessions bound to them.
	 */
	public int getProjectSessionCount()
	{
		return _projectCounters.size();
	}

	/**
	 * Builds one composite per project, with "?" as the name when the project lookup returns null.
	 */
	public CompositeData[] getProjectSessions()
	{
		try
		{
			final List<CompositeData> datas = new ArrayList<CompositeData>();

			// Iterating the ConcurrentHashMap does not fail while onEvent adds or removes entries,
			// though entries changed meanwhile may or may not appear.
			for (final Map.Entry<Long, SessionCounter> entry : _projectCounters.entrySet())
			{
				final Long projectId = entry.getKey();
				final ProjectDTO project = getProject(projectId);
				final SessionCounter counter = entry.getValue();

				datas.add(new CompositeDataSupport(PROJECT_COUNTER_TYPE,
						concat(new String[]{PROJECT_ID, PROJECT_NAME, SESSION_COUNT, LICENSE_SESSION_COUNT}, TYPE_NAMES),
						concat(new Object[]{projectId, project != null ? project.getName() : "?", counter.get(), counter.getLicense()}, counter.getTypes())));
			}

			return datas.toArray(new CompositeData[datas.size()]);
		}
		catch (OpenDataException e)
		{
			// Should not happen.
			throw new IllegalStateException(e);
		}
	}

	public int getUserSessionsCount()
	{
		return _userCounters.size();
	}

	/**
	 * Builds one composite per user, with "?" as the login when the user lookup returns null.
	 */
	public CompositeData[] getUserSessions()
	{
		try
		{
			final List<CompositeData> datas = new ArrayList<CompositeData>();

			for (final Map.Entry<Long, SessionCounter> entry : _userCounters.entrySet())
			{
				final Long userId = entry.getKey();
				final UserDTO user = getUser(userId);
				final SessionCounter counter = entry.getValue();

				datas.add(new CompositeDataSupport(USER_COUNTER_TYPE,
						concat(new String[]{USER_ID, USER_LOGIN, SESSION_COUNT, LICENSE_SESSION_COUNT}, TYPE_NAMES),
						concat(new Object[]{userId, user != null ? user.getLoginName() : "?", counter.get(), counter.getLicense()}, counter.getTypes())));
			}

			return datas.toArray(new CompositeData[datas.size()]);
		}
		catch (OpenDataException e)
		{
			// Should not happen.
			throw new IllegalStateException(e);
		}
	}

	public void excludedUsers(final String users)
	{
		setExcludedUsers(users, true);
	}

	/**
	 * Replaces the whole set with the trimmed comma-separated entries, so "a, b" gives {"a", "b"};
	 * passing false lets a caller set both lists before rebuilding.
	 */
	void setExcludedUsers(final String users, final boolean refresh)
	{
		_excludedUsers.clear();

		for (final String user : StringUtil.explode(users, ","))
		{
			_excludedUsers.add(user.trim());
		}

		if (refresh)
		{
			refresh();
		}
	}

	public void excludedGroups(final String groups)
	{
		setExcludedGroups(groups, true);
	}

	void setExcludedGroups(final String groups, final boolean refresh)
	{
		_excludedGroups.clear();

		for (final String group : StringUtil.explode(groups, ","))
		{
			_excludedGroups.add(group.trim());
		}

		if (refresh)
		{
			refresh();
		}
	}

	/**
	 * Selects events of type SESSION; the raw cast is needed because TypeEventFilter is used here
	 * without a SessionEvent type argument.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	EventFilter<SessionEvent> getEventFilter()
	{
		return (EventFilter) new TypeEventFilter(Event.EventType.SESSION);
	}

	/**
	 * A null user, for an unknown id or during shutdown, rejects the event, so such sessions are
	 * never counted.
	 */
	private boolean accept(final SessionEvent event)
	{
		final UserDTO user = getUser(event.getUserId());
		return user != null && accept(user);
	}

	/**
	 * Rejects the user when the login is excluded or when any group's name or external name is
	 * excluded.
	 */
	private boolean accept(final UserDTO user)
	{
		if (!_excludedUsers.isEmpty() && _excludedUsers.contains(user.getLoginName()))
		{
			return false;
		}

		final ExternalGroupDTO[] groups = user.getGroups();

		if (!_excludedGroups.isEmpty() && groups != null)
		{
			for (final ExternalGroupDTO group : groups)
			{
				if (_excludedGroups.contains(group.getName()) || _excludedGroups.contains(group.getExternalName()))
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Clears all counters, then replays each current session as a created event and, if bound, a
	 * bind event, so the new filters apply through accept inside onEvent.
	 */
	private void refresh()
	{
		_globalCounter.reset();
		_projectCounters.clear();
		_userCounters.clear();

		for (final Session session : _managerHost.getManager(SessionManager.class).getSessions())
		{
			onEvent(new SessionEventImpl(SessionEvent.Operation.SESSION_CREATED, session.getID(), session.getType(), session.getUser().getId()));

			if (session.isBoundToProject())
			{
				onEvent(new SessionEventImpl(SessionEvent.Operation.SESSION_BIND, session.getProjectId(), session.getID(), session.getType(), session.getUser().getId()));
			}
		}
	}

	/**
	 * The get-then-put is not atomic, so callers hold the per-id monitor around it.
	 */
	private SessionCounter getProjectCounter(final long projectId)
	{
		SessionCounter counter = _projectCounters.get(projectId);

		if (counter == null)
		{
			counter = new SessionCounter();
			_projectCounters.put(projectId, counter);
		}

		return counter;
	}

	private SessionCounter getUserCounter(final long userId)
	{
		SessionCounter counter = _userCounters.get(userId);

		if (counter == null)
		{
			counter = new SessionCounter();
			_userCounters.put(userId, counter);
		}

		return counter;
	}

	private ProjectDTO getProject(final long projectId)
	{
		final ProjectManager projectManager = _managerHost.getManager(ProjectManager.class);
		return projectManager.getProject(projectId);
	}

	/**
	 * Returns null instead of throwing while the server shuts down.
	 */
	private UserDTO getUser(final long userId)
	{
		try
		{
			final UserManager userManager = _managerHost.getManager(UserManager.class);
			return userManager.getUserByID(userId);
		}
		catch (final ServerShuttingDownException e)
		{
			// ignore
			return null;
		}
	}

	/**
	 * The result's runtime component type comes from a, so every element of b must be storable in
	 * that type; 4 fixed names plus n type names give a 4+n array.
	 */
	private static <T> T[] concat(final T[] a, final T[] b)
	{
		@SuppressWarnings("unchecked") final T[] result = (T[]) Array.newInstance(a.getClass().getComponentType(), a.length + b.length);
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/**
	 * One AtomicLong per session type, indexed by ordinal.
	 */
	private static class SessionCounter
	{
		private final AtomicLong[] _counters;

		SessionCounter()
		{
			_counters = new AtomicLong[TYPE_NAMES.length];

			for (int i = 0; i < _counters.length; i++)
			{
				_counters[i] = new AtomicLong();
			}
		}

		long get()
		{
			long sum = 0;

			for (final AtomicLong counter : _counters)
			{
				sum += counter.get();
			}

			return sum;
		}

		/**
		 * Sums only the slots of the types listed in Session.LICENCE_TYPES.
		 */
		long getLicense()
		{
			long sum = 0;

			for (final Session.Type type : Session.LICENCE_TYPES)
			{
				sum += _counters[type.ordinal()].get();
			}

			return sum;
		}

		/**
		 * Returns the slot value boxed as a Long, as the LONG open type requires.
		 */
		Object getType(final int ordinal)
		{
			return _counters[ordinal].get();
		}

		Object[] getTypes()
		{
			final Object[] result = new Object[_counters.length];

			for (int i = 0; i < result.length; i++)
			{
				result[i] = _counters[i].get();
			}

			return result;
		}

		void increment(final Session.Type type)
		{
			_counters[type.ordinal()].incrementAndGet();
		}

		void decrement(final Session.Type type)
		{
			_counters[type.ordinal()].decrementAndGet();
		}

		/**
		 * True when no slot is positive, so a counter with only zero or negative slots also counts
		 * as empty.
		 */
		boolean isEmpty()
		{
			for (final AtomicLong counter : _counters)
			{
				if (counter.get() > 0)
				{
					return false;
				}
			}

			return true;
		}

		/**
		 * Zeroes the slots in place, so the global counter object is kept.
		 */
		void reset()
		{
			for (final AtomicLong counter : _counters)
			{
				counter.set(0);
			}
		}

		@Override public String toString()
		{
			return getClass().getSimpleName() + '@' + Integer.toHexString(hashCode()) + Arrays.toString(_counters);
		}
	}
}

package de.galbevo.firstspirit.server.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.firstspirit.io.ConnectionInfo;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.server.push.ServerPushMessageHandler;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.Closeable;
import java.net.Socket;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Wrapper to maintain multiple channels on one connection.
 */
public class ConnectionChannels implements Closeable {
	private static final Class<?> LOGGER = ConnectionChannels.class;
	private final ConcurrentMap<Long, Channel> _channels = new ConcurrentHashMap<Long, Channel>();
	private final AtomicLong _pushMessageCounter = new AtomicLong();

	ConnectionChannels() {
	}

	/**
	 * Opens a channel on the connection.
	 *
	 * @param parentChannelId The parent channel of the channel to open.
	 * @param channelId       The channel-id of the channel to open.
	 */
	public void openChannel(final long parentChannelId, final long channelId) {
		// Passes false so that the creation by an explicit open is not logged as on demand; an
		// existing channel with this id is reused, not replaced.
		final Channel channel = getCreateChannel(channelId, false);
		// Parent ids below 1 mean no parent, so the channel keeps its own AuthInfo.
		if (parentChannelId >= 1) {
			// share the authentication-info of the root channel
			final Channel rootChannel = getRootChannel(parentChannelId);
			// The child keeps a reference to the root's AuthInfo rather than a copy, so
			// authorizing any channel of the tree authorizes all of them, and a later setParent
			// drops the child's own AuthInfo.
			channel.setParent(parentChannelId, rootChannel.getAuthInfo());
		}

		if (Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug("Open channel " + channelId + ", parentChannel=" + parentChannelId + ", channelCount=" + _channels.size(), LOGGER);
		}
	}

	/**
	 * Closes a channel of the connection.
	 *
	 * @param channelId The channel-id of the channel to close.
	 */
	public void closeChannel(final long channelId) {
		// Removing an unknown id yields null, which is handed to safeClose unchanged.
		final Channel channel = _channels.remove(channelId);
		IoUtil.safeClose(channel);
		if (Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug("Closed channel " + channelId + ", channelCount=" + _channels.size(), LOGGER);
		}
	}

	/**
	 * Closes all channels linked to the {@link ConnectionInfo} with the given
	 * FirstSpirit session id
	 *
	 * @param sessionId The session id of the {@link ConnectionInfo}
	 */
	void closeFsSession(final long sessionId) {
		// Runs closeChannel from inside the stream over the entries; ConcurrentHashMap tolerates
		// removal during this iteration without ConcurrentModificationException. Channels without
		// a ConnectionInfo are never closed here.
		_channels.entrySet()
				.stream()
				.filter(entry -> {
					final ConnectionInfo connection = entry.getValue().getAuthInfo().getConnectionInfo();
					return connection != null && connection.getFsSessionId() == sessionId;
				})
				.forEach(entry -> closeChannel(entry.getKey()));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		// Each Channel closes only its push handler, and safeClose is used so that one failing
		// handler does not stop the others from closing.
		_channels.forEach((id, chnl) -> IoUtil.safeClose(chnl));
		_channels.clear();
	}

	/**
	 * @param channelId The channel-id of the channel to check.
	 * @return <code>true</code>, if the given channel is authorized - otherwise <code>false</code>.
	 * @see AuthInfo#isAuthorized()
	 */
	public boolean isAuthorized(final long channelId) {
		// Like most lookups here, this creates the channel if it is missing, so asking about an
		// unknown id adds a new unauthorized channel to the map.
		return getCreateChannel(channelId, true).getAuthInfo().isAuthorized();
	}

	/**
	 * Sets the {@link ConnectionInfo} for a channel.
	 *
	 * @param channelId The channel-id of the channel to exchange the connection info.
	 * @param connectionInfo The new connection info.
	 */
	public void setConnectionInfo(final long channelId, final ConnectionInfo connectionInfo) {
		getCreateChannel(channelId, true).getAuthInfo().setConnectionInfo(connectionInfo);
	}

	/**
	 * @param channelId The channel-id of the channel, whose user info is to be returned.
	 * @return The current user for a channel.
	 * @see AuthInfo#getUser()
	 */
	public UserDTO getUser(final long channelId) {
		return getCreateChannel(channelId, true).getAuthInfo().getUser();
	}

	/**
	 * Authorizes a channel with a session-id that exists on this server.
	 *
	 * @param channelId         The channel-id of the channel to authorize.
	 * @param sessionId         The id of an existing session.
	 * @param sessionManager    The {@link de.galbevo.firstspirit.manager.SessionManager}.
	 * @param socketInformation The socket infos.
	 * @see AuthInfo#authorize(long, UserDTO, Socket)
	 */
	public void authorize(final long channelId, final long sessionId, final SessionManager sessionManager,
						  final Socket socketInformation) {
		// An unknown session is refused with SecurityException before any channel is created or
		// changed.
		Session session = sessionManager.getSession(sessionId);
		if (session != null) {
			final UserDTO user = session.getUser();
			getCreateChannel(channelId, true).getAuthInfo().authorize(sessionId, user, socketInformation);
			// Session id -1 is handled as no session, so no authorization message is logged for
			// it.
			if (sessionId != -1) {
				if (Logging.isDebugEnabled(LOGGER)) {
					Logging.logDebug("Authorized channel " + channelId + " with session " + sessionId + ", user=" + user.getLoginName(), LOGGER);
				}
			}
		} else {
			throw new SecurityException("Session not found: " + sessionId);
		}
	}

	/**
	 * Authorizes a channel for the given user.
	 *
	 * @param channelId         The channel-id of the channel to authorize.
	 * @param sessionId         The session id.
	 * @param user              The user.
	 * @param socketInformation The socket infos.
	 * @see AuthInfo#authorize(long, UserDTO, Socket)
	 */
	public void authorize(final long channelId, final long sessionId, final UserDTO user, final Socket socketInformation) {
		getCreateChannel(channelId, true).getAuthInfo().authorize(sessionId, user, socketInformation);
		if (sessionId != -1) {
			if (Logging.isDebugEnabled(LOGGER)) {
				Logging.logDebug("Authorized channel " + channelId + " with session " + sessionId + ", user=" + user.getLoginName(), LOGGER);
			}
		}
	}

	/**
	 * @param channelId The channel-id of the channel, whose push message handler is needed.
	 * @return The push message handler of the given channel.
	 * @see Channel#getPushHandler()
	 */
	public ServerPushMessageHandler getPushHandler(final long channelId) {
		return getCreateChannel(channelId, true).getPushHandler();
	}

	/**
	 * Unlike the other lookups, this one never creates a channel; the push handler is checked
	 * through getPushHandler, so a closed handler also counts as none.
	 */
	boolean hasNoPushHandler(final long channelId) {
		final Channel channel = _channels.get(channelId);
		return channel == null || channel.getPushHandler() == null;
	}

	/**
	 * Sets the push message handler for a channel.
	 *
	 * @param channelId   The channel-id of the channel, to set the push handler.
	 * @param pushHandler The new push message handler of the given channel.
	 * @see Channel#setPushHandler(ServerPushMessageHandler)
	 */
	public void setPushHandler(final long channelId, final ServerPushMessageHandler pushHandler) {
		getCreateChannel(channelId, true).setPushHandler(pushHandler);
	}

	/**
	 * Gets the connection info for a channel.
	 *
	 * @param channelId The channel-id of the channel, whose connection info is needed.
	 * @return The connection info of the channel, or <code>null</code> if none has been set.
	 */
	ConnectionInfo getConnectionInfo(final long channelId) {
		return getCreateChannel(channelId, true).getAuthInfo().getConnectionInfo();
	}

	/**
	 * Creates a new push message ID.
	 *
	 * @return The new push message id.
	 */
	long getNextPushMessageId() {
		long id = _pushMessageCounter.incrementAndGet();
		// incrementAndGet wraps from Long.MAX_VALUE to a negative value; only the thread whose
		// compareAndSet still sees that negative value resets the counter to 0, the others just
		// increment again, so the loop ends once a positive id comes back and ids start over at 1.
		while (id < 0) {
			// counter overflow: reset to 0
			_pushMessageCounter.compareAndSet(id, 0);
			id = _pushMessageCounter.incrementAndGet();
		}
		return id;
	}

	/**
	 * Updates the request-handler of all push message handlers in the connection (=request handler on the client).
	 *
	 * @param requestHandler The new request handler
	 */
	void updateRequestHandler(final ClientRequestHandler requestHandler) {
		_channels.forEach((channelId, chnl) -> chnl.updateRequestHandler(requestHandler));
	}

	/**
	 * Debug utility: builds a multi-line string that describes the hierarchy of channels of this connection.
	 *
	 * @return A multi-line string that describes the hierarchy of channels.
	 */
	String dumpChannels() {
		// Starts from the roots, whose parent id is -1; a channel whose parent was closed keeps
		// that parent id and is then left out of the dump.
		return dumpChannels(_channels.values(), 1, -1);
	}

	/**
	 * Measurement utility: returns the number of channels, this connection currently has.
	 *
	 * @return the number of channels of this connection.
	 */
	int getChannelCount() {
		return _channels.size();
	}

	/**
	 * Gets an existing channel or creates it on demand.
	 *
	 * @param channelId      The channel-id of the channel to get or to create.
	 * @param createOnDemand If true, the creation of a missing channel is logged.
	 * @return The existing or created channel.
	 */
	private Channel getCreateChannel(final long channelId, final boolean createOnDemand) {
		// Two threads asking for the same missing id may each create a Channel, but only the first
		// one stored is kept and returned to both. The flag only controls the
		// debug message; a missing channel is always created.
		Channel channel = _channels.get(channelId);
		if (channel == null) {
			if (createOnDemand && Logging.isDebugEnabled(LOGGER)) {
				Logging.logDebug("Created channel " + channelId + " on demand, channelCount=" + _channels.size(), LOGGER);
			}
			channel = CollectionUtil.putIfAbsentAndGet(_channels, channelId, new Channel(channelId));
		}
		return channel;
	}

	/**
	 * Iterates upward and returns the root channel for the given channel.
	 *
	 * @param channelId The channel-id of the channel, whose root is needed.
	 * @return The root of the tree of channel this channel is part of.
	 * @throws IllegalStateException if a channel on the way to the root does not exist.
	 */
	private Channel getRootChannel(final long channelId) {
		long parentId = channelId;
		Channel channel;
		// Walks parent ids until one below 1; a root has parent -1 from the Channel constructor,
		// so ids 0 and negative never count as parents. A missing link anywhere on the path throws
		// instead of returning a partial root.
		do {
			channel = _channels.get(parentId);
			if (channel == null) {
				throw new IllegalStateException("Unknown channel id: " + parentId);
			}
			parentId = channel.getParentId();
		} while (parentId >= 1);
		return channel;
	}

	/**
	 * Nested utility method. Returns the string in the form of:
	 * <pre>
	 * Channel-ToString
	 *  Channel-ToString
	 *  Channel-ToString
	 * Channel-ToString
	 * ...
	 * </pre>
	 *
	 * @param channels All channels.
	 * @param level    The level of nested calls beginning with 1 for the first call.
	 * @param parentId The parent id of all channels in the current result.
	 * @return The nesting tree of the channels.
	 */
	private static String dumpChannels(final Collection<Channel> channels, final int level, final long parentId) {
		final StringBuilder result = new StringBuilder();
		channels
				.stream()
				.filter(channel -> channel.getParentId() == parentId)
				.forEach(channel -> {
					result.append(indent(level));
					result.append(channel).append('\n');
					// Each level rescans the whole collection, so the dump costs channels times
					// tree nodes; a channel whose parent chain loops back on itself would recurse
					// without end.
					result.append(dumpChannels(channels, level + 1, channel.getId()));
				});
		return result.toString();
	}

	/**
	 * A string of two spaces per level.
	 *
	 * @param level The indentation level.
	 * @return A string filled with <code>level</code> times two spaces.
	 */
	private static String indent(final int level) {
		// For example, level 3 gives six spaces.
		return String.join("", Collections.nCopies(level, "  "));
	}

	/**
	 * Maintains the attributes of a channel id to one connection.
	 */
	static class Channel implements Closeable {
		private final long _id;
		private AuthInfo _authInfo;
		private long _parentId = -1;
		private ServerPushMessageHandler _pushHandler;

		/**
		 * Constructor
		 *
		 * @param id The channel-id of this channel
		 */
		Channel(final long id) {
			_id = id;
			_authInfo = new AuthInfo();
		}

		public long getParentId() {
			return _parentId;
		}

		/**
		 * Replaces this channel's AuthInfo with the one passed in, which openChannel gets from the
		 * root.
		 */
		public void setParent(final long parentId, final AuthInfo authInfo) {
			_parentId = parentId;
			_authInfo = authInfo;
		}

		public long getId() {
			return _id;
		}

		/**
		 * Gets the authentication-info of this channel.
		 * If this channel has a parent-channel, the authentication-info of its root channel is returned.
		 *
		 * @return The authentication-info of this or its root channel.
		 */
		AuthInfo getAuthInfo() {
			return _authInfo;
		}

		/**
		 * Updates the request-handler of this channel's push message handler (=request handler on the client).
		 *
		 * @param requestHandler The new request handler
		 */
		void updateRequestHandler(final ClientRequestHandler requestHandler) {
			if (_pushHandler != null) {
				_pushHandler.updateRequestHandler(requestHandler);
			}
		}

		/**
		 * A handler that has closed itself is dropped first, so callers receive null instead of a
		 * closed handler.
		 */
		ServerPushMessageHandler getPushHandler() {
			cleanupHandler();
			return _pushHandler;
		}

		void setPushHandler(final ServerPushMessageHandler pushHandler) {
			cleanupHandler();

			// The old handler is closed only if it differs from the new one, so setting the same
			// handler again leaves it open.
			if (_pushHandler != null && !_pushHandler.equals(pushHandler)) {
				IoUtil.safeClose(_pushHandler);
			}
			_pushHandler = pushHandler;
		}

		/**
		 * Drops the push handler, if it has been closed.
		 */
		void cleanupHandler() {
			if (_pushHandler != null && _pushHandler.isClosed()) {
				_pushHandler = null;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void close() {
			// Afterwards the channel can still be used; a later setPushHandler installs a new
			// handler.
			IoUtil.safeClose(_pushHandler);
			_pushHandler = null;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString() {
			return getClass().getSimpleName() + "[id=" + _id + ", parent=" + _parentId + ", auth=" + _authInfo + ", pushHandler=" + _pushHandler + "]@" + Integer.toHexString(hashCode());
		}
	}

	/**
	 * Holds the authentication-info of a {@link Channel}.
	 */
	private static class AuthInfo {
		private ConnectionInfo _connectionInfo;
		private UserDTO _user;
		/**
		 * Once set to true, this flag never goes back to false in this class.
		 */
		private boolean _authorized = false;

		/**
		 * Default-Constructor
		 */
		AuthInfo() {
			_connectionInfo = null;
			_user = null;
		}

		/**
		 * @return <code>true</code> if the channel has been authorized - otherwise <code>false</code>.
		 */
		public boolean isAuthorized() {
			return _authorized;
		}

		/**
		 * Creates the {@link ConnectionInfo}, if none exists yet, and sets a user for this channel.
		 * Fails if an existing {@link ConnectionInfo} is linked to another session.
		 *
		 * @param sessionId The session-id to link this {@link ConnectionInfo} to.
		 * @param user      The user of the session.
		 * @param socket    The socket information required to create the {@link ConnectionInfo}
		 */
		public void authorize(final long sessionId, final UserDTO user, final Socket socket) {
			if (_connectionInfo == null) {
				_connectionInfo = new ConnectionInfo(sessionId, user, socket);
			} else if (_connectionInfo.getFsSessionId() != -1 && sessionId != _connectionInfo.getFsSessionId()) {
				throw new IllegalStateException("Session id mismatch: " + sessionId + " != " + _connectionInfo.getFsSessionId());
			}
			_user = user;
			_authorized = true;
		}

		/**
		 * Gets the connection info of the channel.
		 *
		 * @return The connection info, or <code>null</code> if none has been set.
		 */
		ConnectionInfo getConnectionInfo() {
			return _connectionInfo;
		}

		/**
		 * Sets the connection info for this channel.
		 *
		 * @param connectionInfo The connection-info.
		 */
		void setConnectionInfo(final ConnectionInfo connectionInfo) {
			// Same rule as in authorize: replacing is refused only if the current info has a real
			// session id that differs from the new one. A null argument combined with an existing
			// info throws NullPointerException.
			if (_connectionInfo != null &&
					_connectionInfo.getFsSessionId() != -1 &&
					connectionInfo.getFsSessionId() != _connectionInfo.getFsSessionId()) {
				throw new IllegalStateException("Session id mismatch: " + connectionInfo.getFsSessionId() + " != " + _connectionInfo.getFsSessionId());
			}
			_connectionInfo = connectionInfo;
		}

		/**
		 * @return The user this channel is authorized for, if the channel has been authorized - otherwise <code>null</code>.
		 */
		public UserDTO getUser() {
			return _user;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString() {
			return getClass().getSimpleName() + "[authorized=" + _authorized + ", user=" + (_user != null ? _user.getLoginName() : "null") + ", connection=" + _connectionInfo + "]@" + Integer.toHexString(hashCode());
		}
	}
}

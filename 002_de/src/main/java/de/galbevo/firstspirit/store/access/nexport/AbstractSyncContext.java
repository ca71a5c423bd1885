/*
 * Base for sync contexts: holds the user service and its connection, a server project identifier
 * computed once, closeables released together, and a name-to-value attribute map. Manager lookups
 * go through the connection, and logging goes to Logging. Element and entity source infos are
 * empty here; subclasses override them.
 */
package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementSourceInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.SyncUtil;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractSyncContext implements BaseSyncContext {
	private final List<Closeable> _closeable;
	private final String _serverProjectIdentifier;
	private final ServerConnection _connection;
	private final UserService _userService;
	private final Map<String, Object> _attributes;

	/**
	 * Constructs a new AbstractSyncContext using the specified userService.
	 *
	 * @param userService The userService providing access to the server, the user's project,
	 *                    the store elements and beyond
	 */
	public AbstractSyncContext(final UserService userService) {
		_userService = userService;
		// The cast throws ClassCastException if the service's connection is not a
		// ServerConnection.
		_connection = (ServerConnection) userService.getConnection();
		// Runs after _userService and _connection are set, because SyncUtil receives this while it
		// is still being constructed.
		_serverProjectIdentifier = SyncUtil.getServerProjectIdentifier(this);
		_closeable = new ArrayList<Closeable>();
		_attributes = new HashMap<String, Object>();
	}

	@Override
	public final UserService getUserService() {
		return _userService;
	}

	@Override
	public Project getProject() {
		return _userService.getProject();
	}

	@Override
	public ServerConnection getConnection() {
		return _connection;
	}

	@Override
	public final String getServerProjectIdentifier() {
		return _serverProjectIdentifier;
	}

	@Override
	public final <T> T getManager(final Class<T> managerClass) throws ManagerNotFoundException {
		return getConnection().getManager(managerClass);
	}

	@Override
	public final Object getManager(final String name) throws ManagerNotFoundException {
		return getConnection().getManager(name);
	}

	@Override
	public void logDebug(final String msg, final Class<?> logger) {
		if (Logging.isDebugEnabled(logger)) {
			Logging.logDebug(msg, logger);
		}
	}

	@Override
	public void logInfo(final String msg, final Class<?> logger) {
		Logging.logInfo(msg, logger);
	}

	@Override
	public void logWarning(final String msg, final Class<?> logger) {
		Logging.logWarning(msg, logger);
	}

	@Override
	public void logError(final String message, final Class<?> logger) {
		Logging.logError(message, logger);
	}

	@Override
	public void logError(final String msg, final Throwable e, final Class<?> logger) {
		Logging.logError(msg, e, logger);
	}

	@Override
	public final void addCloseable(final Closeable closeable) {
		_closeable.add(closeable);
	}

	@Override
	public final void close() {
		// Clearing after closing makes a second close() do nothing for the closeables already
		// handled.
		IoUtil.safeClose(_closeable);
		_closeable.clear();
	}

	@Override
	public Collection<ElementSourceInfo> getElementSourceInfos() {
		return Collections.emptyList();
	}

	@Override
	public Collection<ElementSourceInfo> getEntitySourceInfos() {
		return Collections.emptyList();
	}

	@Override
	public Object getAttribute(final String name) {
		return _attributes.get(name);
	}

	@Override
	public void setAttribute(final String name, final Object value) {
		// A null value removes the name, so a missing attribute and a null one both read as null.
		if (value != null) {
			_attributes.put(name, value);
		} else {
			_attributes.remove(name);
		}
	}
}

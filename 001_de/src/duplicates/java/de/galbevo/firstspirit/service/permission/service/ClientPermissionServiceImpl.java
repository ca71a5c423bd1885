/*
 * Client-side proxy that hands permission queries to a PermissionService and ties results to the
 * Connection it was set up with. init must run before any other method. getRoot attaches the
 * service and connection to the root object it returns, and to that root's users, so later calls
 * made on those objects can reach the service. The element permission checks take the project id
 * from the connection rather than from the caller.
 */
package de.galbevo.firstspirit.service.permission.service;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.editor.value.Permissions;
import de.galbevo.firstspirit.client.io.ProjectConnection;
import de.galbevo.firstspirit.module.ServiceProxy;
import de.galbevo.firstspirit.service.permission.ClientPermissionService;
import de.galbevo.firstspirit.service.permission.PermissionService;
import de.galbevo.firstspirit.service.permission.groups.GroupRoot;
import de.galbevo.firstspirit.service.permission.groups.GroupRootImpl;
import de.galbevo.firstspirit.service.permission.groups.UsersImpl;

import java.io.IOException;
import java.util.List;

/**
 * @exclude
 */
public class ClientPermissionServiceImpl implements ClientPermissionService, ServiceProxy<PermissionService> {
	/**
	 * Both fields stay null until init runs; the plain delegating methods then throw
	 * NullPointerException, while the project-based checks throw IllegalStateException because
	 * instanceof is false for null.
	 */
	private PermissionService _provider;
	private Connection _connection;

	@Override
	public void init(PermissionService serviceInstance, Connection connection) {
		// Rejecting null here means a half-set proxy never exists; a failed init leaves both
		// fields as they were.
		if (serviceInstance == null || connection == null) {
			throw new NullPointerException();
		}
		_provider = serviceInstance;
		_connection = connection;
	}

	public String getGroupsXml(String resourceID) {
		return _provider.getGroupsXml(resourceID);
	}

	@Override
	public GroupRoot getRoot(String resourceID) {
		// The cast expects the service to return a GroupRootImpl; any other type throws
		// ClassCastException. A null root is returned as is, with nothing attached.
		GroupRootImpl result = (GroupRootImpl) _provider.getRoot(resourceID);
		if (result != null) {
			result.setProvider(_provider);
			result.setConnection(_connection);
			// The users object gets only the service, not the connection.
			UsersImpl users = result.getUsers();
			if (users != null) {
				users.setProvider(_provider);
			}
		}
		return result;
	}

	public long getTimestamp(String resourceID) {
		return _provider.getTimestamp(resourceID);
	}

	public boolean accessAllowed(String storeId, long elementId, long revision, boolean locked, String operation,
	                             List<String> resourceIDs) throws IOException {
		// Only a ProjectConnection carries a project, so any other connection ends in
		// IllegalStateException instead of a call to the service.
		if (_connection instanceof ProjectConnection) {
			final long projectId = ((ProjectConnection) _connection).getProject().getId();
			return _provider.accessAllowed(projectId, storeId, elementId, revision, locked, operation, resourceIDs);
		}
		throw new IllegalStateException("no project");
	}

	public Permissions getPermissions(String storeId, long elementId, long revision, boolean mine) throws IOException {
		// Same project rule as accessAllowed: the project id comes from the connection, and a
		// connection that is not a ProjectConnection throws.
		if (_connection instanceof ProjectConnection) {
			final long projectId = ((ProjectConnection) _connection).getProject().getId();
			return _provider.getPermissions(projectId, storeId, elementId, revision, mine);
		}
		throw new IllegalStateException("no project");
	}

	public String[] getAllGroupNames() {
		return _provider.getAllGroupNames();
	}

	public GroupRoot[] getAllGroups() {
		return _provider.getAllGroups();
	}
}

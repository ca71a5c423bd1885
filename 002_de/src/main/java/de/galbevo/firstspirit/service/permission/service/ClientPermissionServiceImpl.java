/*
 * Wraps a PermissionService provider together with a Connection and mostly passes calls straight
 * through to the provider. getRoot also attaches the provider and connection to the returned group
 * tree, and the access and permission checks add the id of the connection's project. init must run
 * first with non-null arguments, since every other method reads the provider field it sets, and
 * both fields stay null until then.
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

public class ClientPermissionServiceImpl implements ClientPermissionService, ServiceProxy<PermissionService> {
    private PermissionService _provider;
    private Connection _connection;

    @Override
    public void init(final PermissionService serviceInstance, final Connection connection) {
        // Both arguments are checked before either field is assigned, so a failed call leaves the
        // proxy exactly as it was.
        if (serviceInstance == null || connection == null) {
            throw new NullPointerException();
        }

        _provider = serviceInstance;
        _connection = connection;
    }

    @Override
    public String getGroupsXml(String schemeName) {
        return _provider.getGroupsXml(schemeName);
    }

    @Override
    public GroupRoot getRoot(String sschemeName) {
        // The cast assumes the provider returns a GroupRootImpl, and any other GroupRoot type
        // throws ClassCastException. A null root is returned unchanged. Otherwise the root gets
        // the provider and connection, and its users, when present, get the provider before the
        // root is handed out.
        GroupRootImpl root = (GroupRootImpl) _provider.getRoot(sschemeName);
        if (root != null) {
            root.setProvider(_provider);
            root.setConnection(_connection);
            UsersImpl users = root.getUsers();
            if (users != null) {
                users.setProvider(_provider);
            }
        }
        return root;
    }

    @Override
    public long getTimestamp(String schemeName) {
        return _provider.getTimestamp(schemeName);
    }

    @Override
    public boolean accessAllowed(final String storeId, final long elementId, final long revisionId, final boolean release, final String operation, final List<String> groups) throws IOException {
        // Only a ProjectConnection carries a project, and its id becomes the extra first argument
        // to the provider. Any other connection type ends in IllegalStateException instead of a
        // check made without a project.
        if (_connection instanceof ProjectConnection) {
            long projectId = ((ProjectConnection) _connection).getProject().getId();
            return _provider.accessAllowed(projectId, storeId, elementId, revisionId, release, operation, groups);
        }
        throw new IllegalStateException("no project");
    }

    @Override
    public Permissions getPermissions(final String storeId, final long elementId, final long revisionId, final boolean release) throws IOException {
        // Same project lookup as accessAllowed, with the same IllegalStateException when the
        // connection is not a ProjectConnection.
        if (_connection instanceof ProjectConnection) {
            long projectId = ((ProjectConnection) _connection).getProject().getId();
            return _provider.getPermissions(projectId, storeId, elementId, revisionId, release);
        }
        throw new IllegalStateException("no project");
    }

    @Override
    public String[] getAllGroupNames() {
        return _provider.getAllGroupNames();
    }

    @Override
    public GroupRoot[] getAllGroups() {
        return _provider.getAllGroups();
    }

}

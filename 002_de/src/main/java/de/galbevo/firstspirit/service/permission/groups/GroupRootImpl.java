/*
 * Serves as the top node of a group tree and as its link to storage, holding the groups file
 * location, the users, the permission service and the connection used to authorize saving. It
 * renders as the GROUPS element. save writes the whole tree, then the users, then asks the
 * provider to reload, but only for a connection whose user is an admin. Loading and scripts are
 * not supported here. deepCopy builds a separate tree whose descendants point at the copy as their
 * root and which carries its own copy of the users.
 */
package de.galbevo.firstspirit.service.permission.groups;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.service.permission.PermissionService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

public class GroupRootImpl extends GroupImpl implements GroupRoot {

    private static final long serialVersionUID = 0L;

    /**
     * Provider, base path and connection are transient and are null after deserialization;
     * setProvider restores the first two.
     */
    private transient PermissionService _provider;
    private UsersImpl _users;
    private transient FileSystem<?> _basePath;
    private transient Connection _connection;
    private long _timestamp;
    private final String _filePath;

    public GroupRootImpl(FileSystem<?> basePath, String filePath, String name) {
        this(null, basePath, filePath, name);
    }

    public GroupRootImpl(final PermissionService provider, final FileSystem<?> basePath, final String filePath, final String name) {
        // The root has no root and no parent, its selectable flag stays false, and its id equals
        // its name; hasId still returns false because there is no parent.
        super(null, null);

        _provider = provider;
        _basePath = basePath;
        _filePath = filePath;
        setName(name);
        setId(name);
    }

    GroupRootImpl deepCopy() {
        GroupRootImpl copy = new GroupRootImpl(_provider, _basePath, _filePath, getName());

        copy._timestamp = _timestamp;
        // The connection is shared with the copy, not duplicated.
        copy._connection = _connection;

        copyChildren(this, copy);

        if (_users != null) {
            copy._users = _users.deepCopy();
        }

        return copy;
    }

    @Override
    GroupImpl deepCopy(GroupRootImpl root, GroupImpl parent) {
        return deepCopy();
    }

    public long getTimestamp() {
        return _timestamp;
    }

    public void setTimestamp(final long timestamp) {
        _timestamp = timestamp;
    }

    void setUsers(UsersImpl value) {
        _users = value;
    }

    public UsersImpl getUsers() {
        return _users;
    }

    @Override
    protected String getTagName() {
        return "GROUPS";
    }

    @Override
    protected void attributesToString(StringBuffer xml) {
        // Only name and timestamp are written; the name attribute carries the id as it is, without
        // normalization, and no selectable or id attribute is emitted.
        xml.append(" name=\"").append(getId()).append('"');
        xml.append(" timestamp=\"").append(_timestamp).append('"');
    }

    /**
     * Find group for given Path or null if nothing found
     *
     * @param path Group to find
     * @return Group or null if path couldn't be found
     */
    public Group getGroupByPath(String path) {
        // Paths come from getPath in normalized form, so callers must pass that form; the root is
        // checked first, then descendants in pre-order, and the first match wins.
        if (this.getPath().equals(path)) {
            return this;
        }
        //noinspection unchecked
        for (final Object child : getAllChildren()) {
            Group group = (Group) child;
            if (group.getPath().equals(path)) {
                return group;
            }
        }
        return null;
    }

    public Group getGroupById(String id) {
        //noinspection unchecked
        for (final Object child : getAllChildren()) {
            Group group = (Group) child;
            // Only descendants are searched, so the root never matches; nodes without an id never
            // match, and neither does a null id argument.
            if (group.hasId() && group.getId().equals(id)) {
                return group;
            }
        }
        return null;
    }

    public FileSystem<?> getBasePath() {
        return _basePath;
    }

    public String getFilePath() {
        return _filePath;
    }

    public boolean hasScript() {
        return false;
    }

    public String getScriptPath() {
        throw new UnsupportedOperationException();
    }

    public void load() throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Save group stuff
     *
     * @throws IllegalStateException  If path is unknown.
     * @throws SecurityException  If user is no admin.
     */
    public void save() throws IOException {
        // A missing connection or a non-admin user ends in SecurityException before anything is
        // written.
        if (_connection != null && _connection.getUser().isAdmin()) {
            final FileSystem<?> basePath = getBasePath();
            if (basePath == null) {
                throw new IllegalStateException("unknown path, save not possible!");
            }
            FileHandle handle = basePath.obtain(getFilePath());
            // write rest
            String out = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + toXML();
            handle.save(new ByteArrayInputStream(out.getBytes(StandardCharsets.UTF_8)));
            // The last-modified time read from a newly obtained handle after writing becomes the
            // new timestamp.
            handle = basePath.obtain(getFilePath());
            setTimestamp(handle.getLastModified());
            // save users
            Users users = getUsers();
            if (users != null) {
                // Users are written only after the groups file, so a failure there leaves the
                // users file untouched.
                users.save();
            }
            // clear permission group cache
            if (_provider != null) {
                // The provider is told to reload by the root's name.
                _provider.reload(getName());
            }
        } else {
            throw new SecurityException("Not an admin user!");
        }
    }

    public Optional<Connection> getConnection() {
        return Optional.ofNullable(_connection);
    }

    public void setConnection(final Connection connection) {
        _connection = connection;
    }

    public void setProvider(PermissionService provider) {
        _provider = provider;
        // provider must not be null; the base path is taken from it.
        _basePath = _provider.getBasePath();
    }
}

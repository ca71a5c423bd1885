/*
 * Represents the root of a group tree and stores the tree's timestamp, its optional users, its
 * storage location and the connection that saves it. deepCopy duplicates the whole tree together
 * with its users. save writes the tree as a GROUPS XML document with a UTF-8 header to the
 * configured file. After writing, save reads the file's last-modified time back as the timestamp,
 * saves the users and asks the provider to reload the tree under this name. Loading and scripting
 * are not supported at this level.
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

	private static final long	serialVersionUID	= 0;

	/**
	 * May be null when built with the three-argument constructor; when null, save skips the reload
	 * step.
	 */
	private transient PermissionService	_provider;
	private UsersImpl		_users;
	/**
	 * The transient fields are null after Java deserialization, so save rejects the call until
	 * setConnection and setProvider supply them again.
	 */
	private transient FileSystem<?>		_basePath;
	private transient Connection		_connection;
	/**
	 * Either the file's last-modified time after save or the value that GroupsHandler read from
	 * the GROUPS timestamp attribute.
	 */
	private long			_timestamp;
	private final String	_filePath;

	public GroupRootImpl(FileSystem<?> basePath, String filePath, String name) {
		this(null, basePath, filePath, name);
	}

	public GroupRootImpl(PermissionService provider, FileSystem<?> basePath, String filePath, String name) {
		// A root has no root reference and no parent, so GroupImpl.hasId is false for it and
		// getRoot returns null on it.
		super(null, null);
		_provider = provider;
		_basePath = basePath;
		_filePath = filePath;
		setName(name);
		// The id equals the name, and attributesToString writes the name attribute from getId.
		setId(name);
	}

	/**
	 * The copy shares the provider and base path, copies the timestamp and connection, and
	 * deep-copies the children and users.
	 */
	GroupRootImpl deepCopy() {
		GroupRootImpl ret = new GroupRootImpl(_provider, _basePath, _filePath, getName());
		ret._timestamp = _timestamp;
		ret._connection = _connection;
		copyChildren(this, ret);
		if (_users != null) {
			ret._users = _users.deepCopy();
		}
		return ret;
	}

	@Override
	GroupImpl deepCopy(GroupRootImpl root, GroupImpl parent) {
		// a root always copies itself as a new root, ignoring root and parent
		return deepCopy();
	}

	public long getTimestamp() {
		return _timestamp;
	}

	public void setTimestamp(long timestamp) {
		_timestamp = timestamp;
	}

	void setUsers(UsersImpl users) {
		_users = users;
	}

	public UsersImpl getUsers() {
		return _users;
	}

	@Override
	protected String getTagName() {
		return "GROUPS";
	}

	@Override
	protected void attributesToString(StringBuffer buffer) {
		buffer.append(" name=\"").append(getId()).append('"');
		buffer.append(" timestamp=\"").append(_timestamp).append('"');
	}

	/**
	 * The root's own path is checked first; descendants are then searched depth-first in
	 * pre-order, and the first match wins or null results. For a root named "perm", its own path
	 * is "/perm", because the root has no id and toString falls back to the name.
	 */
	public Group getGroupByPath(String path) {
		if (getPath().equals(path)) {
			return this;
		}
		for (Group group : getAllChildren()) {
			if (group.getPath().equals(path)) {
				return group;
			}
		}
		return null;
	}

	/**
	 * The root never matches, because hasId is false without a parent; the search is a linear scan
	 * of all descendants.
	 */
	public Group getGroupById(String id) {
		for (Group group : getAllChildren()) {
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

	public void save() throws IOException {
		// Only an admin user can save; a missing connection also leads to SecurityException.
		if ((_connection != null) && _connection.getUser().isAdmin()) {
			final FileSystem<?> basePath = getBasePath();
			if (basePath == null) {
				throw new IllegalStateException("unknown path, save not possible!");
			}
			FileHandle fh = basePath.obtain(getFilePath());
			String out = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + toXML();
			fh.save(new ByteArrayInputStream(out.getBytes(StandardCharsets.UTF_8)));
			// The handle is obtained again after writing so that the last-modified time reflects
			// the new file.
			fh = basePath.obtain(getFilePath());
			setTimestamp(fh.getLastModified());
			final Users users = getUsers();
			if (users != null) {
				users.save();
			}
			// PermissionServiceImpl.reload looks the name up and calls load, so the server copy
			// picks up the saved file.
			if (_provider != null) {
				_provider.reload(getName());
			}
		}
		else {
			throw new SecurityException("Not an admin user!");
		}
	}

	public Optional<Connection> getConnection() {
		return Optional.ofNullable(_connection);
	}

	public void setConnection(Connection connection) {
		_connection = connection;
	}

	public void setProvider(PermissionService provider) {
		_provider = provider;
		// The provider must be non-null here, and its base path replaces the current one.
		_basePath = _provider.getBasePath();
	}

}

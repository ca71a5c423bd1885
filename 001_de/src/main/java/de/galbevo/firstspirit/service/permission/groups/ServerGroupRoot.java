/*
 * Keeps one group tree, read from an XML groups file on a FileSystem, behind the GroupRoot
 * interface, and forwards every tree query and edit to the current GroupRootImpl held in _root.
 * load() parses the file into a fresh tree and swaps it in. save() writes the tree back and
 * records the file's CRC. checkReload() compares that CRC with the file's current CRC to pick up
 * outside edits. When a script property is set, reload checks go to a lazily built
 * ServiceScriptHandler instead. The optional users file is handled by a Users object attached to
 * the tree.
 */
package de.galbevo.firstspirit.service.permission.groups;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.service.permission.PermissionService;
import de.galbevo.firstspirit.service.permission.scripting.ServiceScriptHandler;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ServerGroupRoot implements GroupRoot {
  private final static Class<?> LOGGER = ServerGroupRoot.class;
  public final static String ENCODING = "UTF-8";
  public final static String PATH = "path";
  public final static String SCRIPT = "script";
  public final static String USERS = "users";
  private final String _symbolicName;
  /**
   * CRC of the groups file as last loaded or saved. It starts at 0, so the first checkReload
   * before any load() reloads unless the file's CRC happens to be 0.
   */
  private long _hash;
  private final Map<String, Object> _properties;
  private GroupRootImpl _root;
  /**
   * Created on first use by getScriptHandler(). Being transient, it is rebuilt after
   * deserialization.
   */
  private transient ServiceScriptHandler _scriptHandler;
  private transient PermissionService _provider;
  private transient FileSystem<?> _basePath;

  /**
   * Builds a root with no provider and no connection, so save() skips the provider reload step.
   */
  public ServerGroupRoot(final FileSystem<?> basePath, final String name, final Map<String, Object> properties) {
    this(null, null, basePath, name, properties);
  }

  public ServerGroupRoot(
          final PermissionService provider,
          final Connection connection,
          final FileSystem<?> basePath,
          final String name,
          final Map<String, Object> properties
  ) {
    _provider = provider;
    _basePath = basePath;
    // The PATH property must hold a String, the groups file path relative to basePath; any other
    // type fails the cast here.
    _root = new GroupRootImpl(provider, basePath, (String) properties.get(PATH), name);
    _root.setConnection(connection);
    _symbolicName = name;
    _properties = properties;
    // A users file is attached only when the USERS property is set. Otherwise getUsers() reports
    // whatever the tree itself holds.
    if (_properties.get(USERS) != null) {
      _root.setUsers(new UsersImpl(basePath, (String) _properties.get(USERS)));
    }
  }

  /**
   * Stores a deep copy, so later edits to the caller's tree do not reach this root.
   */
  public void updateRoot(final GroupRootImpl value) {
    _root = value.deepCopy();
  }

  public long getFileHash() {
    return _hash;
  }

  protected Map<String, Object> getProperties() {
    return _properties;
  }

  public boolean hasScript() {
    return _properties.get(SCRIPT) != null;
  }

  /**
   * Example: "60" gives true; "0", "-5", "abc" or a missing "script.interval" all give false.
   */
  public boolean hasExecuteInterval() {
    final String interval = (String) _properties.get("script.interval");
    if (interval != null) {
      try {
        return Long.parseLong(interval) > 0;
      } catch (NumberFormatException e) {
        return false;
      }
    }
    return false;
  }

  public void checkReload() throws IOException {
    if (hasScript()) {
      // In script mode only the script handler is asked. The groups file and the users file are
      // not checked in this branch.
      getScriptHandler().checkReload();
    } else {
      FileHandle handle = getBasePath().obtain(getFilePath());
      if (!handle.exists()) {
        throw new FileNotFoundException(getFilePath());
      }
      long hash = handle.getCrc();
      // The tree is reparsed only when the CRC differs. The users file is checked below on every
      // call, even when the groups file is unchanged.
      if (_hash != hash) {
        Logging.logInfo("reloading " + handle.getPath(), LOGGER);
        load();
      }
      Users users = getUsers();
      if (users != null) {
        users.checkReload();
      }
    }
  }

  public void load() throws IOException {
    FileHandle handle = getBasePath().obtain(getFilePath());
    if (handle.exists()) {
      _hash = handle.getCrc();
      // The new tree is built and parsed aside, and _root is replaced only after parsing succeeds,
      // so a failed parse leaves the old tree in place.
      GroupRootImpl newRoot = new GroupRootImpl(getBasePath(), getFilePath(), getName());
      // Carries the previous root's connection, when present, over to the new tree.
      _root.getConnection().ifPresent(newRoot::setConnection);
      newRoot.setTimestamp(handle.getLastModified());
      InputStream in = null;
      try {
        in = handle.load();
        GroupsHandler handler = new GroupsHandler(newRoot);
        XmlUtilities.parse(in, handler);
        // The users object is moved over as the same instance, not copied and not reread here.
        newRoot.setUsers(_root.getUsers());
        _root = newRoot;
      } catch (IOException e) {
        // Only IOException is wrapped, adding the file path to the message. The stream is closed
        // in every case by the finally block.
        throw new AccessIOException("Error parsing groups file '" + getFilePath() + "': " + e.getMessage(), e);
      } finally {
        IoUtil.safeClose(in);
      }
    } else {
      throw new FileNotFoundException(getFilePath());
    }
  }

  public void save() throws IOException {
    FileHandle handle = getBasePath().obtain(getFilePath());
    String out = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    out += _root.toXML();
    // The XML prolog is prepended by hand and the text is encoded as UTF-8, matching the prolog.
    handle.save(new ByteArrayInputStream(out.getBytes(ENCODING)));
    // Timestamp and CRC are read from a handle obtained after the write. Storing the new CRC in
    // _hash lets the next checkReload see no change for this object's own write.
    handle = getBasePath().obtain(getFilePath());
    _root.setTimestamp(handle.getLastModified());
    _hash = handle.getCrc();
    Users users = getUsers();
    if (users != null) {
      users.save();
    }
    // The provider is told to reload by the tree's own name, which setName can change, not by the
    // symbolic name returned from getName().
    if (_provider != null) {
      _provider.reload(_root.getName());
    }
  }

  /**
   * Returns a deep copy, so callers cannot change the held tree through it. getUsers and the group
   * getters, by contrast, hand out live objects.
   */
  public GroupRootImpl getRoot() {
    return _root.deepCopy();
  }

  /**
   * Both getId and getName return the symbolic name given at construction.
   */
  @Override
  public String getId() {
    return _symbolicName;
  }

  @Override
	public String getName() {
    return _symbolicName;
  }

	@Override
	public Users getUsers() {
		return _root.getUsers();
	}

  public String getScriptPath() {
    return (String) getProperties().get(SCRIPT);
  }

  /**
   * Fails with IllegalStateException when no SCRIPT property exists, so callers check hasScript()
   * first.
   */
  public ServiceScriptHandler getScriptHandler() {
    if (!hasScript()) {
      throw new IllegalStateException("No script path defined!");
    }
    if (_scriptHandler == null) {
      _scriptHandler = new ServiceScriptHandler(getBasePath(), this, getProperties());
    }
    return _scriptHandler;
  }

  public FileSystem<?> getBasePath() {
    return _basePath;
  }

  public String getFilePath() {
    return _root.getFilePath();
  }

  @Override
	public long getTimestamp() {
    return _root.getTimestamp();
  }

  public void setTimestamp(final long timestamp) {
    _root.setTimestamp(timestamp);
  }

  public Group getGroupByPath(final String path) {
    return _root.getGroupByPath(path);
  }

  @Override
	public Group getGroupById(final String id) {
    return _root.getGroupById(id);
  }

  @Override
	public Collection<? extends Group> getChildren() {
    return _root.getChildren();
  }

  @Override
  public Group getParent() {
    return _root.getParent();
  }

  public int getLevel() {
    return _root.getLevel();
  }

  public void setId(final String id) {
    _root.setId(id);
  }

  public void removeId() {
    _root.removeId();
  }

  @Override
  public boolean hasId() {
    return _root.hasId();
  }

  /**
   * Renames only the wrapped tree. getName() still returns the symbolic name.
   */
  public void setName(final String name) {
    _root.setName(name);
  }

  public void removeChild(final Group group) {
    _root.removeChild(group);
  }

  @Deprecated
  public void clearChilds() {
    clearChildren();
  }

  public List<Group> getAllChilds() {
    return _root.getAllChildren();
  }

  public void clearChildren() {
    _root.clearChildren();
  }

  @Override
  public List<Group> getAllChildren() {
    return _root.getAllChildren();
  }

  public List<Group> getAllParents() {
    return _root.getAllParents();
  }

  public Group appendChild(final String name) {
    return _root.appendChild(name);
  }

  public Group appendChild(final String id, final String name) {
    return _root.appendChild(id, name);
  }

  @Override
	public String getPath() {
    return _root.getPath();
  }

  @Override
  public boolean isSelectable() {
    return _root.isSelectable();
  }

  @Override
  public void setSelectable(final boolean selectable) {
    _root.setSelectable(selectable);
  }
}

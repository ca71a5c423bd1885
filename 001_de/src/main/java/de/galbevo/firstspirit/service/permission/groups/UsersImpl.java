/*
 * Mirrors a users XML file as an in-memory list of User objects. load() reads the file with a SAX
 * parser, passing events to a UsersHandler that fills this object. save() writes every user back
 * as a USERS element. checkReload() reloads only when the file's CRC differs from the one recorded
 * at the last load or save. addUser keeps logins unique.
 */
package de.galbevo.firstspirit.service.permission.groups;

import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.service.permission.PermissionService;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class UsersImpl implements Users, Serializable {
  private static final long serialVersionUID = 0L;
  private final List<User> _users;
  private final String _usersXmlFileName;
  private long _timestamp;

  /**
   * Transient fields are lost on deserialization. _basePath must then be restored through
   * setProvider before load or checkReload, which otherwise throw IllegalStateException.
   */
  private transient long _hash;
  private transient FileSystem _basePath;

  public UsersImpl(final FileSystem basePath, final String usersXmlFileName) {
    _basePath = basePath;
    _usersXmlFileName = usersXmlFileName;
    _users = new ArrayList<User>();
  }

  /**
   * Every stored user must be a UserImpl, since each one is cast and copied. Hash and timestamp
   * are carried over so the copy's reload check behaves like the original's.
   */
  UsersImpl deepCopy() {
    final UsersImpl copy = new UsersImpl(_basePath, _usersXmlFileName);
    for (final User user : _users) {
      copy.addUser(((UserImpl) user).copy());
    }
    copy._hash = _hash;
    copy._timestamp = _timestamp;
    return copy;
  }

  public User[] getUsers() {
    return _users.toArray(new User[_users.size()]);
  }

  public Iterator<User> iterator() {
    return _users.iterator();
  }

  /**
   * Linear scan that returns the first user whose login equals the argument, or null when none
   * matches.
   */
  public User getUserByLogin(final String login) {
    for (final User user : _users) {
      if (user.getLogin().equals(login)) {
        return user;
      }
    }
    return null;
  }

  /**
   * Creates a UserImpl with only login and password set, then stores it through the
   * duplicate-checking addUser.
   */
  public User addUser(final String login, final String password) {
    final User user = new UserImpl();
    user.setLogin(login);
    user.setPassword(password.toCharArray());
    addUser(user);
    return user;
  }

  /**
   * Rejects a second user with the same login, so getUserByLogin can rely on at most one match
   * among users added this way.
   */
  public void addUser(final User user) {
    if (getUserByLogin(user.getLogin()) != null) {
      throw new IllegalArgumentException("User with login '" + user.getLogin() + "' already exists!");
    }
    _users.add(user);
  }

  public void clear() {
    _users.clear();
  }

  /**
   * Appends without the duplicate-login check done by addUser.
   */
  public void addUserInternal(final User user) {
    _users.add(user);
  }

  /**
   * List removal goes through equals, so with UserImpl this removes the first entry whose login
   * matches.
   */
  public void removeUser(final User user) {
    _users.remove(user);
  }

  @Override
  public String getFilePath() {
    return _usersXmlFileName;
  }

  public long getTimestamp() {
    return _timestamp;
  }

  public void setTimestamp(final long timestamp) {
    _timestamp = timestamp;
  }

  public long getFileHash() {
    return _hash;
  }

  @Override
  public void checkReload() throws IOException {
    if (_basePath == null) {
      throw new  IllegalStateException();
    }
    final FileHandle handle = _basePath.obtain(_usersXmlFileName);
    if (handle.exists()) {
      final long hash = handle.getCrc();
      // A changed CRC triggers a full load(). A missing file throws instead of clearing the list.
      if (_hash != hash) {
        Logging.logInfo("reloading " + handle.getPath(), UsersImpl.class);
        load();
      }
    } else {
      throw new FileNotFoundException(_usersXmlFileName);
    }
  }

  @Override
  public void load() throws IOException {
    if (_basePath == null) {
      throw new  IllegalStateException();
    }
    FileHandle handle = _basePath.obtain(_usersXmlFileName);
    if (handle.exists()) {
      // Timestamp and CRC are recorded before parsing, so a file that fails to parse is not
      // retried by checkReload until its CRC changes again.
      _timestamp = handle.getLastModified();
      _hash = handle.getCrc();
      final Reader in = new InputStreamReader(handle.load(), UserImpl.ENCODING);
      XMLReader xr = XmlUtilities.getSAXParser();
      UsersHandler handler = new UsersHandler(this);
      xr.setContentHandler(handler);
      xr.setErrorHandler(handler);
      try {
        InputSource source = new InputSource(in);
        xr.parse(source);
      } catch (SAXException e) {
        // Only SAXException is wrapped with the file name. I/O errors from parsing propagate as
        // they are.
        throw new AccessIOException("Error parsing users file '" + _usersXmlFileName + "': " + e.getMessage(), e);
      } finally {
        // Closing errors are ignored so they cannot hide the parse result or an earlier exception.
        try {
          in.close();
        } catch (Exception e) {
          // ignore
        }
      }
    } else {
      throw new FileNotFoundException(_usersXmlFileName);
    }
  }

  @Override
  public void save() throws IOException {
    final FileHandle handle = _basePath.obtain(_usersXmlFileName);
    try {
      final StringBuilder out = new StringBuilder();
      out.append(XmlUtilities.getProlog(UserImpl.ENCODING));
      // The attribute holds the timestamp from before this save. Example: a file loaded at time T1
      // is written with timestamp="T1", and _timestamp then becomes the file's new modification
      // time.
      out.append("<USERS timestamp=\"");
      out.append(_timestamp);
      out.append("\">");
      out.append("\n");
      for (final User user : _users) {
        final UserImpl userImpl = (UserImpl) user;
        out.append(userImpl.toXml());
        out.append("\n");
      }
      out.append("</USERS>");
      handle.save(new ByteArrayInputStream(out.toString().getBytes(UserImpl.ENCODING)));
    } finally {
      // Runs in finally, so timestamp and CRC are refreshed from the handle even when building or
      // writing the text throws.
      _timestamp = handle.getLastModified();
      _hash = handle.getCrc();
    }
  }

  /**
   * Restores the file system from the provider, which is required after deserialization because
   * _basePath is transient.
   */
  public void setProvider(final PermissionService provider) {
    _basePath = provider.getBasePath();
  }
}

/*
 * Keeps the users of a users XML file in memory and syncs them with that file through a
 * FileSystem. load parses the file with a SAX reader driven by UsersHandler, which clears this
 * list and refills it. save writes the list back as a USERS element holding each user's USER
 * element. After every load and save, the file's last-modified time and CRC are stored, and
 * checkReload rereads the file only when its CRC differs from the stored one. The base path and
 * CRC are transient, so a deserialized instance needs setProvider before load, checkReload or
 * save.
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

    private final static long serialVersionUID = 0L;

    /**
     * addUser refuses a second entry with the same login, but addUserInternal, and with it the
     * parser, adds without that check.
     */
    private final List<User> _users;
    private final String _usersXmlFileName;
    private long _timestamp;
    /**
     * Zero until the first load or save, and zero again after deserialization.
     */
    private transient long _hash;
    private transient FileSystem _basePath;

    public UsersImpl(final FileSystem basePath, final String usersXmlFileName) {
        _basePath = basePath;
        _usersXmlFileName = usersXmlFileName;
        _users = new ArrayList<>();
    }

    UsersImpl deepCopy() {
        // The copy shares the base path and file name but gets its own copy of each user; every
        // stored user must be a UserImpl for the cast to succeed.
        UsersImpl copy = new UsersImpl(_basePath, _usersXmlFileName);

        for (final User user : _users) {
            copy.addUser(((UserImpl) user).copy());
        }

        copy._hash = _hash;
        copy._timestamp = _timestamp;

        return copy;
    }

    public User[] getUsers() {
        // getUsers returns a snapshot array, whereas iterator walks the live list.
        return _users.toArray(new User[_users.size()]);
    }

    public Iterator<User> iterator() {
        return _users.iterator();
    }

    public User getUserByLogin(String login) {
        // Linear, case-sensitive search by login; returns null when no user matches.
        for (final User user : _users) {
            final User u = user;
            if (u.getLogin().equals(login)) {
                return u;
            }
        }
        return null;
    }

    public User addUser(final String login, final String password) {
        final User user = new UserImpl();
        user.setLogin(login);
        // password must not be null, since it is converted to a char array.
        user.setPassword(password.toCharArray());
        addUser(user);
        return user;
    }

    public void addUser(final User user) {
        // Throws IllegalArgumentException and leaves the list unchanged if the login is already
        // taken.
        if (getUserByLogin(user.getLogin()) != null) {
            throw new IllegalArgumentException("User with login '" + user.getLogin() + "' already exists!");
        }
        _users.add(user);
    }

    public void clear() {
        _users.clear();
    }

    public void addUserInternal(final User user) {
        // Skips the duplicate-login check, so file content is taken as it stands.
        _users.add(user);
    }

    public void removeUser(final User user) {
        // List.remove calls equals on the argument, so with a UserImpl argument the first stored
        // user with the same login is removed.
        _users.remove(user);
    }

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

    /**
     * Checks if the file is changed and calls load if it made it.
     * @throws IllegalStateException if the basePath is null.
     * @throws FileNotFoundException if the filePath is invalid.
     */
    public void checkReload() throws IOException {
        if (_basePath == null) {
            throw new IllegalStateException();
        }
        FileHandle handle = _basePath.obtain(_usersXmlFileName);
        if (handle.exists()) {
            // Only the CRC decides: starting from the zero value of a fresh or deserialized
            // instance, the first call reloads unless the file's CRC is zero.
            long hash = handle.getCrc();
            if (_hash != hash) {
                Logging.logInfo("reloading " + handle.getPath(), UsersImpl.class);
                load();
            }
        } else {
            throw new FileNotFoundException(_usersXmlFileName);
        }
    }

    /**
     * Loads the file.
     * @throws java.io.IOException if anything went wrong.
     * @throws IllegalStateException if the basePath is null.
     */
    public void load() throws IOException {
        if (_basePath == null) {
            throw new IllegalStateException();
        }

        final FileHandle handle = _basePath.obtain(_usersXmlFileName);
        if (handle.exists()) {
            // Recorded before parsing, so they reflect the file even when parsing then fails.
            _timestamp = handle.getLastModified();
            _hash = handle.getCrc();
            Reader in = new InputStreamReader(handle.load(), UserImpl.ENCODING);
            XMLReader xr = XmlUtilities.getSAXParser();
            UsersHandler handler = new UsersHandler(this);
            xr.setContentHandler(handler);
            xr.setErrorHandler(handler);
            try {
                InputSource source = new InputSource(in);
                // UsersHandler clears the list at the start of the document, so the file's users
                // replace the current ones instead of merging with them.
                xr.parse(source);
            } catch (SAXException e) {
                throw new AccessIOException("Error parsing users file '"
                        + _usersXmlFileName + "': " + e.getMessage(), e);
            } finally {
                try {
                    // Runs whether parsing succeeds or not; close errors are dropped so they do
                    // not hide a parse error.
                    in.close();
                } catch (Exception e2) {
                    // ignore
                }
            }
        } else {
            throw new FileNotFoundException(_usersXmlFileName);
        }
    }

    public void save() throws IOException {
        FileHandle handle = _basePath.obtain(_usersXmlFileName);
        try {
            final StringBuilder out = new StringBuilder();
            out.append(XmlUtilities.getProlog("UTF-8"));
            // The written timestamp is the one held before this save; the file's new modification
            // time is only read afterwards.
            out.append("<USERS timestamp=\"").append(_timestamp).append("\">\n");
            for (final User _user : _users) {
                UserImpl user = (UserImpl) _user;
                // Each stored user must be a UserImpl for the cast.
                out.append(user.toXml()).append("\n");
            }
            out.append("</USERS>");
            handle.save(new ByteArrayInputStream(out.toString().getBytes("UTF-8")));
        } finally {
            // Runs even when writing fails, so timestamp and CRC always come from the file as it
            // is after the attempt.
            _timestamp = handle.getLastModified();
            _hash = handle.getCrc();
        }
    }

    public void setProvider(PermissionService provider) {
        // Restores the transient base path from the provider.
        _basePath = provider.getBasePath();
    }
}

/*
 * Holds one user account (login, real name, password characters, a list of group ids and an active
 * flag) and writes it as a single USER element for the users file. Equality and hash code depend
 * on the login alone. toXml encrypts the password with a fresh random key on every call, so two
 * calls on the same user give different password attributes.
 */
package de.galbevo.firstspirit.service.permission.groups;

import de.galbevo.common.crypto.Arcfour;
import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.common.StringUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserImpl implements User, Serializable {
    /**
     * Charset for the password bytes here, and for reading the users file and decoding passwords
     * elsewhere in this package.
     */
    public static final String ENCODING = "UTF-8";

    private String _login;
    private String _realname;
    private char[] _password;
    private List<String> _groups;
    /**
     * New users are active unless set otherwise; the parser overwrites this from the active
     * attribute.
     */
    private boolean _active = true;

    public UserImpl() {
        _groups = new ArrayList<>();
    }

    UserImpl copy() {
        UserImpl copy = new UserImpl();

        copy.setLogin(_login);
        copy.setRealname(_realname);
        // The password array is cloned and the group ids are copied into the copy's own list, so
        // changing the copy leaves this user unchanged.
        copy.setPassword(_password.clone());
        copy._groups.addAll(_groups);
        copy.setActive(_active);

        return copy;
    }

    public String getLogin() {
        return _login;
    }

    public void setLogin(final String login) {
        _login = login;
    }

    public String getRealname() {
        return _realname;
    }

    public void setRealname(final String realname) {
        _realname = realname;
    }

    /**
     * Returns the stored array itself, and setPassword keeps the caller's array, so edits to
     * either array change this user's password.
     */
    public char[] getPassword() {
        return _password;
    }

    public void setPassword(final char[] password) {
        _password = password;
    }

    public String[] getGroupsIds() {
        // A new array on each call; changing it does not change the group list.
        return _groups.toArray(new String[_groups.size()]);
    }

    public void setGroupIds(String[] groups) {
        _groups.clear();
        // A null argument just leaves the list empty.
        if (groups != null) {
            _groups.addAll(Arrays.asList(groups));
        }
    }

    public void addGroupId(final String group) {
        // Duplicates are kept; removeGroupId drops only the first matching entry.
        _groups.add(group);
    }

    public void removeGroupId(String group) {
        _groups.remove(group);
    }

    public boolean isActive() {
        return _active;
    }

    public void setActive(final boolean active) {
        _active = active;
    }

    @Override
    public int hashCode() {
        return _login.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Any User implementation with an equal login counts as equal, which matches hashCode,
        // since that also uses the login alone.
        return o instanceof User && ((User) o).getLogin().equals(_login);
    }

    @Override
    public String toString() {
        return toXml();
    }

    public String toXml() {
        try {
            // Null fields are replaced on this object itself, not only in the output, so calling
            // toXml changes what the getters return later.
            if (_login == null) {
                _login = ""; // should never happen
            }
            if (_realname == null) {
                _realname = ""; // should never happen
            }
            if (_password == null) {
                _password = new char[0];  // should never happen
            }

            // create string with comma separated group names
            final String groups = StringUtil.toString(",", _groups);

            // encrypt password
            final byte[] key = new byte[3];
            // Key and ciphertext are stored together as base64 key, a colon, then base64
            // ciphertext; base64 contains no colon, so UsersHandler can split at the first one.
            CryptoUtilities.rndFill(key, 0, key.length);
            final byte[] clear = new String(_password).getBytes(ENCODING);
            final byte[] crypt = new byte[clear.length];
            Arcfour rc4 = new Arcfour(key, true);
            rc4.encrypt(clear, crypt);
            String cryptPass = CryptoUtilities.base64Encode(key) + ':' + CryptoUtilities.base64Encode(crypt);
            return "<USER login=\"" + XmlUtilities.normalizeAttribute(_login)
                    + "\" realname=\"" + XmlUtilities.normalizeAttribute(_realname)
                    + "\" password=\"" + cryptPass
                    + "\" active=\"" + (_active ? "1" : "0")
                    + "\" groups=\"" + XmlUtilities.normalizeAttribute(groups)
                    + "\"/>";
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; if it
            // did, the exception text would be returned in place of the element.
            e.printStackTrace();
            return e.toString();
        }
    }
}

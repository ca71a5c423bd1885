/*
 * Holds one user record (login, real name, password characters, group id list and active flag) and
 * writes it as a single USER XML element. Equality and hashing use only the login. toXml encrypts
 * the password with Arcfour under a new random three-byte key and puts the base64 key and base64
 * ciphertext, separated by a colon, in the password attribute.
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

/**
 * User information returned by groups service
 */
public class UserImpl implements User, Serializable {
  public final static String ENCODING = "UTF-8";

  private String _login;
  private String _realname;
  private char[] _password;
  private List<String> _groups;
	private boolean _active = true;

  public UserImpl() {
    _groups = new ArrayList<String>();
  }

  /**
   * Package-level copy used by UsersImpl.deepCopy. The password array and the group list are
   * duplicated so the copy shares neither with this user.
   */
  UserImpl copy() {
    final UserImpl copy = new UserImpl();
    copy.setLogin(_login);
    copy.setRealname(_realname);
    copy.setPassword(_password.clone());
    copy._groups.addAll(_groups);
    copy.setActive(_active);
    return copy;
  }

  @Override
  public String getLogin() {
    return _login;
  }

  @Override
  public void setLogin(final String login) {
    _login = login;
  }

  public String getRealname() {
    return _realname;
  }

  @Override
  public void setRealname(final String realname) {
    _realname = realname;
  }

  public char[] getPassword() {
    return _password;
  }

  @Override
  public void setPassword(final char[] password) {
    _password = password;
  }

  /**
   * Returns a new array each time, so changing it does not touch the stored list.
   */
  public String[] getGroupsIds() {
    return _groups.toArray(new String[_groups.size()]);
  }

  /**
   * Replaces all group ids. A null array leaves the list empty.
   */
  public void setGroupIds(final String[] groups) {
    _groups.clear();
    if (groups != null) {
      _groups.addAll(Arrays.asList(groups));
    }
  }

  @Override
  public void addGroupId(final String group) {
    _groups.add(group);
  }

  public void removeGroupId(final String group) {
    _groups.remove(group);
  }

	public boolean isActive() {
		return _active;
	}

	@Override
	public void setActive(final boolean active) {
		_active = active;
	}

	/**
	 * Hash and equality both use the login alone, so UsersImpl.removeUser and list lookups match
	 * any User with the same login.
	 */
	@Override
	public int hashCode() {
    return _login.hashCode();
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof User && ((User) o).getLogin().equals(_login);
  }

  @Override
  public String toString() {
    return toXml();
  }

  public String toXml() {
    try {
      // These null checks replace null fields in place, so after one toXml call getLogin,
      // getRealname and getPassword return empty values instead of null.
      if (_login == null) {
        _login = "";
      }
      if (_realname == null) {
        _realname = "";
      }
      if (_password == null) {
        _password = new char[0];
      }
      final String groups = StringUtil.toString(",", _groups);
      // password is written as "<base64 key>:<base64 RC4 ciphertext>" with a fresh random key
      final byte[] key = new byte[3];
      // A new key is drawn on every call, so writing the same password twice gives different
      // attribute values.
      CryptoUtilities.rndFill(key, 0, key.length);
      // The ciphertext is as long as the UTF-8 password bytes. Example: "abc" is 3 bytes, so the
      // attribute is a 4-character base64 key, a colon and 4 characters of base64 ciphertext.
      byte[] clear = new String(_password).getBytes(ENCODING);
      byte[] crypt = new byte[clear.length];
      Arcfour rc4 = new Arcfour(key, true);
      rc4.encrypt(clear, crypt);
      final String cryptPass = CryptoUtilities.base64Encode(key) + ":" + CryptoUtilities.base64Encode(crypt);
      // Login, real name and groups are escaped for attribute use. The password text is base64 and
      // a colon, which need no escaping inside quotes.
      return "<USER" +
          " login=\"" + XmlUtilities.normalizeAttribute(_login) + "\"" +
          " realname=\"" + XmlUtilities.normalizeAttribute(_realname) + "\"" +
          " password=\"" + cryptPass + "\"" +
          " active=\"" + (_active ? "1" : "0") + "\"" +
          " groups=\"" + XmlUtilities.normalizeAttribute(groups) + "\"" +
          "/>";
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is a standard charset in every Java runtime, so this branch is not expected to run.
      // If it did, the exception text would be returned in place of XML.
      e.printStackTrace();
      return e.toString();
    }
  }
}

package de.galbevo.firstspirit.server.usermanagement;

import de.galbevo.firstspirit.server.projectmanagement.ExternalGroupDTO;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Transfer-object of a server user. The password is held as a hash only: an empty string stands for
 * an empty password, null for no password. The current hash is {@code <salt>:<SHA-256 of salt and password>};
 * hashes of up to 40 characters are old (unsalted SHA-1) hashes, they are replaced by the current form on the
 * next successful validation.
 */
public final class UserDTO implements Serializable, de.galbevo.common.Cloneable<UserDTO> {

  private static final long serialVersionUID = 1L;

  private static final String DEFAULT_ADMIN = "Admin";
  private static final SecureRandom RANDOM = new SecureRandom();

  private long _id;
  private String _loginName;
  private String _passwordHash;
  private String _realname;
  private String _email;
  private String _phoneNumber;
  private String _abbreviation;
  private boolean _external;
  private String _ldapSection;
  private boolean _active = true;
  private boolean _serverAdmin;
  private ExternalGroupDTO[] _groups;
  /** old hash replaced by the last validation; kept until the user manager has updated its usages */
  private transient String _oldPasswordHash;

  public UserDTO() {
  }

  public UserDTO(final String loginName, final String plainPassword, final long id) {
    _loginName = loginName;
    _id = id;
    // Null means no password, and "" means an empty password.
    setPassword(plainPassword);
  }

  public static boolean isDefaultAdmin(final String loginName, final long id) {
    // Matches "Admin" exactly, case-sensitive, and only with a positive id. A user with id 0 is
    // never the default admin.
    return DEFAULT_ADMIN.equals(loginName) && id > 0;
  }

  /**
   * Computes the hash of the given password in the form stored for the given user.
   */
  public static String computePasswordHash(final String plainPassword, final UserDTO user) {
    final String hash = user.getPasswordHash();
    // The salt of the stored hash is reused so the result can be compared with it. Without ':'
    // after index 0 (no hash, an empty hash or an old hash), a fresh salt is used, and the result
    // cannot equal the stored hash.
    final int sep = hash == null ? -1 : hash.indexOf(':');
    return computePasswordHash(plainPassword, sep > 0 ? hash.substring(0, sep) : newSalt());
  }

  private static String computePasswordHash(final String plainPassword, final String salt) {
    if (plainPassword == null) {
      return null;
    }
    if (plainPassword.isEmpty()) {
      return "";
    }
    // Example: a 32-character salt, ':' and 64 hex characters of SHA-256 make 97 characters.
    return salt + ':' + digest("SHA-256", salt + plainPassword);
  }

  private static String newSalt() {
    final byte[] salt = new byte[16];
    RANDOM.nextBytes(salt);
    return hex(salt);
  }

  private static String computeSha1Hash(final String plainPassword) {
    return digest("SHA-1", plainPassword);
  }

  private static String digest(final String algorithm, final String text) {
    try {
      // The salt is hex, so it gives the same bytes in UTF-8 as in ASCII.
      return hex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(algorithm + " not available", e);
    }
  }

  private static String hex(final byte[] bytes) {
    final StringBuilder result = new StringBuilder(bytes.length * 2);
    for (final byte b : bytes) {
      // Example: byte -1 gives (-1 >> 4) & 0xF = 15, so "ff" comes out. Digits are lowercase.
      result.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
    }
    return result.toString();
  }

  private boolean isOldHash() {
    // A SHA-1 hex hash is exactly 40 characters. A hash made by setPassword has 97, so it never
    // counts as old.
    return _passwordHash != null && !_passwordHash.isEmpty() && _passwordHash.length() <= 40;
  }

  public boolean validatePassword(final String plainPassword, final boolean allowSha1) {
    // A null password, or a user without a password, never validates. An empty password validates
    // only against "", because computePasswordHash returns "" for it.
    if (plainPassword == null || _passwordHash == null) {
      return false;
    }
    if (isOldHash()) {
      // Without allowSha1, an old hash never validates.
      if (allowSha1 && MessageDigest.isEqual(bytes(computeSha1Hash(plainPassword)), bytes(_passwordHash))) {
        // upgrade to the current hash, the user manager updates the usages of the old one
        _oldPasswordHash = _passwordHash;
        // The new hash gets a fresh salt, the same form setPassword produces.
        _passwordHash = computePasswordHash(plainPassword, newSalt());
        return true;
      }
      return false;
    }
    return MessageDigest.isEqual(bytes(computePasswordHash(plainPassword, this)), bytes(_passwordHash));
  }

  public boolean validatePasswordHash(final String passwordHash, final boolean allowSha1) {
    // Unlike validatePassword, a stored empty hash never matches here.
    if (passwordHash == null || _passwordHash == null || _passwordHash.isEmpty()) {
      return false;
    }
    if (isOldHash() && !allowSha1) {
      return false;
    }
    // The given hash is compared as it is. For an old hash that means the unsalted SHA-1 text.
    return MessageDigest.isEqual(bytes(passwordHash), bytes(_passwordHash));
  }

  private static byte[] bytes(final String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  public boolean hasPassword() {
    return _passwordHash != null;
  }

  public boolean hasEmptyPassword() {
    return _passwordHash != null && _passwordHash.isEmpty();
  }

  public boolean hasPendingHashUpdate() {
    return _oldPasswordHash != null;
  }

  /**
   * Returns the hash replaced by the last validation and ends the pending hash update.
   */
  public String getOldPasswordHash() {
    // Reading clears the value, so a second call returns null and hasPendingHashUpdate turns
    // false.
    final String oldHash = _oldPasswordHash;
    _oldPasswordHash = null;
    return oldHash;
  }

  public String getPasswordHash() {
    return _passwordHash;
  }

  public void setPassword(final String plainPassword) {
    _passwordHash = computePasswordHash(plainPassword, newSalt());
  }

  /**
   * Copies all values of the given user into this one; the id only if {@code withId} is set.
   */
  public void setValues(final UserDTO user, final boolean withId) {
    if (withId) {
      _id = user._id;
    }
    _loginName = user._loginName;
    // The hash is copied as it is. A pending old hash of the source is not carried over.
    _passwordHash = user._passwordHash;
    _realname = user._realname;
    _email = user._email;
    _phoneNumber = user._phoneNumber;
    _abbreviation = user._abbreviation;
    _external = user._external;
    _ldapSection = user._ldapSection;
    _active = user._active;
    _serverAdmin = user._serverAdmin;
    // The array is copied but its group objects are shared.
    _groups = user._groups == null ? null : user._groups.clone();
  }

  public long getId() {
    return _id;
  }

  public String getLoginName() {
    return _loginName;
  }

  public void setLoginName(final String loginName) {
    _loginName = loginName;
  }

  /**
   * Returns the real name, or the login name if no real name is set.
   */
  public String getName() {
    // An empty real name also falls back to the login name.
    return _realname != null && !_realname.isEmpty() ? _realname : _loginName;
  }

  public String getRealname() {
    return _realname;
  }

  public void setRealname(final String realname) {
    _realname = realname;
  }

  public String getEMail() {
    return _email;
  }

  public void setEMail(final String email) {
    _email = email;
  }

  public String getPhoneNumber() {
    return _phoneNumber;
  }

  public void setPhoneNumber(final String phoneNumber) {
    _phoneNumber = phoneNumber;
  }

  public String getAbbreviation() {
    return _abbreviation;
  }

  public void setAbbreviation(final String abbreviation) {
    _abbreviation = abbreviation;
  }

  public boolean isExternal() {
    return _external;
  }

  public void setExternal(final boolean external) {
    _external = external;
  }

  public String getLDAPSection() {
    return _ldapSection;
  }

  public void setLDAPSection(final String ldapSection) {
    _ldapSection = ldapSection;
  }

  public boolean isActive() {
    return _active;
  }

  public void setActive(final boolean active) {
    _active = active;
  }

  public boolean isServerAdmin() {
    // The super admin is always a server admin, whatever the flag says.
    return _serverAdmin || isSuperAdmin();
  }

  public void setServerAdminFlag(final boolean serverAdmin) {
    _serverAdmin = serverAdmin;
  }

  /**
   * The default admin user is the super admin.
   */
  public boolean isSuperAdmin() {
    return isDefaultAdmin(_loginName, _id);
  }

  public ExternalGroupDTO[] getGroups() {
    return _groups;
  }

  public void setGroups(final ExternalGroupDTO[] groups) {
    _groups = groups;
  }

  @Override
  public UserDTO clone() {
    try {
      final UserDTO result = (UserDTO) super.clone();
      // super.clone also copies _oldPasswordHash. The groups array is copied, but its elements are
      // shared.
      result._groups = _groups == null ? null : _groups.clone();
      return result;
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  @Override
  public int hashCode() {
    // This is the same value as Long.hashCode(_id). Equal users have equal ids, so their hash
    // codes agree.
    return (int) (_id ^ (_id >>> 32));
  }

  @Override
  public boolean equals(final Object obj) {
    // Both the id and the login name must match, and two null login names count as equal.
    return obj instanceof UserDTO && _id == ((UserDTO) obj)._id
           && (_loginName == null ? ((UserDTO) obj)._loginName == null : _loginName.equals(((UserDTO) obj)._loginName));
  }

  @Override
  public String toString() {
    return "UserDTO[id=" + _id + ",login=" + _loginName + ']';
  }
}

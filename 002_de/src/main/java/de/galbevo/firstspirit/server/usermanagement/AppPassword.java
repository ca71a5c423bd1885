package de.galbevo.firstspirit.server.usermanagement;

import de.galbevo.common.VersionManager;

import java.io.Serializable;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An application password: lets web applications and tools log in without a user. Only a salted hash of
 * the password is kept. The default application password has no hash of its own; it is the password the
 * web applications are installed with.
 */
public final class AppPassword implements Serializable, Comparable<AppPassword>, de.galbevo.common.Cloneable<AppPassword> {

  private static final long serialVersionUID = 1L;

  /**
   * Shared by all instances, and every setPassword draws a fresh salt from it.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  private long _id;
  private String _description;
  private boolean _default;
  private boolean _active = true;
  /** {@code <salt>:<SHA-256 of salt and password>}, null for no password */
  private String _hash;
  private ArrayList<String> _allowedAddresses = new ArrayList<>();

  private AppPassword() {
  }

  public AppPassword(final long id, final String description, final boolean isDefault, final String hash) {
    _id = id;
    _description = description;
    _default = isDefault;
    _hash = hash;
  }

  public static AppPassword create(final long id, final String description) {
    return new AppPassword(id, description, false, null);
  }

  public long getId() {
    return _id;
  }

  public String getDescription() {
    return _description;
  }

  public void setDescription(final String description) {
    _description = description;
  }

  public boolean isDefault() {
    return _default;
  }

  public boolean isActive() {
    return _active;
  }

  public void setActive(final boolean active) {
    _active = active;
  }

  public String getHash() {
    return _hash;
  }

  public void setHash(final String hash) {
    _hash = hash;
  }

  public void setPassword(final char[] password) {
    // 16 random bytes give a salt of 32 hex characters.
    final byte[] salt = new byte[16];
    RANDOM.nextBytes(salt);
    final String saltHex = hex(salt);
    // Example: 32 salt characters, then ':', then 64 hex characters of SHA-256, which makes 97
    // characters.
    _hash = saltHex + ':' + hex(digest(saltHex, password));
  }

  public boolean validatePassword(final char[] password) {
    // A null or empty password never validates, not even for the default password.
    if (password == null || password.length == 0) {
      return false;
    }
    // A password without a hash validates only if it is the default one.
    if (_hash == null) {
      // the default password without own hash is the installation's application password
      return _default && Arrays.equals(password, VersionManager.getDefaultApplicationPassword());
    }
    final int sep = _hash.indexOf(':');
    // With ':' missing or at index 0 there is no salt, so nothing matches.
    if (sep <= 0) {
      return false;
    }
    // The hash is recomputed with the stored salt, and the two hex texts are compared.
    return MessageDigest.isEqual(_hash.substring(sep + 1).getBytes(StandardCharsets.US_ASCII),
                                 hex(digest(_hash.substring(0, sep), password)).getBytes(StandardCharsets.US_ASCII));
  }

  private static byte[] digest(final String salt, final char[] password) {
    try {
      final MessageDigest md = MessageDigest.getInstance("SHA-256");
      md.update(salt.getBytes(StandardCharsets.US_ASCII));
      // The char[] is encoded without making a String. The salt's ASCII bytes are hashed first,
      // then the password's UTF-8 bytes.
      final ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
      md.update(bytes);
      return md.digest();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 not available", e);
    }
  }

  private static String hex(final byte[] bytes) {
    final StringBuilder result = new StringBuilder(bytes.length * 2);
    for (final byte b : bytes) {
      // Masking after the shift drops sign extension. Example: byte -1 gives (-1 >> 4) & 0xF = 15,
      // so "ff" comes out. Digits are lowercase.
      result.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
    }
    return result.toString();
  }

  public Collection<String> getAllowedAddresses() {
    // This is a read-only view that follows later additions and clears.
    return Collections.unmodifiableList(_allowedAddresses);
  }

  public void addAllowedAddress(final String address) {
    _allowedAddresses.add(address);
  }

  public void clearAllowedAddresses() {
    _allowedAddresses.clear();
  }

  /**
   * Without own addresses and without whitelist every address is allowed; otherwise the address (ip,
   * host name or canonical host name) must match an own address or an entry of the whitelist. An entry
   * may end with '*' to match a prefix.
   */
  public boolean isAddressAllowed(final InetAddress address, final List<String> whitelist) {
    // The whitelist must not be null. An empty list only counts as "no whitelist" when there are
    // also no own addresses.
    if (_allowedAddresses.isEmpty() && whitelist.isEmpty()) {
      return true;
    }
    final List<String> allowed = new ArrayList<>(_allowedAddresses);
    allowed.addAll(whitelist);
    // getHostName and getCanonicalHostName may need a reverse name lookup.
    final String[] names = {address.getHostAddress(), address.getHostName(), address.getCanonicalHostName()};
    for (final String entry : allowed) {
      final String pattern = entry.trim().toLowerCase(Locale.ENGLISH);
      for (final String name : names) {
        final String n = name.toLowerCase(Locale.ENGLISH);
        if (pattern.endsWith("*") ? n.startsWith(pattern.substring(0, pattern.length() - 1)) : n.equals(pattern)) {
          return true;
        }
      }
      // A "localhost" entry matches any loopback address, whatever its name resolves to.
      if ("localhost".equals(pattern) && address.isLoopbackAddress()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public AppPassword clone() {
    try {
      final AppPassword result = (AppPassword) super.clone();
      // The clone gets its own address list, so editing one leaves the other unchanged.
      result._allowedAddresses = new ArrayList<>(_allowedAddresses);
      return result;
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  /** the default password first, the others in the order of creation (id) */
  @Override
  public int compareTo(final AppPassword other) {
    // Sorts the default password before all others, then by ascending id.
    if (_default != other._default) {
      return _default ? -1 : 1;
    }
    return Long.compare(_id, other._id);
  }

  @Override
  public boolean equals(final Object obj) {
    // Only the id counts. Description, hash and addresses are ignored.
    return obj instanceof AppPassword && _id == ((AppPassword) obj)._id;
  }

  @Override
  public int hashCode() {
    return (int) (_id ^ (_id >>> 32));
  }

  @Override
  public String toString() {
    return "AppPassword[id=" + _id + ",description=" + _description + (_default ? ",DEFAULT" : "") + ']';
  }
}

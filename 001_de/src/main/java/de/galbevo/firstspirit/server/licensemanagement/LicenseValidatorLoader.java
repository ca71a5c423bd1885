/*
 * Loads an encrypted validator class from resources beside this class, defines it with a
 * protection domain that grants every permission, and keeps its single instance and the parsed
 * mapping and revocation data in static fields. Each constructor resets the static validator, id,
 * hash and expiry. The following check() decrypts and defines the class, parses both text
 * resources, and hands them to the instance through equals(Object[]). Callers then read the id and
 * hash through static getters.
 */
package de.galbevo.firstspirit.server.licensemanagement;

import de.galbevo.common.crypto.Arcfour;
import de.galbevo.common.crypto.CryptoUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.SecureClassLoader;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class loads, verifies and initializes LicenseValidator.
 */
public class LicenseValidatorLoader extends SecureClassLoader {

	/**
	 * Key name to class name; static and never cleared, so a later check() on a new loader adds to
	 * the existing entries.
	 */
	private static final Map<String, String> _mappings = new HashMap<String, String>();
	/**
	 * Keyed by class name, so two keys naming the same class share one default, and the last line
	 * read wins.
	 */
	private static final Map<String, String> _defaultValues = new HashMap<String, String>();
	private static final Set<Long> _revokedIds = new HashSet<Long>();
	private static final Set<String> _revokedUsers = new HashSet<String>();

  private static ClassLoader _parentLoader = null;
	private static Object _validator = null;
	private static String _licenseId = null;
	private static byte[] _licenseHash = null;
	public static Date expirationDate = null;
	private final LicenseValidatorHost _host;
  private final PermissionCollection _permissions;

  /**
   * The host's loader becomes the parent. The static validator state is cleared so the next
   * check() loads and parses everything again.
   */
  public LicenseValidatorLoader(final LicenseValidatorHost host) {
		super(host.getClassLoader());
    _parentLoader = host.getClassLoader();
     _host = host;
    final AllPermission allPermission = new AllPermission();
    _permissions = allPermission.newPermissionCollection();
    _permissions.add(allPermission);
    _validator = null;
    _licenseId = null;
    _licenseHash = null;
	  expirationDate = null;
  }

	/**
	 * Evaluate the three license ressources for validity.
	 */
	public final void check() {
    try {
      // Only the first check() after construction loads the class; later calls just refresh the id
      // and hash.
      if (_validator == null) {
	      final byte[] theClass = readFile(getClass().getResource("LicenseValidator.clazz"));
	      // Defined here under an explicit name, so the class belongs to this loader and gets the
	      // permissions from getPermissions.
	      final Class<?> validatorClass = defineClass(
			      "de.galbevo.firstspirit.server.licensemanagement.LicenseValidator",
			      theClass, 0, theClass.length, this.getClass().getProtectionDomain());
        resolveClass(validatorClass);
        _validator = validatorClass.newInstance();

	      final byte[] mappings = readFile(getClass().getResource("LicenseKeyMappings.ini"));
	      addKeyMappings(new String(mappings));
        final byte[] revoked = readFile(getClass().getResource("LicenseRevoked.ini"));
        addRevokedLicenses(new String(revoked));

        // hand the collected license data over to the validator
        _validator.equals(new Object[]{ _mappings, _defaultValues, _revokedIds, _revokedUsers, _host });
      }
      // The instance's toString supplies the license id.
      _licenseId = _validator.toString();
      // A fresh 20-byte array goes through invoke, and that same array becomes the license hash.
      _licenseHash = invoke(new byte[20]);
    } catch (Exception ex) {
        // Any exception, including a missing resource, goes to the host's exit with code -1 and
        // the exception message.
        _host.exit(-1, "License Error: Wrong class or key! " + ex.getMessage(), null);
    }
  }

  public static byte[] getLicenseHash() {
    return _licenseHash;
  }

  public static String getLicenseId() {
    return _licenseId;
  }

  public static Date getExpirationDate() {
    return expirationDate;
  }

  public static Map<String, String> getMappings() {
    return Collections.unmodifiableMap(_mappings);
  }

  /**
   * Returns the same reference. Before check() has loaded a validator, the call does nothing.
   */
  public static <T> T invoke(final T obj) {
    if (_validator != null) {
      _validator.equals(obj);
    }
    return obj;
  }

  private static void addKeyMappings(final String mappings) throws IOException {
    final BufferedReader reader = new BufferedReader(new StringReader(mappings));
    while (true) {
      String line = reader.readLine();
      if (null == line) {break;}
      line = line.trim();
      if (line.startsWith("#") || line.startsWith("//")) { // comment
        continue;
      }
      final int separatorIndex = line.indexOf('=');
      final int defaultSeparatorIndex = line.indexOf('|');
      // Lines need both '=' and '|', so blank lines are skipped too. "k=a.B|5" gives key "k",
      // class "a.B" and default "5", with no trimming around the separators.
      if (separatorIndex != -1 && defaultSeparatorIndex != -1) { //legal
        final String keyName = line.substring(0, separatorIndex);
        final String className = line.substring(separatorIndex + 1, defaultSeparatorIndex);
        final String defaultValue = line.substring(defaultSeparatorIndex + 1);
        _mappings.put(keyName, className);
        _defaultValues.put(className, defaultValue);
      }
    }
    reader.close();
  }

  private static void addRevokedLicenses(final String licenses) throws IOException {
    final BufferedReader reader = new BufferedReader(new StringReader(licenses));
    // 0 until a header is read, so entries above [ids] or [users] are ignored; 1 means ids and 2
    // means users.
    int section = 0;
    while (true) {
      String line = reader.readLine();
      if (null == line) {break;}
      line = line.trim();
      if (line.isEmpty()) {
        continue;
      }
      if (line.startsWith("#") || line.startsWith("//")) { // comment
        continue;
      }
      if ("[ids]".equals(line)) {
        section = 1;
        continue;
      }
      if ("[users]".equals(line)) {
        section = 2;
        continue;
      }
      if (section == 1) {
        // Tokens are not trimmed: "12, 34,x" adds 12 only, because " 34" and "x" fail to parse and
        // are dropped.
        final StringTokenizer st = new StringTokenizer(line, ",");
        while (st.hasMoreTokens()) {
          try {
            final String id = st.nextToken();
            _revokedIds.add(new Long(id));
          } catch (final NumberFormatException e) { //NOP
          }
        }
      } else if (section == 2) {
        final StringTokenizer st = new StringTokenizer(line, ",");
        while (st.hasMoreTokens()) {
          final String name = st.nextToken();
          if (!name.isEmpty()) {
            _revokedUsers.add(name);
          }
        }
      }
    }
    reader.close();
  }

  @Override
  protected PermissionCollection getPermissions(final CodeSource codesource) {
    return _permissions;
  }

  /**
   * Read an encrypted byte array from the given url resource.
   * It starts with the length of the data and the length of the key (4 bytes each),
   * followed by the Arcfour encrypted raw binary data and the RSA encrypted Arcfour key.
   *
   * @param url Location of the byte array
   * @return The cleartext raw binary data
   * @throws IOException if something goes wrong while reading the cleartext raw data
   */
  private static byte[] readFile(final URL url) throws IOException {
    if (url == null) {
      throw new IOException("Resource not found");
    }
    final URLConnection urlCon = url.openConnection();
    final InputStream in = urlCon.getInputStream();
    // The key length is derived from this, so the connection must report the exact content length.
    final int classLength = urlCon.getContentLength();

    byte[] tmp = new byte[4];
    readFully(tmp, in);
    final int length = CryptoUtilities.bytesToInt(tmp);
    final byte[] keyLengthBytes = new byte[4];
    readFully(keyLengthBytes, in);
    final int keyLength = CryptoUtilities.bytesToInt(keyLengthBytes);
    final byte[] buffer = new byte[length];
    readFully(buffer, in);
    // The rest after both headers and the data is the RSA block: 1000 bytes in total with 800 data
    // bytes leaves 1000 - 800 - 8 = 192.
    byte[] key = new byte[classLength - length - 8];
    readFully(key, in);

    in.close();

    // RSA
    final BigInteger cipherValue = new BigInteger(key);
    // Public-exponent RSA on the block yields the Arcfour key as a number.
    final BigInteger plainValue = cipherValue.modPow(CryptoUtilities.publicExponent, CryptoUtilities.modulus);
    byte[] result = plainValue.abs().toByteArray();

    // Adjust length.
    key = new byte[keyLength];
    // toByteArray can add a sign byte or drop leading zeros. For a 16-byte key, a 17-byte result
    // skips its first byte, and a 15-byte result lands at offset 1 with key[0] = 0.
    final int offset = key.length - result.length;
    if (offset < 0) {
      System.arraycopy(result, -offset, key, 0, key.length);
    } else {
      for (int i = 0; i < result.length; i++) {
        key[i + offset] = result[i];
      }
    }
    // ARCFOUR
    result = new byte[buffer.length];
    final Arcfour cipher = new Arcfour(key, true);
    cipher.decrypt(buffer, result);

    return result;
  }

	private static int readFully(final byte buf[], final InputStream in) throws IOException {
		int total = 0;
		// read may return fewer bytes than asked, so this loops; an early end throws
		// IllegalStateException, not IOException.
		while (total != buf.length) {
			final int n = in.read(buf, total, buf.length - total);
			if (n == -1) {
				throw new IllegalStateException("End of stream reached!");
			}
			total += n;
		}
		return total;
	}

	public static Class<?> getClass(final String name) throws ClassNotFoundException {
		Class<?> clazz;
		try {
			// Tries this class's own loader first, then the host loader set by the last
			// constructor, so a constructor must have run.
			clazz = Class.forName(name);
		} catch (final ClassNotFoundException e) {
			clazz = _parentLoader.loadClass(name);
		}
		return clazz;
	}
}

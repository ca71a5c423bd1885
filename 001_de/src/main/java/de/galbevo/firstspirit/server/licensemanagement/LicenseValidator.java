/*
 * Checks a license file and, when it is invalid, expired or does not fit this server, schedules a
 * shutdown that is carried out on a later check. The equals(Object[]) call must come first,
 * because it supplies the mappings, default values, revoked sets and the LicenseValidatorHost that
 * every other step uses. Each call to toString then reloads the file if it has changed, joins
 * wrapped lines and verifies a CRC and a signature over a SHA digest of the properties. It then
 * checks the version, user, IP and port. On success, license values are written into static fields
 * by reflection. Shared flags such as _licenseError, _scheduledShutdown and _licenseAlreadyChecked
 * carry state from one call to the next.
 */
package de.galbevo.firstspirit.server.licensemanagement;

import de.galbevo.common.crypto.Crc24;
import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.firstspirit.server.ManagerNotFoundException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Checks the license and if needed it shuts down the server.
 */
public class LicenseValidator {
	/**
	 * The standard "SHA" algorithm name gives a SHA-1 digest over each trimmed property line,
	 * followed by the license id.
	 */
	private final static String HASH_FUNCTION = "SHA";
	/**
	 * The same charset is used to read the file and to turn each line into bytes for the digest.
	 */
	private final static String ENCODING = "ASCII";

	/**
	 * checkKey compares these markers with trimmed lines, while cleanUpLicense compares them with
	 * the untrimmed line.
	 */
	private final static String KEY_BEGIN = "-----begin FIRSTspirit license key-----";
	private final static String KEY_END = "-----end FIRSTspirit license key-----";

	private final static String LICENSE_USER = "license.USER";
	private final static String LICENSE_IP = "license.IP";
	private final static String LICENSE_SOCKET_PORT = "license.SOCKET_PORT";
	private final static String LICENSE_VERSION = "license.VERSION";
	private final static String LICENSE_EXPDATE = "license.EXPDATE";

	/**
	 * sdf1 parses Date field values in setMemberValues, and sdf2 only formats the shutdown time
	 * for the log.
	 */
	private final static SimpleDateFormat sdf1 = new SimpleDateFormat("dd.MM.yyyy");
	private final static SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");

	// the license will remain active for the following time in milliseconds if an invalid license was detected:
	private final static int SERVER_SHUTDOWN_TIME = 1000 * 60 * 30;

	// the shutdown message is posted again N minutes before shutdown
	private final static int LAST_SHUTDOWN_MESSAGE_TIME = 5;


	/**
	 * Maps a license property name to a "class.field" target; it is applied only after every check
	 * passes.
	 */
	private Map<String, String> _mappings;
	/**
	 * Maps "class.field" to a value and is reapplied before each full check, so targets fall back
	 * to defaults.
	 */
	private Map<String, String> _defaultValues;
	private Set<Long> _revokedIds;
	/**
	 * Created fresh by each equals(Object[]) call and filled by equals(Long).
	 */
	private Set<Long> _conflictIds;
	private Set<String> _revokedUsers;
	private LicenseValidatorHost _host;

	/**
	 * Replaced on each parse; while it is null, loadLicense resets its timers so the file is read
	 * at once.
	 */
	private Properties _license;
	/**
	 * Holds the size/mtime/path fingerprint of the last file seen; -1 forces the next read.
	 */
	private long _licenseModified = -1;
	private long _lastLicenseLoad = -1;
	/**
	 * Once true, toString only rechecks expiration until the file changes.
	 */
	private boolean _licenseAlreadyChecked;
	private boolean _warnMailSend;
	/**
	 * Starts true and is cleared only by a verified signature in checkKey; each scheduleShutdown
	 * sets it again.
	 */
	private boolean _licenseError = true;
	private long _licenseId = -1;
	private byte[] _licenseHash;
	/**
	 * -1 means no shutdown is pending; otherwise it holds the deadline in epoch milliseconds.
	 */
	private long _scheduledShutdown = -1;
	private boolean _firstInfoMessageSent;

	/**
	 * Runs the license check and returns the license id as text, or "-1" when none was parsed;
	 * check failures schedule a shutdown instead of throwing.
	 */
	public String toString() {
		String licenseSource;
		Set<String> sockets;
		String host, fullIP, ip, port, licenseVersion;
		InetAddress[] ips;
		StringTokenizer st;
		boolean ipValid;
		int serverVersion;

		try {
			// Returns null when the file is unchanged or was read less than 20 seconds ago.
			licenseSource = loadLicense();
			if (_licenseAlreadyChecked) {
				checkLicenseExpiration();
				return String.valueOf(_licenseId);
			}

			// After a failed check the file is not reread unless it changed, so checkKey gets null
			// and the pending deadline keeps running.
			checkKey(licenseSource);
			// Defaults are written before the checks so target fields never keep mapped values
			// from an earlier license.
			applyDefaultValues();

			// Each failing path in checkKey has already called scheduleShutdown.
			if (_licenseError) {
				if (_scheduledShutdown == -1) {
					scheduleShutdown("Invalid License Key!");
					return String.valueOf(_licenseId);
				} else {
					return String.valueOf(_licenseId);
				}
			} else if (_revokedIds.contains(_licenseId)) {
				scheduleShutdown("Invalid License Id! You need to upgrade your License Key.");
				return String.valueOf(_licenseId);
			} else if (_conflictIds.contains(_licenseId)) {
				scheduleShutdown("License Id Conflict! License Id change or server restart needed.");
				return String.valueOf(_licenseId);
			}

			// check version
			licenseVersion = _license.getProperty(LICENSE_VERSION).trim();
			// For example, a major version of 6 accepts license versions "5" and "6", while 7
			// accepts only "7"; a missing VERSION property ends in the ERROR 1 path.
			serverVersion = _host.getMajorVersion();
			final Set<String> acceptedVersions = new HashSet<String>();

			acceptedVersions.add(String.valueOf(serverVersion));
			if (serverVersion == 5 || serverVersion == 6) {
				acceptedVersions.add("5");
				acceptedVersions.add("6");
			}

			if (!acceptedVersions.contains(licenseVersion)) {
				scheduleShutdown("Invalid version! You need to upgrade your License Key.");
				return String.valueOf(_licenseId);
			}

			if (_revokedUsers.contains(_license.getProperty(LICENSE_USER))) {
				scheduleShutdown("Invalid License User! You need to upgrade your License Key.");
				return String.valueOf(_licenseId);
			}

			// fetch all host addresses
			sockets = new TreeSet<String>();
			// This labeled block runs once, and the break only leaves it; a failed lookup of the
			// configured host name just logs a warning.
			it:
			{
				host = _host.getHost();
				if (host != null) {
					ips = null;
					try {
						ips = InetAddress.getAllByName(host);
					} catch (java.net.UnknownHostException e) {
						// ignore
					}
					if (ips == null || ips.length == 0) _host.logWarning("Unable to lookup hostname: " + host);
				}
				try {
					// Collects the non-loopback addresses of all interfaces; if an exception
					// occurs, the set may be partial and is still used below.
					addNetworkAddresses(sockets);
					_host.logInfo("Host info: " + sockets);
					break it;
				} catch (Exception ex) {
					_host.logError("Error getting hostname - " + ex);
				}
			}

			// IP check
			try {
				// The IP property is a comma-separated list, and an empty value means no
				// restriction; it passes if any token resolves to the same InetAddress as any
				// local address.
				fullIP = _license.getProperty(LICENSE_IP, "").trim();
				if (!fullIP.isEmpty()) {
					ipValid = false;
					st = new StringTokenizer(fullIP, ",");
					while (st.hasMoreTokens()) {
						ip = st.nextToken().toLowerCase(Locale.ENGLISH).trim();
						for (String socket : sockets) {
							if (isSameAddress(ip, socket)) {
								ipValid = true;
								break;
							}
						}
						if (ipValid) break;
					}
					if (!ipValid) {
						scheduleShutdown("License Error: Invalid IP address or host name!");
						return String.valueOf(_licenseId);
					}
				}
			} catch (IllegalArgumentException e) {
				// ignore
			}

			// port check
			try {
				if (_license.containsKey(LICENSE_SOCKET_PORT)) {
					port = _license.getProperty(LICENSE_SOCKET_PORT).trim();
					if (!"0".equals(port)) {
						// A license port of "0", or a host port of 0 or less, skips the check;
						// license port 1088 against host port 8000 fails.
						if (_host.getPort() > 0 && !port.equals(String.valueOf(_host.getPort()))) {
							scheduleShutdown("License Error: Invalid SOCKET port!");
							return String.valueOf(_licenseId);
						}
					}
				}
			} catch (IllegalArgumentException ex) {
				// The rethrown Exception is caught below and reported as ERROR 1.
				throw new Exception("No port key found in license!");
			}
		} catch (IOException ioex) {
			scheduleShutdown("Error checking license! (ERROR 3) " + ioex.getMessage());
			return String.valueOf(_licenseId);
		} catch (Exception ex) {
			scheduleShutdown("Error checking license! (ERROR 1) " + ex.getMessage());
			return String.valueOf(_licenseId);
		}
		// Mappings are applied only on this success path.
		applyMappings();
		_licenseAlreadyChecked = true;
		// A valid, unexpired license cancels a pending shutdown, for example after the file was
		// replaced.
		if (!checkLicenseExpiration() && _scheduledShutdown != -1) {
			_host.logInfo("Server shutdown cancelled");
			_firstInfoMessageSent = false;
			_scheduledShutdown = -1;
		}
		return String.valueOf(_licenseId);
	}

	/**
	 * Parses properties and the key block from the cleaned text, then returns the license id when
	 * the CRC and the signature match, or -1 after scheduling a shutdown.
	 */
	private long checkKey(String licenseSource) {
		BufferedReader reader;
		MessageDigest md;
		StringBuilder keyBuffer;
		String line, crc24_1, crc24_2;
		int i;
		boolean keyMode;
		Crc24 crc24;
		byte[] m_1, encryptedDigest, digest;
		BigInteger c, m_2;

		try {
			if (licenseSource == null) {
				scheduleShutdown("License file missing or unchanged!");
				return -1;
			}

			reader = new BufferedReader(new StringReader(licenseSource));
			md = MessageDigest.getInstance(HASH_FUNCTION);
			keyBuffer = new StringBuilder();
			// A new Properties object on each parse keeps keys from an earlier file from
			// surviving.
			_license = new Properties();
			crc24_1 = null;
			_licenseId = -1;
			_licenseHash = null;
			keyMode = false;
			while ((line = reader.readLine()) != null) {
				// Comment and blank lines are neither stored nor hashed, so adding them does not
				// change the digest.
				if (line.startsWith("#") || line.trim().isEmpty()) continue;

				if (!keyMode) {
					if (line.trim().equals(KEY_BEGIN)) {
						keyMode = true;
						continue;
					}

					// A property line without '=' makes substring(0, -1) throw, which ends in
					// ERROR 2; the key keeps its spaces, the value is trimmed.
					md.update(line.trim().getBytes(ENCODING));
					i = line.indexOf('=');
					_license.setProperty(line.substring(0, i), line.substring(i + 1).trim());
				} else {
					if (line.trim().equals(KEY_END)) {
						keyMode = false;
						continue;
					}

					// A line such as "=AbCd 12345" yields the CRC text "AbCd" and the license id
					// 12345.
					if (line.startsWith("=")) {
						i = line.indexOf(' ');
						crc24_1 = line.substring(1, i);
						_licenseId = Long.parseLong(line.substring(i + 1).trim());
						continue;
					}

					// The remaining key lines are joined into one base64 string.
					keyBuffer.append(line.trim());
				}
			}

			// The id is hashed after all property lines, so changing either one invalidates the
			// signature.
			md.update(CryptoUtilities.longToBytes((long) _licenseId));
			digest = md.digest();
			_licenseHash = digest;

			if (keyBuffer.length() == 0 || crc24_1 == null || _licenseId == -1) {
				scheduleShutdown("License Error: No License Key!");
				return -1;
			}

			encryptedDigest = CryptoUtilities.base64Decode(keyBuffer.toString());
			crc24 = new Crc24();
			crc24.update(encryptedDigest);
			// The CRC24 of the decoded key bytes, re-encoded as base64, must equal the text from
			// the "=" line.
			crc24_2 = CryptoUtilities.base64Encode(crc24.getValueBytes());

			if (!crc24_1.equals(crc24_2)) {
				scheduleShutdown("License Error: Failed CRC check!");
				return -1;
			}

			// Both sides are compared as integers: the digest read as a positive number against
			// the key raised to the public exponent modulo the modulus.
			m_1 = new BigInteger(1, digest).toByteArray();
			c = new BigInteger(encryptedDigest);
			m_2 = c.modPow(CryptoUtilities.publicExponent2, CryptoUtilities.modulus2);

			if (!new BigInteger(m_1).equals(m_2)) {
				scheduleShutdown("License Error: Invalid Key!");
				return -1;
			} else {
				// This is the only place a license is marked valid.
				_licenseError = false;
				return _licenseId;
			}
		} catch (Exception e) {
			scheduleShutdown("Error checking license! (ERROR 2) " + e.getMessage() + '.');
		}

		return -1;
	}

	/**
	 * Works in stages driven by repeated calls: the first call sets a deadline 30 minutes
	 * (1,800,000 ms) ahead, calls before the deadline log a countdown, and a call after it waits
	 * 10 seconds and then exits through the host.
	 */
	private void scheduleShutdown(String message) {
		_licenseError = true;
		if (_scheduledShutdown == -1) {
			_scheduledShutdown = System.currentTimeMillis() + SERVER_SHUTDOWN_TIME;
			_host.logError("Server shutdown scheduled at " + sdf2.format(new java.util.Date(_scheduledShutdown)) + " - " + message);
		} else if (System.currentTimeMillis() > _scheduledShutdown) {
			String msg = "Server shutdown - " + message;
			_host.logError(msg);
			_host.logError("Terminating server in 10 seconds...");
			System.err.println(msg);
			System.err.println("Terminating server in 10 seconds...");
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				// ignore
			}

			_host.exit(-1, message, null);
		} else {
			String msg = "Server shutdown";
			// With 125,000 ms left, integer division gives "2 minutes"; with 45,000 ms it gives
			// "45 seconds".
			final long time = _scheduledShutdown - System.currentTimeMillis();
			if (time < 1000) {
				msg = msg.concat(" now");
			} else if (time < 60000) {
				msg = msg.concat(" in " + (time / 1000) + " seconds");
			} else {
				final long minutesToShutDown = ((time / 1000) / 60);
				msg = msg.concat(" in " + minutesToShutDown + " minutes");
				try {
					// Users are messaged the first time and again during the minute that equals
					// LAST_SHUTDOWN_MESSAGE_TIME, if a call happens to fall in that minute.
					if (!_firstInfoMessageSent) {
						_firstInfoMessageSent = true;
						_host.postMessage(msg);
					}
					if (minutesToShutDown == LAST_SHUTDOWN_MESSAGE_TIME) {
						_host.postMessage(msg);
					}

				} catch (Throwable t) {
					// Clearing the flag lets the next call try to post again.
					_firstInfoMessageSent = false;
					_host.logWarning("license warning message not sent: " + t.getMessage());
				}
			}
			_host.logWarning(msg + " - " + message);
		}
	}

	/**
	 * Returns the cleaned license text only when the file was reread because it changed, and null
	 * otherwise.
	 */
	private String loadLicense() throws IOException {
		String licenseSource = null;
		long licenseTest;
		Path licensePath;

		if (_license == null) {
			_licenseModified = -1;
			_lastLicenseLoad = -1;
			_licenseAlreadyChecked = false;
		}
		// Limits disk reads to one every 20,000 ms; -1 makes the condition true at once.
		if (System.currentTimeMillis() - _lastLicenseLoad > 20000) {
			licensePath = _host.getLicensePath();
			if (Files.exists(licensePath)) {
				// The XOR fingerprint changes when the size, the modification time or the path
				// changes, for example after a same-size edit.
				licenseTest = Files.size(licensePath) ^ Files.getLastModifiedTime(licensePath).toMillis() ^ licensePath.hashCode();
				if (licenseTest != _licenseModified) {
					// license has changed, load it
					_host.logInfo("Loading license from: " + licensePath);
					licenseSource = new String(Files.readAllBytes(licensePath), ENCODING);
					_licenseAlreadyChecked = false;
					_warnMailSend = false;
				}
				_licenseModified = licenseTest;
				_lastLicenseLoad = System.currentTimeMillis();
			} else {
				_host.logWarning("License file not found: " + licensePath);
				_licenseModified = -1;
				_lastLicenseLoad = -1;
				_licenseAlreadyChecked = false;
			}
		}

		return cleanUpLicense(licenseSource);
	}

	/**
	 * Receives data depending on the type of the argument:
	 * <dl>
	 * <dt>Object[]</dt>
	 * <dd>mappings, default values, revoked ids, revoked users and the host</dd>
	 * <dt>StringBuilder</dt>
	 * <dd>a message for which a server shutdown is scheduled</dd>
	 * <dt>Long</dt>
	 * <dd>a conflicting license id</dd>
	 * <dt>byte[]</dt>
	 * <dd>receives a copy of the license hash if the length matches</dd>
	 * </dl>
	 */
	public boolean equals(Object obj) {
		Object[] objects;
		byte[] target;
		// The setup array must hold its items in this order: mappings, defaults, revoked ids,
		// revoked users, host; a new call discards recorded conflict ids.
		if (obj instanceof Object[]) {
			objects = (Object[]) obj;
			_mappings = (Map<String, String>) objects[0];
			_defaultValues = (Map<String, String>) objects[1];
			_revokedIds = (Set<Long>) objects[2];
			_conflictIds = new HashSet<Long>();
			_revokedUsers = (Set<String>) objects[3];
			_host = (LicenseValidatorHost) objects[4];
		}
		if (obj instanceof StringBuilder) {
			scheduleShutdown(obj.toString());
		}
		// This needs the setup call first, because _conflictIds is created there.
		if (obj instanceof Long) {
			_conflictIds.add((Long) obj);
		}
		// Copies only into an array of exactly the digest length, which is 20 bytes for SHA-1.
		if (obj instanceof byte[] && _licenseHash != null) {
			target = (byte[]) obj;
			if (target.length == _licenseHash.length) {
				System.arraycopy(_licenseHash, 0, target, 0, _licenseHash.length);
			}
		}
		// The result is plain identity comparison; the branches above are its side effects.
		return super.equals(obj);
	}

	/**
	 * Failing entries are logged one by one, and the rest are still applied.
	 */
	private void applyDefaultValues() {
		if (_defaultValues == null) throw new IllegalStateException("DefaultValues null!");
		for (Map.Entry<String, String> entry : _defaultValues.entrySet()) {
			try {
				setMemberValues(entry.getKey(), entry.getValue());
			} catch (Exception e) {
				_host.logError("Error setting default value for '" + entry.getKey() + "': " + e.getMessage());
			}
		}
	}

	private void applyMappings() {
		String value;

		if (_mappings == null) throw new IllegalStateException("Mappings null!");
		// License keys that are absent from the file are skipped, so their targets keep their
		// defaults.
		if (_license == null) return;

		for (Map.Entry<String, String> entry : _mappings.entrySet()) {
			value = _license.getProperty(entry.getKey());
			if (value != null) {
				try {
					setMemberValues(entry.getValue(), value);
				} catch (Exception e) {
					_host.logError("Error mapping license key '" + entry.getKey() + "': " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Returns true when expired; if LicenseValidatorLoader.expirationDate is null, nothing is
	 * checked and false is returned.
	 */
	private boolean checkLicenseExpiration() {
		long expirationTime;
		long now, warnTime;
		String hostname = "(undetermined)";
		String address = "";
		String server;
		String subject;
		StringBuilder message;
		boolean expired = false;

		if (LicenseValidatorLoader.expirationDate != null) {
			expirationTime = LicenseValidatorLoader.expirationDate.getTime();
			now = System.currentTimeMillis();
			try {
				hostname = InetAddress.getLocalHost().getHostName();
			} catch (Exception ignore) {
				// ignore
			}
			try {
				address = " (" + InetAddress.getLocalHost().getHostAddress() + ')';
			} catch (Exception ignore) {
				// ignore
			}
			server = hostname + address;
			if (now > expirationTime) {
				scheduleShutdown("Your License Key has expired.");
				expired = true;
			}

			// The long cast avoids int overflow: 25 days is 2,160,000,000 ms, which is beyond the
			// int range.
			warnTime = ((long) _host.getLicenseExpirationWarningDays()) * 24 * 60 * 60 * 1000;
			// Also true after expiry, since the difference is then negative; the mail is sent once
			// per loaded file.
			if (!_warnMailSend && expirationTime - now < warnTime) {
				subject = "License expiration warning!";
				message = new StringBuilder()
						.append("License expire date: ").append(_license.getProperty(LICENSE_EXPDATE)).append('\n')
						.append("License:             ").append(_license.getProperty(LICENSE_USER)).append('\n')
						.append("Server:              ").append(server).append('\n')
						.append("#:                   ").append(_licenseId).append('\n');
				try {
					_host.sendMail(subject, message.toString());
					_warnMailSend = true;
				} catch (ManagerNotFoundException ex) {
					// ignore, no mail manager available
				} catch (RuntimeException ex) {
					_host.logWarning("cannot send license expiration mail - " + ex);
				}
			}
		}

		return expired;
	}

	private boolean isSameAddress(String address1, String address2) {
		try {
			// Both sides may be names or literals, and each is resolved before comparison.
			return java.net.InetAddress.getByName(address1).equals(java.net.InetAddress.getByName(address2));
		} catch (java.net.UnknownHostException e) {
			_host.logError("Unknown hostname - " + e);
			return false;
		}
	}

	/**
	 * Splits at the last dot, so "a.b.C.max" sets field "max" of class "a.b.C"; the field must be
	 * static, since a null instance is passed. Only the first field with that name is set, and
	 * unsupported types are left unchanged.
	 */
	private static void setMemberValues(String member, String value)
			throws ClassNotFoundException, IllegalAccessException, ParseException {
		String className;
		String fieldName;
		String fieldTypeName;
		Class<?> c;
		Field[] fields;
		List<String> values;
		String[] fieldValue;
		StringTokenizer st;
		int i;

		i = member.lastIndexOf('.');
		if (i == -1) throw new IllegalArgumentException("Wrong member format: " + member);

		className = member.substring(0, i);
		fieldName = member.substring(i + 1);
		c = LicenseValidatorLoader.getClass(className);
		fields = c.getDeclaredFields();
		OUTER:
		for (Field field : fields) {
			if (!field.getName().equals(fieldName)) continue;
			field.setAccessible(true);

			fieldTypeName = field.getType().getName();

			if ("int".equals(fieldTypeName)) {
				field.setInt(null, Integer.parseInt(value));
			} else if ("long".equals(fieldTypeName)) {
				field.setLong(null, Long.parseLong(value));
			} else if ("boolean".equals(fieldTypeName)) {
				// Any value other than "1", "true" or "yes" (case-insensitive) sets false.
				final boolean b = "1".equals(value) ||
						"true".equalsIgnoreCase(value) ||
						"yes".equalsIgnoreCase(value);
				field.setBoolean(null, b);
			} else if ("java.lang.String".equals(fieldTypeName)) {
				field.set(null, value);
			} else if ("[Ljava.lang.String;".equals(fieldTypeName)) {
				values = new ArrayList<String>();
				st = new StringTokenizer(value, ",");
				while (st.hasMoreTokens()) values.add(st.nextToken().trim());
				fieldValue = new String[values.size()];
				fieldValue = values.toArray(fieldValue);
				field.set(null, fieldValue);
			} else if ("java.util.Date".equals(fieldTypeName)) {
				// check Date keys
				if (!"0".equals(value)) {
					final java.util.Date date = sdf1.parse(value);
					field.set(null, date);
				}
			} else if (Enum.class.isAssignableFrom(field.getType())) {
				// check Enum keys
				// noinspection unchecked,rawtypes
				field.set(null, Enum.valueOf((Class<Enum>) field.getType(), value));
			}

			break OUTER;
		}
	}


	/**
	 * Before the key block, a line that does not start with "license." replaces the preceding
	 * newline, so "license.USER=Foo" followed by " Bar" becomes "license.USER=Foo Bar"; the first
	 * content line must therefore start with "license.".
	 */
	private static String cleanUpLicense(final String licenseSource) {
		if (licenseSource == null) return null;

		try {
			final StringBuilder result = new StringBuilder();
			boolean cleanUp = true;

			try (final BufferedReader reader = new BufferedReader(new StringReader(licenseSource))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("#") || line.trim().isEmpty()) continue;
					// Once the key block begins, later lines are kept unchanged, including the end
					// marker and anything after it.
					if (line.equals(KEY_BEGIN)) cleanUp = false;
					// before the key block, lines not starting with "license." continue the previous line
					if (cleanUp && !line.startsWith("license.")) result.deleteCharAt(result.length() - 1);
					result.append(line).append('\n');
				}
			}

			return result.toString();
		} catch (IOException e) {
			/* should not occur */
			throw new IllegalStateException("Error checking license! (ERROR 4) " + e.getMessage());
		}
	}

	private static void addNetworkAddresses(final Set<String> addresses) throws SocketException {
		final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

		while (interfaces.hasMoreElements()) {
			final NetworkInterface nf = interfaces.nextElement();
			// Skips loopback interfaces as well as loopback, multicast and wildcard addresses, so
			// only reachable addresses are compared.
			if (nf.isLoopback()) continue;

			final Enumeration<InetAddress> inetAddresses = nf.getInetAddresses();

			while (inetAddresses.hasMoreElements()) {
				final InetAddress address = inetAddresses.nextElement();
				if (address.isLoopbackAddress() || address.isMulticastAddress() || address.isAnyLocalAddress()) continue;
				addHostAddresses(addresses, address);
			}
		}
	}

	private static void addHostAddresses(final Collection<String> hostAddresses, final InetAddress inetAddress) {
		String address;
		int i;

		address = inetAddress.getHostAddress();
		// A scoped address such as "fe80::1%eth0" is stored as "fe80::1".
		i = address.indexOf('%');
		if (i != -1) {
			/*  remove %eth0 for IPv6 and IPv4 addresses  */
			hostAddresses.add(address.substring(0, i));
		} else {
			hostAddresses.add(address);
		}
	}

}

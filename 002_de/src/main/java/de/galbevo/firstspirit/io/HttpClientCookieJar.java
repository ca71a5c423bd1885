/*
 * Keeps HTTP client cookies in a map keyed by cookie name and mirrors them into JVM system
 * properties named with the COOKIE_ prefix. The constructor fills the map by decoding each such
 * property. addCookie writes a cookie back only when its property already exists, so those
 * properties act as a process-wide store that each new jar reads again. Cookies become a Base64
 * string of flagged UTF fields, a signed varint version, a secure flag and a signed varint expiry,
 * which string2Cookie reads back. Setting fs.traceCookies to 1, y, yes or true logs the whole map
 * after every operation.
 */
package de.galbevo.firstspirit.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.Base64;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.math.Varint;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class HttpClientCookieJar implements CookieStore, Closeable {
	private static final Class<?> LOGGER = HttpClientCookieJar.class;
	public static final String COOKIE_PARAM_PREFIX = "COOKIE_";
	public static final String COOKIE_TRACE_PROPERTY = "fs.traceCookies";

	/**
	 * The map is keyed by name alone, so cookies with the same name but different domains or paths
	 * replace each other. The concurrent map lets clearExpired remove entries through its iterator
	 * while other threads add.
	 */
	private final Map<String, Cookie> _cookies = new ConcurrentHashMap<>();

	public HttpClientCookieJar(String url) {
		StringBuilder sb = new StringBuilder();
		for (Object o : System.getProperties().keySet()) {
			String propertyName = o.toString();
			if (propertyName.startsWith(COOKIE_PARAM_PREFIX)) {
				String name = propertyName.substring(COOKIE_PARAM_PREFIX.length());

				String value = System.getProperty(propertyName);
				// A stored cookie without a domain takes the host of url; a bad Base64 value or a
				// malformed url makes the constructor throw.
				_cookies.put(name, string2Cookie(value, url));

				if (sb.length() > 0) sb.append(", ");
				// Only the hash of the value is logged, so cookie contents stay out of the log.
				sb.append(name).append("=#").append(value.hashCode());
			}
		}
		if (sb.length() > 0) {
			Logging.logInfo("Cookies: " + sb, LOGGER);
		}

		if (traceCookies()) {
			logCookies("HttpClientCookieJar{" + url + '}');
		}
	}

	/**
	 * @param cookie The cookie to add.
	 */
	@Override
	public void addCookie(Cookie cookie) {
		String name = cookie.getName();
		_cookies.put(name, cookie);

		String propertyName = COOKIE_PARAM_PREFIX + name;
		// A cookie with no existing property, such as one first set by a server, stays in this jar
		// only and is not mirrored.
		if (System.getProperty(propertyName) != null) {
			String value = cookie2String(cookie);
			System.setProperty(propertyName, value);
		}

		if (traceCookies()) {
			logCookies("addCookie{" + cookie2DebugString(cookie) + '}');
		}
	}

	/**
	 * @return the cookies
	 */
	@Override
	public List<Cookie> getCookies() {
		if (traceCookies()) {
			logCookies("getCookies");
		}

		// Returns a copy, so callers iterate a snapshot that later adds or clears do not change.
		return new ArrayList<>(_cookies.values());
	}

	/**
	 * @return true if there are expired cookies that were removed
	 */
	@Override
	public boolean clearExpired(Date date) {
		boolean purged = false;
		for (Iterator<Cookie> iter = _cookies.values().iterator(); iter.hasNext(); ) {
			Cookie cookie = iter.next();
			Date expiryDate = cookie.getExpiryDate();
			if (expiryDate != null) {
				// Cookies without an expiry date are never purged here, and one expiring exactly
				// at date is kept because before is strict.
				if (expiryDate.before(date)) {
					iter.remove();
					purged = true;
				}
			}
		}

		if (traceCookies()) {
			logCookies("clearExpired{" + date + '}');
		}
		return purged;
	}

	@Override
	public void clear() {
		_cookies.clear();

		if (traceCookies()) {
			logCookies("clear");
		}
	}

	@Override
	public void close() {
		_cookies.clear();

		if (traceCookies()) {
			logCookies("close");
		}
	}

	boolean traceCookies() {
		String trace = System.getProperty(COOKIE_TRACE_PROPERTY);
		// Matching ignores case except for "1"; any other value, for example "on", leaves tracing
		// off.
		return trace != null && ("1".equals(trace) || "y".equalsIgnoreCase(trace) || "yes".equalsIgnoreCase(trace) || "true".equalsIgnoreCase(trace));
	}

	void logCookies(String contextInfo) {
		Logging.logInfo(contextInfo + getCookieDebugString(), LOGGER);
	}

	String getCookieDebugString() {
		StringBuilder sb = new StringBuilder();
		for (Cookie cookie : _cookies.values()) {
			sb.append('\n').append('[').append(cookie2DebugString(cookie)).append(']');
		}
		return sb.toString();
	}

	public static String cookie2String(javax.servlet.http.Cookie cookie) {
		final BasicClientCookie c = new BasicClientCookie(cookie.getName(), cookie.getValue());
		c.setDomain(cookie.getDomain());
		c.setPath(cookie.getPath());
		c.setComment(cookie.getComment());
		c.setVersion(cookie.getVersion());
		c.setSecure(cookie.getSecure());
		// A max age of zero or less sets no expiry, which is written as -1. A max age of 60 gives
		// now plus 60000 ms, computed as a long through 1000L so large ages do not overflow int.
		if (cookie.getMaxAge() > 0) {
			c.setExpiryDate(new Date(System.currentTimeMillis() + cookie.getMaxAge() * 1000L));
		}

		return cookie2String(c);
	}

	public static String cookie2String(Cookie cookie) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = null;
		try {
			dout = new DataOutputStream(bout);
			writeUtf(dout, cookie.getName());
			writeUtf(dout, cookie.getValue());
			writeUtf(dout, cookie.getDomain());
			writeUtf(dout, cookie.getPath());
			writeUtf(dout, cookie.getComment());
			Varint.ByteDataOutput bdo = new Varint.ByteDataOutput(dout);
			Varint.writeSignedVarInt(cookie.getVersion(), bdo);
			dout.writeBoolean(cookie.isSecure());
			Date expiry = cookie.getExpiryDate();
			if (expiry != null) {
				Varint.writeSignedVarLong(expiry.getTime(), bdo);
			} else {
				// -1 is the marker string2Cookie checks to leave the expiry unset.
				Varint.writeSignedVarLong(-1L, bdo);
			}
			// Closing flushes the data stream into bout before toByteArray runs.
			dout.close();
		} catch (IOException e) {
			throw new IOError(e);
		} finally {
			IoUtil.safeClose(dout);
		}

		return Base64.encode(bout.toByteArray(), false);
	}

	public static Cookie string2Cookie(String string, String url) {
		// Fields carry no tags, so they must be read in exactly the order cookie2String writes
		// them.
		final ByteArrayInputStream bin = new ByteArrayInputStream(Base64.decode(string));
		DataInputStream din = null;
		try {
			din = new DataInputStream(bin);
			final String name = readUtf(din);
			assert name != null;
			final String value = readUtf(din);
			final BasicClientCookie ret = new BasicClientCookie(name, value);
			String domain = readUtf(din);

			if (domain == null) {
				try {
					domain = new URL(url).getHost();
				} catch (MalformedURLException e) {
					throw new IllegalArgumentException(url);
				}
			}
			ret.setDomain(domain);
			ret.setPath(readUtf(din));
			ret.setComment(readUtf(din));
			Varint.ByteDataInput bdi = new Varint.ByteDataInput(din);
			ret.setVersion(Varint.readSignedVarInt(bdi));
			ret.setSecure(din.readBoolean());

			long time = Varint.readSignedVarLong(bdi);
			if (time != -1L) {
				ret.setExpiryDate(new Date(time));
			}
			return ret;
		} catch (IOException e) {
			throw new IOError(e);
		} finally {
			IoUtil.safeClose(din);
		}
	}

	/**
	 * A flag byte, 0 for null or 1 followed by writeUTF data with a two-byte length, keeps null
	 * distinct from "". writeUTF throws for strings longer than 65535 encoded bytes.
	 */
	static void writeUtf(DataOutputStream dout, String string) throws IOException {
		if (string != null) {
			dout.writeByte(1);
			dout.writeUTF(string);
		} else {
			dout.writeByte(0);
		}
	}

	static String readUtf(DataInputStream din) throws IOException {
		final byte b = din.readByte();
		// Any nonzero flag byte means a string follows.
		if (b == 0) {
			return null;
		}
		return din.readUTF();
	}

	/**
	 * Builds the trace form: empty domain, path and comment are left out, secure appears only when
	 * true, version always appears, and a null cookie gives "null".
	 */
	public static String cookie2DebugString(Cookie cookie) {
		if (cookie != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(cookie.getName()).append('=').append(cookie.getValue());
			if (!StringUtil.isEmpty(cookie.getDomain())) sb.append(", domain=").append(cookie.getDomain());
			if (!StringUtil.isEmpty(cookie.getPath())) sb.append(", path=").append(cookie.getPath());
			if (!StringUtil.isEmpty(cookie.getComment())) sb.append(", comment=").append(cookie.getComment());
			Date expiryDate = cookie.getExpiryDate();
			if (expiryDate != null) {
				sb.append(", expiryDate=").append(expiryDate);
			}
			if (cookie.isSecure()) {
				sb.append(", secure=").append(cookie.isSecure());
			}
			sb.append(", version=").append(cookie.getVersion());
			return sb.toString();
		}
		return "null";
	}
}

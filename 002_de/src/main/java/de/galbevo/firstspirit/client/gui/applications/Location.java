package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.firstspirit.common.StringUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Location information class for browser navigation interface.
 *
 */
public class Location {

	private final String _url;

	private HashMap<String, String> _header;
	private InputStream _stream;

	/**
	 * Creates a location for the given url.
	 *
	 * @param url url, pointing to location destination
	 */
	public Location(final String url) {
		_url = url;
	}

	/**
	 * Returns the url for this instance.
	 *
	 * @return url for this instance
	 */
	public String getUrl() {
		return _url;
	}

	/**
	 * Returns the header map for this instance, if present.
	 *
	 * @return header map for this instance
	 */
	public Map<String, String> getHeader() {
		// This returns the live map, or null when setHeader was never called.
		return _header;
	}

	/**
	 * Returns the requested header value for the given header key field.
	 *
	 * @param key header key
	 * @return requested header value or null if key is not available in header
	 */
	public String getHeader(final String key) {
		if (_header != null) {
			return _header.get(key);
		}
		return null;
	}

	/**
	 * Returns all header fields as CRLF-terminated "key: value" lines.
	 *
	 * @return header information as string or null if no header is available
	 */
	public String getHeaderAsString() {
		// Entry order follows HashMap iteration, so the line order is not defined. A trailing CRLF
		// is appended. For example, {"A"="1"} becomes "A: 1\r\n".
		if (_header != null && !_header.isEmpty()) {
			final List<String> lines = new ArrayList<String>();
			for (final Map.Entry<String, String> header : _header.entrySet()) {
				lines.add(header.getKey() + ": " + header.getValue());
			}
			return StringUtil.implode(lines, "\r\n") + "\r\n";
		}
		return null;
	}

	/**
	 * Adds the given header field/value pair to the header map for this instance.
	 *
	 * @param key header field
	 * @param value header value for the given key
	 */
	public void setHeader(final String key, final String value) {
		// The map is created only on the first setHeader, so a location with no headers keeps
		// _header null.
		if (_header == null) {
			_header = new HashMap<String, String>();
		}
		_header.put(key, value);
	}

	/**
	 * Returns whether the instance carries a header map.
	 *
	 * @return true if any header information is available
	 */
	public boolean hasHeader() {
		return _header != null && !_header.isEmpty();
	}

	/**
	 * Returns the URL postdata input stream attached to this location request.
	 *
	 * @return postdata input stream or null
	 */
	public InputStream getInputStream() {
		return this._stream;
	}

	/**
	 * Set a URL postdata input stream to this location request.
	 *
	 * @param postDataStream postdata input stream
	 */
	public void setInputStream(final InputStream postDataStream) {
		this._stream = postDataStream;
	}
}

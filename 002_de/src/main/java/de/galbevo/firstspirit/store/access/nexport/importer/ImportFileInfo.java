/*
 * Holds the MIME type, name and internal flag of a file to import, all fixed at construction. It
 * also holds CRC, size and last-modified values that update can replace later, with -1 marking an
 * unknown value.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.firstspirit.store.access.nexport.FileInfo;

/**
 * A container for information about a file to be imported. 
 */
public class ImportFileInfo implements FileInfo {

	private final String _mime;
	private final String _name;
	private final boolean _internal;
	
	private long _crc;
	private long _size;
	private long _lastModified;
	
	/**
	 * Starts with all three metrics at -1, so hasCrc returns false until update supplies a CRC
	 * other than -1.
	 */
	ImportFileInfo(final String mime, final String name, final boolean internal) {
		this(-1, -1, -1, mime, name, internal);
	}

	ImportFileInfo(final long crc, final long size, final long lastModified, final String mime, final String name, final boolean internal) {
		_crc = crc;
		_size = size;
		_lastModified = lastModified;
		_mime = mime;
		_name = name;
		_internal = internal;
	}

	public void update(final long crc, final long size, final long lastModified) {
		_crc = crc;
		_size = size;
		_lastModified = lastModified;
	}
	
	@Override
	public long getCrc() {
		return _crc;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public long getSize() {
		return _size;
	}

	@Override
	public long getLastModified() {
		return _lastModified;
	}

	@Override
	public boolean hasCrc() {
		// Only the CRC is tested against the -1 marker; size and last-modified may still be -1
		// when this returns true.
		return _crc != -1;
	}

	@Override
	public String getMimeType() {
		return _mime;
	}

	@Override
	public boolean isInternal() {
		return _internal;
	}

	/**
	 * Internal files get the "FS_" prefix the parser uses to recognise internal files; for
	 * example, name "x.xml" gives "FS_x.xml", while a non-internal file keeps "x.xml".
	 */
	public String getPath() {
		if (_internal) {
			return "FS_" + _name;
		} else {
			return _name;
		}
	}
}

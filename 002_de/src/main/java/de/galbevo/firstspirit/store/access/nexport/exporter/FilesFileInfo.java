/*
 * Builds the Files.txt listing of export files as UTF-8 bytes. The listing has a header line, then
 * one line per internal file and one per regular file, each with a left-justified mime type and
 * the name, internal names prefixed with FS_. The last-modified value is the largest of all listed
 * files, or -1 when both lists are empty. writeFullFileInfo is a wider static line format that
 * also carries CRC, size and date, using the same justification helper.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FilesFileInfo extends ByteArrayFileInfo<IDProvider> {

	public static final String FILE_INFO_NAME = "Files.txt";
	public static final String FILE_INFO_DATE_FORMAT = "dd.MM.yyyy_HH:mm:ss";
	public static final String SIMPLE_FILE_INFO_HEADER = "# mimeType        name";
	private final List<ExportFileInfo> _files;
	private final List<ExportFileInfo> _internalFiles;
	private long _lastModified;

	public FilesFileInfo(final IDProvider element, final List<ExportFileInfo> files, final List<ExportFileInfo> internalFiles) {
		super(element, true);
		_files = files;
		_internalFiles = internalFiles;
		// Takes the maximum over both lists, including any FilesFileInfo in internalFiles even
		// though the listing skips it.
		_lastModified = -1L;
		for (final ExportFileInfo file : files) {
			_lastModified = Math.max(file.getLastModified(), _lastModified);
		}
		for (final ExportFileInfo file : internalFiles) {
			_lastModified = Math.max(file.getLastModified(), _lastModified);
		}
	}

	@Override
	public String getName() {
		return FILE_INFO_NAME;
	}

	@Override
	public byte[] loadContent() {
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(bout, "UTF-8");
			writeFileInfo(writer, _files, _internalFiles);
		} catch (final IOException e) {
			// The checked IOException is rethrown unchecked; the writer is closed either way, so
			// its encoded characters reach the byte stream before toByteArray().
			throw new IllegalStateException(e);
		} finally {
			IoUtil.safeClose(writer);
		}
		return bout.toByteArray();
	}

	private static void writeFileInfo(final Writer writer, final List<ExportFileInfo> files, final List<ExportFileInfo> internalFiles) throws IOException {
		writer.write(SIMPLE_FILE_INFO_HEADER);
		writer.write('\n');
		// Internal files are listed before regular ones.
		for (final ExportFileInfo info : internalFiles) {
			//Do never export file info file again
			if (info instanceof FilesFileInfo) {
				continue;
			}
			writeFileInfo(writer, info);
		}
		for (final ExportFileInfo info : files) {
			writeFileInfo(writer, info);
		}
	}

	@Override
	public String calculateMimeType() {
		return ExportUtil.getTextMimeType();
	}

	@Override
	public long getLastModified() {
		return _lastModified;
	}

	private static void writeFileInfo(final Writer writer, final ExportFileInfo info) throws IOException {
		writeSimpleFileInfo(writer, info.getMimeType(), info.isInternal(), info.getName());
	}

	static void writeSimpleFileInfo(final Writer writer, final String mimeType, final boolean internal, final String name) throws IOException {
		// E.g. text/plain has 10 characters and is followed by 6 spaces to fill 16 columns.
		writeJustified(writer, mimeType, 16, ' ', true);
		writer.write("  ");
		if (internal) {
			writer.write("FS_");
		}
		writer.write(name);
		writer.write('\n');
	}

	public static void writeFullFileInfo(final SimpleDateFormat sdf, final Writer writer, final long crc, final long size, final long lastModified, final String mimeType, final boolean internal, final String name) throws IOException {
		// The CRC is written in hex, zero-padded to 8 digits, e.g. 0x1a2b gives 00001a2b; the size
		// is right-aligned in 13 columns.
		writeJustified(writer, Long.toString(crc, 16), 8, '0', false);
		writer.write("  ");
		writeJustified(writer, Long.toString(size), 13, ' ', false);
		writer.write("  ");
		writer.write(sdf.format(new Date(lastModified)));
		writer.write("  ");
		writeJustified(writer, mimeType, 16, ' ', true);
		writer.write("  ");
		if (internal) {
			writer.write("FS_");
		}
		writer.write(name);
		writer.write('\n');
	}

	private static void writeJustified(final Writer writer, final String string, final int length, final char fillChar, final boolean left) throws IOException {
		// A string longer than the width makes filler negative, so no padding is written and the
		// string is not cut.
		final int filler = length - string.length();
		if (!left) {
			for (int i = 0; i < filler; i++) {
				writer.write(fillChar);
			}
		}
		writer.write(string);
		if (left) {
			for (int i = 0; i < filler; i++) {
				writer.write(fillChar);
			}
		}
	}
}

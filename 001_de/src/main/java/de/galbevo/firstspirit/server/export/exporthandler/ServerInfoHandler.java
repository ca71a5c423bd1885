/*
 * Adds an info.txt entry holding the server URL and license id, so the archive records which
 * server produced it. The values go into a ZipInfoMap, are written into memory through a UTF-8
 * writer, and the resulting bytes are then copied into the archive as one entry.
 */
package de.galbevo.firstspirit.server.export.exporthandler;

import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ProjectExporter;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Appends server specific information
 *
 */
public class ServerInfoHandler implements ExportHandler {
	public static final String INFO_FILE_NAME = "info.txt";
	public static final String INFO_FILE_ENCODING = "UTF-8";

	/**
	 * Keys under which the two values appear in info.txt.
	 */
	public static final String INFO_SERVER_URL = "ServerUrl";
	public static final String INFO_SERVER_LICENSE_ID = "ServerLicenseId";

	@Override
	public void transfer(final ProjectExporter projectExporter, final TgzOutputStream tarOutputStream) throws IOException {
		final ZipInfoMap info = new ZipInfoMap();
		final ServerManager serverManager = projectExporter.getManager(ServerManager.class);
		info.put(INFO_SERVER_URL, serverManager.getProperty(ServerManager.PROP_URL));
		info.put(INFO_SERVER_LICENSE_ID, serverManager.getLicenseId());
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// try-with-resources closes the writer, which flushes its encoder so every character
		// reaches the byte buffer before toByteArray is read.
		try (final OutputStreamWriter writer = new OutputStreamWriter(bytes, INFO_FILE_ENCODING)) {
			info.write(writer);
		}
		// The whole file is held in memory, which only suits the small content written here.
		final ByteArrayInputStream fileContent = new ByteArrayInputStream(bytes.toByteArray());
		ExportUtil.writeExportEntry(tarOutputStream, INFO_FILE_NAME, fileContent);
	}
}

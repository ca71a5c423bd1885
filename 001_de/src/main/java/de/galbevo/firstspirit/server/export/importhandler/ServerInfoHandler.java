/*
 * Reads the export's "info.txt" during the analyse phase and, when it names a server URL,
 * registers that URL together with its license id in the DiscoveryManager; transfer does nothing.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.firstspirit.manager.DiscoveryManager;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ServerInfoHandler implements ImportEntryHandler {

	@Override
	public boolean accept(final String entryName) {
		return "info.txt".equals(entryName);
	}

	@Override
	public void analyse(final ImportContext context, final String entryName, final InputStream inputStream) {
		// The text is decoded as UTF-8 and the reader is closed automatically; a read error is
		// logged and the import goes on.
		try (final InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8")) {
			final ZipInfoMap info = new ZipInfoMap();
			info.read(reader);
			final String serverUrl = info.get("ServerUrl");
			// Without a ServerUrl nothing is registered; the license id is passed as found, even
			// when it is null.
			if (serverUrl != null) {
				final String serverLicenseId = info.get("ServerLicenseId");
				final DiscoveryManager discoveryManager = context.getManager(DiscoveryManager.class);
				discoveryManager.addServerURL(serverUrl, serverLicenseId);
			}
		} catch (final IOException e) {
			context.log("Error parsing server information - " + e, e, false);
		}
	}

	@Override
	public void transfer(final ImportContext context, final String entryName, final StreamContent streamContent) {
	}
}

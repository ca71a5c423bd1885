/*
 * Deprecated factory for the "comfyj" client directory: it updates the whole directory with no
 * traversal filter and loads the engine from the jars in lib. Unlike the browser factory nothing
 * is cached, so each getEngine call builds a new class loader and engine instance.
 */
package de.galbevo.firstspirit.server.clientapp;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.client.gui.applications.OleEngine;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.ProgressListener;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Engine factory for UI extender.
 *
 * @deprecated do not use
 */
@Deprecated
public class OleEngineFactory
extends AbstractEngineFactory<OleEngine>
{
	@Override
	public void checkUpdateEngine(final Host host, final ProgressListener progressListener)
	{
		final Path jExploreDir = getClientHomeDir("comfyj");
		checkUpdateEngine(host, "comfyj", jExploreDir.toFile(), progressListener);
	}

	@Override
	public OleEngine getEngine()
	{
		// While this feature flag is enabled no engine is loaded and null is returned, so callers
		// must handle null.
		if (TsFeatures.TS_212591.isEnabled()) {
			return null;
		}
		try {
			final Path jExploreDir = getClientHomeDir("comfyj");
			final List<URL> urls = new ArrayList<URL>();
			final Path libDir = jExploreDir.resolve("lib");
			if (Files.isDirectory(libDir)) {
				for (final Path file : FileUtilities.findFilesInDirectory(libDir, JAR_FILE_FILTER)) {
					urls.add(file.toUri().toURL());
				}
			}
			// The home directory is the parent of comfyj, and every class whose name starts with
			// the prefix loads child-first.
			return loadEngine(jExploreDir.getParent().toFile(), urls.toArray(new URL[urls.size()]), "de.galbevo.firstspirit.client.gui.applications.comfyj", "de.galbevo.firstspirit.client.gui.applications.comfyj.ComfyjEngine");
		} catch (MalformedURLException e) {
			throw new IllegalStateException("Error loading browser engine - " + e, e);
		}
	}

	@Override
	protected FileFilter getUpdateFileFilter()
	{
		// A null filter makes readFiles accept every file and directory, so nothing is excluded
		// from the CRC sync.
		return null;
	}

	@Override
	protected String getLocalPath(final File file)
	{
		// Same mapping as the browser factory: the text after the first "comfyj/", for example
		// "lib/a.jar".
		final String path = file.getPath().replace('\\', '/');
		final int index = path.indexOf("comfyj");
		if (index != -1) {
			return path.substring(index + "comfyj".length() + 1);
		}
		return null;
	}
}

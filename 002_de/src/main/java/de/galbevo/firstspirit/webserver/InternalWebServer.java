package de.galbevo.firstspirit.webserver;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.module.ServerEnvironment;
import de.galbevo.firstspirit.module.WebServer;
import de.galbevo.firstspirit.module.descriptor.WebServerDescriptor;
import de.galbevo.firstspirit.server.jetty.JettyManager;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.server.module.WebAppUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Module for the InternalWebServer.
 *
 */
public class InternalWebServer implements WebServer
{
	private ServerConnection _serverConnection;

	private static final Class<InternalWebServer> LOGGER = InternalWebServer.class;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deploy(final String webAppName, final String contextName, final String targetPath, final String warFilePath)
	{
		final JettyManager jettyManager = getJettyManager();

		final File warFile = new File(warFilePath);

		Logging.logInfo("deploying webapplication " + contextName, LOGGER);

		Path webAppDir = getConfiguredWebAppDir(webAppName, targetPath);

		try
		{
			ZipFile zipFile = new ZipFile(warFile);
			try
			{
				extractZipFileToWebAppDir(zipFile, webAppDir);
			}
			finally
			{
				IoUtil.safeClose(zipFile);
			}

			if (jettyManager != null)
			{
				jettyManager.addWebApplication(contextName, webAppDir.toAbsolutePath().toString());
			}
		}
		catch (IOException e)
		{
			Logging.logError("error occured during deploy of webapplication " + contextName + " in jetty", e, LOGGER);
			// Any IOException while extracting or registering ends here as an unchecked exception,
			// so a partly extracted directory can remain on disk.
			throw new IllegalStateException("cant deploy web application '" + contextName + "' for path '" + targetPath + "': " + e);
		}
	}

	/**
	 * Returns the {@link Path} to an extracted war file of the given webApp {@code webAppName}/{@code targetPath}.
	 * @param webAppName the name of the webApp e.g. "cms"
	 * @param fallbackTargetPath the targetPath of the war file e.g. /cms
	 * @return the expected war directory
	 */
	private Path getConfiguredWebAppDir(final String webAppName, final String fallbackTargetPath)
	{
		final ServerManager serverManager = _serverConnection.getManager(ServerManager.class);

		for (final WebAppType appType : WebAppType.values())
		{
			// A web app matches either by the type id or by its derived web-app name; the first
			// type whose path property is non-empty wins.
			if (appType.getId().equals(webAppName) || WebAppUtil.getWebAppName(appType).equals(webAppName))
			{
				final String configuredPath = serverManager.getProperty(appType.getPathPropertyKey());
				if (!configuredPath.isEmpty())
				{
					return Paths.get(configuredPath);
				}
			}
		}
		if (fallbackTargetPath.isEmpty())
		{
			throw new IllegalArgumentException("Path for web app '" + webAppName + "' is not configured and fallback is empty.");
		}
		// fallback if no configuration is available: relative path of fallback target path relative to the webapps directory
		final String pattern = getWebAppDir();
		if (pattern.isEmpty())
		{
			throw new IllegalStateException("Web-app directory is not configured correctly.");
		}
		// The fallback target path loses its root before resolving, so "/cms" under a web
		// directory "/srv/web" yields "/srv/web/cms" rather than "/cms".
		return Paths.get(pattern).resolve(toRelativePath(Paths.get(fallbackTargetPath)));
	}

	/**
	 * Creates a relative path by removing the root element.
	 * @param path The path
	 * @return The path without the root element.
	 */
	private Path toRelativePath(final Path path)
	{
		// For an absolute path "/a/b" this keeps "a/b"; the root path "/" has no name elements and
		// gets its own "ROOT" directory, as in ExternalWebServer. For an empty relative path
		// getNameCount is 1, but the caller rejects empty input first.
		if (path.getNameCount() == 0)
		{
			return Paths.get("ROOT");
		}
		return path.subpath(0, path.getNameCount());
	}

	private void extractZipFileToWebAppDir(final ZipFile zipFile, final Path webAppDir) throws IOException
	{
		final Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
		while (enumeration.hasMoreElements())
		{
			final ZipEntry zipEntry = enumeration.nextElement();

			// Only this exact entry name is skipped; the same jar under another path or in another
			// case is still extracted.
			if ("WEB-INF/lib/fs-access.jar".equals(zipEntry.getName()))
			{
				Logging.logDebug("ignore fs-access.jar for webapplication on internal jetty", LOGGER);
				continue;
			}
			final InputStream inputStream = zipFile.getInputStream(zipEntry);

			final Path newFile = webAppDir.resolve(zipEntry.getName());
			// An entry name such as "../x" resolves outside the web-app directory; comparing the
			// normalized paths drops such entries instead of writing them.
			if (!newFile.normalize().startsWith(webAppDir.normalize()))
			{
				Logging.logError("zip entry " + zipEntry.getName() + " is outside of target directory", LOGGER);
				continue;
			}
			// Parents are created for directory entries too, so an archive holding only directory
			// entries still yields its folder tree.
			Files.createDirectories(newFile.getParent());

			if (!Files.exists(newFile.getParent()))
			{
				Logging.logError("target directory " + newFile.getParent() + " not exists", LOGGER);
				continue;
			}

			if (!zipEntry.isDirectory())
			{
				// Files.copy without options fails when the target exists, so the old file is
				// removed first; a redeploy then overwrites files but leaves stale ones in place.
				Files.deleteIfExists(newFile);
				Files.copy(inputStream, newFile);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void undeploy(final String webAppName, final String contextName, final String targetPath)
	{
		final JettyManager jettyManager = getJettyManager();
		try
		{
			Logging.logInfo("undeploying webapplication " + contextName, LOGGER);

			// The context is removed from the engine before its files are deleted, so it never
			// serves from a half-removed directory.
			if (jettyManager != null)
			{
				jettyManager.removeWebApplication(contextName);
			}
			final Path webAppDir = getConfiguredWebAppDir(webAppName, targetPath);

			if (Files.exists(webAppDir) && Files.isDirectory(webAppDir))
			{
				FileUtilities.deleteTree(webAppDir);
			}
		}
		catch (IOException e)
		{
			Logging.logError("error occured during undeploy of webapplication " + contextName + " in jetty", e, LOGGER);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDeployed(final String webAppName, final String contextName, final String targetPath)
	{
		final JettyManager jettyManager = getJettyManager();
		if (jettyManager != null)
		{
			// With an engine present, deployment state comes from the engine's contexts, not from
			// the files on disk.
			return jettyManager.getContexts(true).contains(contextName);
		}
		else
		{
			final Path webAppDir = getConfiguredWebAppDir(webAppName, targetPath);
			return Files.isRegularFile(webAppDir.resolve("WEB-INF").resolve("web.xml"));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean supportsDeployState()
	{
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean supportsDeploy()
	{
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean supportsUndeploy()
	{
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isHidden()
	{
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getURL()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getInternalURL()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getWebAppDir()
	{
		final ServerManager serverManager = _serverConnection.getManager(ServerManager.class);
		return serverManager.getProperty("WEB_DIR");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getContextPath(final String contextName, final String targetPath)
	{
		return targetPath;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(final WebServerDescriptor descriptor, final ServerEnvironment env)
	{
		_serverConnection = (ServerConnection) env.getConnection();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void installed()
	{
		// Nothing to do on 'installed'
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void uninstalling()
	{
		// Nothing to do on 'uninstalling'
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updated(String oldVersionString)
	{
		// Nothing to do on 'updated'
	}

	private JettyManager getJettyManager()
	{
		// A value of 0 means the internal servlet engine is off; callers then treat deployment as
		// file extraction only.
		if (_serverConnection.getManager(ServerManager.class).getIntProperty("INTERNAL_SERVLET_ENGINE") == 0)
		{
			return null;
		}
		try
		{
			return _serverConnection.getManager(JettyManager.class);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}

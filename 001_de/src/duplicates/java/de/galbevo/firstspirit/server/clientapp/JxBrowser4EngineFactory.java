package de.galbevo.firstspirit.server.clientapp;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.client.gui.applications.BrowserEngine;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.io.ProgressListener;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ClientApplicationManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Updates and loads the engine under the client home directory "jxbrowser4"; the loaded engine is
 * kept in a static field, so it is shared by all instances and loaded once per class loader.
 */
public class JxBrowser4EngineFactory extends AbstractEngineFactory<BrowserEngine> implements BrowserEngineFactory {

	private static final Class<JxBrowser4EngineFactory> LOGGER = JxBrowser4EngineFactory.class;

	public static final String LIB_DIR_NAME = "lib";

    public static final String BIN_DIR_NAME = "bin";

	private static BrowserEngine JxBrowserEngine;



	/** {@inheritDoc} */
	@Override
	public void checkUpdateEngine( Host host, ProgressListener progressListener ) {
		// Once the engine is loaded its jars are in use, so no update is attempted for the rest of
		// the session.
		if ( JxBrowserEngine == null ) {
			Path jxBrowserDir = getClientHomeDir( "jxbrowser4" );

			// Resolve library and binary directories
			Path libDir = jxBrowserDir.resolve( LIB_DIR_NAME );
			// The bin directory is never taken from the server (see getUpdateFileFilter), so it is
			// only deleted here, when lib is missing or differs, so that it is not left matched to
			// older libraries.
			Path binDir = jxBrowserDir.resolve( BIN_DIR_NAME );

			// If libDir does not exist or has changed
			if ( !Files.isDirectory( libDir ) || hasChanged( host, jxBrowserDir.toFile(), LIB_DIR_NAME ) ) {
				// and binDir existing, remove it
				if ( Files.isDirectory( binDir ) && !FileUtilities.deleteTree( binDir ) ) {
					// otherwise log an error
					Logging.logError( "Failed to delete binaries directory (" + binDir.toAbsolutePath().toString() + ")!", LOGGER );
				}
			}
			Logging.logDebug( "Updating general engine files from server...", LOGGER );
			// Runs even when lib is unchanged, so that the other engine files are still compared
			// with the server.
			checkUpdateEngine( host, "jxbrowser4", jxBrowserDir.toFile(), progressListener );
		}
	}


	/** {@inheritDoc} */
	@Override
	public BrowserEngine getEngine() {
		// The static field is checked and set without synchronization, so concurrent first calls
		// may each load the engine, and the last one wins.
		if ( JxBrowserEngine != null ) {
			return JxBrowserEngine;
		}

		try {
			Path jxBrowserDir = getClientHomeDir( "jxbrowser4" );
			List<URL> urls = new ArrayList<URL>();
			Path libDir = jxBrowserDir.resolve( LIB_DIR_NAME );
            // A missing lib directory is not an error; the engine is then loaded from an empty
            // list of URLs plus any platform entry.
            if ( Files.isDirectory( libDir ) ) {
                for ( Path file : FileUtilities.findFilesInDirectory( libDir, JAR_FILE_FILTER ) ) {
                    urls.add( file.toUri().toURL() );
                }
            }

            // on Mac OS also add the system Java library directory to the class path
            String os = System.getProperty( "os.name" );
            if ( os.startsWith("Mac OS") ) {
                urls.add(new File("/System/Library/Java").toURI().toURL());
            }

			// The parent of the "jxbrowser4" directory is passed to loadEngine, together with the
			// package prefix and the factory class name of the engine.
			JxBrowserEngine = (BrowserEngine) loadEngine(jxBrowserDir.getParent().toFile(),
					urls.toArray(new URL[urls.size()]), "de.galbevo.firstspirit.client.gui.applications.jxbrowser4.",
					"de.galbevo.firstspirit.client.gui.applications.jxbrowser4.JxBrowserFactory", getClass().getClassLoader());

			return JxBrowserEngine;
		} catch (MalformedURLException e) {
			throw new IllegalStateException("Error loading browser engine - " + e,e);
		}
	}

	@Override
	protected FileFilter getUpdateFileFilter() {
		return new FileFilter() {
			@Override
			public boolean accept( File file ) {
				// Keeps all files and every directory except one named "bin", so that directory is
				// left out of updates and checksum comparison.
				return !file.isDirectory() || !"bin".equals( file.getName() );
			}
		};
	}

	@Override
	protected String getLocalPath( File file ) {
		String path = file.getPath().replace( '\\', '/' );
		// The first occurrence of "jxbrowser4" is used, so a parent directory with that name in
		// its path would shift the result.
		int index = path.indexOf( "jxbrowser4" );

		if ( index != -1 ) {
			// Drops the name and the separator after it, e.g. "C:\\home\\jxbrowser4\\lib\\a.jar"
			// becomes "lib/a.jar"; null marks a path outside that directory.
			return path.substring( index + "jxbrowser4".length() + 1 );
		} else {
			return null;
		}
	}

	/**
	 * True, if the local file or directory differs from the resources on the server.
	 */
	private boolean hasChanged( Host host, File homeDir, String relativePath ) {
		File local = new File( homeDir, relativePath.replace( '/', File.separatorChar ) );

		// if local file does not exist, it has changed
		if ( !local.exists() ) {
			return true;
		}

		// compare crcs
		final ServerConnection connection = (ServerConnection) host.getConnection();
		assert connection != null;

		final ClientApplicationManager applicationManager = (ClientApplicationManager) connection.getManager(
				ClientApplicationManager.class );
		final String os = System.getProperty( "os.name" );
		try {
			// first create a mapping of all files on the server in the "jxbrowser4" resources
			final Map<String,ResourceFile> serverResources = new HashMap<String, ResourceFile>();
			// Server resources are requested for the current os.name, so the comparison covers
			// only the files served for this platform.
			for ( ResourceFile resource : applicationManager.getResources( "jxbrowser4", os ) ) {
				serverResources.put( resource.getPath(), resource );
			}


			// if the local file is a normal file
			if ( local.isFile() ) {
				// need to have a matching file on the server
				final ResourceFile resource = serverResources.get( relativePath );
				//noinspection SimplifiableIfStatement
				if ( resource == null ) {
					return true;
				}
				// and the checksums need to match as well
				return resource.getCrc() != FileUtilities.file2crc( local );
			}
			else if ( local.isDirectory() ) {
				// retrieve local files
				final Map<String, File> localResources = new HashMap<String, File>();
				// Local keys must use the same form as server paths, e.g. "lib/x.jar", or every
				// file counts as changed.
				readFiles( local, localResources, getUpdateFileFilter() );

				// check all local files against the server
				for ( Map.Entry<String, File> resourceEntry : localResources.entrySet() ) {
					final String serverPath = resourceEntry.getKey();
					final ResourceFile resource = serverResources.get( serverPath );
					if ( resource == null ) {
						// no file of the same name at the server -> changed
						return true;
					}
					final long crcValueFile1 = FileUtilities.file2crc( resourceEntry.getValue() );
					// no crc match for files of the same name -> changed
					if ( crcValueFile1 != resource.getCrc() ) {
						return true;
					}
				}

				// finally check if there are server files below the relative path that are missing locally
				for ( String path : serverResources.keySet() ) {
					// The trailing '/' keeps a sibling such as "lib2/..." from counting as part of
					// "lib".
					if ( path.startsWith( relativePath + '/' ) ) {
						final File localFile = localResources.get( path );
						if ( localFile == null ) {
							// if found -> no local file with that path => server has more -> changed
							return true;
						}
					}
				}

				// else all is identical
				return false;
			}
			// A path that exists but is neither a file nor a directory counts as changed.
			return true;
		} catch ( IOException e ) {
			// Any read or server error is treated as a change, which leads to a re-download rather
			// than keeping stale files.
			return true;
		}
	}

}

/*
 * Sets up and refreshes a server installation tree on disk. It creates the base directories and
 * copies configuration files, helper jars, core modules and a Jetty distribution out of the server
 * jar. It also renames fs4 web app settings and directories to fs5, picks free ports, imports demo
 * projects and updates the system web apps. All jar access goes through the single JAR_FILE_UTIL,
 * built once at class load from the server jar's manifest together with its per-entry digests and
 * digest algorithm. setupServer, setupWebDir and setupDemoProjects fetch managers from the host,
 * so the host must already supply ServerManager and the other managers they ask for. Failures for
 * single files are usually logged and skipped rather than thrown.
 */
package de.galbevo.firstspirit.server;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.Base64;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.io.TarXzUtil;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.ServerConfiguration;
import de.galbevo.firstspirit.access.admin.Quickstart;
import de.galbevo.firstspirit.access.export.ExportFile;
import de.galbevo.firstspirit.access.export.ImportParameters;
import de.galbevo.firstspirit.access.export.ImportProgress;
import de.galbevo.firstspirit.access.export.ProjectInfo;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.admin.JavaClientQuickstartImpl;
import de.galbevo.firstspirit.admin.WebEditQuickstartImpl;
import de.galbevo.firstspirit.admin.gui.WebstartConfigurationImpl;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.common.update.MustNotUpdateException;
import de.galbevo.firstspirit.common.update.UpdateChain;
import de.galbevo.firstspirit.common.update.UpdatePerformer;
import de.galbevo.firstspirit.common.update.UpdateProvider;
import de.galbevo.firstspirit.manager.ExportManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.WebAppManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.WebApplicationXmlMerge;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.module.descriptor.WebAppDescriptor;
import de.galbevo.firstspirit.server.io.ServerConnectionImpl;
import de.galbevo.firstspirit.server.module.CoreModuleUtil;
import de.galbevo.firstspirit.server.module.ResourceConflictException;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.server.module.WebAppUtil;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * All members are static; callers use the class only through its static methods and constants.
 */
public class InstallUtil
{
    /**
     * Name of the marker file below server/ that isFirstStart requires to exist and deleteInitFile
     * removes.
     */
    public static final String INIT_FILE_NAME = "fs-init";


    /**
     * Source class handed to every Logging call in this class.
     */
    private static final Class<InstallUtil> CLASS = InstallUtil.class;
    private static final String MANIFEST_LOCATION = "META-INF/MANIFEST.MF";
    /**
     * Suffix of manifest digest attribute names such as "SHA-256-Digest"; hashAlgorithm strips it
     * to get the algorithm and entryHashes appends it again for the lookup.
     */
    private static final String DIGEST_ENTRY_POSTFIX = "-Digest";
    /**
     * Appended to a config file name to build its reference copy, e.g. fs-server.conf becomes
     * conf/conf-all/fs-server.conf.default.txt.
     */
    private static final String DEFAULT_CONF_EXTENSION = ".default.txt";
    /**
     * Subdirectory of conf that holds the reference copies written by createDefaultFile.
     */
    private static final String FULL_CONF_DIRECTORY = "conf-all";
    /**
     * Shared by every jar lookup, copy and update check in this class; when the manifest can't be
     * found or read it is a JarFileUtil without digests.
     */
    private static final JarFileUtil JAR_FILE_UTIL;
    private static final String BERKELEY_UTIL_JAR_NAME = "BerkeleyUtil.jar";

    /**
     * Matches manifest URLs that point into the server jar, with or without "isolated-" and an
     * optional name suffix. For example "jar:file:/opt/x/lib/fs-server.jar!/META-INF/MANIFEST.MF"
     * matches because the trailing ".*" accepts the "!/..." part, and "fs-server-5.2.jar" matches
     * through the suffix group.
     */
    static final Pattern SERVER_JAR_PATTERN = Pattern.compile(".*fs-(isolated-)?server([-._a-zA-Z0-9]+)?.jar.*");

    /**
     * When this file exists in the base dir the install counts as a tar.gz archive installation,
     * and the wrapper and update configs are left alone.
     */
    private static final String FS_RT_VER_FILE = ".fs-rt.ver";
    /**
     * Server property read by setupWebDir; when it is false no web app is updated. A missing
     * property counts as true.
     */
    private static final String UPDATE_WEB_FILES = "updateWebFiles";


    /**
     * Top-level directories that setupServer creates directly below the base dir before the more
     * detailed per-directory steps run.
     */
    private static final String[] DIRS = new String[]{
            "archive", "bin", "conf", "data", "export", "log", "server", "shared",
            "web", "work"
    };

    /**
     * The manifest scan runs once, when the class is first initialised, so every later call reuses
     * the same JarFileUtil.
     */
    static
    {
        JAR_FILE_UTIL = jarFileUtilFromServerJar();
    }

    /**
     * Finds the server jar's manifest, parses it, detects the digest algorithm and collects
     * digests of non-class entries. A missing manifest or a read error yields a JarFileUtil
     * without digests, so class initialisation never fails on this step.
     */
    private static JarFileUtil jarFileUtilFromServerJar()
    {
        final Optional<URL> manifestUrl = findServerManifestUrl();

        if ( !manifestUrl.isPresent() )
        {
            return new JarFileUtil();
        }

        final Manifest manifest;

        // try-with-resources closes the manifest stream even when parsing throws.
        try ( final InputStream in = manifestUrl.get().openStream() )
        {
            manifest = new Manifest( in );
        }
        catch ( final IOException e )
        {
            Logging.logError( "Error loading entry hashes - " + e, e, CLASS );
            return new JarFileUtil();
        }

        // Try to determine algorithm; Only the first entry is considered
        final String hashAlgorithm = hashAlgorithm( manifest ).orElse( null );
        // When no attribute ends in "-Digest", hashAlgorithm is null here and is still passed to
        // entryHashes and to the JarFileUtil constructor.
        final Map<String, byte[]> entryHashes = entryHashes( manifest, hashAlgorithm );

        return new JarFileUtil( entryHashes, hashAlgorithm );
    }

    /**
     * Looks in the system class loader's resources first and only then in this class's own loader.
     * An IOException from either lookup is logged and gives an empty result.
     */
    private static Optional<URL> findServerManifestUrl()
    {
        try
        {
            Optional<URL> urlFromSystemResources = findServerManifest( ClassLoader.getSystemResources( MANIFEST_LOCATION ) );
            if ( urlFromSystemResources.isPresent() )
            {
                return urlFromSystemResources;
            }

            // fallback
            return findServerManifest( InstallUtil.class.getClassLoader().getResources( MANIFEST_LOCATION ) );
        }
        catch ( final IOException e )
        {
            Logging.logError( "Error loading resources - " + e, e, CLASS );
        }
        return Optional.empty();
    }

    /**
     * Returns the first URL, in enumeration order, whose text matches SERVER_JAR_PATTERN. With
     * several matching jars only the earliest counts, and an exhausted enumeration gives an empty
     * result.
     */
    static Optional<URL> findServerManifest( final Enumeration<URL> resources )
    {
        while ( resources.hasMoreElements() )
        {
            final URL url = resources.nextElement();
            if ( SERVER_JAR_PATTERN.matcher( url.toString() ).matches() )
            {
                return Optional.of( url );
            }
        }
        return Optional.empty();
    }

    /**
     * Flattens the attribute names of all per-entry sections and returns the first one ending in
     * "-Digest", minus that suffix; "SHA-256-Digest" gives "SHA-256". Entries without attributes
     * add nothing, and the order follows the manifest's entry map.
     */
    static Optional<String> hashAlgorithm( final Manifest manifest )
    {
        return manifest.getEntries().values().stream()
                .flatMap( attributes -> attributes.keySet().stream() )
                .map( Object::toString )
                .filter( s -> s.endsWith( DIGEST_ENTRY_POSTFIX ) )
                .map( algorithm -> algorithm.substring( 0, algorithm.length() - DIGEST_ENTRY_POSTFIX.length() ) )
                .findFirst();
    }

    // Attempt to get entry hashes from manifest matching algorithm used
    private static Map<String, byte[]> entryHashes( final Manifest manifest, final String hashAlgorithm )
    {
        // Keys are manifest entry names (paths inside the jar) and values are the raw digest bytes
        // decoded from the Base64 attribute text.
        final Map<String, byte[]> entryHashes = new HashMap<>();

        for ( Map.Entry<String, Attributes> entry : manifest.getEntries().entrySet() )
        {
            final String name = entry.getKey();

            // Don't care about classes
            if ( name.toLowerCase( Locale.ROOT ).endsWith( ".class" ) )
            {
                continue;
            }

            final Attributes attributes = entry.getValue();

            // Looks up "<algorithm>-Digest" for this entry. Entries digested with another
            // algorithm, or not digested at all, give null and are left out of the map.
            final String hash = (String) attributes.get( new Attributes.Name( hashAlgorithm + DIGEST_ENTRY_POSTFIX ) );

            if ( hash != null )
            {
                entryHashes.put( name, Base64.decode( hash ) );
            }
        }

        return entryHashes;
    }

    /**
     * Creates the fixed top-level directories, then sets up data, server, shared, work and backup
     * in that order. Only setupDataDir uses install. The work dir is checked strictly, so a work
     * dir that can't be created or written ends in IllegalStateException, while a failed backup
     * dir is only logged.
     */
    public static void setupServer( final ManagerHost server, final boolean install ) throws IOException
    {
        for ( final String dir : DIRS )
        {
            checkCreateDir( new File( server.getBaseDir(), dir ) );
        }

        setupDataDir( server, install );
        setupServerDir( server );
        setupSharedDir( server );
        setupWorkDir( server );
        setupBackupDir( server );
    }

    /**
     * Checks for .fs-rt.ver in the base dir. It hits the file system on each call, which
     * setupConfDir does twice.
     */
    private static boolean isTarGzArchiveInstallation( final AbstractManagerHost server )
    {
        final Path fsRuntimeVersionFile = server.getBaseDir().toPath().resolve( FS_RT_VER_FILE );
        return Files.exists( fsRuntimeVersionFile );
    }

    /**
     * Creates the conf and data directories and brings every configuration file up to date. In a
     * normal start (install false) a missing or empty fs-server.conf is logged and exitServer(-1)
     * is called; in install mode a missing one is extracted from the server jar. Most other files
     * are only extracted when absent, so local edits survive, while their reference copies in
     * conf/conf-all are rewritten on every call.
     */
    public static void setupConfDir( final AbstractManagerHost server, final boolean install ) throws IOException
    {
        final File dataDir = new File( server.getBaseDir(), "data" );
        final File serverDir = new File( dataDir, "server" );
        final File templatesDir = new File( dataDir, "templates" );
        final File foundationDir = new File( templatesDir, "foundation" );
        final File confDir = new File( server.getBaseDir(), "conf" );
        final File serviceConfDir = new File( server.getBaseDir(), CMSManager.MODULES_CONF_DIR );
        final File launcherDir = new File( server.getBaseDir(), CMSManager.LAUNCHER_SERVER_DIR );

        checkCreateDir( dataDir );
        checkCreateDir( serverDir );
        checkCreateDir( templatesDir );
        checkCreateDir( foundationDir );
        checkCreateDir( confDir );
        checkCreateDir( serviceConfDir );
        checkCreateDir( launcherDir );

        // Jar locations handed to createFileFromJar: conf for configuration files and data/server
        // for the conversion files.
        final String confPath = "conf";
        final String dataServerPath = "data/server";

        // dir for full conf files
        final File targetConfAllDir = new File( confDir, FULL_CONF_DIRECTORY );
        //noinspection ResultOfMethodCallIgnored
        targetConfAllDir.mkdirs();

        /* fs-server.conf */
        File serverConf = new File( confDir, "fs-server.conf" );
        // Without install mode fs-server.conf is never recreated here; both a missing and a
        // zero-length file are logged as errors and lead to exitServer(-1).
        if ( !install )
        {
            if ( !serverConf.exists() )
            {
                Logging.logError( serverConf + " not found! Stopping...", CLASS );
                server.exitServer( -1 );
            }
            else if ( serverConf.length() == 0 )
            {
                Logging.logError( serverConf + " is empty! Stopping...", CLASS );
                server.exitServer( -1 );
            }
        }
        else if ( !serverConf.exists() )
        {
            Logging.logInfo( "Creating \"" + serverConf.getCanonicalPath() + '"', CLASS );
            if ( !JAR_FILE_UTIL.createFileFromJar( server, serverConf, confPath ) )
            {
                Logging.logError( "Could not create 'fs-server.conf'! Stopping...", CLASS );
                server.exitServer( -1 );
            }
        }

        // Reading, processing and comparing lets processServerConf run on every start while the
        // file is written only when a %cmsroot% replacement or key rename actually changed the
        // text.
        final String oldConf = FileUtilities.fileToString( serverConf );
        final String newConf = processServerConf( server, oldConf, install );

        if ( !newConf.equals( oldConf ) )
        {
            Logging.logInfo( "Processing fs-server.conf", CLASS );
            FileUtilities.saveStringToFile( serverConf, newConf );
        }

        // The reference copy is read from the server jar entry of that name, or else from
        // conf/<name> relative to the working directory, never from the File passed in. It
        // therefore shows the shipped default next to the possibly edited live file.
        createDefaultFile( serverConf, new File( targetConfAllDir, serverConf.getName() ).getPath() + DEFAULT_CONF_EXTENSION, confPath );
        /* ensure that all webapps are on their correct place */
        renameWebApps( new File( server.getBaseDir(), "web" ) );

        /* fs-wrapper.conf is not handled for *.tar.gz installations */
        if ( !isTarGzArchiveInstallation( server ) )
        {
            /* fs-wrapper.conf */
            File wrapperConf = new File( confDir, "fs-wrapper.conf" );
            // Wrapper configs are created only in install mode and only when absent. A failed
            // extraction is logged but, unlike fs-server.conf, does not lead to exitServer.
            if ( install && !wrapperConf.exists() )
            {
                Logging.logInfo( "Creating \"" + wrapperConf.getCanonicalPath() + '"', CLASS );
                if ( !JAR_FILE_UTIL.createFileFromJar( server, wrapperConf, confPath ) )
                {
                    Logging.logError( "Could not create 'fs-wrapper.conf'!", CLASS );
                }
            }
            createDefaultFile( wrapperConf, new File( targetConfAllDir, wrapperConf.getName() ).getPath() + DEFAULT_CONF_EXTENSION, confPath );

            File slaveWrapperConf = new File( confDir, "fs-wrapper.slave.conf" );
            if ( install && !slaveWrapperConf.exists() )
            {
                Logging.logInfo( "Creating \"" + slaveWrapperConf.getCanonicalPath() + '"', CLASS );
                if ( !JAR_FILE_UTIL.createFileFromJar( server, slaveWrapperConf, confPath ) )
                {
                    Logging.logError( "Could not create 'fs-wrapper.slave.conf'!", CLASS );
                }
            }
            createDefaultFile( slaveWrapperConf, new File( targetConfAllDir, slaveWrapperConf.getName() ).getPath() + DEFAULT_CONF_EXTENSION, confPath );
        }

        // DefaultComponents is extracted from the jar into data/templates/foundation on every
        // call; only when that returns false is a copy from a DefaultComponents directory tried.
        if ( JAR_FILE_UTIL.createDirFromJar( foundationDir, "DefaultComponents" ) == false )
        {
            // second chance - try to copy dir from filesystem:
            try
            {
                // confPath is relative, so this directory is resolved against the process working
                // directory rather than the server base dir; copy errors are logged only.
                File componentsDir = new File( confPath, "DefaultComponents" );
                if ( componentsDir.exists() )
                {
                    FileUtilities.copyDirectory( componentsDir, foundationDir, false );
                }
            }
            catch ( IOException e )
            {
                Logging.logError( "Could not copy DefaultComponents - " + e, e, CLASS );
            }
        }


        File currentFile;
        currentFile = new File( serverDir, "ConversionTables.xml" );
        // ConversionTables.xml and fs-uidconversion.conf are overwritten from the jar on every
        // install and otherwise only recreated when missing.
        if ( install || !currentFile.exists() )
        {
            if ( JAR_FILE_UTIL.createFileFromJar( server, currentFile, dataServerPath ) )
            {
                Logging.logInfo( "Install: " + currentFile.getCanonicalPath() + " was created", CLASS );
            }
            else
            {
                Logging.logError( "Could not create \"ConversionTables.xml\"!", CLASS );
            }
        }

        currentFile = new File( serverDir, "fs-uidconversion.conf" );
        if ( install || !currentFile.exists() )
        {
            if ( JAR_FILE_UTIL.createFileFromJar( server, currentFile, dataServerPath ) )
            {
                Logging.logInfo( "Install: " + currentFile.getCanonicalPath() + " was created", CLASS );
            }
            else
            {
                Logging.logError( "Could not create \"fs-uidconversion.conf\"!", CLASS );
            }
        }

        currentFile = new File( confDir, "fs-webapp.xml" );
        // The && short-circuits: extraction is tried only for a missing file, and the error is
        // logged only when that extraction fails. The reference copy is refreshed either way.
        if ( !currentFile.exists() && !JAR_FILE_UTIL.createFileFromJar( server, currentFile, confPath ) )
        {
            Logging.logError( "Could not create \"" + currentFile.getName() + "\"!", CLASS );
        }
        createDefaultFile( currentFile, new File( targetConfAllDir, currentFile.getName() ).getPath() + DEFAULT_CONF_EXTENSION, confPath );

        // The empty string yields the base fs-logging.conf; the other entries give
        // fs-logging.debug.conf, fs-logging.error.conf and fs-logging.info.conf.
        final String[] logLevels = new String[]{"", ".debug", ".error", ".info"};
        for ( final String level : logLevels )
        {
            currentFile = new File( confDir, "fs-logging" + level + ".conf" );
            if ( !currentFile.exists() && !JAR_FILE_UTIL.createFileFromJar( server, currentFile, confPath ) )
            {
                Logging.logError( "Could not create \"" + currentFile.getName() + "\"!", CLASS );
            }
            createDefaultFile( currentFile, new File( targetConfAllDir, currentFile.getName() ).getPath() + DEFAULT_CONF_EXTENSION, confPath );
        }
        currentFile = new File( confDir, "fs-jaas.conf" );
        if ( !currentFile.exists() && !JAR_FILE_UTIL.createFileFromJar( server, currentFile, confPath ) )
        {
            Logging.logError( "Could not create \"" + currentFile.getName() + "\"!", CLASS );
        }
        createDefaultFile( currentFile, new File( targetConfAllDir, currentFile.getName() ).getPath() + DEFAULT_CONF_EXTENSION, confPath );

        currentFile = new File( confDir, "fs-keystore.jks" );
        if ( !currentFile.exists() && !JAR_FILE_UTIL.createFileFromJar( server, currentFile, confPath ) )
        {
            Logging.logError( "Could not create \"" + currentFile.getName() + "\"!", CLASS );
        }
        createDefaultFile( currentFile, new File( targetConfAllDir, currentFile.getName() ).getPath() + DEFAULT_CONF_EXTENSION, confPath );

        /* fs-update.conf is not handled for *.tar.gz installations */
        if ( !isTarGzArchiveInstallation( server ) )
        {
            // Like the wrapper files, the two update configs are skipped for archive
            // installations; elsewhere each is created when missing.
            currentFile = new File( confDir, "fs-update.conf" );
            if ( !currentFile.exists() && !JAR_FILE_UTIL.createFileFromJar( server, currentFile, confPath ) )
            {
                Logging.logError( "Could not create \"" + currentFile.getName() + "\"!", CLASS );
            }
            createDefaultFile( currentFile, new File( targetConfAllDir, currentFile.getName() ).getPath() + DEFAULT_CONF_EXTENSION, confPath );

            currentFile = new File( confDir, "fs-update.slave.conf" );
            if ( !currentFile.exists() && !JAR_FILE_UTIL.createFileFromJar( server, currentFile, confPath ) )
            {
                Logging.logError( "Could not create \"" + currentFile.getName() + "\"!", CLASS );
            }
            createDefaultFile( currentFile, new File( targetConfAllDir, currentFile.getName() ).getPath() + DEFAULT_CONF_EXTENSION, confPath );
        }
        // The launcher JRE archives are copied into the launcher dir only when
        // JarFileUtil.updateNeeded reports the installed copy out of date; a missing jar entry is
        // logged by updateFile.
        updateFile( server, launcherDir, "jre-win.zip" );
        updateFile( server, launcherDir, "jre-mac.tar.gz" );
    }

    /**
     * Only for non-archive installations: ensures the conf dir and the three isolated wrapper
     * configs exist and refreshes their reference copies in conf/conf-all. Archive installations
     * are left untouched.
     */
    public static void setupBootstrapWrapperConf( final AbstractManagerHost server ) throws IOException {
        /* wrapper configuration files are not handled for *.tar.gz installations */
        if ( !isTarGzArchiveInstallation( server ) ) {
            /* fs-wrapper.isolated.conf */
            File confDir = new File( server.getBaseDir(), "conf" );
            checkCreateDir( confDir );

            /* create default wrapper configuration file */
            extractConfFile("fs-wrapper.isolated.conf", confDir, server);
            extractConfFile("fs-wrapper.isolated.slave.conf", confDir, server);
            extractConfFile("fs-wrapper-license.isolated.conf", confDir, server);
        }
    }

    /**
     * Extracts one config file from the jar's conf location when it is absent, then rewrites its
     * .default.txt reference copy in conf-all whether or not the extraction succeeded.
     */
    private static void extractConfFile(String filename, File confDir, final AbstractManagerHost server) throws IOException {
        File file = new File(confDir, filename);
        File targetConfAllDir = new File(confDir, FULL_CONF_DIRECTORY);
        if ( !file.exists() )
        {
            Logging.logInfo( "Creating '" + file.getCanonicalPath() + '\'', CLASS );
            if ( !JAR_FILE_UTIL.createFileFromJar( server, file, "conf" ) )
            {
                Logging.logError( "Could not create '" + filename + "'!", CLASS );
            }
        }
        createDefaultFile( file, new File( targetConfAllDir, file.getName() ).getPath() + DEFAULT_CONF_EXTENSION, "conf" );
    }

    /**
     * Create the data folder structure. Additional files may be created.
     *
     * @param host    manager host.
     * @param install install mode (copy missing files from server jar to data folder).
     */
    static void setupDataDir( final ManagerHost host, final boolean install )
    {
        // The directory layout below data; every directory is created when missing, and creation
        // failures are only logged because checkCreateDir runs in lenient mode here.
        final File dataDir = new File( host.getBaseDir(), "data" );

        // run directories
        final File fontsDir = new File( dataDir, "fonts" );
        final File packagesDir = new File( dataDir, "packages" );
        final File projectsDir = new File( dataDir, "projects" );
        final File scheduleDir = new File( dataDir, "schedule" );
        final File templatesDir = new File( dataDir, "templates" );
        final File webappsDir = new File( templatesDir, "webapps" );
        final File foundationDir = new File( templatesDir, "foundation" );
        final File updatesDir = new File( dataDir, "updates" );
        final File usersDir = new File( dataDir, "users" );
        final File scriptsDir = new File( dataDir, "scripts" );
        final File serverDir = new File( dataDir, "server" );

        checkCreateDir( fontsDir );
        checkCreateDir( packagesDir );
        checkCreateDir( projectsDir );
        checkCreateDir( scheduleDir );
        checkCreateDir( templatesDir );
        checkCreateDir( webappsDir );
        checkCreateDir( foundationDir );
        checkCreateDir( updatesDir );
        checkCreateDir( usersDir );
        checkCreateDir( scriptsDir );
        checkCreateDir( serverDir );

        // "../conf" is the location handed to createFileFromJar for upload_www.sh. The script is
        // rewritten on every install and otherwise only recreated when missing; the result of the
        // extraction is ignored.
        final String helpdir = "../conf";

        // Script 'upload_www.sh'
        final File f = new File( scriptsDir, "upload_www.sh" );
        if ( install || !f.exists() )
        {
            JAR_FILE_UTIL.createFileFromJar( host, f, helpdir );
        }


        if ( install )
        {
            // create id-seed file
            final File idSeed = new File( serverDir, "idseed.bin" );
            // An existing non-empty seed file is kept; only a missing or zero-length one is
            // (re)written with the text "1".
            if ( !idSeed.exists() || (idSeed.length() == 0) )
            {
                try
                {
                    FileUtilities.stringToFile( idSeed, "1" );
                    Logging.logInfo( "Id seed file created: " + idSeed, CLASS );
                }
                catch ( IOException e )
                {
                    // Logged as fatal but not thrown, so the remaining setup steps still run.
                    Logging.logFatal( "Error creating id seed file: " + idSeed + " - " + e, e, CLASS );
                }
            }

            // In install mode an empty data/server/berkeleydb.7 is created when absent; only its
            // existence matters, not its content.
            final Path markerFile = serverDir.toPath().resolve( "berkeleydb.7" );
            if ( !Files.exists( markerFile ) )
            {
                try
                {
                    Files.createFile( markerFile );
                }
                catch ( IOException e )
                {
                    Logging.logFatal( "Error creating Berkeley7 marker file: " + e.getMessage(), e, CLASS );
                }
            }
        }
    }

    /**
     * Prepares server/ and data/fslib, refreshes the Jetty tree, then updates the runtime jars and
     * BerkeleyUtil.jar. CMSServer.RISO selects the "-isolated" directory and jar names in place of
     * the plain ones.
     */
    private static void setupServerDir( final ManagerHost host ) throws IOException
    {
        // Reports startup progress to the host before the slower copy steps.
        host.signalStarting( 90 ); // "Setup server directories"

        final File serverDir = new File( host.getBaseDir(), "server" );
        final File jettyDir = new File( serverDir, "jetty" );
        final File libDir = new File( host.getBaseDir(), "data" + "/" + "fslib" );
        final File binDir = new File( host.getBaseDir(), "bin" );
        final File updateDir = new File( serverDir, "update" );

        if ( CMSServer.RISO )
        {
            checkCreateDir( new File( serverDir, "classes-isolated" ) );
            checkCreateDir( new File( serverDir, "lib-isolated" ) );
        }
        else
        {
            checkCreateDir( new File( serverDir, "classes" ) );
            checkCreateDir( new File( serverDir, "lib" ) );
        }
        checkCreateDir( jettyDir );
        checkCreateDir( libDir );

        checkCreateDir( updateDir );


        InputStream inputStream = null;
        File f;
        boolean copy = true;
        String fileName = "jetty.zip";

        // Sources for jetty.zip, in order: the working directory, its parent, then the server jar.
        // When none exists copy becomes false and the installed Jetty tree is left as it is.
        f = new File( fileName );
        if ( !f.exists() )
        {
            f = new File( ".." + File.separator + "jetty.zip" );
            if ( !f.exists() )
            {
                inputStream = JAR_FILE_UTIL.getFromServerJar( fileName );
                copy = (inputStream != null);
            }
        }

        // copy jetty.zip from fs-server.jar to a temp file
        if ( inputStream != null )
        {
            // A jar entry is first written to a temp file because FileUtilities.unzip takes a file
            // path.
            f = File.createTempFile( "temp", ".zip" );
            JAR_FILE_UTIL.fileCopy( inputStream, f );
        }

        if ( copy )
        {
            Logging.logInfo( "Update:  " + jettyDir, CLASS );

            // Jetty jars and native libraries in lib and jsp are deleted before unzipping so that
            // files whose names differ from the new release's do not remain next to them; other
            // files in those directories are left in place.
            final FilenameFilter libJettyFilter = ( dir, name ) -> name.endsWith( ".jar" ) || name.endsWith( ".so" );

            // delete jetty .jar/.so files
            final File jettyLib = new File( jettyDir, "lib" );
            if ( jettyLib.exists() && jettyLib.isDirectory() )
            {
                for ( final File file : jettyLib.listFiles( libJettyFilter ) )
                {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
            final File jettyJsp = new File( jettyDir, "jsp" );
            if ( jettyJsp.exists() && jettyJsp.isDirectory() )
            {
                for ( final File file : jettyJsp.listFiles( libJettyFilter ) )
                {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }

            // The ext directory is removed completely rather than filtered.
            IoUtil.deleteTree( new File( jettyDir, "ext" ) );

            try
            {
                FileUtilities.unzip( f.getAbsolutePath(), jettyDir.getAbsolutePath() );
                // Only the temp copy, whose name starts with "temp", is deleted; a jetty.zip found
                // on disk keeps its name and is never removed. After an unzip error the temp file
                // is left behind.
                if ( f.getName().startsWith( "temp" ) )
                {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
            }
            catch ( CMSException e )
            {
                Logging.logError( "Unzip error - " + e, e, CLASS );
            }
        }

        // CMSServer.RISO chooses the isolated runtime jar, otherwise fs-access.jar is kept in
        // data/fslib.
        if ( CMSServer.RISO )
        {
            updateJar( host, libDir, "fs-isolated-runtime.jar" );
        }
        else
        {
            updateJar( host, libDir, "fs-access.jar" );
        }

        if ( CMSServer.RISO )
        {
            updateJar( host, libDir, "fs-isolated-webrt.jar" );
        }
        else
        {
            updateJar( host, libDir, "fs-webrt.jar" );
        }

        // BerkeleyUtil.jar goes into bin, unpacked from its .txz entry when the server jar has
        // one.
        extractJar( host, binDir, BERKELEY_UTIL_JAR_NAME );
    }

    /**
     * Throws AbortException after a fatal log when the file named by
     * ServerManagerImpl.BDB7_MARKER_FILE, resolved against the base dir, does not exist; an
     * existing file of any content passes.
     */
    public static void validateBerkeleyDbState( final ManagerHost host )
    {
        final Path bdb7Marker = host.getBaseDir().toPath().resolve( ServerManagerImpl.BDB7_MARKER_FILE );
        if ( !Files.exists( bdb7Marker ) )
        {
            final String abortMessage = "This server has not been migrated to BerkeleyDB version 7.";
            Logging.logFatal( abortMessage, CLASS );
            throw new AbortException( abortMessage );
        }
    }

    /**
     * Installs a jar that the server jar ships as "<name>.txz" by unpacking it with TarXzUtil into
     * targetDir/<name>. When only a plain "<name>" entry exists it is copied via updateFile. All
     * failures are logged and never thrown, and the stream is closed on every path.
     */
    static void extractJar( final ManagerHost host, final File targetDir, final String jarName )
    {
        InputStream jarIn = JAR_FILE_UTIL.getFromServerJar( '/' + jarName + ".txz" );
        try
        {
            if ( jarIn != null )
            {
                final File jarFile = new File( targetDir, jarName );

                TarXzUtil.tarXzToJar( jarIn, jarFile.toPath() );

                Logging.logInfo( jarFile.getAbsolutePath() + " updated", CLASS );
            }
            else
            {
                // The plain-jar fallback needs the .txz entry to be absent; a .txz entry that
                // exists but yields no stream ends in the error log instead.
                if ( !JAR_FILE_UTIL.hasJarEntry( jarName + ".txz" ) && JAR_FILE_UTIL.hasJarEntry( jarName ) )
                {
                    updateFile( host, targetDir, jarName );
                }
                else
                {
                    Logging.logError( "No \"" + jarName + ".txz\" found in fs-server.jar!", CLASS );
                }
            }
        }
        catch ( Exception e )
        {
            Logging.logError( "Error updating \"" + jarName + "\" - " + e, e, CLASS );
        }
        finally
        {
            IoUtil.safeClose( jarIn );
        }
    }

    /**
     * For each core module from CoreModuleUtil, copies its fsm file from the server jar into the
     * modules data dir when updateFile finds it out of date, and returns the names of modules
     * actually copied. An exception for one module is logged and the loop goes on with the next.
     */
    public static List<String> updateCoreModules( final ManagerHost host )
    {
        final boolean cleanupCoreModules = getCleanupCoreModules( host );
        final File modulesDir = new File( host.getBaseDir(), CMSManager.MODULES_DATA_DIR );
        final List<String> updatedModules = new ArrayList<>();

        for ( final Map.Entry<String, String> entry : CoreModuleUtil.getCoreModules().entrySet() )
        {
            try
            {
                final String name = entry.getKey();
                final String fsm = entry.getValue();

                Logging.logInfo( "Checking updates for core module '" + name + '\'', CLASS );
                // With server.forceCoreModulesCleanup set, CoreModuleFileUtil.cleanupCoreFsm runs
                // first, but only for modules whose file the server jar contains.
                if ( cleanupCoreModules && JAR_FILE_UTIL.serverJarContains( fsm ) )
                {
                    CoreModuleFileUtil.cleanupCoreFsm( modulesDir.toPath(), fsm );
                }
                if ( updateFile( host, modulesDir, fsm ) )
                    updatedModules.add( name );
            }
            catch ( Exception e )
            {
                Logging.logError( "Error loading manager (" + entry.getKey() + '=' + entry.getValue() + ") - " + e, e, CLASS );
            }
        }

        return updatedModules;
    }

    /**
     * Reads server.forceCoreModulesCleanup; any RuntimeException from getting the manager or
     * reading the property gives false.
     */
    private static boolean getCleanupCoreModules( final ManagerHost host )
    {
        try
        {
            final ServerManager serverManager = host.getManager( ServerManager.class );
            return serverManager.getBooleanProperty( "server.forceCoreModulesCleanup", false );
        }
        catch ( RuntimeException e )
        {
            return false;
        }
    }

    /**
     * On install, %cmsroot% is replaced with the base dir's absolute path in forward-slash form,
     * e.g. C:\fs\server becomes C:/fs/server. The four fs4 web server keys are renamed to fs5 on
     * every call; once renamed there is nothing left to replace, so the result equals the input
     * and setupConfDir skips the write.
     */
    private static String processServerConf( final ManagerHost server, String serverConf, final boolean install )
    {
        if ( install )
        {
            // replace "%cmsroot%" with the server root path
            final String rootpath = server.getBaseDir().getAbsolutePath().replace( '\\', '/' );

            serverConf = StringUtil.replaceInString( serverConf, "%cmsroot%", rootpath );
        }

        // Rename default web apps
        serverConf = StringUtil.replaceInString( serverConf, "active.webserver.fs4root", "active.webserver.fs5root" );
        serverConf = StringUtil.replaceInString( serverConf, "active.webserver.fs4webmon", "active.webserver.fs5webmon" );
        serverConf = StringUtil.replaceInString( serverConf, "active.webserver.fs4preview", "active.webserver.fs5preview" );
        serverConf = StringUtil.replaceInString( serverConf, "active.webserver.fs4staging", "active.webserver.fs5staging" );

        return serverConf;
    }

    /**
     * Renames fs4 web app directories below web to their fs5 names after patching their web.xml,
     * e.g. fs4preview_12 becomes fs5preview_12. Plain files, other names and a missing web dir
     * (listFiles returns null) are ignored.
     */
    private static void renameWebApps( final File webDir )
    {
        final File[] files = webDir.listFiles();
        if ( files != null )
        {
            for ( final File f : files )
            {
                if ( f.isDirectory() )
                {
                    final String oldName = f.getName();
                    String newName = null;

                    // Exact names are tested before the underscore prefixes, so "fs4preview" takes
                    // the exact branch and a name like "fs4previewX" without underscore is left
                    // alone.
                    if ( "fs4root".equals( oldName ) )
                    {
                        newName = "fs5root"; // NOSONAR
                    }
                    else if ( "fs4webmon".equals( oldName ) )
                    {
                        newName = "fs5webmon";
                    }
                    else if ( "fs4preview".equals( oldName ) )
                    {
                        newName = "fs5preview";
                    }
                    else if ( "fs4staging".equals( oldName ) )
                    {
                        newName = "fs5staging";
                    }
                    else if ( oldName.startsWith( "fs4preview_" ) )
                    {
                        newName = "fs5preview_" + oldName.substring( "fs4preview_".length() ); // NOSONAR
                    }
                    else if ( oldName.startsWith( "fs4staging_" ) )
                    {
                        newName = "fs5staging_" + oldName.substring( "fs4staging_".length() ); // NOSONAR
                    }
                    if ( newName != null )
                    {
                        // web.xml is patched through the old path before the rename moves the
                        // directory. If renameTo then fails, the directory keeps its old name with
                        // an already patched web.xml and only a warning is logged.
                        processWebXml( new File( f, "WEB-INF/web.xml" ), oldName );

                        if ( f.renameTo( new File( f.getParentFile(), newName ) ) )
                        {
                            Logging.logInfo( "Webapp '" + oldName + "' renamed to '" + newName + '\'', CLASS );
                        }
                        else
                        {
                            Logging.logWarning( "Unable to rename webapp: " + f, CLASS );
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the four FS4 web app type values in <param-value> elements with FS5 ones. A missing
     * web.xml is skipped, and the file is rewritten only when at least one value changed.
     */
    private static void processWebXml( File webXmlFile, String webappName )
    {
        if ( webXmlFile.isFile() )
        {
            String oldXml = FileUtilities.fileToString( webXmlFile );
            String newXml = StringUtil.replaceInString( oldXml, "<param-value>FS4ROOT</param-value>", "<param-value>FS5ROOT</param-value>" );
            newXml = StringUtil.replaceInString( newXml, "<param-value>FS4WEBMON</param-value>", "<param-value>FS5WEBMON</param-value>" );
            newXml = StringUtil.replaceInString( newXml, "<param-value>FS4PREVIEW</param-value>", "<param-value>FS5PREVIEW</param-value>" );
            newXml = StringUtil.replaceInString( newXml, "<param-value>FS4STAGING</param-value>", "<param-value>FS5STAGING</param-value>" );
            if ( !newXml.equals( oldXml ) )
            {
                Logging.logInfo( "Patching webapp types in " + webappName + "/WEB-INF/web.xml", CLASS );
                FileUtilities.saveStringToFile( webXmlFile, newXml );
            }
        }
    }

    /**
     * Copies one server jar entry into targetDir when JarFileUtil.updateNeeded reports the target
     * out of date, returning true only when a copy was written. The jar is read at "/" + fileName,
     * but only the last path segment names the target, so "modules/x.fsm" lands as
     * targetDir/x.fsm. Read or copy errors are logged and give false, and the stream is always
     * closed.
     */
    private static boolean updateFile( ManagerHost host, File targetDir, String fileName )
            throws IOException
    {
        // host may be null, in which case no progress is reported.
        if ( host != null )
        {
            host.signalStarting( 90 );
        }

        String targetFileName = fileName;
        if ( fileName.contains( "/" ) )
        {
            final int index = fileName.lastIndexOf( '/' );
            targetFileName = fileName.substring( index + 1 );
        }
        File targetFile = new File( targetDir, targetFileName );

        // The parent is targetDir, so callers may pass a directory that does not exist yet.
        checkCreateDir( targetFile.getParentFile() );

        if ( JAR_FILE_UTIL.updateNeeded( targetFile, fileName ) )
        {
            InputStream in = JAR_FILE_UTIL.getFromServerJar( '/' + fileName );
            try
            {
                if ( in != null )
                {
                    JAR_FILE_UTIL.fileCopy( in, targetFile );
                    Logging.logInfo( targetFile.getAbsolutePath() + " updated", CLASS );
                    return true;
                }
                else
                {
                    Logging.logError( "No \"" + fileName + " found in fs-server.jar!", CLASS );
                }
            }
            catch ( Exception e )
            {
                Logging.logError( "Error updating \"" + fileName + ": " + e, e, CLASS );
            }
            finally
            {
                IoUtil.safeClose( in );
            }
        }
        return false;
    }

    /**
     * Uses the shared JAR_FILE_UTIL.
     */
    private static void updateJar( ManagerHost host, File libDir, String jarName ) throws IOException
    {
        updateJar( JAR_FILE_UTIL, host, libDir, jarName );
    }

    /**
     * Keeps libDir/<jar> in line with the server jar. When the server jar ships "<jar>.txz", the
     * packed file is copied to libDir if updateNeeded says so and then unpacked; otherwise a
     * missing jar, or one that fails validateJar, is unpacked from the packed copy already there.
     * Without a .txz entry the plain jar is copied and any packed copy left in libDir is removed.
     */
    static void updateJar( JarFileUtil jarFileUtil, ManagerHost host, File libDir, String jarName ) throws IOException
    {
        host.signalStarting( 90 ); // "Update jars"
        File packJar = new File( libDir, jarName + ".txz" );
        File jarFile = new File( libDir, jarName );

        checkCreateDir( packJar.getParentFile() );

        // delete old pack.gz files, if they exist
        File legacyFile = new File( libDir, jarName + ".pack.gz" );
        // A .pack.gz next to the jar causes the packed and unpacked jars to be deleted as well, so
        // the steps below find nothing installed and extract the jar fresh.
        if ( legacyFile.exists() )
        {
            IoUtil.deleteTree( legacyFile );
            IoUtil.deleteTree( packJar );
            IoUtil.deleteTree( jarFile );
        }

        if ( jarFileUtil.hasJarEntry( jarName + ".txz" ) )
        {
            if ( jarFileUtil.updateNeeded( packJar, jarName + ".txz" ) )
            {
                if ( !packJar.exists() )
                {
                    //noinspection ResultOfMethodCallIgnored
                    packJar.createNewFile();
                }
                try
                {
                    InputStream in = jarFileUtil.getFromServerJar( '/' + jarName + ".txz" );
                    if ( in != null )
                    {
                        jarFileUtil.fileCopy( in, packJar );
                        Logging.logInfo( packJar.getAbsolutePath() + " updated", CLASS );

                    }
                    else
                    {
                        Logging.logError( "No \"" + jarName + ".txz\" found in fs-server.jar!", CLASS );
                    }

                    // Unpacking follows the copy even when the jar entry yielded no stream; in
                    // this branch any failure is only logged.
                    jarFileUtil.unpackJar( libDir, jarName, packJar );

                }
                catch ( Exception e )
                {
                    Logging.logError( "Error updating \"" + jarName + ".txz\" - " + e, e, CLASS );
                }
            }
            // unpack if the .jar is missing or invalid
            else if ( !jarFile.exists() || !JAR_FILE_UTIL.validateJar( jarFile.toPath() ) )
            {
                try
                {
                    jarFileUtil.unpackJar( libDir, jarName, packJar );
                }
                catch ( Exception e )
                {
                    Logging.logError( "Error updating \"" + jarName + "\" - " + e, e, CLASS );
                    // Only here is a failed unpack rethrown as IOException, which ends
                    // setupServerDir and with it setupServer.
                    throw new IOException( "Error unpacking " + jarName + " from " + jarName + ".txz!" );
                }
            }
        }
        else
        {
            if ( jarFileUtil.hasJarEntry( jarName ) )
            {
                updateFile( host, libDir, jarName );
                IoUtil.deleteTree( packJar );
            }
            else
            {
                Logging.logError( "No \"" + jarName + ".txz\" found in fs-server.jar!", CLASS );
            }
        }
    }

    /**
     * Creates the shared class and library directories, using the "-isolated" names when
     * CMSServer.RISO is set.
     */
    private static void setupSharedDir( final ManagerHost host )
    {
        final File sharedDir = new File( host.getBaseDir(), "shared" );
        if ( CMSServer.RISO )
        {
            checkCreateDir( new File( sharedDir, "classes-isolated" ) );
            checkCreateDir( new File( sharedDir, "lib-isolated" ) );
        }
        else
        {
            checkCreateDir( new File( sharedDir, "classes" ) );
            checkCreateDir( new File( sharedDir, "lib" ) );
        }
    }

    /**
     * The work dir is the TEMP property when set, else base/work. It is checked strictly, so
     * IllegalStateException follows if it can't be created or a temp file can't be written and
     * deleted in it. It is then emptied: every plain file is deleted, but of the subdirectories
     * only those whose name starts with "jetty", in any case, are removed with their content.
     */
    private static void setupWorkDir( final ManagerHost host )
    {
        File workDir;

        final ServerManager serverManager = host.getManager( ServerManager.class );
        if ( serverManager.hasProperty( "TEMP" ) )
        {
            workDir = new File( serverManager.getProperty( "TEMP" ) );
        }
        else
        {
            workDir = new File( host.getBaseDir(), "work" );
        }

        // Strict mode makes a write test, which lenient mode skips.
        checkCreateDir( workDir, true );

        final File[] files = workDir.listFiles();
        if ( files != null )
        {
            for ( final File file : files )
            {
                if ( file.isDirectory() )
                {
                    // Lowercasing with Locale.ENGLISH keeps the comparison independent of the
                    // default locale, e.g. a Turkish locale would lowercase "I" differently.
                    if ( file.getName().toLowerCase( Locale.ENGLISH ).startsWith( "jetty" ) )
                    {
                        try
                        {
                            FileUtilities.deleteTree( file );
                        }
                        catch ( Exception e )
                        {
                            Logging.logError( "cannot delete dir " + file, CLASS );
                        }
                    }
                }
                else
                {
                    try
                    {
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                    catch ( Exception e )
                    {
                        Logging.logError( "cannot delete file " + file, CLASS );
                    }
                }
            }
        }
    }


    /**
     * The backup dir is the BACKUP_PATH property when set, else base/backup.
     */
    private static void setupBackupDir( final ManagerHost host )
    {
        File backupDir;

        final ServerManager serverManager = host.getManager( ServerManager.class );
        if ( serverManager.hasProperty( "BACKUP_PATH" ) )
        {
            backupDir = new File( serverManager.getProperty( "BACKUP_PATH" ) );
        }
        else
        {
            backupDir = new File( host.getBaseDir(), "backup" );
        }

        // Lenient mode: a backup dir that can't be created is only logged.
        checkCreateDir( backupDir );
    }

    /**
     * Loads HTTP_PORT and SOCKET_PORT from conf/fs-server.conf and tests them by binding. If both
     * are free, only the Jetty properties get the HTTP port and true is returned without touching
     * fs-server.conf. Otherwise the loop below searches a free pair and writes it to both configs,
     * returning false when none is found. A missing or non-numeric port value throws
     * NumberFormatException from parseInt.
     */
    public static boolean setupPorts( final ManagerHost host ) throws IOException
    {
        final File confFile = new File( host.getBaseDir(), "conf" + File.separator + "fs-server.conf" );
        Properties props = new Properties();
        InputStream in = null;
        try
        {
            in = new FileInputStream( confFile );
            props.load( in );
        }
        finally
        {
            IoUtil.safeClose( in );
        }
        int defaultHttpPort = Integer.parseInt( props.getProperty( "HTTP_PORT" ) );
        int defaultSocketPort = Integer.parseInt( props.getProperty( "SOCKET_PORT" ) );

        int[] httpPorts = {9000, 7000, 5000, 4000, 3000, 2000};

        if ( isPortAvailable( defaultHttpPort ) )
        {
            if ( isPortAvailable( defaultSocketPort ) )
            {
                Logging.logInfo( "Using TCP port " + defaultHttpPort + " for HTTP_PORT and " + defaultSocketPort + " for SOCKET_PORT.", CLASS );
                updateJettyPort( host, defaultHttpPort );
                return true;
            }
            else
            {
                Logging.logWarning( "Standard TCP port " + defaultSocketPort + " for SOCKET_PORT already in use. Trying other ports...", CLASS );
            }
        }
        else
        {
            Logging.logWarning( "Standard TCP port " + defaultHttpPort + " for HTTP_PORT already in use. Trying other ports...", CLASS );
        }
        // A busy default HTTP port and a busy default socket port both lead here, and the default
        // HTTP port is not tried again. Example: defaults 8000 and 1088 with 1088 busy; 9000 is
        // free, 9001 busy, 9002 free, so HTTP_PORT becomes 9000 and SOCKET_PORT 9002. Each HTTP
        // port gets socket candidates httpPort+1 to httpPort+8.
        for ( int httpPort : httpPorts )
        {
            if ( isPortAvailable( httpPort ) )
            {
                for ( int socketPort = httpPort + 1; socketPort < httpPort + 9; ++socketPort )
                {
                    if ( isPortAvailable( socketPort ) )
                    {
                        Logging.logInfo( "Using TCP port " + httpPort + " for HTTP_PORT and " + socketPort + " for SOCKET_PORT.", CLASS );
                        updateJettyPort( host, httpPort );
                        return updatePortsInServerConf( confFile, httpPort, socketPort );
                    }
                    else
                    {
                        Logging.logWarning( "TCP port " + socketPort + " already in use. Trying next for SOCKET_PORT...", CLASS );
                    }
                }
            }
            else
            {
                Logging.logWarning( "TCP port " + httpPort + " already in use. Trying next for HTTP_PORT...", CLASS );
            }
        }
        return false;
    }

    /**
     * Tests a port by binding a server socket on all interfaces and closing it again. Only a
     * BindException means "in use"; other I/O errors propagate to the caller. The port can still
     * be taken by another process between this check and the server's own bind.
     */
    private static boolean isPortAvailable( final int port ) throws IOException
    {
        ServerSocketChannel channel = null;
        try
        {
            channel = ServerSocketChannel.open();
            channel.configureBlocking( false );
            channel.socket().bind( new InetSocketAddress( port ) );
            channel.configureBlocking( false );
        }
        catch ( BindException ex )
        {
            return false;
        }
        finally
        {
            IoUtil.safeClose( channel );
        }
        return true;
    }

    /**
     * Writes HTTP_ENABLED=true and the port to jetty.properties in the Jetty service's folder
     * below the modules conf dir, creating the folder and replacing any earlier content of the
     * file. I/O errors are logged only.
     */
    private static void updateJettyPort( final ManagerHost host, final int httpPort )
    {
        try
        {
            final Path jettyConfDir = host.getBaseDir().toPath().resolve( CMSManager.MODULES_CONF_DIR ).resolve( "FirstSpirit Jetty Server.JettyService" );
            Files.createDirectories( jettyConfDir );
            final Path jettyConfFile = jettyConfDir.resolve( "jetty.properties" );
            String config = "HTTP_ENABLED=true\nPORT=" + httpPort + '\n';
            // ISO-8859-1 is the encoding Properties.load(InputStream) expects when the file is
            // read back.
            Files.write( jettyConfFile, config.getBytes( StandardCharsets.ISO_8859_1 ) );
        }
        catch ( IOException e )
        {
            Logging.logError( "Error writing Jetty configuration - " + e, e, CLASS );
        }
    }

    /**
     * Writes a copy of fs-server.conf to fs-server.conf.new with the HTTP_PORT= and SOCKET_PORT=
     * lines replaced, e.g. "HTTP_PORT=8000" becomes "HTTP_PORT=9000". All other lines are kept,
     * and every line ends with \n whatever it had before.
     */
    private static boolean updatePortsInServerConf( File confFile, int httpPort, int socketPort )
            throws IOException
    {
        File newConfFile = new File( confFile.getPath() + ".new" );

        BufferedReader r = null;
        Writer w = null;
        try
        {
            r = new BufferedReader( new InputStreamReader( new FileInputStream( confFile ) ) );
            w = new OutputStreamWriter( new FileOutputStream( newConfFile ) );

            String line;
            while ( (line = r.readLine()) != null )
            {
                if ( line.startsWith( "HTTP_PORT=" ) )
                {
                    w.write( "HTTP_PORT=" );
                    w.write( String.valueOf( httpPort ) );
                    w.write( '\n' );
                }
                else if ( line.startsWith( "SOCKET_PORT=" ) )
                {
                    w.write( "SOCKET_PORT=" );
                    w.write( String.valueOf( socketPort ) );
                    w.write( '\n' );
                }
                else
                {
                    w.write( line );
                    w.write( '\n' );
                }
            }
        }
        finally
        {
            // The writer is closed first so its buffered output reaches the .new file before the
            // rename.
            IoUtil.safeClose( w );
            IoUtil.safeClose( r );
        }

        // The original is deleted and the .new file renamed over it; when either step fails false
        // is returned, and the new settings stay in the .new file named in the log.
        if ( confFile.delete() && newConfFile.renameTo( confFile ) )
        {
            return true;
        }
        else
        {
            Logging.logError( "Unable to write fs-server.conf file, changes are written to: " + newConfFile, CLASS );
            return false;
        }
    }


    /**
     * Imports each export file whose name starts with "fs5demo_", in any case, unless a project of
     * the derived name already exists, so restarts do not import twice. Each import runs as a
     * server action that is polled until done; on success a dummy-session connection adds a Java
     * client and a web edit quickstart for the project and saves the server configuration. Any
     * exception ends the whole method and leaves later demo files unprocessed.
     */
    public static void setupDemoProjects( final ManagerHost host )
            throws Exception
    {
        final ExportManager exportManager = host.getManager( ExportManager.class );
        final ProjectManager projectManager = host.getManager( ProjectManager.class );

        final String namePrefix = "fs5demo_";

        final List<ExportFile> files = exportManager.listExportFiles();
        for ( final ExportFile exportFile : files )
        {

            if ( exportFile.getName().toLowerCase( Locale.ENGLISH ).startsWith( namePrefix ) )
            {
                // The project name is the text between the 8-character prefix and the first dot,
                // with underscores as spaces: "fs5demo_Sample_Site.tar.gz" gives substring(8, 19)
                // = "Sample_Site", then "Sample Site". The prefix test lowercases, but the name is
                // taken from the original spelling.
                final String projectName = exportFile.getName().substring(
                        namePrefix.length(), exportFile.getName().indexOf( '.' ) ).replace( '_', ' ' );

                // An existing project of that name makes this export file be skipped entirely.
                if ( projectManager.getProjectByName( projectName ) == null )
                {
                    Logging.logInfo( "Importing Demo-Project \"" + projectName + "\" from " + exportFile.getName(), CLASS );

                    final ProjectInfo info = exportManager.getProjectInfo( exportFile );
                    if ( info == null )
                        throw new IllegalStateException( "Project info for '" + exportFile.getName() + "' not found!" );

                    // Every layer the export uses is put into the mapping with a null value, and
                    // the second map passed to ImportParameters is empty.
                    final Map<String, String> layerMapping = new HashMap<>();
                    final List<Properties> usedLayers = info.getUsedLayers();
                    for ( final Properties prop : usedLayers )
                        layerMapping.put( prop.getProperty( "name" ), null );

                    final ImportParameters impParams = new ImportParameters(
                            exportFile, info, projectName, projectName, layerMapping, new HashMap<>() );
                    final ServerActionHandle<ImportProgress, Boolean> importHandle = exportManager.startImport( impParams );

                    // wait for import to finish...
                    waitForServerAction( host, importHandle );
                    // Only Boolean.TRUE counts as success; null or false is logged as a failed
                    // import.
                    final Boolean result = importHandle.getResult( true );
                    if ( result != null && result )
                    {
                        final ProjectDTO dto = projectManager.getProjectByName( projectName );
                        if ( dto == null )
                            throw new IllegalStateException( "Project '" + projectName + "' not found!" );

                        final SessionManager sessionManager = host.getManager( SessionManager.class );
                        final ServerConnectionImpl connection = new ServerConnectionImpl( host,
                                sessionManager.getDummySession( dto, InstallUtil.class.getSimpleName() ), true );

                        final Project project = connection.getProjectById( dto.getID() );
                        if ( project != null )
                        {
                            final ServerConfiguration serverConfig = connection.getServerConfiguration();
                            final List<Quickstart> qlist = serverConfig.getQuickstart();

                            // The client quickstart gets a fixed web start configuration with
                            // empty host, servlet zone and parameters and zero port and memory.
                            final WebstartConfigurationImpl wsconfig = new WebstartConfigurationImpl();
                            wsconfig.setHost( "" );
                            wsconfig.setPort( 0 );
                            wsconfig.setServletZone( "" );
                            wsconfig.setConnectionMode( "HTTP" );
                            wsconfig.setCompressionAndEncryptionDefaults();
                            wsconfig.setMemory( 0 );
                            wsconfig.setUseHttps( false );
                            wsconfig.setParameters( "" );

                            qlist.add( new JavaClientQuickstartImpl( project, wsconfig ) );
                            qlist.add( new WebEditQuickstartImpl( project ) );
                            serverConfig.setQuickstart( qlist );
                            serverConfig.save();
                            connection.disconnect();
                            Logging.logInfo( "Import of Demo-Project \"" + projectName + "\" (" + project.getId() + ") finished.", CLASS );
                        }
                        else
                            Logging.logError( "Import of Demo-Project \"" + projectName + "\" finished. Setting " +
                                    "Quickstart link failed.", CLASS );
                    }
                    else
                        Logging.logError( "Import of Demo-Project \"" + projectName + "\" failed on getResult().", CLASS );
                }
            }
        }
    }


    /**
     * Polls once per second until handle.isRunning() is false, reporting progress to the host each
     * time. The first check comes after one sleep, so each import waits at least a second. An
     * interrupt only cuts the current sleep short; polling continues.
     */
    private static void waitForServerAction( final ManagerHost host, final ServerActionHandle<?, ?> handle )
    {
        do
        {
            try
            {
                Thread.sleep( 1000 );

                // Update status display
                host.signalStarting( 15 ); // "Import demo projects"
            }
            catch ( InterruptedException e )
            {
                // ignore
            }
        }
        while ( handle.isRunning() );
    }

    /**
     * Updates the system web apps in their configured directories and returns the types that need
     * a redeploy. A directory at WEBAPP_WEBEDIT_PATH holding WebEditErrorPage.jsp is deleted
     * first. Nothing is updated, and an empty list returned, when updateWebFiles is false, when
     * neither the internal servlet engine nor the Jetty module is active, or when
     * TsFeatures.TS_201109 is not disabled.
     */
    public static List<WebAppType> setupWebDir(final ManagerHost host) throws IOException
    {
        final ServerManager serverManager = host.getManager(ServerManager.class);
        final ModuleManager moduleManager = host.getManager(ModuleManager.class);

        final File we4path = new File(serverManager.getProperty("WEBAPP_WEBEDIT_PATH"));
        // Deletion of that directory is attempted only when both the directory and the JSP exist;
        // its outcome is logged and setup continues either way.
        if (we4path.isDirectory() && new File(we4path, "WebEditErrorPage.jsp").isFile())
        {
            final boolean we4deleted = FileUtilities.deleteTree(we4path, Logger.LogLevel.DEBUG);
            if (we4deleted)
                Logging.logInfo("WebEdit 4 successfully deleted.", CLASS);
            else
                Logging.logError("WebEdit 4 couldn't be deleted!", CLASS);
        }

        if (!serverManager.getBooleanProperty(UPDATE_WEB_FILES, true))
        {
            Logging.logDebug("update web files skipped.", CLASS);
            return Collections.emptyList();
        }

        // Either a positive INTERNAL_SERVLET_ENGINE or a present and active Jetty module is enough
        // to go on.
        final boolean jettyActive = serverManager.getIntProperty("INTERNAL_SERVLET_ENGINE") > 0;
        final boolean jettyModuleActive = moduleManager.getModule("FirstSpirit Jetty Server") != null && moduleManager.isModuleActive("FirstSpirit Jetty Server");

        if (jettyActive || jettyModuleActive)
        {
            // Only with this feature disabled are the system web apps extracted here; otherwise
            // the method falls through to an empty list.
            final boolean featureDisabled = TsFeatures.TS_201109.isDisabled();
            if (featureDisabled)
            {
                serverManager.getProperty("WEBAPP_ROOT_PATH");
                final List<UpdateWebAppDescriptor> systemWebApps = new ArrayList<>();
                // Only the web edit app has its directory wiped before an update; the others are
                // updated file by file, so extra local files in them remain.
                systemWebApps.add(new UpdateWebAppDescriptor(WebAppType.FS5ROOT, "fs5root.zip", false));
                systemWebApps.add(new UpdateWebAppDescriptor(WebAppType.FS5WEBMON, "fs5webmon.zip", false));
                systemWebApps.add(new UpdateWebAppDescriptor(WebAppType.FS5WEBEDIT, "fs5webedit.zip", true));
                systemWebApps.add(new UpdateWebAppDescriptor(WebAppType.FS5PREVIEW, "fs5preview.zip", false));
                systemWebApps.add(new UpdateWebAppDescriptor(WebAppType.FS5STAGING, "fs5staging.zip", false));

                final List<WebAppType> redeployWebApps = new ArrayList<>();
                for (final UpdateWebAppDescriptor entry : systemWebApps)
                {
                    // The target directory comes from the server property of the type's path key,
                    // and the wanted version from the System module.
                    final String internalPath = getWebPathAbsoluteInternal(serverManager, entry.webAppType);
                    final String currentVersion = getVersion(moduleManager, entry.webAppType);
                    final boolean updated = extractZip(host, entry.zipFileName,
                            internalPath, currentVersion, entry.webAppType, entry.deleteBeforeUpdate);
                    if (updated)
                    {
                        // updated web apps need a redeploy
                        redeployWebApps.add(entry.webAppType);

                        // After an update the runtime jar of the other mode is deleted from
                        // WEB-INF/lib if present, so isRisoMode decides whether fs-webrt.jar or
                        // fs-isolated-webrt.jar may stay.
                        final Path libDir = Paths.get(internalPath).resolve("WEB-INF").resolve("lib");

                        // remove the web runtime jar of the other mode
                        if (serverManager.isRisoMode())
                            Files.deleteIfExists(libDir.resolve("fs-webrt.jar"));
                        else
                            Files.deleteIfExists(libDir.resolve("fs-isolated-webrt.jar"));
                    }
                }

                if (!redeployWebApps.isEmpty())
                {
                    // redeploy the global web apps as well
                    final WebAppManager webAppManager = host.getManager(WebAppManager.class);
                    // Once any system app changed, every global web app from
                    // getGlobalWebApps(false) is appended too, so the caller redeploys them
                    // together.
                    redeployWebApps.addAll(webAppManager.getGlobalWebApps(false));
                }
                return redeployWebApps;
            }
        }
        else
        {
            Logging.logDebug("Internal- or Module- Jetty disabled, not updating webapps.", CLASS);
        }
        return Collections.emptyList();
    }

    /**
     * Reads the install path from the server property named by the type's path key.
     */
    private static String getWebPathAbsoluteInternal(final ServerManager serverManager, final WebAppType type)
    {
        return serverManager.getProperty(type.getPathPropertyKey());
    }

    /**
     * Returns the version of the System module's web app component whose id matches the type. The
     * asserts only run with assertions enabled; otherwise a missing module or component surfaces
     * as a NullPointerException.
     */
    private static String getVersion(final ModuleManager moduleManager, final WebAppType appType)
    {
        final ModuleDescriptor module = moduleManager.getModule("System");
        assert module != null : "system module 'System' not found!";

        final WebAppDescriptor component = module.getComponentByName(WebAppDescriptor.class, appType.getId());
        assert component != null : "web-app component '" + appType + "' not found!";

        return component.getVersion();
    }

    /**
     * @param zipFileName name of the web app zip
     * @param path        path of destination file
     * @param webappType  type of the web app to update
     * @return true, if the given war file was extracted and created at the given path.
     */
    private static boolean extractZip(final ManagerHost host, final String zipFileName,
                                      final String path, final String updateVersion,
                                      final WebAppType webappType, final boolean deleteBeforeUpdate) throws IOException
    {
        // With a version.txt, a copy happens when webserver.forceWebAppsUpdate is set, when the
        // file is empty, or when compareVersion gives -1 or 1; equal versions skip the copy but
        // still adapt web.xml. Without version.txt, a copy happens when the directory or WEB-INF
        // is missing or no VCS is detected; a detected VCS skips everything, web.xml included.
        File webDir = new File(path);
        File webInfDirectory = new File(webDir, "WEB-INF");
        File versionFile = new File(webDir, "version.txt");

        boolean forceCopy = false;
        boolean adaptWebXml = false;
        final boolean versionFileExists = versionFile.exists() && versionFile.isFile();
        final String installedVersion = versionFileExists ? FileUtilities.fileToString(versionFile) : "";
        final String webappName = webappType.getId();
        if (versionFileExists)
        {
            final ServerManager serverManager = host.getManager(ServerManager.class);
            boolean forceUpdate = serverManager.getBooleanProperty("webserver.forceWebAppsUpdate");
            if (forceUpdate)
            {
                Logging.logInfo("force updating web dir " + webappName, CLASS);
                adaptWebXml = true;
                forceCopy = true;
            }
            else if (installedVersion != null && installedVersion.isEmpty())
            {
                Logging.logInfo("empty version file found. force updating web dir " + webappName, CLASS);
                adaptWebXml = true;
                forceCopy = true;
            }
            else
            {
                // Per the log messages, -1 means the installed version is older and 1 newer, e.g.
                // installed "5.2.1" against server "5.2.2" gives -1 and an update; both directions
                // overwrite the files.
                final int result = AbstractDescriptor.compareVersion(installedVersion, updateVersion);
                adaptWebXml = true;
                if (result == -1)
                {
                    Logging.logInfo("installed version is older than server version. updating web dir " + webappName, CLASS);
                    forceCopy = true;
                }
                else if (result == 1)
                {
                    Logging.logInfo("installed version is newer than server version. downgrading web dir " + webappName, CLASS);
                    forceCopy = true;
                }
            }
        }
        else
        {
            if (!webDir.exists())
            {
                Logging.logInfo("web dir not found. creating web dir " + webappName, CLASS);
                adaptWebXml = true;
                forceCopy = true;
            }
            else if (!webInfDirectory.exists())
            {
                Logging.logInfo("target dir found, but without WEB-INF directory. updating files for " + webappName, CLASS);
                adaptWebXml = true;
                forceCopy = true;
            }
            else if (!WebAppUtil.detectVCS(webDir))
            {
                Logging.logInfo("target dir found, no VCS detected. updating files for " + webappName, CLASS);
                adaptWebXml = true;
                forceCopy = true;
            }
            else
            {
                Logging.logInfo("target dir found, VCS detected. abort updating files for " + webappName, CLASS);
            }
        }

        try
        {
            if (forceCopy)
            {
                InputStream fStream = null;
                try
                {
                    WebServerManager webServerManager = host.getManager(WebServerManager.class);
                    // The archive content is produced by WebServerManager.createWar for the type.
                    // A web.xml merge or resource conflict is logged and leaves the stream null,
                    // which aborts this app's update.
                    fStream = webServerManager.createWar(webappType);
                }
                catch (WebApplicationXmlMerge.IllegalWebXmlDataException | ResourceConflictException e)
                {
                    Logging.logError("failed to create WAR file for " + webappName, e, CLASS);
                }

                if (fStream == null)
                {
                    Logging.logError("abort updating " + webappName, CLASS);
                    return false;
                }
                else
                {
                    // Apps with deleteBeforeUpdate lose their whole directory here; mkdirs below
                    // recreates it.
                    if (webDir.isDirectory() && deleteBeforeUpdate)
                    {
                        host.signalStarting(120); // "cleanup target dir " + webappName
                        Logging.logInfo("cleanup web dir " + webappName + " before update...", CLASS);
                        IoUtil.deleteTree(webDir);
                    }

                    if (webDir.isDirectory() || webDir.mkdirs())
                    {
                        // An empty version.txt is created before extraction and only filled with
                        // updateVersion after all entries are written. If the update stops in
                        // between, the next start finds the empty file and forces another update.
                        if (!versionFile.isFile())
                        {
                            if (!versionFile.createNewFile())
                            {
                                Logging.logError("cannot create empty version file: " + versionFile.getPath(), CLASS);
                            }
                        }

                        Logging.logInfo("updating '" + webDir + "' ...", CLASS);
                        host.signalStarting(120); // "update zip"
                        final UpdateChain updateChain = new UpdateChain();
                        try (ZipInputStream zipIn = new ZipInputStream(fStream))
                        {
                            ZipEntry entry;
                            while ((entry = zipIn.getNextEntry()) != null)
                            {
                                try
                                {
                                    final String name = entry.getName();

                                    if (entry.isDirectory())
                                    {
                                        continue;
                                    }

                                    // Each file entry is written to webDir/<entry name>; directory
                                    // entries are skipped because parents are created per file.
                                    File output = new File(webDir, name);
                                    // For files that already exist, UpdateProvider picks a
                                    // performer that may redirect the output through getOutputFile
                                    // and joins the UpdateChain. A MustNotUpdateException keeps
                                    // the installed file and discards this entry.
                                    if (output.exists())
                                    {
                                        try
                                        {
                                            final UpdatePerformer performer = UpdateProvider.getPerformer(host, webDir.getPath(), name);
                                            updateChain.add(performer);
                                            output = performer.getOutputFile(output);
                                        }
                                        catch (final MustNotUpdateException mustNotUpdate)
                                        {
                                            // do not create new file. we have the old file anyway
                                            continue;
                                        }
                                    }
                                    // enable overwrite
                                    output.getParentFile().mkdirs();

                                    if (!output.exists())
                                    {
                                        output.createNewFile();
                                    }

                                    // Targets that can't be written are skipped without a log; a
                                    // write error for one entry is logged and the loop goes on
                                    // with the next.
                                    if (output.canWrite())
                                    {
                                        FileOutputStream fout = null;
                                        try
                                        {
                                            fout = new FileOutputStream(output);
                                            FileUtilities.copyStream(zipIn, fout, false);
                                        }
                                        catch (IOException writeException)
                                        {
                                            Logging.logError("cannot write zip entry " + entry.getName() + " to " + output.getPath(), writeException, CLASS);
                                        }
                                        finally
                                        {
                                            IoUtil.safeClose(fout);
                                        }
                                    }

                                }
                                finally
                                {
                                    // closeEntry runs in finally so the stream moves on correctly
                                    // even when this entry was skipped or failed.
                                    zipIn.closeEntry();
                                }
                            }
                        }
                        finally
                        {
                            // UpdateChain.update runs in finally, so the performers collected so
                            // far are applied even when reading the archive fails midway.
                            updateChain.update();
                        }
                        // The version is recorded in UTF-8 only after a full pass, and true is
                        // returned.
                        FileUtilities.saveStringToFile(versionFile, updateVersion, "UTF-8");
                        return forceCopy;
                    }
                    else
                    {
                        Logging.logError("cannot create web dir: " + webDir.getPath(), CLASS);
                        return false;
                    }
                }
            }
        }
        finally
        {
            // Runs on every path, including early returns and the equal-version case, and rewrites
            // web.xml via replaceHostAndPort when it contains the host or port keys tested here.
            // With a detected VCS adaptWebXml stays false and web.xml is left alone.
            if (adaptWebXml)
            {
                final File webXml = new File(webInfDirectory, "web.xml");
                if (webXml.isFile())
                {
                    final String currentWebXml = FileUtilities.fileToString(webXml);
                    if (currentWebXml.contains("firstspirit.host") || currentWebXml.contains("firstspirit.port"))
                    {
                        final String adaptedWebXmlContent = WebApplicationXmlMerge.replaceHostAndPort(currentWebXml,
                                host.getManager(ServerManager.class));
                        FileUtilities.saveStringToFile(webXml, adaptedWebXmlContent);
                    }
                }
            }
        }
        // Reached only when no copy was needed, since each copy path returns above, so the result
        // here is false.
        return forceCopy;
    }

    /**
     * Lenient mode: a directory that can't be created is only logged.
     */
    static void checkCreateDir(File dir)
    {
        checkCreateDir(dir, false);
    }

    /**
     * Throws IllegalStateException when dir is an existing file. After mkdirs, a path that is
     * still not a directory throws in strict mode and is only logged otherwise. In strict mode
     * writability is proven by creating and deleting a temp file in dir; a failed delete or an
     * IOException becomes IllegalStateException.
     */
    static void checkCreateDir(File dir, boolean ensureAccess)
    {
        if (dir.isFile())
            throw new IllegalStateException("Directory expected: " + dir);

        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        if (!dir.isDirectory())
        {
            if (ensureAccess)
                throw new IllegalStateException("Unable to create directory: " + dir);
            else
                Logging.logError("Unable to create directory: " + dir, CLASS);
        }
        else if (ensureAccess)
        {
            File tempFile = null;
            try
            {
                tempFile = File.createTempFile("checkAccess", "tmp", dir);
                //noinspection ResultOfMethodCallIgnored,ResultOfMethodCallIgnored
                tempFile.createNewFile();
                //noinspection ResultOfMethodCallIgnored
                if (!tempFile.delete())
                    throw new IllegalStateException("Unable to access directory: " + dir);
            }
            catch (IOException e)
            {
                throw new IllegalStateException("Unable to access directory: " + dir, e);
            }
            finally
            {
                // Cleanup retry for the temp file when one of the steps above threw before it was
                // deleted.
                if (tempFile != null)
                    //noinspection ResultOfMethodCallIgnored
                    tempFile.delete();
            }
        }
    }


    /**
     * Writes the reference copy of a config file to targetFileName, deleting any existing file
     * there first. The source is the server jar entry with destFile's bare name or, when the jar
     * lacks it, <confDir>/<name> relative to the working directory; destFile itself only supplies
     * its name and log text. Returns false when no source is found, the old copy can't be deleted,
     * or fileCopy fails.
     */
    private static boolean createDefaultFile(File destFile, String targetFileName, String confDir)
    {
        final String originalFilename = destFile.getName();
        final File f = new File(confDir + File.separator + destFile.getName());

        InputStream in = null;
        try
        {
            in = JAR_FILE_UTIL.getFromServerJar(originalFilename);

            if (in == null && f.exists())
            {
                try
                {
                    in = new FileInputStream(f);
                }
                catch (Exception e)
                {
                    Logging.logError("Could not create FileInputStream - " + e, e, CLASS);
                    return false;

                }
            }

            if (in == null)
            {
                Logging.logError("Could not find file '" + originalFilename + "' in JAR-File or conf directory", CLASS);
                return false;
            }

            File output = new File(targetFileName);

            boolean deleteFirst = output.exists();
            if (deleteFirst)
            {
                //noinspection SimplifiableIfStatement
                if (!output.delete())
                {
                    Logging.logError("Could not delete existing file " + destFile, CLASS);
                    return false;
                }
            }

            if (!JAR_FILE_UTIL.fileCopy(in, output))
            {
                return false;
            }

            // The debug log says "Update:" when an earlier reference copy was replaced and
            // "Install:" for a first one.
            Logging.logDebug((deleteFirst ? "Update:  " : "Install: ") + destFile, CLASS);

            return true;
        }
        finally
        {

            IoUtil.safeClose(in);

        }
    }

    /**
     * A first start needs server/fs-init plus either no projects.xml and no user.xml under data,
     * or the system property install equal to exactly "yes". Example: fs-init present, user.xml
     * present and -Dinstall=yes gives true; without fs-init the result is false regardless.
     */
    public static boolean isFirstStart( final ManagerHost host )
    {
        final File projectsFile = new File( host.getBaseDir(), "data" + File.separatorChar + "projects" + File.separatorChar + "projects.xml" );
        final File userFile = new File( host.getBaseDir(), "data" + File.separatorChar + "users" + File.separatorChar + "user.xml" );
        final File initFile = new File( host.getBaseDir(), "server" + File.separatorChar + INIT_FILE_NAME );
        return initFile.exists() && ((!projectsFile.exists() && !userFile.exists()) || "yes".equals( System.getProperty( "install" ) ));
    }

    /**
     * Removes server/fs-init so that isFirstStart turns false; when delete fails the file is
     * registered for deletion at JVM exit instead.
     */
    public static void deleteInitFile( final File baseDir )
    {
        final File initFile = new File( baseDir, "server" + File.separatorChar + INIT_FILE_NAME );
        if ( initFile.exists() )
        {
            if ( !initFile.delete() )
            {
                initFile.deleteOnExit();
            }
        }
    }

    /**
     * Pairs a system web app type with its zip name and whether setupWebDir wipes the app's
     * directory before extracting; all fields are final.
     */
    private static class UpdateWebAppDescriptor
    {
        private final String zipFileName;
        private final WebAppType webAppType;
        private final boolean deleteBeforeUpdate;


        UpdateWebAppDescriptor(final WebAppType webAppType, final String zipFileName,
                               final boolean deleteBeforeUpdate)
        {
            this.deleteBeforeUpdate = deleteBeforeUpdate;
            this.webAppType = webAppType;
            this.zipFileName = zipFileName;
        }
    }


}

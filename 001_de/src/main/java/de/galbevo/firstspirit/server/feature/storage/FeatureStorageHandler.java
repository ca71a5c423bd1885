/*
 * Stores published feature archives and their metadata in a FileSystem under the root directory
 * __firstSpiritFeatureStore, with one subdirectory per feature named by its UUID. Each
 * subdirectory holds the archive, a <uuid>.xml meta file and a log subdirectory of *_usage.xml
 * usage records. Publishing goes through preparePublish, which builds a FeatureMeta, creates the
 * directory and an empty archive file, and returns a FeatureStream whose process call writes the
 * data. Reads go through getMeta and getPublication, which load meta XML with retries and attach a
 * FeatureUsageWriter holding a fresh FeatureUsage to each returned stream. Listing, usage lookup
 * and deletion work on the same directory layout, and UUID arguments are parsed before a path is
 * built from them.
 */
package de.galbevo.firstspirit.server.feature.storage;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.CollectionListable;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.feature.FeatureMeta;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.manager.ServerInformation;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The {@link FeatureStorageHandler} manages the serialization of feature files and the associated meta data.
 * Provides methods to get those files, to list publications and delete them
 */
public class FeatureStorageHandler {
    private static final Class<?> LOGGER = FeatureStorageHandler.class;

    /**
     * Root directory name, and also the first segment of every feature path that getFeatureDirPath
     * builds.
     */
    static final String ROOT_DIR_NAME = "__firstSpiritFeatureStore";
    /**
     * The meta file is named after the feature UUID, as <uuid>.xml, and sits directly inside the
     * feature directory.
     */
    static final String META_SUFFIX = ".xml";
    /**
     * Usage records are the files in the feature's log subdirectory whose names end with this
     * suffix. Because the suffix also ends with .xml, meta and usage files are told apart by their
     * directory and full name.
     */
    static final String USAGE_SUFFIX = "_usage.xml";

    /**
     * This is the total number of attempts tryExecute makes, not the number of retries after the
     * first. With the 42 ms pause, a load that keeps yielding null waits about 210 ms before
     * giving up.
     */
    private static final int TRANSACTION_RETRIES = 5;
    /**
     * Written into FeatureMeta and FeatureUsage records when ServerInformation has no InetAddress.
     */
    static final String UNKNOWN_HOST_ADDRESS = "UNKNOWN";

    private final FeatureFileSystemHandler _fileSystemHandler;
    private final String _symbolicHostName;
    private final long _userId;
    private final ServerInformation _serverInformation;


    private FeatureStorageHandler(Connection connection, ServerInformation serverInformation, FileSystem<?> fileSystem,
                                  boolean checkFileSystem) {
        // The connection must also implement ManagerProvider, or the cast throws
        // ClassCastException. The symbolic host name is read from its ServerManager, and the user
        // id comes from the connection's user.
        this(((ManagerProvider) connection).getManager(ServerManager.class).getProperty("SYMBOLIC_HOSTNAME"),
                connection.getUser().getId(), serverInformation, fileSystem, checkFileSystem);
    }

    private FeatureStorageHandler(String symbolicHostName, long userId, ServerInformation serverInformation,
                                  FileSystem<?> fileSystem, boolean checkFileSystem) {
        _symbolicHostName = symbolicHostName;
        _userId = userId;
        _serverInformation = serverInformation;
        // Only ServerInformation and FileSystem are required. The symbolic host name may be null
        // and is copied as is into every FeatureMeta and FeatureUsage.
        if (_serverInformation == null) {
            throw new NullPointerException("Not null ServerInformation expected!");
        }
        if (fileSystem == null) {
            throw new NullPointerException("Not null FileSystem expected!");
        }
        _fileSystemHandler = new FeatureFileSystemHandler(ROOT_DIR_NAME, fileSystem);

        // This runs after every field is set, because checkFileSystem uses _fileSystemHandler. It
        // passes cleanup=true to the permission check.
        if (checkFileSystem) {
            checkFileSystem(true);
        }
    }

    static FeatureStorageHandler create(Connection connection, ServerInformation serverInformation, FileSystem<?> fileSystem,
                                        boolean checkFileSystem) {
        return new FeatureStorageHandler(connection, serverInformation, fileSystem, checkFileSystem);
    }

    /**
     * The connection-based public factory always checks permissions and creates the root directory
     * when it is missing. The host-name based factory below skips both by default.
     */
    public static FeatureStorageHandler create(Connection connection, ServerInformation serverInformation, FileSystem<?> fileSystem) {
        return create(connection, serverInformation, fileSystem, true);
    }

    public static FeatureStorageHandler create(String symbolicHostName, long userId, ServerInformation serverInformation, FileSystem<?> fileSystem) {
        return create(symbolicHostName, userId, serverInformation, fileSystem, false);
    }

    public static FeatureStorageHandler create(String symbolicHostName, long userId, ServerInformation serverInformation,
                                               FileSystem<?> fileSystem, boolean checkFileSystem) {
        return new FeatureStorageHandler(symbolicHostName, userId, serverInformation, fileSystem, checkFileSystem);
    }

    /**
     * Prepares the input stream for publish
     *
     * @throws IllegalStateException if the feature archive file could not be created
     * @throws IOException if an I/O error occurs
     */
    @findbugs.SuppressWarnings("RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE")
    public FeaturePutStream preparePublish(PublishParameters parameters) throws IllegalStateException, IOException {
        // The UUID comes from the parameters, so the caller chooses it. A string that is not a
        // UUID fails here with IllegalArgumentException, before anything is written.
        FeatureMeta featureMeta = createFeatureMeta(parameters);

        String uuid = featureMeta.getUuid().toString();
        File file = parameters.getFile();

        validateUUID(uuid);


        Logging.logInfo("Publishing file=" + file + " with UUID=" + uuid, LOGGER);

        // Example: UUID 123e4567-e89b-12d3-a456-426614174000 gives
        // __firstSpiritFeatureStore/123e4567-e89b-12d3-a456-426614174000.
        String featureDirPath = getFeatureDirPath(featureMeta);

        @SuppressWarnings("ConstantConditions")
        final FileHandle featureDir = _fileSystemHandler.obtain(featureDirPath);

        // Publishing an existing UUID again reuses its directory instead of failing.
        if (!featureDir.exists()) {
            _fileSystemHandler.createDir(featureDirPath);
        }

        FileHandle fileHandle = _fileSystemHandler.createFile(featureDirPath, file.getName());

        if (fileHandle == null) {
            throw new NullPointerException("Could not create file=" + featureDirPath + '/' + file.getName());
        }

        // No data is copied yet. The returned stream reads the local file and writes it into
        // fileHandle only when the caller calls process, which it allows once. The
        // FeatureInfoWriter is registered as a progress delegate and is told of an IOException
        // raised during process.
        FeatureStream progressStream = FeatureStream.create(new FeatureInfoWriter(this, featureMeta, featureDir), fileHandle, file);
        if (fileHandle == null) {
            throw new IllegalStateException("could not create feature archive file=" + featureDirPath + '/' + file.getName());
        }
        return progressStream;
    }

    private static String getFeatureDirPath(FeatureMeta meta) {
        return ROOT_DIR_NAME + '/' + getFeatureIdentifier(meta);
    }

    private static String getFeatureIdentifier(FeatureMeta meta) {
        return meta.getUuid().toString();
    }

    /**
     * List the available publications in the configured FileSystem.
     *
     * @return a listable instance which contains 0..n instances
     * @throws IOException if anything goes wrong while reading the filesystem
     */
    public Listable<FeatureMeta> getPublications() throws IOException {
        // Directories whose meta file is missing or unreadable as null are left out with a debug
        // message; a directory not named as a UUID is left out with a warning.
        List<FeatureMeta> result = new ArrayList<FeatureMeta>();
        // Only direct children of the root are scanned, and plain files there are ignored.
        List<FileHandle> fileHandles = getFileSystemHandler().getStorageRoot().listFiles();
        for (FileHandle fileHandle : fileHandles) {
            if (fileHandle.isDirectory()) {
                try {
                    FeatureMeta meta = loadMetaInfo(fileHandle);
                    if (meta != null) {
                        result.add(meta);
                    } else {
                        Logging.logDebug("Could not load meta data for FileHandle=" + fileHandle + " this is a expected " +
                                "condition in highly distributed systems.", LOGGER);
                    }

                } catch (IllegalArgumentException e) {
                    Logging.logWarning("Directory " + fileHandle.getName() + " " + "does not match UUID naming convention...skipping", LOGGER);
                }
            }
        }
        return new CollectionListable<FeatureMeta>(result);
    }


    public FeatureGetStream getPublication(FeatureMeta meta) throws IOException {
        if (meta == null) {
            throw new IllegalArgumentException("Expected NotNull FeatureMeta info.");
        }
        return getPublication(meta.getUuid().toString());
    }


    /**
     * Get the stream for given uuid.
     *
     * @param uuid the publications uuid
     * @return the stream if exists and not empty or null
     * @throws IOException if an I/O error occurs
     */
    public FeatureGetStream getPublication(String uuid) throws IOException {
        if (uuid == null) {
            throw new IllegalArgumentException("Expected NotNull uuid.");
        }

        // A missing meta file yields null, so a directory that holds only an archive counts as no
        // publication.
        FeatureMeta featureMeta = getMeta(uuid);
        if (featureMeta == null) {
            return null;
        }

        return getPublication(getFeatureDir(uuid), featureMeta);
    }

    private FeatureGetStream getPublication(FileHandle dir, FeatureMeta featureMeta) throws IOException {
        if (featureMeta != null) {

            String fileName = featureMeta.getFilename();
            FileHandle fileHandle = dir.getChild(fileName);

            String featureDirPath = getFeatureDirPath(featureMeta);

            @SuppressWarnings("ConstantConditions")
            final FileHandle featureDir = _fileSystemHandler.obtain(featureDirPath);
            // Once the meta file has been found, a missing directory or archive is treated as an
            // error rather than as absence.
            if (!featureDir.exists() || !fileHandle.exists()) {
                throw new IOException("Feature does not exists." + featureDir);
            }
            // The usage carries the project id and name from the meta, together with this
            // handler's host, user and the current time.
            FeatureUsage featureUsage = createFeatureUsage(featureMeta.getProjectId(),
                    featureMeta.getProjectName());
            // An empty archive yields null instead of a stream, the same result as a missing meta
            // file.
            if (!fileHandle.exists() || fileHandle.getSize() == 0) {
                return null;
            }
            // The usage writer receives the feature directory and is added as a progress delegate,
            // so it is notified while the stream is read.
            return FeatureStream.create(new FeatureUsageWriter(this, featureUsage, dir),
                    fileHandle, featureMeta);
        } else {
            throw new IllegalArgumentException("Expected NotNull FeatureMeta info.");
        }
    }

    /**
     * Get the {@link FeatureMeta} instance specified by the given uuid.
     *
     * @param uuid the publications uuid
     * @return the instance or null of none was found
     * @throws IOException if an I/O error occurs
     */
    public FeatureMeta getMeta(String uuid) throws IOException {
        if (uuid == null) {
            throw new IllegalArgumentException("Expected NotNull uuid.");
        }
        // An invalid uuid throws IllegalArgumentException after an error log. A valid uuid with no
        // meta file gives null.
        FileHandle dir = getFeatureDir(uuid);
        return loadMetaInfo(dir);
    }


    /**
     * Deletes the features specified by the given {@link FeatureMeta}s.
     *
     * @param purge       delete whole directory
     * @param featureMeta specified feature
     * @return a Listable of deleted metas or an empty Listable
     * @throws IOException            if an I/O error occur
     * @throws IllegalAccessException if delete operation is not allowed
     */
    public Listable<FeatureMeta> deletePublication(boolean purge, FeatureMeta... featureMeta) throws IOException, IllegalAccessException {
        if (featureMeta == null) {
            throw new IllegalArgumentException("Expected NotNull featureMeta info's.");
        }
        List<FeatureMeta> result = new ArrayList<FeatureMeta>(featureMeta.length + 1);
        for (FeatureMeta meta : featureMeta) {
            try {
                if (meta != null) {
                    // Only the server user that created a feature may delete it. The
                    // IllegalAccessException is not caught by this loop, so metas before the
                    // denied one are already deleted and later ones are not touched.
                    if (!meta.getCreator().equals(getServerInformation().getUser())) {
                        throw new IllegalAccessException("Feature=" + meta.getDisplayName() + " (uuid=" + meta.getUuid() + ") " +
                                "could not be deleted. ACCESS DENIED (" + getServerInformation().getUser() + ")!");
                    }
                    FileHandle featureDir = this.getFeatureDir(meta.getUuid().toString());

                    // With purge, the whole feature directory is removed, including its log
                    // usages. Otherwise only the meta file and the archive are deleted, and the
                    // directory and its log stay in place.
                    if (purge) {
                        _fileSystemHandler.delete(featureDir);
                    } else {
                        FileHandle metaFile = featureDir.getChild(meta.getUuid() + META_SUFFIX);
                        _fileSystemHandler.delete(metaFile);
                        FileHandle featureArchive = featureDir.getChild(meta.getFilename());
                        _fileSystemHandler.delete(featureArchive);
                    }

                    // A meta is added only after its deletes return. One whose delete throws
                    // IOException is logged at debug level and left out of the result instead of
                    // ending the loop.
                    result.add(meta);
                }
            } catch (IOException e) {
                String message = "... skipping gracefully !!! Deleting Publication with name=" +
                        meta.getDisplayName() + " uuid=" + meta.getUuid() + " failed! ";
                Logging.logDebug(message, e, LOGGER);
            }
        }
        return new CollectionListable<FeatureMeta>(result);
    }

    /**
     * Deletes the features specified by the given {@link FeatureMeta}s.
     *
     * @param featureMeta non empty
     * @return a Listable of deleted metas or an empty Listable
     * @throws IOException            if an I/O error occur
     * @throws IllegalAccessException if delete operation is not allowed
     */
    public Listable<FeatureMeta> deletePublication(FeatureMeta... featureMeta) throws IOException, IllegalAccessException {
        // The default delete keeps the feature directory and its usage records.
        return deletePublication(false, featureMeta);
    }

    /**
     * Deletes the single feature specified by the given uuid. The archive and the meta data file are both deleted.
     *
     * @param uuid permitted uuid - non empty
     * @return the {@link FeatureMeta} instance
     * @throws IOException            if an I/O error occur
     * @throws IllegalAccessException if delete operation is not allowed
     */
    public FeatureMeta deletePublication(String uuid) throws IOException, IllegalAccessException {
        if (uuid == null) {
            throw new IllegalArgumentException("Expected NotNull uuid.");
        }
        FileHandle dir = this.getFeatureDir(uuid);

        // A uuid without a meta file gives null here. That null becomes the only array entry,
        // which the delete loop skips, so no file is deleted.
        FeatureMeta featureMeta = loadMetaInfo(dir);

        Listable<FeatureMeta> featureMetas = deletePublication(featureMeta);
        return featureMetas.getFirst();
    }

    /**
     * Deletes the features specified by the given uuids. The archives and the meta data files are both deleted.
     *
     * @param uuids permitted uuids - non empty
     * @return the deleted {@link FeatureMeta} instances
     * @throws IOException            if an I/O error occur
     * @throws IllegalAccessException if delete operation is not allowed
     */
    public Listable<FeatureMeta> deletePublication(final String... uuids) throws IOException, IllegalAccessException {
        // An empty array is rejected. Each uuid is validated in getFeatureDir before any delete
        // runs, so one invalid uuid stops the call with nothing removed.
        if (uuids.length == 0) {
            throw new IllegalArgumentException("Expected Not Empty uuids.");
        }

        List<FeatureMeta> result = new ArrayList<FeatureMeta>(uuids.length);

        for (String uuid : uuids) {
            FileHandle dir = this.getFeatureDir(uuid);
            // Null metas for uuids without a meta file stay in the array and are later skipped by
            // the delete.
            result.add(loadMetaInfo(dir));
        }

        return deletePublication(result.toArray(new FeatureMeta[result.size()]));
    }

    public Listable<FeatureUsage> getUsages(String uuid) throws IOException {
        if (uuid == null) {
            // Unlike the other lookups, a null uuid here raises NullPointerException rather than
            // IllegalArgumentException.
            throw new NullPointerException("Expected NotNull uuid.");
        }

        FileHandle dir = getFeatureDir(uuid);
        return loadMetaUsages(dir);
    }

    public Listable<FeatureUsage> getUsages(FeatureMeta meta) throws IOException {
        if (meta == null) {
            throw new NullPointerException("Expected NotNull FeatureMeta.");
        }

        return getUsages(meta.getUuid().toString());
    }

    private static FeatureMeta loadMetaInfo(final FileHandle featureDir) throws IOException {
        // A directory not named as a UUID fails here with IllegalArgumentException, which
        // getPublications catches. The meta file name uses the lower-case canonical form, so a
        // directory named in upper case still looks for a lower-case file.
        UUID uuid = UUID.fromString(featureDir.getName());
        final FileHandle metaHandle = featureDir.getChild(uuid.toString() + META_SUFFIX);
        // A missing meta file returns null at once, without retries. Retries only cover a file
        // that exists but cannot be loaded.
        if (!metaHandle.exists()) {
            return null;
        }
        return tryExecute(new Callable<FeatureMeta>() {
            @Override
            public FeatureMeta call() throws Exception {
                return (FeatureMeta) XmlSerializer.load(metaHandle, false);
            }
        });
    }

    private static Listable<FeatureUsage> loadMetaUsages(FileHandle featureDir) throws IOException {
        List<FeatureUsage> result = new ArrayList<FeatureUsage>();
        List<FileHandle> fileHandles = listMetaUsages(featureDir);
        for (final FileHandle fileHandle : fileHandles) {
            if (fileHandle.getName().endsWith(USAGE_SUFFIX)) {
                // A usage file that yields null on all five attempts adds a null entry. A load
                // that keeps throwing becomes an IOException that ends the whole listing.
                FeatureUsage featureUsage = tryExecute(new Callable<FeatureUsage>() {
                    @Override
                    public FeatureUsage call() throws Exception {
                        return (FeatureUsage) XmlSerializer.load(fileHandle, false);
                    }
                });

                result.add(featureUsage);
            }
        }
        return new CollectionListable<FeatureUsage>(result);
    }

    /**
     * Deletes only the usage files in the log subdirectory; the log directory itself and any other
     * files remain.
     */
    public void deleteMetaUsages(FileHandle featureDir) throws IOException {
        List<FileHandle> fileHandles = listMetaUsages(featureDir);
        for (FileHandle fileHandle : fileHandles) {
            _fileSystemHandler.delete(fileHandle);
        }
    }

    private static List<FileHandle> listMetaUsages(final FileHandle featureDir) throws IOException {
        List<FileHandle> result = new ArrayList<FileHandle>();
        // Usage records live in the log subdirectory of the feature directory.
        FileHandle logDir = featureDir.getChild("log");

        List<FileHandle> fileHandles = logDir.listFiles();
        for (FileHandle fileHandle : fileHandles) {
            if (fileHandle.getName().endsWith(USAGE_SUFFIX)) {
                result.add(fileHandle);
            }
        }
        return result;
    }


    /**
     * The uuid is validated before the path is built, so text that is not a UUID never reaches
     * getChild.
     */
    private FileHandle getFeatureDir(String uuid) throws IOException {
        validateUUID(uuid);
        return getFileSystemHandler().getStorageRoot().getChild(uuid);
    }

    private FeatureMeta createFeatureMeta(PublishParameters parameters) {
        // The timestamp is the publish time in milliseconds on this JVM. The creator stored here
        // is the server information user, which deletePublication later compares against.
        return new FeatureMeta(parameters.getFile().getName(), parameters.getDisplayName(),
                UUID.fromString(parameters.getUuid()), determineHostname(),
                getHostAddress(), System.currentTimeMillis(), parameters.getProjectId(), parameters.getProjectName(),
                _userId, getServerInformation().getUser(), _symbolicHostName,
                parameters.getRevisionId(), parameters.isRelease());
    }

    private FeatureUsage createFeatureUsage(long projectId, String projectName) {
        return new FeatureUsage(determineHostname(),
                getHostAddress(), System.currentTimeMillis(), projectId, projectName, _userId,
                getServerInformation().getUser(), _symbolicHostName);
    }

    private String determineHostname() {
        String serverInformationHostname = getServerInformation().getHostname();
        String hostname;
        if (serverInformationHostname == null || serverInformationHostname.isEmpty()) {
            // The fallback uses the runtime name, which on common JVMs has the form pid@host:
            // 4711@build01 gives build01. Without an '@', indexOf returns -1 and the whole name is
            // kept.
            String name = ManagementFactory.getRuntimeMXBean().getName();
            hostname = name.substring(name.indexOf('@') + 1);
        } else {
            hostname = serverInformationHostname;
        }
        return hostname;
    }

    /**
     * Permissions are checked before the root directory is created. A file system lacking
     * read/write permission fails here with IllegalStateException rather than at createDir.
     */
    final void checkFileSystem(boolean cleanup) {
        if (!_fileSystemHandler.checkFileSystemPermissions(cleanup))
            throw new IllegalStateException("Required file system permission do not fit. Read/Write required.");

        if (!_fileSystemHandler.fileSystemExists()) {
            _fileSystemHandler.createDir(ROOT_DIR_NAME);
        }
    }

    String getHostAddress() {
        InetAddress inetAddress = getServerInformation().getInetAddress();
        return inetAddress == null ? UNKNOWN_HOST_ADDRESS : inetAddress.getHostAddress();
    }

    ServerInformation getServerInformation() {
        return _serverInformation;
    }

    /**
     * Logs the bad value at error level, then rethrows the same exception, so callers still
     * receive IllegalArgumentException.
     */
    private static UUID validateUUID(String uuid) {
        try {
            return UUID.fromString(uuid);
        } catch (IllegalArgumentException e) {
            Logging.logError("The name='" + uuid + "' must be conform to the string representation as described in UUID#toString", e, LOGGER);
            throw e;
        }
    }

    final void cleanupTestDir() {
        _fileSystemHandler.cleanupTestDir();
    }

    FeatureFileSystemHandler getFileSystemHandler() {
        return _fileSystemHandler;
    }


    /**
     * Repeats the command until it returns non-null, for at most five attempts, pausing after each
     * miss. Example: null, null, then a value gives retries 1 and 2 logged, about 84 ms of
     * waiting, and the value. If all five attempts return null, the result is null.
     */
    private static <T> T tryExecute(Callable<T> command) throws IOException {
        T returnValue = null;
        for (int count = 0; count < TRANSACTION_RETRIES; count++) {
            try {
                returnValue = command.call();
                if (returnValue != null) {
                    break;
                }
            } catch (Exception e) {
                // Exceptions on attempts one to four are dropped without logging their cause; only
                // an exception on the fifth attempt is wrapped in an IOException.
                if (count == TRANSACTION_RETRIES - 1) {
                    throw new IOException(e);
                }
            }
            Logging.logDebug("Transaction retry: " + (count + 1), LOGGER);
            try {
                // The pause also follows a null result on the last attempt, just before null is
                // returned.
                Thread.sleep(42);
            } catch (InterruptedException ie) {
                // An interrupt during the pause ends the retries with an IOException.
                throw new IOException(ie);
            }
        }
        return returnValue;
    }

}

/*
 * Manages a project's feature archives on three levels: ZIP files in the project's "features"
 * directory, feature parameter records kept as repository contents, and remote feature storages
 * configured through the content transport storage project app. Creation, analysis and
 * installation each check or build the target file here, then run as server actions whose handles
 * are returned at once. Archive file names encode the feature name and creation time, and
 * file2FeatureFile and featureFile2File convert between a name and a FeatureFile in both
 * directions. Parameter records carry a gid that is generated when missing and kept across later
 * writes.
 */
package de.galbevo.firstspirit.server.feature;

import de.galbevo.common.IOBuffer;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.common.base.Logging;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.feature.FeatureMeta;
import de.galbevo.firstspirit.access.feature.FeatureParameters;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.feature.FeatureAnalyseResult;
import de.galbevo.firstspirit.feature.FeatureFile;
import de.galbevo.firstspirit.feature.FeatureInstallResult;
import de.galbevo.firstspirit.feature.FeatureProgress;
import de.galbevo.firstspirit.feature.FeatureStorage;
import de.galbevo.firstspirit.feature.FeatureStorageException;
import de.galbevo.firstspirit.feature.FeatureStorageIdentifier;
import de.galbevo.firstspirit.feature.SubConfigHandler;
import de.galbevo.firstspirit.io.ExtendedServerHandler;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.DiscoveryManager;
import de.galbevo.firstspirit.manager.FeatureManager;
import de.galbevo.firstspirit.manager.FeatureManagerProxy;
import de.galbevo.firstspirit.manager.ProjectAppManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.ServerFeatureManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.module.ProjectAppDTO;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.action.ServerActionManager;
import de.galbevo.firstspirit.server.feature.storage.FeatureGetStream;
import de.galbevo.firstspirit.server.feature.storage.FeatureStorageHandler;
import de.galbevo.firstspirit.server.io.ServerConnectionImpl;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;
import de.galbevo.firstspirit.transport.LayerMapper;
import de.galbevo.storage.FileContent;
import de.galbevo.storage.FileContentListener;
import de.galbevo.storage.Type;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipFile;

/**
 * Server-side manager: getManagerInterface and getClientHandler tie it to the FeatureManager
 * interface and its client proxy, and remote calls arrive through the handler built in
 * _getServerHandler.
 */
public class FeatureManagerImpl extends AbstractManager implements ServerFeatureManager {

  private static final Class<?> LOGGER = FeatureManagerImpl.class;

  /**
   * Prefix, time pattern and extension together form every archive name, "feature_" + name +
   * "_yyyyMMdd_HHmmss" + ".zip"; the parsing in filename2FeatureFile depends on the exact lengths
   * of all three.
   */
  static final String FEATURE_FILE_NAME = "feature_";
  private static final String FEATURE_FILE_TIME = "_yyyyMMdd_HHmmss";
  static final String FEATURE_FILE_EXTENSION = ".zip";

  @Override
  public String getName() {
    return "FeatureManager";
  }

  @Override
  public Class<?> getManagerInterface() {
    return FeatureManager.class;
  }

  @Override
  public Class<FeatureManagerProxy> getClientHandler() {
    return FeatureManagerProxy.class;
  }

  @Override
  public ManagerCallHandler _getServerHandler() {
    return new ExtendedServerHandler(getHost(), this);
  }

  /**
   * Lists the archives in the features directory whose names match the prefix and extension; files
   * whose time part fails to parse yield null and are left out.
   */
  public List<FeatureFile> getFeatureFiles(final long projectId) {
    final File dir = getFeaturesDirectory(projectId);
    final List<FeatureFile> result = new ArrayList<>();
    for (final File f : dir.listFiles(new FeatureFileFilter())) {
      final FeatureFile featureFile = file2FeatureFile(f);
      if (featureFile != null) {
        result.add(featureFile);
      }
    }
    return result;
  }

  /**
   * The FeatureFile is turned back into a path through the name pattern, so only archives named by
   * that pattern can be found and deleted.
   */
  public void deleteFeatureFile(final long projectId, final FeatureFile featureFile) throws IOException {
    final File file = featureFile2File(projectId, featureFile);
    if (!file.isFile()) {
      throw new FileNotFoundException(file.getPath());
    }
    // When the immediate delete fails, the file is scheduled for removal at JVM exit instead, and
    // no error is raised.
    if (!file.delete()) {
      file.deleteOnExit();
    }
  }

  /**
   * Fails with FileNotFoundException before the archive is opened, so the ZIP-reading overload
   * only ever receives existing files.
   */
  public FeatureParameters getFeatureParameters(final long projectId, final FeatureFile featureFile) throws IOException {
    final File file = featureFile2File(projectId, featureFile);
    if (!file.isFile()) {
      throw new FileNotFoundException(file.getPath());
    }
    return getFeatureParameters(projectId, file);
  }

  /**
   * Reads the parameters of each archive and returns the first whose parameters equal the given
   * ones, or null when none match or the directory listing is null.
   */
  public FeatureFile getFeatureFile(final long projectId, final FeatureParameters parameters) {
    final File dir = getFeaturesDirectory(projectId);
    final File[] files = dir.listFiles(new FeatureFileFilter());
    if (files != null) {
      for (final File f : files) {
        try {
          final FeatureParameters fp = getFeatureParameters(projectId, f);
          if (!parameters.equals(fp)) {
            continue;
          }
          return file2FeatureFile(f);
        } catch (final RuntimeException | IOException e) {
          Logging.logError("Error reading feature file '" + f + "' - " + e, e, LOGGER);
        }
      }
    }
    return null;
  }

  /**
   * Picks the default storage: with several storages the one whose identifier is
   * "Project-Local-Storage" is taken, with exactly one that one is used. For example [A,
   * Project-Local-Storage] selects the second, while [A, B] leaves no target and ends in
   * IllegalStateException.
   */
  public ServerActionHandle<? extends FeatureProgress, Boolean> startFeatureCreation(final long callerSessionId,
                                                                                     final FeatureParameters parameters) {
    final List<FeatureStorageIdentifier> featureStorages = getFeatureStorages(parameters.getProjectId());
    FeatureStorageIdentifier targetStorage = null;
    if (featureStorages.size() > 1) {
      for (final FeatureStorageIdentifier featureStorage : featureStorages) {
        if (featureStorage.getIdentifier().equals("Project-Local-Storage")) {
          targetStorage = featureStorage;
          break;
        }
      }
    } else {
      // With the toggle enabled, an empty storage list is reported as a FeatureStorageException
      // naming the project app configuration.
      if (TsFeatures.CORE_12738.isEnabled() && featureStorages.isEmpty()) {
        throw new FeatureStorageException("No feature storage available - ProjectApp is not configured correctly");
      }
      targetStorage = featureStorages.get(0);
    }
    if (targetStorage != null) {
      return startFeatureCreation(callerSessionId, parameters, targetStorage);
    }

    throw new IllegalStateException("not default feature storage specified for project '" + parameters.getProjectId() + '\'');
  }

  /**
   * Builds the target archive in the features directory, named from the feature name and the
   * current time, then starts a ServerFeatureCreator that writes to it and to the chosen storage.
   */
  public ServerActionHandle<? extends FeatureProgress, Boolean> startFeatureCreation(final long callerSessionId, final FeatureParameters parameters,
                                                                                     final FeatureStorageIdentifier storageIdentifier) {
    // The same timestamp is stored in the parameters and in the file name, so the archive name and
    // its recorded creation time agree.
    final long creationTime = System.currentTimeMillis();
    parameters.setCreationTime(creationTime);
    final File dir = getFeaturesDirectory(parameters.getProjectId());
    // Rejects a feature name that would put the archive outside the features directory.
    final File targetFile = fileInDirectory(dir, createFeatureFileName(parameters.getFeatureName(), creationTime));
    final FeatureFile featureFile = file2FeatureFile(targetFile);
    final FeatureStorage<? extends SubConfigHandler.Configuration> storage = getFeatureStorage(storageIdentifier, parameters.getProjectId());
    return getHost().getManager(ServerActionManager.class).startServerAction(
        new ServerFeatureCreator(getHost(), callerSessionId, parameters, featureFile, targetFile, storage)
    );
  }

  /**
   * Checks that the archive exists, then runs the analysis as a server action; the result arrives
   * through the returned handle.
   */
  public ServerActionHandle<? extends FeatureProgress, FeatureAnalyseResult> startFeatureAnalyse(final long projectId,
                                                                                                 final long callerSessionId, final FeatureFile featureFile) throws IOException {
    final File file = featureFile2File(projectId, featureFile);
    if (!file.isFile()) {
      throw new FileNotFoundException(file.getPath());
    }
    final ServerFeatureAnalyser analyser = new ServerFeatureAnalyser(getHost(), projectId, callerSessionId, featureFile, file);
    return getHost().getManager(ServerActionManager.class).<FeatureProgressImpl, FeatureAnalyseResult>startServerAction(analyser);
  }

  /**
   * Like startFeatureAnalyse, but the server action installs the archive into the project, using
   * the given LayerMapper.
   */
  public ServerActionHandle<? extends FeatureProgress, FeatureInstallResult> startFeatureInstall(final long projectId,
                                                                                                 final long callerSessionId, final FeatureFile featureFile,
                                                                                                 final LayerMapper layerMapper) throws IOException {
    final File file = featureFile2File(projectId, featureFile);
    if (!file.isFile()) {
      throw new FileNotFoundException(file.getPath());
    }
    final ServerFeatureInstaller installer = new ServerFeatureInstaller(getHost(), projectId, callerSessionId, featureFile, layerMapper, file);
    return getHost().getManager(ServerActionManager.class).<FeatureProgressImpl, FeatureInstallResult>startServerAction(installer);
  }

  /**
   * Resolves "features" under the project's path below the server base directory and creates it on
   * first use; failure to create it is an IllegalStateException.
   */
  private File getFeaturesDirectory(final long projectId) {
    final File projectDir = new File(getHost().getBaseDir(), getHost().getManager(ProjectManager.class).getProjectPath(projectId));
    final File featuresDir = new File(projectDir, "features");
    if (!featuresDir.exists()) {
      if (!featuresDir.mkdirs()) {
        throw new IllegalStateException("Unable to create features directory: " + featuresDir);
      }
    }
    return featuresDir;
  }

  /**
   * Streams a stored archive with a 768 * 1024 = 786432 byte buffer; the parameters are compressed
   * according to the connection, the result stream is not compressed.
   */
  @IOBuffer(size = 768 * 1024)
  @ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION, result = ServerCallCompression.Compression.NONE)
  public InputStream downloadFeatureFile(final long projectId, final FeatureFile file, final boolean deleteAfterDownload) throws IOException {
    final File f = featureFile2File(projectId, file);
    if (!f.isFile()) {
      throw new FileNotFoundException(f.getPath());
    }
    // When deleteAfterDownload is set, the archive is removed as soon as the caller reads to the
    // end or closes the stream.
    return new FeatureFileStream(f, deleteAfterDownload);
  }

  /**
   * Stores an uploaded archive under the name derived from its own parameters, using the same
   * buffer size as the download but with compression only on the result.
   */
  @IOBuffer(size = 768 * 1024)
  @ServerCallCompression(parameters = ServerCallCompression.Compression.NONE, result = ServerCallCompression.Compression.CONNECTION)
  public FeatureFile uploadFeatureFile(final long projectId, final InputStream stream) throws IOException {
    File tempFile = null;
    try {
      // copy stream to temp file and get parameters
      final File dir = getFeaturesDirectory(projectId);
      // The upload lands first in a temporary file named like an archive,
      // "feature_FeatureUpload_<time>.zip", because the parameters can only be read from a
      // complete ZIP.
      tempFile = new File(dir, createFeatureFileName("FeatureUpload", System.currentTimeMillis()));
      IoUtil.copyStream(stream, new FileOutputStream(tempFile), true);
      final FeatureParameters parameters = getFeatureParameters(projectId, tempFile);

      // check for existing file
      final String fileName = createFeatureFileName(parameters.getFeatureName(), parameters.getCreationTime());
      File file = fileInDirectory(dir, fileName);
      // An existing archive with the same name is kept by renaming it to name + "_" + current
      // millis. That name no longer ends in ".zip", so FeatureFileFilter hides it from later
      // listings.
      if (file.exists()) {
        // old files have the time stamp appended
        final File oldFile = new File(dir, fileName + '_' + System.currentTimeMillis());
        if (!file.renameTo(oldFile)) {
          throw new IOException("Unable to rename file '" + file.getName() + "' to '" + oldFile.getName() + '\'');
        }
        file = new File(dir, fileName);
      }
      // After a successful rename the temporary file no longer exists, so the cleanup in finally
      // only removes it when an earlier step failed.
      if (!tempFile.renameTo(file)) {
        throw new IOException("Unable to rename upload file '" + tempFile.getName() + "' to '" + fileName + '\'');
      }

      // create feature file object
      final FeatureFile featureFile = file2FeatureFile(file);
      if (featureFile == null) {
        throw new IllegalStateException("error parsing feature file name of file '" + file.getName() + '\'');
      }
      return featureFile;
    } finally {
      if (tempFile != null && tempFile.isFile()) {
        if (!tempFile.delete()) {
          tempFile.deleteOnExit();
        }
      }
    }
  }

  /**
   * Gibt den aktuellsten Datensatz mit Feature-Parametern (Revision durchsuchen) zurück.
   */
  public FeatureParameters getFeatureParameters(final long projectId, final String featureName) {
    // Reads the newest stored content of the FEATURE_PARAMETERS type for this feature name.
    try {
      final byte[] content = getManager(RepositoryManager.class).getLatestContent(projectId, Type.createType(Types.FEATURE_PARAMETERS, featureName), 1);
      // Null or empty content counts as no record; removeFeatureParameters marks a removal by
      // writing an empty array.
      final FeatureParameters featureParameters = (content == null || content.length <= 0) ? null : new FeatureParameters(content);
      return testAndSetMissingGid(projectId, featureParameters);
    } catch (final IOException e) {
      throw new DataAccessException(e);
    }
  }

  /**
   * When a record has no gid, a random UUID is assigned and written in a new revision with user -1
   * (editor "SYSTEM") and without the gid lookup. The record is then read back, so the caller gets
   * the stored version; on that reread the gid is present and the method returns it unchanged.
   */
  private FeatureParameters testAndSetMissingGid(final long projectId, final FeatureParameters nonGidFeatureParameters) {
    if (nonGidFeatureParameters != null && !nonGidFeatureParameters.hasGid()) {
      nonGidFeatureParameters.setGid(UUID.randomUUID());
      _setFeatureParameters(projectId, -1, nonGidFeatureParameters, false);
      return getFeatureParameters(projectId, nonGidFeatureParameters.getFeatureName());
    }
    return nonGidFeatureParameters;
  }

  /**
   * Schreibt einen Datensatz mit Feature-Parametern (neue Revision erzeugen) in die Datenbank.
   */
  public void setFeatureParameters(final long projectId, final long userId, final FeatureParameters featureParameters) {
    // Writes with the gid lookup enabled, so an existing gid for this feature name is kept.
    _setFeatureParameters(projectId, userId, featureParameters);
  }

  /**
   * Same write as setFeatureParameters but hands back the stored object, including the gid
   * assigned to it.
   */
  public FeatureParameters _setFeatureParameters(final long projectId, final long userId, final FeatureParameters featureParameters) {
    return _setFeatureParameters(projectId, userId, featureParameters, true);
  }

  /**
   * Writes the record in its own revision: create, optionally fix the gid, write content, commit.
   * On IOException the revision is aborted and the error is rethrown as DataAccessException.
   */
  private FeatureParameters _setFeatureParameters(final long projectId, final long userId, final FeatureParameters featureParameters, final boolean checkGid) {
    final RepositoryManager repositoryManager = getManager(RepositoryManager.class);
    Revision revision = null;
    try {
      revision = repositoryManager.createRevision(projectId, getEditorInfo(userId), "set feature parameters");
      // The gid of an existing record takes priority, so rewriting parameters never changes the
      // identity of a feature; only a new feature, or a stored record without a gid, gets a fresh
      // random UUID.
      if (checkGid) {
        // This read can itself write a gid revision through testAndSetMissingGid while the
        // revision created above is still open.
        final FeatureParameters existingParams = getFeatureParameters(projectId, featureParameters.getFeatureName());
        if (existingParams != null) {
          if (existingParams.hasGid()) {
            featureParameters.setGid(existingParams.getGid());
          } else {
            featureParameters.setGid(UUID.randomUUID());
          }
        } else {
          featureParameters.setGid(UUID.randomUUID());
        }
      }
      final de.galbevo.storage.File file = repositoryManager.getCreateFile(projectId, revision.getId(), Type.createType(Types.FEATURE_PARAMETERS, featureParameters
          .getFeatureName()), 1);
      repositoryManager.setContent(projectId, file, featureParameters.toByteArray());
      repositoryManager.commitRevision(projectId, revision.getId());
      return featureParameters;
    } catch (final IOException e) {
      if (revision != null) {
        try {
          // A failure while aborting is ignored so that the original IOException is the one
          // reported.
          repositoryManager.abortRevision(projectId, revision.getId(), e.toString());
        } catch (final IOException ignore) {
        }
      }
      throw new DataAccessException(e);
    }
  }

  /**
   * Removal writes an empty content in a new revision instead of deleting the file, and does
   * nothing when the record is already empty or missing.
   */
  public void removeFeatureParameters(final long projectId, final long userId, final String featureName) {
    final RepositoryManager repositoryManager = getManager(RepositoryManager.class);
    Revision revision = null;
    try {
      final byte[] content = repositoryManager.getLatestContent(projectId, Type.createType(Types.FEATURE_PARAMETERS, featureName), 1);
      if (content != null && content.length > 0) {
        revision = repositoryManager.createRevision(projectId, getEditorInfo(userId), "remove feature parameters");
        final de.galbevo.storage.File file = repositoryManager.getCreateFile(projectId, revision.getId(), Type.createType(Types.FEATURE_PARAMETERS, featureName), 1);
        repositoryManager.setContent(projectId, file, new byte[0]);
        repositoryManager.commitRevision(projectId, revision.getId());
      }
    } catch (final IOException e) {
      if (revision != null) {
        try {
          repositoryManager.abortRevision(projectId, revision.getId(), e.toString());
        } catch (final IOException ignore) {
        }
      }
      throw new DataAccessException(e);
    }
  }

  /**
   * Lists the publications of one configured storage; an unknown identifier ends in
   * NullPointerException with the identifier in its message.
   */
  public List<FeatureMeta> listFeatures(final long projectId, final FeatureStorageIdentifier storageIdentifier) throws IOException {
    final FeatureStorage<? extends SubConfigHandler.Configuration> storage = getFeatureStorage(storageIdentifier, projectId);
    if (storage == null) {
      throw new NullPointerException("FeatureStorageIdentifier not found! identifier=" + storageIdentifier);
    }

    final FeatureStorageHandler handler = createStorageHandler(storage);
    return handler.getPublications().toList();
  }

  /**
   * Looks up the metadata of a single publication by its uuid string in the given storage.
   */
  public FeatureMeta getFeatureMeta(final long projectId, final String uuid, final FeatureStorageIdentifier storageIdentifier) throws IOException {
    final FeatureStorage<? extends SubConfigHandler.Configuration> storage = getFeatureStorage(storageIdentifier, projectId);
    if (storage == null) {
      throw new NullPointerException("FeatureStorageIdentifier not found! identifier=" + storageIdentifier);
    }
    final FeatureStorageHandler handler = createStorageHandler(storage);
    return handler.getMeta(uuid);
  }

  /**
   * Fetches a publication and keeps a local copy in the features directory under the publication's
   * file name, then returns a FeatureFile parsed from that name.
   */
  public FeatureFile getFeature(final long projectId, final UUID uuid, final FeatureStorageIdentifier storageIdentifier) throws IOException {
    final FeatureStorage<? extends SubConfigHandler.Configuration> storage = getFeatureStorage(storageIdentifier, projectId);
    if (storage == null) {
      throw new NullPointerException("FeatureStorageIdentifier not found! identifier=" + storageIdentifier);
    }
    final FeatureStorageHandler handler = createStorageHandler(storage);
    final FeatureGetStream publicationStream = handler.getPublication(uuid.toString());
    if (publicationStream == null) {
      throw new IOException("Feature not found! projectId=" + projectId + ", gid=" + uuid + " storage=" + storageIdentifier);
    }
    // The length reported by the stream is used only when the copy is skipped; after a download
    // the byte count returned by the copy replaces it.
    long size = publicationStream.getLength();
    final String fileName = publicationStream.getMeta().getFilename();

    final File featuresDirectory = getFeaturesDirectory(projectId);
    final File targetZip = fileInDirectory(featuresDirectory, fileName);
    // Download if necessary
    if (!isFeatureZipCached(projectId, fileName)) {
      final OutputStream outStream = new BufferedOutputStream(new FileOutputStream(targetZip));
      size = IoUtil.copyStream(publicationStream, outStream, true);
    } else {
      IoUtil.safeClose(publicationStream);
    }
    return filename2FeatureFile(size, fileName);
  }

  /**
   * Determines, whether the local cache already contains the feature zip archive.
   *
   * @param projectId the project's id
   * @param fileName the name of the feature zip archive file
   * @return true, if archive is cached, otherwise return false.
   */
  private boolean isFeatureZipCached(final long projectId, final String fileName) {
    // Builds the path with a plain File rather than fileInDirectory; getFeature has already
    // checked the same name with fileInDirectory before calling this.
    final File featuresDirectory = getFeaturesDirectory(projectId);
    final File targetZip = new File(featuresDirectory, fileName);
    return targetZip.exists() && targetZip.isFile();
  }

  /**
   * Builds a handler over the storage's file system, identified by the SYMBOLIC_HOSTNAME server
   * property and this server's discovery information, with -1 as the user id.
   */
  private FeatureStorageHandler createStorageHandler(final FeatureStorage<? extends SubConfigHandler.Configuration> storage) {
    final FileSystem<? extends FileHandle> fileSystem = storage.getFileSystem();
    final ServerManager serverManager = getManager(ServerManager.class);
    final String symbolicHostName = serverManager.getProperty("SYMBOLIC_HOSTNAME");
    final DiscoveryManager discoveryManager = getManager(DiscoveryManager.class);
    final FeatureStorageHandler handler = FeatureStorageHandler.create(symbolicHostName, -1, discoveryManager.getOwnServerInformation(), fileSystem);
    return handler;
  }

  /**
   * Collects the current parameter record of every feature in the project by iterating all
   * FEATURE_PARAMETERS contents through a FeatureParametersListener.
   */
  public List<FeatureParameters> listFeatureParameters(final long projectId) {
    final List<FeatureParameters> parameters = new ArrayList<>();
    final ServerRepositoryManager repositoryManager = getManager(ServerRepositoryManager.class);

    final FeatureParametersListener listener = new FeatureParametersListener(parameters,
        new UnaryFunction<FeatureParameters, FeatureParameters>() {
          @Override
          public FeatureParameters invoke(final FeatureParameters parameter) {
            // Each collected record goes through the gid check, so listing can write gid revisions
            // for old records.
            return testAndSetMissingGid(projectId, parameter);
          }
        },
        new UnaryFunction<Revision, Long>() {
          @Override
          public Revision invoke(final Long revisionId) {
            // Revision loading is wrapped because the listener callback cannot throw IOException:
            // IO failures become IOError, and an IllegalArgumentException from getRevision yields
            // null instead of a revision.
            try {
              return repositoryManager.getRevision(projectId, revisionId.longValue());
            } catch (IOException e) {
              throw new IOError(e);
            } catch (IllegalArgumentException e) {
              return null;
            }
          }
        });

    try {
      repositoryManager.iterateFileContents(projectId, 1, Types.FEATURE_PARAMETERS, listener);
      // finish must follow the iteration, because the listener only adds a record when the type
      // changes and the last type would otherwise be lost.
      listener.finish();
      return parameters;
    } catch (final IOException e) {
      throw new DataAccessException("couldn't load feature params data for project '" + projectId + '\'', e);
    }
  }

  /**
   * Resolves a storage by identifier from the configuration directory of the content transport
   * storage project app and returns null when no sub-instance has that identifier.
   */
  private FeatureStorage<? extends SubConfigHandler.Configuration> getFeatureStorage(final FeatureStorageIdentifier ident, final long projectId) {
    if (ident == null) {
      throw new NullPointerException("Expected not null FeatureStorageIdentifier");
    }
    final ProjectAppManager manager = getManager(ProjectAppManager.class);
    final ProjectAppDTO projectAppDto = manager.getProjectAppDto("System", "Content Transport Storage", projectId);
    if (projectAppDto == null) {
      // A missing project app is only logged here; the configuration directory is still read
      // afterwards.
      Logging.logWarning("content transport project app not found 'System#Content Transport Storage'", LOGGER);
    }
    final FileSystem<?> confDir = manager.getConfDir("System", "Content Transport Storage", projectId);
    final SubConfigHandler subConfigHandler = new SubConfigHandler((FileSystem<? extends FileHandle>) confDir, getHost().getClassLoader());
    return subConfigHandler.getSubInstance(FeatureStorage.class, ident.getIdentifier());
  }

  /**
   * Get list of available feature storages.
   * <p/>
   * This list can be created via the content transport project app.
   *
   * @return the list of available feature storages
   */
  public List<FeatureStorageIdentifier> getFeatureStorages(final long projectId) {
    // Turns each sub-configuration of the project app into an identifier made of its name, type
    // and display name; the list is empty when the app is missing.
    final List<SubConfigHandler.SubConfigurationDTO<?>> featureStorageConfigs = getFeatureStorageConfigs(projectId);
    final List<FeatureStorageIdentifier> idents = new ArrayList<>();
    for (final SubConfigHandler.SubConfigurationDTO<?> featureStorageConfig : featureStorageConfigs) {
      idents.add(new FeatureStorageIdentifier(featureStorageConfig.getName(), featureStorageConfig.getType(), featureStorageConfig.getDisplayName()));
    }
    return idents;
  }

  private List<SubConfigHandler.SubConfigurationDTO<?>> getFeatureStorageConfigs(final long projectId) {
    final ProjectAppManager manager = getManager(ProjectAppManager.class);
    final ProjectAppDTO projectAppDto = manager.getProjectAppDto("System", "Content Transport Storage", projectId);
    if (projectAppDto == null) {
      Logging.logWarning("content transport project app not found 'System#Content Transport Storage'", LOGGER);
      return Collections.emptyList();
    }
    final FileSystem<?> confDir = manager.getConfDir("System", "Content Transport Storage", projectId);
    final SubConfigHandler subConfigHandler = new SubConfigHandler((FileSystem<? extends FileHandle>) confDir, getClass().getClassLoader());
    return subConfigHandler.getSubConfigurations();
  }


  /**
   * A new SimpleDateFormat per call avoids sharing a formatter that is not thread-safe. Example:
   * name "News" gives "feature_News_yyyyMMdd_HHmmss.zip", with the date and time digits in the
   * JVM's default time zone.
   */
  private static String createFeatureFileName(final String updateName, final long creationTime) {
    final SimpleDateFormat sdf = new SimpleDateFormat(FEATURE_FILE_TIME);
    return FEATURE_FILE_NAME + updateName + sdf.format(new Date(creationTime)) + FEATURE_FILE_EXTENSION;
  }

  /**
   * The FeatureFile size is the current length of the file on disk.
   */
  private static FeatureFile file2FeatureFile(final File file) {
    final String name = file.getName();
    return filename2FeatureFile(file.length(), name);
  }

  /**
   * Splits a name by fixed lengths: "feature_News_yyyyMMdd_HHmmss.zip" loses the 8-character
   * prefix and the 4-character extension, leaving "News_yyyyMMdd_HHmmss". The last 16 characters
   * are the time and "News" is the feature name.
   */
  private static FeatureFile filename2FeatureFile(final long length, final String filename) {
    final SimpleDateFormat sdf = new SimpleDateFormat(FEATURE_FILE_TIME);
    String name = filename.substring(FEATURE_FILE_NAME.length());
    name = name.substring(0, name.length() - FEATURE_FILE_EXTENSION.length());
    // This works because the pattern and its formatted output have the same length, 16 characters,
    // for four-digit years.
    final String time = name.substring(name.length() - FEATURE_FILE_TIME.length());
    final String featureName = name.substring(0, name.length() - FEATURE_FILE_TIME.length());
    try {
      final long date = sdf.parse(time).getTime();
      return new FeatureFileImpl(featureName, length, date);
    } catch (final ParseException e) {
      Logging.logError("error parsing feature file filename of file '" + filename + "' - " + e, e, LOGGER);
      return null;
    }
  }

  /**
   * Inverse of filename2FeatureFile: rebuilds the exact archive name from feature name and
   * creation time, so a creation time that is not whole seconds can still produce the name, since
   * the milliseconds are dropped when formatting.
   */
  File featureFile2File(final long projectId, final FeatureFile featureFile) {
    final SimpleDateFormat sdf = new SimpleDateFormat(FEATURE_FILE_TIME);
    final File dir = getFeaturesDirectory(projectId);
    return fileInDirectory(dir, FEATURE_FILE_NAME + featureFile.getFeatureName() + sdf.format(new Date(featureFile.getCreationTime()))
        + FEATURE_FILE_EXTENSION);
  }

  /**
   * Rejects any name whose canonical path is not below the directory, such as one containing
   * "../". The separator is appended before the prefix test so that a sibling such as "features2"
   * does not count as inside "features".
   */
  private static File fileInDirectory(final File dir, final String fileName) {
    final File file = new File(dir, fileName);
    try {
      final String basePath = dir.getCanonicalPath();
      final String filePath = file.getCanonicalPath();
      if (!filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
        throw new IllegalArgumentException("Invalid feature file name: " + fileName);
      }
    } catch (final IOException e) {
      throw new IllegalArgumentException("Invalid feature file name: " + fileName, e);
    }
    return file;
  }

  /**
   * The user id -1 stands for system writes, such as gid repairs, and is recorded as editor
   * "SYSTEM" without a user lookup.
   */
  private String getEditorInfo(final long userId) {
    return userId == -1 ? "SYSTEM" : AccessImplUtil.getEditorInfoForRevision(getManager(UserManager.class).getUserByID(userId));
  }

  /**
   * Reads the parameters stored inside an archive. A project object is needed for that, so a
   * connection with a dummy session for the project is opened and always disconnected in finally,
   * together with closing the ZIP.
   */
  private FeatureParameters getFeatureParameters(final long projectId, final File file) throws IOException {
    final SessionManager sessionManager = getManager(SessionManager.class);
    final ProjectDTO dto = getManager(ProjectManager.class).getProject(projectId);
    // An unknown project is rejected before any connection or file is opened.
    if (dto == null) {
      throw new IllegalArgumentException("Project with id " + projectId + " not found!");
    }
    ServerConnection connection = null;
    ZipFile exportFile = null;
    try {
      connection = new ServerConnectionImpl(getHost(), sessionManager.getDummySession(dto, "FeatureManager"), true);
      final Project project = connection.getService(AdminService.class).getProjectStorage().getProject(projectId);
      exportFile = new ZipFile(file);
      final FeatureParameters featureParameters = FeatureUtil.getFeatureParameters(project, exportFile);
      // A record read from an archive without a gid also gets one assigned and stored in the
      // repository.
      return testAndSetMissingGid(projectId, featureParameters);
    } finally {
      IoUtil.safeClose(exportFile);
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Resolves the storage and creates a handler with the caller's user id and the extra true flag,
   * so problems with the storage's file system surface as exceptions of that call; an unknown
   * identifier is an IllegalArgumentException.
   */
  public void testFeatureStorage(FeatureStorageIdentifier storageIdentifier, long projectId, long callerUserId) {
    FeatureStorage<? extends SubConfigHandler.Configuration> storage = getFeatureStorage(storageIdentifier, projectId);
    if (storage != null) {
      FileSystem<? extends FileHandle> fileSystem = storage.getFileSystem();
      final ServerManager serverManager = getManager(ServerManager.class);
      final DiscoveryManager discoveryManager = getManager(DiscoveryManager.class);
      final String symbolicHostName = serverManager.getProperty("SYMBOLIC_HOSTNAME");
      FeatureStorageHandler.create(symbolicHostName, callerUserId, discoveryManager.getOwnServerInformation(), fileSystem, true);
    } else {
      throw new IllegalArgumentException("No FeatureStorage found for projectId=" + projectId + ", FeatureStorageIdentifier=" + storageIdentifier);
    }
  }

  /**
   * Accepts names with the "feature_" prefix and ".zip" extension; renamed old versions and other
   * files fail this test.
   */
  private static class FeatureFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
      final String name = file.getName();
      return name.startsWith(FEATURE_FILE_NAME) && name.endsWith(FEATURE_FILE_EXTENSION);
    }
  }

  /**
   * Special feature file stream to delete file after InputStream was fully read.
   */
  private static final class FeatureFileStream extends InputStream {

    /**
     * The file, the delete flag and the open stream are kept together so that reaching the end can
     * close the stream and remove the file in one step.
     */
    private final File _file;
    private final boolean _deleteFile;
    private FileInputStream _fileStream;

    private FeatureFileStream(final File file, final boolean deleteFile) throws FileNotFoundException {
      _file = file;
      _deleteFile = deleteFile;
      _fileStream = new FileInputStream(_file);
    }

    @Override
    public int read() throws IOException {
      // After close the inner stream is null, so later reads return -1 instead of failing.
      if (_fileStream != null) {
        final int i = _fileStream.read();
        // End of data closes the stream at once, which triggers deletion when requested, without
        // waiting for the caller to call close.
        if (i == -1) {
          close();
        }
        return i;
      }
      return -1;
    }

    @Override
    public int read(final byte[] bytes) throws IOException {
      if (_fileStream != null) {
        final int i = _fileStream.read(bytes);
        if (i == -1) {
          close();
        }
        return i;
      }
      return -1;
    }

    @Override
    public int read(final byte[] bytes, final int offset, final int length) throws IOException {
      if (_fileStream != null) {
        final int count = _fileStream.read(bytes, offset, length);
        if (count == -1) {
          close();
        }
        return count;
      }
      return -1;
    }

    @Override
    public int available() throws IOException {
      if (_fileStream != null) {
        return _fileStream.available();
      }
      return 0;
    }

    /**
     * Can run more than once: the stream is nulled after closing, and the delete step checks that
     * the file still exists.
     */
    @Override
    public void close() {
      IoUtil.safeClose(_fileStream);
      _fileStream = null;
      if (_deleteFile && _file.exists()) {
        // A failed delete is deferred to JVM exit, so a file still open elsewhere does not cause
        // an error here.
        if (!_file.delete()) {
          _file.deleteOnExit();
        }
      }
    }
  }

  /**
   * Collects one record per FEATURE_PARAMETERS file from a content iteration by keeping the last
   * content seen in each consecutive run of equal types. Contents of one type must therefore
   * arrive consecutively, or that type would be added more than once.
   */
  private static class FeatureParametersListener implements FileContentListener {
    private final List<FeatureParameters> _parameters;
    private final UnaryFunction<FeatureParameters, FeatureParameters> _testMissingGidProcedure;
    private final UnaryFunction<Revision, Long> _revisionLoader;

    /**
     * Holds the pending content of the current type until the type changes or finish is called.
     */
    private FileContent _lastContent;
    private Type _lastType;
    private de.galbevo.storage.File _lastFile;

    FeatureParametersListener(final List<FeatureParameters> parameters,
                              final UnaryFunction<FeatureParameters, FeatureParameters> testMissingGidProcedure,
                              final UnaryFunction<Revision, Long> revisionLoader) {
      _parameters = parameters;
      _testMissingGidProcedure = testMissingGidProcedure;
      _revisionLoader = revisionLoader;
      _lastContent = null;
      _lastType = null;
    }

    /**
     * Returning true continues the iteration; a new type first flushes the pending content of the
     * previous one.
     */
    public boolean nextFileContent(final FileContent content) {
      final Type type = content.getFile().getType();
      if (!type.equals(_lastType)) {
        addLastContent();
      }
      _lastContent = content;
      _lastType = type;
      _lastFile = content.getFile();
      return true;
    }

    public void finish() {
      addLastContent();
    }

    private void addLastContent() {
      // Empty content is the removal marker written by removeFeatureParameters, so removed
      // features are left out of the list.
      if (_lastContent != null && _lastContent.getLength() > 0) {
        final FeatureParameters featureParameters = new FeatureParameters(_lastContent.getInputStream());
        // The revision is loaded by the id stored in the record, while the editor and the change
        // time come from the revision of the stored file itself.
        featureParameters.initRevision(_revisionLoader.invoke(featureParameters.getRevisionId()));
        featureParameters.setLastEditor(_lastFile.getRevision().getEditor());
        featureParameters.setLastChangeTime(_lastFile.getRevision().getCommitOrCreationTime());
        _parameters.add(_testMissingGidProcedure.invoke(featureParameters));
      }
    }
  }

}

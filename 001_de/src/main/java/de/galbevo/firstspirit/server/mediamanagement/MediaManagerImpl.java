/*
 * Server-side manager for media in projects. It serves preview images, picture streams and picture
 * metadata, takes picture and file uploads, and reads image write parameters from project custom
 * properties. startManager creates a statistics counter and a low-priority ImageIO queue,
 * registers a JMX bean, and hands the queue and counter to each ProjectMediaCache. getMediaCache
 * creates those per-project caches lazily, so they should be created only after startManager has
 * run. Upload calls check the node lock first. When the revision id is -1 they create a revision
 * and commit it after writing. They pipe the input through module upload filters into a repository
 * file, which is deleted if writing fails. Cache calls report background failures as
 * ExecutionException, which the public methods unwrap into IOException, runtime exceptions or
 * errors.
 */
package de.galbevo.firstspirit.server.mediamanagement;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.IOBuffer;
import de.galbevo.common.InterruptedError;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.common.ServerCallCompression.Compression;
import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.imaging.UnsupportedImageTypeException;
import de.galbevo.common.io.Crc32InputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.ConcurrentSoftCache;
import de.galbevo.common.util.Counter;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.ExtendedServerHandler;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.MediaManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.ServiceManager;
import de.galbevo.firstspirit.module.SetServiceLocatorCallback;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.LockManager;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeTypeImpl;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeUtilFacade;
import de.galbevo.firstspirit.server.module.ServerModuleManager;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.projectmanagement.ResolutionDTO;
import de.galbevo.firstspirit.server.statistic.ServerStatisticLogger;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.management.ObjectName;

public class MediaManagerImpl extends AbstractManager implements MediaManager {
  private static final Class<?> LOGGER = MediaManagerImpl.class;

  /**
   * Per-project caches keyed by project id. Entries can be dropped and are rebuilt on demand by
   * getMediaCache.
   */
  private final Cache<Long, ProjectMediaCache> _mediaCaches = new ConcurrentSoftCache<Long, ProjectMediaCache>();

  /**
   * Both fields hold null until startManager runs, and getMediaCache passes their current values
   * into each new ProjectMediaCache.
   */
  private Counter _imagesScaled;
  private ExecutionManager.Queue _imageioQueue;

  @Override
  public String getName() {
    return "MediaManager";
  }

  @Override
  public void startManager() {
    // The Manager bean reads this counter through getImagesScaled.
    _imagesScaled = getServerStatisticLogger().createCounter();
    _imageioQueue = getExecutionManager().createQueue("MediaManager", ExecutionManager.Queue.LOW);

    // A failed JMX registration is only logged, so the manager still starts.
    try {
      final ObjectName name = new ObjectName(JMX_NAME);
      // registriere Dokumentation fuer MBean 
      final Manager mbean = new Manager();
      getMBeanServer().registerMBean(new DocumentedMBean(mbean, ManagerMBean.class), name);
    } catch (Exception e) {
      Logging.logError("couldn't register mbean!", e, LOGGER);
    }

    super.startManager();
  }

  @Override
  public void stopManager() {
    // The queue is shut down immediately, abandoning queued ImageIO work.
    getExecutionManager().destroyQueue(_imageioQueue, ExecutionManager.Shutdown.SHUTDOWN_NOW);
    try {
      final ObjectName name = new ObjectName(JMX_NAME);
      getMBeanServer().unregisterMBean(name);
    } catch (Exception e) {
      Logging.logError("couldn't unregister mbean!", e, LOGGER);
    }

    getServerStatisticLogger().removeCounter(_imagesScaled);
    _imagesScaled = null;

    super.stopManager();
  }

  @Override
  public Class<?> getManagerInterface() {
    return MediaManager.class;
  }

  @Override
  public Class<ExtendedClientHandler> getClientHandler() {
    return ExtendedClientHandler.class;
  }

  @Override
  protected ManagerCallHandler _getServerHandler() {
    return new ExtendedServerHandler(getHost(), this);
  } 

  @ServerCallCompression(
    parameters = Compression.CONNECTION, result = Compression.NONE
  )
  public byte[] getPreviewImage(long projectId, long mediaId, boolean typeFile, Revision rev, String lang, String ext)
      throws IOException {
    try {
      return getMediaCache(projectId).getPreviewImage(mediaId, typeFile, rev, lang, ext);
    } catch (InterruptedException e) {
      throw new InterruptedError("ImageIO interrupted - " + e, e);
    } catch (ExecutionException e) {
      final Throwable cause = e.getCause();
      if (cause instanceof IOException) {
        throw (IOException) cause;
      }
      throw new IOException("ImageIO error - " + e, cause); 
    }
  }

  @IOBuffer(size = 768 * 1024)
  @ServerCallCompression(
    parameters = Compression.CONNECTION, result = Compression.NONE
  )
  public InputStream getPictureStream(final long projectId, final long id, final Revision rev, final String lang, final ResolutionDTO res,
      final String ext, final String mimeType)
      throws IOException {
    try {
      return getMediaCache(projectId).getPictureInputStream(id, rev, lang, res, ext, mimeType);
    } catch (InterruptedException e) {
      throw new InterruptedError("ImageIO interrupted - " + e, e);
    } catch (ExecutionException e) {
      throw handle(e.getCause());
    }
  }

  public MediaMetaData getPictureMetaData(final long projectId, final long id, final Revision rev, final String lang,
      final ResolutionDTO res, final String ext, final MimeType mimeType)
      throws IOException {
    try {
      final MediaCacheEntry entry =
        getMediaCache(projectId).getMediaCacheEntry(id, rev, lang, res, ext,
                          mimeType != null ? mimeType.toString() : "");
      // A MIME type object is built only when the entry has a non-empty MIME type; otherwise the
      // metadata carries null.
      final MimeTypeImpl type =
                (entry.getMimeType() != null && !"".equals(entry.getMimeType()))
        ? new MimeTypeImpl(entry.getMimeType(), entry.getExtension()) : null;

      return new MediaMetaData(entry.getHeight(), entry.getWidth(), entry.getSize(),
                               entry.getExtension(), rev,
                               entry.getCrc(), type, null);
    } catch (InterruptedException e) {
      throw new InterruptedError("ImageIO interrupted - " + e, e);
    } catch (ExecutionException e) {
      throw handle(e.getCause());
    }
  }

  @IOBuffer(size = 768 * 1024)
  @ServerCallCompression(
    parameters = Compression.NONE, result = Compression.CONNECTION
  )
  public MediaMetaData uploadPicture(final long projectId, final long nodeId, final String lang,
      final String resolution,
      final long length, final InputStream in, final MimeType mimeType, Revision revision, long sessionId)
      throws IOException {
    if (mimeType == null) {
      throw new UnsupportedImageTypeException("Unknown image mime-type", null, length);
    }
    if (length < 1) {
      throw new UnsupportedImageTypeException("Empty image data", mimeType.toString(), length);
    }
    final Collection<String> pictureExtensions = ImageUtil.getPictureExtensions();
    final String mimeExtension = MimeUtilFacade.getExtensionForMimeType(mimeType);
    if (!pictureExtensions.contains(mimeExtension)) {
      throw new UnsupportedImageTypeException("Unsupported image mime-type '" + mimeType.toString() + '\'', mimeType.toString(), length);
    }

    final LockManager lockManager = getManager(LockManager.class);
    // The lock is checked before any revision or file is created.
    lockManager.checkLock(projectId, nodeId, sessionId);

    final RepositoryManager repositoryManager = getManager(RepositoryManager.class);

    final Revision realRevision;
    final boolean commitRevision;
    // Id -1 means the caller has no revision. One is created here and committed after the content
    // is written. A caller-supplied revision is used as is and left uncommitted.
    if (revision.getId() == -1) {
      realRevision = repositoryManager.createRevision(projectId, AccessImplUtil.getEditorInfo(revision.getEditor(), revision.getEditorId()),
                                                      revision.getComment());
      commitRevision = true;
    } else {
      realRevision = revision;
      commitRevision = false;
    }

    final Type type = Types.createMediaStorePictureType(resolution, lang);
    File file = repositoryManager.getCreateFile(projectId, realRevision.getId(), type, nodeId);
    // Stream chain: upload filters, then CRC, then a fixed-length limit. The CRC is therefore
    // computed over the filtered bytes.
    final InputStream filteredStream = getFilteredStream(in, mimeType.getExtension());
    final Crc32InputStream crcIS = new Crc32InputStream(filteredStream);
    final FixedLengthInputStream stream = new FixedLengthInputStream(length, crcIS);
    try {
      repositoryManager.setContent(projectId, file, length, stream);
    } catch (IOException | RuntimeException e) {
      saveDeleteFile(repositoryManager, projectId, file);
      throw e;
    } finally {
      IoUtil.safeClose(stream);
    }
    // The CRC is read only after setContent has consumed the stream.
    final long crc32 = crcIS.getCrc32();
    if (commitRevision) {
      repositoryManager.commitRevision(projectId, realRevision.getId());
    }

    try {
      // Decoding runs on the ImageIO queue. get() blocks until the image is loaded.
      BufferedImage image = getExecutionManager()
              .execute(new BufferedImageCallable(repositoryManager, projectId, file, nodeId), "MediaManager", _imageioQueue).get();
      // An undecodable image still counts as uploaded. An empty preview is recorded, and the
      // metadata reports -1 for height, width and size but keeps the CRC and MIME type.
      if (image == null) {
        Logging.logError("Error loading image, project " + projectId + ", node " + nodeId, LOGGER);
        getMediaCache(projectId).createEmptyPreviewImage(nodeId, realRevision, lang);
        return new MediaMetaData(-1, -1, -1, mimeType.getExtension(),
                                 realRevision, crc32, mimeType, null);
      }
      final int height = image.getHeight();
      final int width = image.getWidth();
      // The preview is generated asynchronously on the default queue, so this method returns
      // without waiting for it. Preview errors are only logged at debug level. The image is
      // flushed when the task ends, which is safe because height and width were already read.
      getExecutionManager().execute(() -> {
                try {
                  getMediaCache(projectId).createPreviewImage(
                                             nodeId, realRevision, lang, mimeType.getExtension(), image);
                } catch (InterruptedException e1) {
                  throw new InterruptedError("ImageIO interrupted - " + e1, e1);
                } catch (ExecutionException | IOException | IllegalArgumentException e1) {
                  Logging.logDebug("Couldn't calculate preview image - " + e1, e1, LOGGER);
                } finally {
                  image.flush();
                }
              },
              "MediaManager", ExecutionManager.Queue.DEFAULT);
      return new MediaMetaData(height, width, length, mimeType.getExtension(),
                               realRevision, crc32, mimeType, null);
    } catch (InterruptedException e) {
      throw new IllegalStateException("ImageIO interrupted - " + e, e);
    } catch (ExecutionException e) {
      throw handle(e.getCause());
    }
  }

  @IOBuffer(size = 768 * 1024)
  @ServerCallCompression(
    parameters = Compression.NONE, result = Compression.CONNECTION
  )
  public long uploadFile(long projectId, long nodeId, String lang, long length, InputStream in,
      MimeType mimeType, Revision revision,
      long sessionId) throws IOException {
    final LockManager lockManager = getManager(LockManager.class);
    lockManager.checkLock(projectId, nodeId, sessionId);

    final RepositoryManager repositoryManager = getManager(RepositoryManager.class);

    final boolean commitRevision;
    if (revision.getId() == -1) {
      revision = repositoryManager.createRevision(projectId, AccessImplUtil.getEditorInfo(revision.getEditor(), revision.getEditorId()),
                                                  revision.getComment());
      commitRevision = true;
    } else {
      commitRevision = false;
    }

    final Type type;
    // With a language, the file type is a variant of MEDIA_STORE_FILE keyed by the language's
    // hashCode; without one, the base type is used.
    if (lang != null) {
      type = Type.createType(Types.MEDIA_STORE_FILE, lang.hashCode());
    } else {
      type = Types.MEDIA_STORE_FILE;
    }
    final File file = repositoryManager.getCreateFile(projectId, revision.getId(), type, nodeId);
    final InputStream filteredStream = getFilteredStream(in, mimeType.getExtension());
    final FixedLengthInputStream stream = new FixedLengthInputStream(length, filteredStream);
    try {
      repositoryManager.setContent(projectId, file, length, stream);
    } catch (IOException | RuntimeException e) {
      saveDeleteFile(repositoryManager, projectId, file);
      throw e;
    } finally {
      IoUtil.safeClose(stream);
    }

    if (commitRevision) {
      repositoryManager.commitRevision(projectId, revision.getId());
    }

    return revision.getId();
  }

  @IOBuffer(size = 768 * 1024)
  @ServerCallCompression(
    parameters = Compression.NONE, result = Compression.CONNECTION
  )
  public void setPreviewImage(long projectId, long nodeId, String lang, byte[] imageBytes,
      Revision revision, long sessionId) throws IOException {
    final LockManager lockManager = getManager(LockManager.class);
    lockManager.checkLock(projectId, nodeId, sessionId);

    try {
      getMediaCache(projectId).setPreviewImage(nodeId, revision, lang, imageBytes);
    } catch (InterruptedException e) {
      throw new InterruptedError("ImageIO interrupted - " + e, e);
    } catch (ExecutionException e) {
      final Throwable cause = e.getCause();
      if (cause instanceof IOException) {
        throw (IOException) cause;
      }
      throw new IOException("ImageIO error - " + e, cause); 
    }
  }

  @Override
  public Map<String, String> getImageWriteParams(long projectId, Revision revision, String key)
      throws IOException {
    final RepositoryManager repositoryManager = getManager(RepositoryManager.class);

    final Map<String,String> params = new java.util.LinkedHashMap<String, String>();

    if (revision == null) {
      revision = repositoryManager.getLatestRevision(projectId);
    }

    final String s = repositoryManager.getNearestContentString(projectId, revision.getId(),
        Type.createType(Types.PROJECT_CUSTOM_PROPERTIES, "ImageWriteParam"), 1);
    if (s != null && !s.isEmpty()) {
      final Map<String, String> customProperties = parseCustomProperties(s);
      customProperties.entrySet().stream().filter(entry -> entry.getKey().startsWith("default."))
              .forEach(entry -> params.put(entry.getKey().substring(8), entry.getValue()));
      customProperties.entrySet().stream().filter(entry -> entry.getKey().startsWith(key))
              .forEach(entry -> params.put(entry.getKey().substring(key.length()), entry.getValue()));
    }

    return params;
  }

  /**
   * Wraps the stream in every UploadFilter class published by modules. Each new filter reads from
   * the previous result, so the first class listed sits closest to the raw input. A class that
   * cannot be instantiated is logged and skipped. Each filter must also implement
   * SetServiceLocatorCallback, or the cast throws ClassCastException. With no filter classes, the
   * input is returned unchanged.
   */
  protected InputStream getFilteredStream(InputStream in, String ext) throws IOException {
    final ServerModuleManager moduleManager = getManager(ServerModuleManager.class);
    Collection<Class<? extends UploadFilter>> filterClasses =
        moduleManager.getPublicClasses(UploadFilter.class);

    if (filterClasses.isEmpty()) {
      return in;
    }

    InputStream filteredStream = in;
    for (Class<? extends UploadFilter> filterClass : filterClasses) {
      try {
        UploadFilter filter = filterClass.newInstance();
        ((SetServiceLocatorCallback) filter)
            .setServiceLocator(getManager(ServiceManager.class).getServiceLocator());
        filter.initUploadFilter(filteredStream, ext);
        filteredStream = new UploadFilterInputStream(filter);
      } catch (IllegalAccessException | InstantiationException e) {
        Logging.logError("failure creating filter '" + filterClass.getName() + "' - " + e, e, LOGGER);
      }
    }

    return filteredStream;
  }

  private ExecutionManager getExecutionManager() {
    return getHost().getManager(ExecutionManager.class);
  }

  private ServerStatisticLogger getServerStatisticLogger() {
    return getHost().getManager(ServerStatisticLogger.class);
  }

  /**
   * Uses the cached instance when present. Otherwise it builds a cache and returns the value from
   * setIfAbsent, not necessarily the instance it just built. An unknown project id throws
   * IllegalArgumentException from getProject before anything is cached.
   */
  final ProjectMediaCache getMediaCache(long projectId) {
    final ProjectMediaCache result = _mediaCaches.get(projectId);
    return result != null
        ? result : _mediaCaches.setIfAbsent(projectId,
            new ProjectMediaCache(getHost(), getProject(projectId), _imageioQueue, _imagesScaled));
  }

  private ProjectDTO getProject(long projectId) {
    ProjectManager manager =
        (ProjectManager) getHost().getManager("ProjectManager");
    ProjectDTO project = manager.getProject(projectId);
    if (project == null) {
      throw new IllegalArgumentException("invalid project id " + projectId);
    }
    return project;
  }

  /**
   * Cleanup after a failed write. Delete errors are swallowed so the caller's original exception
   * is the one that propagates.
   */
  private static void saveDeleteFile(RepositoryManager repositoryManager, long projectId, File file) {
    if (file != null) {
      try {
        repositoryManager.deleteFile(projectId, file);
      } catch (IOException | RuntimeException e) {
        // ignore
      }
    }
  }

  /**
   * Callers write "throw handle(cause)". An IOException is returned to be thrown. RuntimeException
   * and Error are thrown directly from here. Any other throwable is wrapped in a new IOException.
   */
  private static IOException handle(Throwable t) {
    if (t instanceof IOException) {
      return (IOException) t;
    }
    if (t instanceof RuntimeException) {
      throw (RuntimeException) t;
    }
    if (t instanceof Error) {
      throw (Error) t;
    }
    return new IOException("ImageIO error - " + t, t);
  }

  /**
   * Each line is split at its first '=', so "a=b=c" gives key "a" and value "b=c". Lines without
   * '=' are skipped. For a duplicate key the last value wins while the map keeps first-insertion
   * order.
   */
  private static Map<String, String> parseCustomProperties(String content) throws IOException {
    final Map<String,String> properties = new java.util.LinkedHashMap<String, String>();
    final BufferedReader reader = new BufferedReader(new StringReader(content));
    while (true) {
      final String line = reader.readLine();
      if (line == null) {
        break;
      }
      int i = line.indexOf('=');
      if (i != -1) {
        final String key = line.substring(0, i);
        final String value = line.substring(i + 1);
        properties.put(key, value);
      }
    }
    return properties;
  }

  /**
   * Loads stored content and decodes it into a BufferedImage on the ImageIO queue. The caller
   * treats a null result as an undecodable image.
   */
  private static class BufferedImageCallable implements Callable<BufferedImage> {

    private final RepositoryManager _repositoryManager;
    private final long _projectId;
    private final File _file;
    private final long _nodeId;

    private BufferedImageCallable(RepositoryManager repositoryManager, long projectId, File file, long nodeId) {
      _repositoryManager = repositoryManager;
      _projectId = projectId;
      _file = file;
      _nodeId = nodeId;
    }

    @Override
    public BufferedImage call() throws Exception {
      return ImageUtil.loadImageFromByteArray(_repositoryManager.getContent(_projectId,
                                              _file.getRevisionId(), _file.getType(), _nodeId));
    }
  }

  /**
   * The JMX object name under which startManager registers the bean and stopManager unregisters
   * it.
   */
  private static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=MediaManager";

  public interface ManagerMBean {
    @ApiDoc(
    comment =
        "Average number of scaled images during the last minute",
    since = "4.0"
    )
    int getImagesScaled();
  }

  /**
   * Inner class, so the bean reads the counter of its enclosing manager instance.
   */
  public class Manager implements ManagerMBean {

    public Manager() {
    }

    @Override
    public int getImagesScaled() {
      return _imagesScaled.get();
    }
  }
}

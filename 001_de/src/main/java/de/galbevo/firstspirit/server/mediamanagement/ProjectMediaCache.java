/*
 * Produces and stores derived images for one project in the repository: previews bounded to 100
 * pixels and rescaled copies for the project's non-original resolutions, both built from the
 * stored picture of the original resolution. The entry points first read the repository. When
 * nothing usable is stored, they hand the work to the ExecutionManager on the shared image queue
 * and block on the returned future. The queued workers take a lock keyed by revision, type and id,
 * and the cache-entry and non-forced preview workers check the repository again under it, so a
 * request that waited on the lock reuses what the first one stored instead of scaling again.
 * Nothing is written while the repository is read-only, but the computed bytes are still returned.
 */
package de.galbevo.firstspirit.server.mediamanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.ConcurrentWeakCache;
import de.galbevo.common.util.Counter;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.MediaManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeUtilFacade;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.projectmanagement.ResolutionDTO;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.CRC32;

/**
 * This class scales original pictures to the schemes resolutions and stores
 * them into the repository.
 *
 */
public final class ProjectMediaCache {

  public static final int PREVIEW = 0;
  public static final int RESOLUTION = 0;

  /**
   * Bounding box for previews: getThumbnailBytes shrinks any image whose height or width exceeds
   * it, using a literal 100 as the target side, which matches both values.
   */
  static final int PREVIEW_WIDTH = 100;
  static final int PREVIEW_HEIGHT = 100;

  private static final Class<?> LOGGER = ProjectMediaCache.class;

  /**
   * Written as the preview content when an image cannot be decoded. The preview file then exists,
   * so later non-forced preview generation returns the stored content instead of decoding the
   * picture again.
   */
  private static final byte[] CORRUPT_IMAGE_MARKER = new byte[0];

  private final ProjectDTO _projectDTO;
  /**
   * Passed to every ExecutionManager.execute call, so all scaling for this project runs as tasks
   * on this queue while the calling thread waits on get().
   */
  private final ExecutionManager.Queue _queue;
  /**
   * Incremented once per image that is actually scaled: each downscaled preview and each newly
   * built cache entry. Previews that are only re-encoded at their own size are not counted.
   */
  private final Counter _previewsCalculated;
  private final long _projectId;
  /**
   * Source of the repository, execution and media managers, which are looked up again on every use
   * instead of being held in fields.
   */
  private final ManagerHost _host;
  /**
   * Filled lazily by getOriginalResolution from the project's resolution list.
   */
  private ResolutionDTO _originalResolution;
  /**
   * Locks keyed by 'revision.hashCode() ^ type.hashCode() ^ id', kept in a weak cache
   * so that locks no longer in use can be collected.
   */
  private final Cache<Integer, Lock> _locks;

  /**
   * Each instance starts with its own empty lock cache, so its locks serialize work only within
   * this project's cache.
   */
  ProjectMediaCache( final ManagerHost host, final ProjectDTO project, final ExecutionManager.Queue imageioQueue, final Counter previewsCalculated ) {
    _host = host;
    _projectDTO = project;
    _queue = imageioQueue;
    _previewsCalculated = previewsCalculated;

    _projectId = project.getID();
    _locks = new ConcurrentWeakCache<>();
  }

  /**
   * Builds or loads the cache entry for the resolution and then opens its stream through the
   * repository manager. An original resolution is rejected by getMediaCacheEntry with
   * IllegalArgumentException.
   */
  InputStream getPictureInputStream( final long id, final Revision revision, final String languageAbbreviation,
                                     final ResolutionDTO resolution, final String extension, final String mimeType )
      throws IOException, ExecutionException, InterruptedException {
    final MediaCacheEntry cacheEntry = getMediaCacheEntry( id, revision, languageAbbreviation, resolution, extension, mimeType );
    return cacheEntry.getInputStream( _projectId, getRepositoryManager() );
  }

  private RepositoryManager getRepositoryManager() {
    return _host.getManager( RepositoryManager.class );
  }

  private ExecutionManager getExecutionManager() {
    return _host.getManager( ExecutionManager.class );
  }

  private MediaManager getMediaManager() {
    return _host.getManager( MediaManager.class );
  }

  /**
   * Scans the project's resolutions once, keeps the first one marked original, and reuses it on
   * later calls. If the project has no original resolution, every call throws
   * IllegalStateException, so getPreviewImage and getMediaCacheEntry fail before they read the
   * repository.
   */
  private ResolutionDTO getOriginalResolution() {
    if( _originalResolution == null ) {
      final List<ResolutionDTO> resolutions = _projectDTO.getResolutions();
      for( final ResolutionDTO resolution : resolutions ) {
        if( resolution.isOriginal() ) {
          _originalResolution = resolution;
          break;
        }
      }
    }
    if( _originalResolution == null ) {
      throw new IllegalStateException( "Original resolution not found!" );
    }
    return _originalResolution;
  }

  /**
   * Stores the empty marker as the preview for the language, which the non-forced
   * createPreviewImage path afterwards treats as an existing preview.
   */
  void createEmptyPreviewImage( final long id, final Revision rev, final String lang ) throws IOException {
    final Type previewType = Types.createMediaStorePreviewType( lang );
    createEmptyImage( id, rev, previewType );
  }

  private void createEmptyImage( final long id, final Revision rev, final Type previewType ) throws IOException {
    final File previewFile = getRepositoryManager().getCreateFile( _projectId, rev.getId(), previewType, id );
    getRepositoryManager().setContent( _projectId, previewFile, CORRUPT_IMAGE_MARKER );
  }

  /**
   * With typeFile true, the nearest stored preview content is returned as it is, possibly null or
   * empty, and nothing is generated. With typeFile false, a missing or empty preview is generated
   * on the image queue from the original-resolution picture of the same language, and the caller
   * blocks until that task finishes.
   */
  public byte[] getPreviewImage( final long id, final boolean typeFile, final Revision rev, final String lang, final String ext )
      throws IOException, ExecutionException, InterruptedException {
    final Type previewType = Types.createMediaStorePreviewType( lang );
    final Type imageType = Types.createMediaStorePictureType( getOriginalResolution().getName(), lang );
    byte[] content;
    if( typeFile ) {
      content = getRepositoryManager().getNearestContent( _projectId, rev.getId(), previewType, id );
    }
    else {
      content = getRepositoryManager().getContent( _projectId, rev.getId(), previewType, id );
    }
    if( !typeFile && ( content == null || content.length <= 0 ) ) {
      return getExecutionManager().execute( () -> getCreatePreviewImage( id, rev, ext, previewType, imageType ), "ScalePicture[" + id + ",PREVIEW]", _queue ).get();
    }
    return content;
  }

  /**
   * Returns at once when a preview with content already exists. Otherwise the already decoded
   * image is scaled on the image queue, and the caller waits for the task.
   */
  void createPreviewImage( final long id, final Revision rev, final String lang, final String ext, final BufferedImage image ) throws ExecutionException, InterruptedException, IOException {
    final Type previewType = Types.createMediaStorePreviewType( lang );
    byte[] content = getRepositoryManager().getContent( _projectId, rev.getId(), previewType, id );
    if( content != null && content.length > 0 ) {
      return;
    }
    getExecutionManager().execute( () -> {
      createPreviewImage( id, rev, ext, previewType, image );
      return null;
    }, "ScalePicture[" + id + ",PREVIEW]", _queue ).get();
  }

  /**
   * Non-null bytes get their MIME type guessed from their content to pick the output extension,
   * and are then run through a forced regeneration that replaces any existing preview. Null bytes
   * are passed straight to setContent on the preview file, which is created if needed. Both paths
   * run on the image queue while the caller waits.
   */
  public void setPreviewImage( final long id, final Revision rev, final String lang, final byte[] imageBytes ) throws ExecutionException, InterruptedException {
    getExecutionManager().execute( () -> {
      final Type previewType = Types.createMediaStorePreviewType( lang );
      if( imageBytes == null ) {
        final RepositoryManager repositoryManager = getRepositoryManager();
        final File previewFile = repositoryManager.getCreateFile( _projectId, rev.getId(), previewType, id );
        repositoryManager.setContent( _projectId, previewFile, imageBytes );
      }
      else {
        final List<MimeType> mimeTypes = MimeUtilFacade.guessMimeTypes( imageBytes );
        final MimeType mimeType = MimeUtilFacade.getPrimaryMimeType( mimeTypes );
        createPreviewImage( id, rev, mimeType.getExtension(), previewType, imageBytes, true );
      }
      return null;
    }, "ScalePicture[" + id + ",PREVIEW]", _queue ).get();
  }

  @findbugs.SuppressWarnings( "PZLA_PREFER_ZERO_LENGTH_ARRAYS" )
  private byte[] getCreatePreviewImage( final long id, final Revision rev, final String ext, final Type previewType, final Type imageType ) throws IOException {
    final RepositoryManager repositoryManager = getRepositoryManager();
    byte[] previewBytes = repositoryManager.getContent( _projectId, rev.getId(), previewType, id );
    if( previewBytes == null || previewBytes.length == 0 ) {
      final byte[] imageBytes = repositoryManager.getContent( _projectId, rev.getId(), imageType, id );
      previewBytes = createPreviewImage( id, rev, ext, previewType, imageBytes, false );
    }
    return previewBytes;
  }

  @findbugs.SuppressWarnings( "PZLA_PREFER_ZERO_LENGTH_ARRAYS" )
  private byte[] createPreviewImage( final long id, final Revision rev, String ext, final Type previewType, final byte[] imageBytes, final boolean force ) throws IOException {
    final RepositoryManager repositoryManager = getRepositoryManager();
    final Lock lock = getLock( rev, previewType, id );
    lock.lock();
    try {
      File previewFile = repositoryManager.getFile( _projectId, rev.getId(), previewType, id );
      if( previewFile == null || force ) {
        if( Logging.isDebugEnabled( LOGGER ) ) {
          Logging.logDebug( "create preview image for id " + id + "...", LOGGER );
        }
        if( imageBytes == null || imageBytes.length == 0 ) {
          return null;
        }
        final BufferedImage image = ImageUtil.loadImageFromByteArray( imageBytes );
        if( image == null ) {
          Logging.logError( "Error loading image, project '" + _projectDTO.getName() + "' (ID=" + _projectId + "), image id " + id, LOGGER );
          createEmptyImage( id, rev, previewType );
          return null;
        }
        final float imageHeight = image.getHeight();
        final float imageWidth = image.getWidth();
        // The caller's extension goes through FilenameCleaner.getExtensionTranslated, and the
        // result selects the format that saveImageToByteArray encodes with.
        ext = FilenameCleaner.getExtensionTranslated( ext );
        final byte[] previewBytes = getThumbnailBytes( rev, imageHeight, imageWidth, ext, image );
        // The decoded image is local to this method, so its resources are released once the
        // thumbnail is encoded.
        image.flush();
        if( !repositoryManager.isReadonly() && previewBytes != null ) {
          previewFile = repositoryManager.getCreateFile( _projectId, rev.getId(), previewType, id );
          repositoryManager.setContent( _projectId, previewFile, previewBytes );
        }
        if( Logging.isDebugEnabled( LOGGER ) ) {
          Logging.logDebug( "create preview image for id " + id + ": done.", LOGGER );
        }
        return previewBytes;
      }
      else {
        if( Logging.isDebugEnabled( LOGGER ) ) {
          Logging.logDebug( "create preview image for id " + id + ": skipped.", LOGGER );
        }
        return repositoryManager.getContent( _projectId, rev.getId(), previewType, id );
      }
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Same steps as the byte-based generator, but starting from an already decoded image. There is
   * no existence check and no empty-marker handling, so the preview is overwritten unless the
   * repository is read-only or encoding yields null. The image belongs to the caller and is not
   * flushed here.
   */
  private void createPreviewImage( final long id, final Revision rev, String ext, final Type previewType, final BufferedImage image ) throws IOException {
    final RepositoryManager repositoryManager = getRepositoryManager();
    final Lock lock = getLock( rev, previewType, id );
    lock.lock();
    try {
      if( Logging.isDebugEnabled( LOGGER ) ) {
        Logging.logDebug( "create preview image for id " + id + "...", LOGGER );
      }
      final float height = image.getHeight();
      final float width = image.getWidth();
      ext = FilenameCleaner.getExtensionTranslated( ext );
      final byte[] previewBytes = getThumbnailBytes( rev, height, width, ext, image );
      if( !repositoryManager.isReadonly() && previewBytes != null ) {
        final File previewFile = repositoryManager.getCreateFile( _projectId, rev.getId(), previewType, id );
        repositoryManager.setContent( _projectId, previewFile, previewBytes );
      }
      if( Logging.isDebugEnabled( LOGGER ) ) {
        Logging.logDebug( "create preview image for id " + id + ": done.", LOGGER );
      }
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Images larger than the box are scaled by the factor that brings the longer side to 100 pixels,
   * which keeps the aspect ratio. For example, an image 400 wide and 200 high gets the factor
   * 100/400 = 0.25 and becomes 100 by 50, and equal sides take the width branch with the same
   * result. Images within 100 by 100 are never enlarged, only re-encoded with the thumbnail write
   * parameters.
   */
  private byte[] getThumbnailBytes( final Revision rev, final float height, final float width, final String ext, final BufferedImage image ) throws IOException {
    byte[] previewBytes;
    if( height > PREVIEW_HEIGHT || width > PREVIEW_WIDTH ) {
      float factor;
      if( height > width ) {
        factor = 100f / height;
      }
      else {
        factor = 100f / width;
      }
      final BufferedImage thumbnail = ImageUtil.getThumbnail( image, factor );
      previewBytes = ImageUtil.saveImageToByteArray( thumbnail, ext, getThumbnailImageWriteParams( rev ) );
      thumbnail.flush();
      _previewsCalculated.inc();
    }
    else {
      previewBytes = ImageUtil.saveImageToByteArray( image, ext, getThumbnailImageWriteParams( rev ) );
    }
    return previewBytes;
  }

  /**
   * Only non-original resolutions have cache entries. The cached image type and meta type both
   * derive from the language and the resolution name, and scaling always starts from the
   * original-resolution picture of the same language.
   */
  MediaCacheEntry getMediaCacheEntry( final long id, final Revision rev, final String lang, final ResolutionDTO res,
      final String ext, final String mimeType ) throws IOException, ExecutionException, InterruptedException {
    if( res.isOriginal() ) {
      throw new IllegalArgumentException( "No MediaCacheEntry for original resolution!" );
    }
    final Type imageType = createMediaStoreCachedPicture( lang, res );
    final Type metaType = createMediaStoreCachedPictureMetaType( lang, res );
    final Type originalImageType = Types.createMediaStorePictureType( getOriginalResolution().getName(), lang );

    final RepositoryManager repositoryManager = getRepositoryManager();
    final String meta = repositoryManager.getContentString( _projectId, rev.getId(), metaType, id );
    File imageFile = repositoryManager.getFile( _projectId, rev.getId(), imageType, id );
    // The meta entry, not the image file, marks a finished cache entry; the image is written before
    // the meta inside createMediaCacheEntry, so it is read after the meta here.
    if( meta == null || meta.isEmpty() ) {
      // The imageFile found above may be null here. Inside the task it is replaced by the file
      // that is created or found again under the lock.
      return getExecutionManager().execute( () -> createMediaCacheEntry( id, rev, res, FilenameCleaner.getExtensionTranslated( ext ), imageType, metaType, originalImageType, imageFile, mimeType ),
          "ScalePicture[id=" + id + ",res=" + res.getName() + ']', _queue ).get();
    }
    return new MediaCacheEntry( imageFile, meta );
  }

  /**
   * Locks on the meta type rather than the image type, so every builder of the same entry
   * serializes on the meta key. If the meta file already exists under the lock, another task
   * finished first and its stored entry is returned without scaling. A missing, empty or
   * undecodable original raises a RuntimeException naming the ids, with the decoding exception as
   * its cause when loading threw.
   */
  private MediaCacheEntry createMediaCacheEntry( final long id, final Revision rev, final ResolutionDTO res, final String ext, final Type imageType, final Type metaType, final Type originalImageType,
      File imageFile, final String mimeType ) throws IOException {
    if( Logging.isDebugEnabled( LOGGER ) ) {
      Logging.logDebug( "create media cache entry for image id=" + id + ", resolution " + res.getName() + ", revision id=" + rev.getId() + ", project id=" + _projectId + " ...", LOGGER );
    }
    boolean scaling = false;
    boolean success = false;
    final RepositoryManager repositoryManager = getRepositoryManager();
    final Lock lock = getLock( rev, metaType, id );
    lock.lock();
    try {
      File metaFile = repositoryManager.getFile( _projectId, rev.getId(), metaType, id );
      if( metaFile == null ) {
        scaling = true;
        byte[] imageBytes = repositoryManager.getContent( _projectId, rev.getId(), originalImageType, id );
        if( imageBytes == null ) {
          throw new RuntimeException( "Error loading image id=" + id + ", resolution=" + res.getName() + ", revision id=" + rev.getId() + ", project id=" + _projectId + ", no data!" );
        }
        if( imageBytes.length == 0 ) {
          throw new RuntimeException( "Error loading image id=" + id + ", resolution=" + res.getName() + ", revision id=" + rev.getId() + ", project id=" + _projectId +
              " resolution=" + res.getName() + ", zero length data!" );
        }
        BufferedImage originalImage;
        try {
          originalImage = ImageUtil.loadImageFromByteArray( imageBytes );
        }
        catch( final RuntimeException e ) {
          throw new RuntimeException( "Cannot load image id=" + id + ", resolution=" + res.getName() + ", revision id=" + rev.getId() + ", project id=" + _projectId, e );
        }
        if( originalImage == null ) {
          throw new RuntimeException( "Cannot load image id=" + id + ", resolution=" + res.getName() + ", revision id=" + rev.getId() + ", project id=" + _projectId );
        }
        final BufferedImage scaledImage = scaleImage( imageBytes, mimeType, originalImage, res.getWidth(), res.getHeight(), res.getKeepAspectRatio() );
        _previewsCalculated.inc();
        imageBytes = ImageUtil.saveImageToByteArray( scaledImage, ext, getImageWriteParams( rev, res ) );
        // The meta records the extension, scaled height and width, encoded length, CRC32 of the
        // encoded bytes and the MIME type. requireNonNull makes a null result from the encoder
        // fail here.
        final MediaCacheEntry result = new MediaCacheEntry( imageFile, ext, scaledImage.getHeight(), scaledImage.getWidth(), Objects.requireNonNull( imageBytes ).length, getCrc( imageBytes ), mimeType );
        scaledImage.flush();
        // The bytes stay on the entry so the caller can still stream the image when a read-only
        // repository means nothing was stored.
        result.setImageBytes( imageBytes );
        // The image is written before the meta, so the meta marks the entry complete only once the
        // image is stored.
        if( !repositoryManager.isReadonly() ) {
          imageFile = repositoryManager.getCreateFile( _projectId, rev.getId(), imageType, id );
          repositoryManager.setContent( _projectId, imageFile, imageBytes );
          metaFile = repositoryManager.getCreateFile( _projectId, rev.getId(), metaType, id );
          repositoryManager.setContent( _projectId, metaFile, result.toString() );
        }
        success = true;
        return result;
      }
      success = true;
      // The meta content must exist here because the meta file did; requireNonNull fails fast if
      // it was removed in between. The image file is looked up again, since the one passed in may
      // predate the entry another thread built.
      return new MediaCacheEntry( repositoryManager.getFile( _projectId, rev.getId(), imageType, id ), Objects.requireNonNull( repositoryManager.getContentString( _projectId, rev.getId(), metaType, id ) ) );
    }
    finally {
      // The lock is released before logging. success stays false when an exception propagates, so
      // a failure logs neither "done" nor "skipped".
      lock.unlock();
      if( success && Logging.isDebugEnabled( LOGGER ) ) {
        if( scaling ) {
          Logging.logDebug( "create media cache entry for image id=" + id + ", resolution " + res.getName() + ", revision id=" + rev.getId() + ", project id=" + _projectId + ": done.", LOGGER );
        }
        else {
          Logging.logDebug( "create media cache entry for image id=" + id + ", resolution " + res.getName() + ", revision id=" + rev.getId() + ", project id=" + _projectId + ": skipped.", LOGGER );
        }
      }
    }
  }

  /**
   * Keys the cached image type by the hash codes of the language and the resolution name. A null
   * language gives a single-key type, which keeps language-neutral entries apart from every
   * language's entries.
   */
  private Type createMediaStoreCachedPicture( final String lang, final ResolutionDTO res ) {
    final Type imageType;
    if( lang != null ) {
      imageType = Type.createType( Types.MEDIA_STORE_CACHED_PICTURE, new long[]{ lang.hashCode(), res.getName().hashCode() } );
    }
    else {
      imageType = Type.createType( Types.MEDIA_STORE_CACHED_PICTURE, res.getName().hashCode() );
    }
    return imageType;
  }

  /**
   * Mirrors the image type with the meta base type, so the image and meta of one entry carry the
   * same key values.
   */
  private Type createMediaStoreCachedPictureMetaType( final String lang, final ResolutionDTO res ) {
    final Type metaType;
    if( lang != null ) {
      metaType = Type.createType( Types.MEDIA_STORE_CACHED_PICTURE_META, new long[]{ lang.hashCode(), res.getName().hashCode() } );
    }
    else {
      metaType = Type.createType( Types.MEDIA_STORE_CACHED_PICTURE_META, res.getName().hashCode() );
    }
    return metaType;
  }

  /**
   * Works out separate x and y factors from the target size. Keeping the aspect ratio with both
   * sides positive uses the smaller factor so the result fits inside the box: 800 by 600 into 400
   * by 400 gives min(0.5, 0.667) = 0.5, hence 400 by 300. Otherwise each nonzero side sets its own
   * factor and a zero side copies the other one, so 800 by 600 with width 0 and height 300 gives
   * 0.5 on both axes. Both sides zero returns the input image unchanged.
   */
  private BufferedImage scaleImage( final byte[] imageBytes, final String mimeType, final BufferedImage image, final int width, final int height,
      final boolean keepAspectRatio ) {
    final float origX = image.getWidth();
    final float origY = image.getHeight();
    float xScale = 1;
    float yScale = 1;
    if( keepAspectRatio && width > 0 && height > 0 ) {
      final float scaleX = width / origX;
      final float scaleY = height / origY;
      final float scale = Math.min( scaleX, scaleY );
      xScale = scale;
      yScale = scale;
    }
    else {
      if( width != 0 ) {
        xScale = width / origX;
      }
      if( height != 0 ) {
        yScale = height / origY;
      }
      if( width == 0 && height == 0 ) {
        return image;
      }
      if( width == 0 ) {
        xScale = yScale;
      }
      else if( height == 0 ) {
        yScale = xScale;
      }
    }
    // SVG sources enlarged on either axis are rendered again from their bytes at the target size
    // instead of upscaling the raster; for example, 200 by 100 at factor 2 asks for 400 by 200. If
    // that render returns null, raster scaling is used.
    if( "image/svg+xml".equals( mimeType ) && ( xScale > 1 || yScale > 1 ) ) {
      final Dimension targetSize = new Dimension( Math.round( origX * xScale ), Math.round( origY * yScale ) );
      final BufferedImage scaledImage = ImageUtil.loadImageFromByteArray( imageBytes, targetSize );
      if( scaledImage != null ) {
        return scaledImage;
      }
    }
    return ImageUtil.scaleImage( image, xScale, yScale );
  }

  /**
   * Write parameters come from the MediaManager for this project and revision, under the key that
   * MediaManager derives from the resolution.
   */
  private Map<String, String> getImageWriteParams( final Revision revision, final ResolutionDTO resolution ) throws IOException {
    return getMediaManager().getImageWriteParams( _projectId, revision, MediaManager.getResolutionImageWriteParamKey( resolution ) );
  }

  /**
   * Thumbnails use the fixed key prefix "thumbnail." for their write parameters, whatever the
   * resolution.
   */
  private Map<String, String> getThumbnailImageWriteParams( final Revision revision ) throws IOException {
    return getMediaManager().getImageWriteParams( _projectId, revision, "thumbnail." );
  }

  /**
   * Runs CRC32 over the whole array and returns the unsigned 32-bit value in a long, from 0 to
   * 2^32-1. A null array throws NullPointerException at bytes.length.
   */
  public static long getCrc( final byte[] bytes ) {
    final CRC32 crc = new CRC32();
    crc.update( bytes, 0, bytes.length );
    return crc.getValue();
  }

  /**
   * The revision hash and type hash are XORed as ints, then sign-extended and XORed with the long
   * id. The cast keeps only the low 32 bits, so distinct triples that produce the same low bits
   * share one lock. A cached lock is reused; otherwise a new non-fair ReentrantLock is offered
   * through setIfAbsent, and its return value is used.
   */
  private Lock getLock( final Revision rev, final Type metaType, final long id ) {
    final long longKey = rev.hashCode() ^ metaType.hashCode() ^ id;
    final int key = (int) longKey; // warning may wrap
    Lock lock = _locks.get( key );
    return lock != null ? lock : _locks.setIfAbsent( key, new ReentrantLock( false ) );
  }
}

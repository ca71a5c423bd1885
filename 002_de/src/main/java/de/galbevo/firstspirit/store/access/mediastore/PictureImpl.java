package de.galbevo.firstspirit.store.access.mediastore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.UnsupportedImageTypeException;
import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;
import de.galbevo.firstspirit.io.FileCachedInputStream;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.manager.MediaManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.mediamanagement.UploadHooks;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeUtilFacade;
import de.galbevo.firstspirit.server.projectmanagement.ResolutionImpl;
import de.galbevo.firstspirit.service.mediamanagement.UploadHook;
import de.galbevo.firstspirit.storage.DummyRevision;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Picture implementation element.
 *
 *
 */
public final class PictureImpl extends MediaContentImpl implements Picture
{

  /**
   * The name of the xml tag for elements of this class.
   */
  public static final String TAG_NAME = "PICTURE";


  /**
   * Maximum number of bytes of a picture that are kept in the memory cache
   * of the external attribute map. Larger pictures are not cached.
   */
  private static final int CACHE_CONTENT_TRESHOLD = 128 * 1024;


  /**
   * Key suffix to tag an entry from the external attribute map to be an input stream.
   */
  private static final String KEY_STREAM_SUFFIX = "_stream";



  /**
   * Instantiates a new picture.
   *
   * @param store the store
   * @param parent the parent
   * @param attributes the attributes
   */
  PictureImpl(final Store store, final StoreElement parent, final Map<String, String> attributes)
  {
    super(store, parent, attributes);
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public String getTagName()
  {
    return TAG_NAME;
  }



  /**
   * Returns the binary data of a picture. The difference to {@link #getInputStream(de.galbevo.firstspirit.access.project.Resolution)}
   * is that small pictures are cached in the external attribute map here.
   * @param resolution The resolution to download from the repository.
   * @return A byte buffer representing the picture.
   * @throws IOException Is thrown in case of i/o problems.
   * @see #getInputStream(de.galbevo.firstspirit.access.project.Resolution)
   */
  private byte[] getPicture(final Resolution resolution) throws IOException
  {
    // The cache is keyed by the bare resolution UID; the same key also holds data set through
    // setPicture, so locally set bytes win over the repository.
    byte[] picture = (byte[]) getExternalAttributeMap().get(resolution.getUid());

    if (picture == null) {

      final InputStream in = this.getInputStream(resolution);

      if (in == null) {
        return null;
      }

      // The stored size of the matching resolution child serves as a length hint for the read; it
      // stays 0 when no child matches.
      long revSize = 0;
      for (final PictureResolutionImpl rCh : this.getChildren(PictureResolutionImpl.class)) {
        if (rCh.getName().equals(resolution.getUid())) {
          revSize = rCh.getSize();
          break;
        }
      }
      picture = IoUtil.inputStreamToByteArray(in, revSize, true);

      // Only pictures up to 128 KiB (131072 bytes) are cached, and they are put non-sticky so
      // saving never uploads them again.
      if (picture.length <= CACHE_CONTENT_TRESHOLD) {
        // only cache small contents
        getExternalAttributeMap().put(resolution.getUid(), picture, false);
      }
    }

    return picture;
  }



  /**
   * Returns the picture meta data for the requested resolution. The extension, mime type and dimension are read and
   * returned. If <code>null</code> is returned, no metadata was found.
   *
   * @param resolution the resolution the metadata is requested for
   * @return {@link MediaMetaData} object if metadata was found for the given resolution, otherwise <code>null</code>
   * @throws IOException is thrown in case of I/O problems
   */
  @Override
  public MediaMetaData getPictureMetaData(final Resolution resolution) throws IOException
  {
    // Metadata comes from three sources in order: the resolution's own revision, the server
    // deriving it from the original, or the original's attributes.
    checkAccess(Permission.CAN_READ);
    final Media media = (Media) getParent();
    if (media == null) {
      return null;
    }

    // try to load a revision
    PictureResolution picRes = getPictureResolution(resolution);
    Revision revision = picRes.getPictureRevision();
    if (revision != null) {
      // A stored revision means the attributes on the resolution child describe this exact upload,
      // so no server call is needed.
      return new MediaMetaData(picRes.getHeight(), picRes.getWidth(), picRes.getSize(), picRes.getExtension(), revision, picRes.getCrc(), picRes.getMimeType(), null);
    } else if (!resolution.isOriginal()) {
      // no revision and not original, asking the server for metadata
      picRes = getPictureResolution(getProject().getOriginalResolution());
      revision = picRes.getPictureRevision();
      if (revision == null) {
        return null;
      }

      final MediaManager mediaManager = (MediaManager) getConnection().getManager("MediaManager");

      return mediaManager.getPictureMetaData(getProject().getId(),
                                             media.getId(),
                                             revision,
                                             getLanguageAbbreviation(),
                                             ((ResolutionImpl) resolution).getDTO(),
                                             picRes.getExtension(),
                                             picRes.getMimeType());
    } else {
      // if still no metadata found and current resolution is original we can return original metadata
      picRes = getPictureResolution(getProject().getOriginalResolution());
      return new MediaMetaData(picRes.getHeight(), picRes.getWidth(), picRes.getSize(), picRes.getExtension(), revision, picRes.getCrc(), picRes.getMimeType(), null);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InputStream getInputStream(final Resolution resolution) throws IOException
  {
    checkAccess(Permission.CAN_READ);
    // Has picture data been set/transient?
    final byte[] picture = (byte[]) getExternalAttributeMap().get(resolution.getUid());
    if (picture != null) {
      return new ByteArrayInputStream(picture);
    }
    // Removes a key that maps to null, e.g. one set by removePicture.
    getExternalAttributeMap().remove(resolution.getUid());

    // load the picture revision object
    PictureResolution picRes = getPictureResolution(resolution);
    Revision revision = picRes.getPictureRevision();



    final Media media = (Media) getParent();
    if (media == null) {
      return null;
    }

    if (revision != null) {
      final RepositoryManager repositoryManager = (RepositoryManager) getConnection().getManager("RepositoryManager");
      final Language language = getLanguage();

      final de.galbevo.storage.Type type;
      if (language != null) {
        // The content type is scoped by resolution UID and, when present, the language
        // abbreviation; a null language gives a language-independent type.
        type = Types.createMediaStorePictureType(resolution.getUid(), language.getAbbreviation());
      } else {
        type = Types.createMediaStorePictureType(resolution.getUid(), null);
      }
      return repositoryManager.getContentStream(getProject().getId(), revision.getId(), type, media.getLongID());
    }

    // no revision, asking the server for the picture stream derived from the original
    picRes = getPictureResolution(getProject().getOriginalResolution());
    revision = picRes.getPictureRevision();
    if (revision != null) {
      final MediaManager mediaManager = (MediaManager) getConnection().getManager("MediaManager");
      return mediaManager.getPictureStream(getProject().getId(),
                                           media.getId(),
                                           revision,
                                           getLanguageAbbreviation(),
                                           ((ResolutionImpl) resolution).getDTO(),
                                           picRes.getExtension(),
                                           MimeUtilFacade.notNull(picRes.getMimeType()));
    }

    return null;
  }

  /**
   * Sets the picture data of the given resolution, keeping its current extension.
   *
   * @param resolution the resolution
   * @param picture the picture data, or <code>null</code> to remove it
   */
  public void setPicture(final Resolution resolution, final byte[] picture)
  {
    // Keeps the extension already stored, which may be null for a new resolution.
    setPicture(resolution, picture, getPictureResolution(resolution).getExtension());
  }

  /**
   * Registers a buffered stream as picture data of the given resolution; it is uploaded when saving.
   *
   * @param res the resolution
   * @param streamProvider the output stream
   */
  void setPicture(final Resolution res, final FileBufferedOutputStream streamProvider)
  {
    // Stored sticky under the UID plus "_stream" so savePictures uploads the buffer without
    // clashing with the byte array key.
    getExternalAttributeMap().put(res.getUid() + KEY_STREAM_SUFFIX, streamProvider, true);
  }

  /**
   * Sets the picture data and extension of the given resolution.
   *
   * @param resolution the resolution
   * @param picture the picture data, or <code>null</code> to remove it
   * @param extension the extension of the picture
   */
  public void setPicture(final Resolution resolution, final byte[] picture, final String extension)
  {
    checkAccess(Permission.CAN_CHANGE);
    // clean up previews, archived input streams and dto attributes
    if (resolution.isOriginal()) {
      getExternalAttributeMap().remove("prv");
      removeAttribute("preview");

      for (final Resolution res : getProject().getResolutions()) {
        if (!getExternalAttributeMap().isSticky(res.getUid())) {
          getExternalAttributeMap().remove(res.getUid());
        }
      }
    }

    // Put sticky so savePictures uploads it; a null value makes savePictures clear the revision
    // instead.
    getExternalAttributeMap().put(resolution.getUid(), picture, true);

    final PictureResolutionImpl picRes = getPictureResolution(resolution);
    picRes.setExtension(extension);
    // Clearing the revision also clears extension, MIME type, size, dimensions and CRC, so the
    // extension set just before is removed again.
    if (picture == null) {
      picRes.setPictureRevision(null);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setPicture(final Resolution resolution, final long length, final InputStream picture, final String extension) throws IOException
  {
    checkAccess(Permission.CAN_CHANGE);
    // clean up previews, archived input streams and dto attributes
    if (resolution.isOriginal()) {
      // Unlike the byte-array variant, this removes sticky entries too, discarding any pending
      // uploads for all resolutions.
      getExternalAttributeMap().remove("prv");

      for (final Resolution res : getProject().getResolutions()) {
        getExternalAttributeMap().remove(res.getUid());
      }
    }

    final PictureResolutionImpl picRes = getPictureResolution(resolution);
    if (picture != null) {
      // Uploads at once with a null revision, so uploadPicture creates a placeholder revision.
      uploadPicture(null, resolution, length, picture, extension);
    } else {
      picRes.setPictureRevision(null);
    }

    // Drops any cached bytes so later reads fetch the new data.
    getExternalAttributeMap().remove(resolution.getUid());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removePicture(final Resolution resolution)
  {
    setPicture(resolution, (byte[]) null);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public PictureResolutionImpl getPictureResolution(final Resolution resolution)
  {
    checkAccess(Permission.CAN_READ);
    if (resolution == null) {
      throw new NullPointerException();
    }
    // Children are matched by name, which holds the resolution UID.
    for (final PictureResolutionImpl picres : getChildren(PictureResolutionImpl.class)) {
      if (picres.getName().equals(resolution.getUid())) {
        return picres;
      }
    }

    // Creating the missing child needs elevated rights; the finally block always gives them back.
    requestPrivilegedAccess();
    try {
      // The element doesn't exist yet, so create it.
      for (final Resolution res : getProject().getResolutions()) {
        if (res.equals(resolution)) {
          return MediaStoreElementFactory.createPictureResolution(this, res);
        }
      }
    } finally {
      returnPrivilegedAccess();
    }
    // Reached only when the resolution is not one of the project's resolutions.
    throw new IllegalArgumentException("invalid resolution " + resolution);
  }

  /**
   * {@inheritDoc}
   */
  @Deprecated
  @Override
  public byte[] getPreview() throws IOException
  {
    return getPreviewImage();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  byte[] loadPreviewImage() throws IOException
  {
    final IDProvider media = (IDProvider) getParent();
    if (media != null) {
      final Resolution original = getProject().getOriginalResolution();
      final PictureResolution picRes = getPictureResolution(original);
      Revision revision = picRes.getPictureRevision();

      final boolean hasManualPreviewImage = hasManualPreviewImage();
      // Falls back to the media's own revision when the original has no picture or a manual
      // preview exists.
      if (revision == null || hasManualPreviewImage) {
        revision = media.getRevision();
      }

      if (revision != null) {
        final MediaManager mediaManager = (MediaManager) getConnection().getManager("MediaManager");
        final MimeType mimeType = picRes.getMimeType();
        try {
          byte[] bytes = mediaManager.getPreviewImage(getProject().getId(), 
                                                      media.getId(), 
                                                      false,
                                                      revision, 
                                                      getLanguageAbbreviation(),
                                                      (mimeType == null ? picRes.getExtension() : mimeType.getExtension()));
          // An empty or missing result, or an unsupported image type, yields NO_PREVIEW instead of
          // an error.
          if (bytes != null && bytes.length > 0) {
            return bytes;
          }
        } catch (final UnsupportedImageTypeException e) {
          Logging.logDebug("Unsupported image type: " + e.getMessage(), e, PictureImpl.class);
        }
      }
    }

    return NO_PREVIEW;
  }

  @Override
  public void loadExternalAttributes()
  {
    super.loadExternalAttributes();

    // load the pictures themselves
    for (final Resolution resolution : getProject().getResolutions()) {
      final PictureResolution picres = getPictureResolution(resolution);
      if (picres.getPictureRevision() != null) {
        try {
          final byte[] picture = getPicture(resolution);
          if (picture != null) {
            // Put without the sticky flag, so loading never marks the pictures for upload.
            getExternalAttributeMap().put(resolution.getUid(), picture);
          }
        } catch (final IOException e) {
          Logging.logWarning("couldn't load picture!", e, PictureImpl.class);
        }
      }
    }
  }

  @Override
  public void saveExternalAttributes(final Revision revision) throws IOException
  {
    // Pictures are uploaded before the parent saves, so the revision and metadata attributes they
    // set are included in that save.
    savePictures(revision);
    super.saveExternalAttributes(revision);
  }


  /**
   * Exports the pictures of all resolutions to the given destination revision.
   *
   * @param revision The revision into which the pictures shall be saved.
   * @throws IOException In case of I/O problems.
   */
  private void savePictures(final Revision revision) throws IOException
  {
    for (final Resolution resolution : getProject().getResolutions()) {
      final PictureResolutionImpl picRes = getPictureResolution(resolution);
      final String key = resolution.getUid();

      // Only sticky entries are pending changes; a sticky byte array takes priority over a sticky
      // stream for the same resolution.
      if (getExternalAttributeMap().isSticky(key)) {
        final byte[] picture = (byte[]) getExternalAttributeMap().get(key, true);
        if (picture != null) {
          uploadPicture(revision, resolution, picture.length, new ByteArrayInputStream(picture), picRes.getExtension());
        } else {
          picRes.setPictureRevision(null);
        }
      } else {
        if (getExternalAttributeMap().isSticky(key + KEY_STREAM_SUFFIX)) {
          final FileBufferedOutputStream buffer = (FileBufferedOutputStream) getExternalAttributeMap().get(key + KEY_STREAM_SUFFIX, true);
          uploadPicture(revision, resolution, buffer.getLength(), buffer.getInputStream(), picRes.getExtension());
        }
      }
    }
  }


  /**
   * Uploads the picture of <code>resolution</code> into the Media manager. Uses the language attribute
   * as language information.
   *
   * @param revision   either a valid revision for batch-export or <code>null</code>
   * @param resolution contains information about the resolution
   * @param length     the length of data in the number of bytes
   * @param picture    the stream containing the picture data
   * @param extension  the extension of the picture
   * @throws IOException is thrown if an I/O error occurred during storing the data.
   */
  private void uploadPicture(final Revision revision, final Resolution resolution, final long length, final InputStream picture, final String extension)
          throws IOException
  {
    final Media media = (Media) getParent();
    if (media == null) {
      return;
    }

    final PictureResolutionImpl picRes = getPictureResolution(resolution);
    picRes.setExtension(extension);

    final Collection<? extends UploadHook> uploadHooks = UploadHooks.createOrderedHooks(getUserService().getConnection(), UploadHook.class);

    // The stream is cached to a file so pre-upload hooks can read it before the manager does; it
    // is disposed in finally even on failure.
    final FileCachedInputStream bufferStream = new FileCachedInputStream(picture);
    try {
      UploadHooks.processPreUploadHooks(uploadHooks, media, this, resolution, bufferStream, length);

      final MediaManager mediaManager = (MediaManager) getConnection().getManager("MediaManager");

      // Setting up Editor Info if revision is NULL
      Revision rev = revision;
      if (rev == null) {
        // A standalone upload has no target revision, so a placeholder carrying the current user's
        // editor info is used.
        rev = new DummyRevision(getProject().getId(), AccessImplUtil.getEditorInfoForRevision(getConnection().getUser()), "@ picture upload");
      }

      final String languageAbbreviation = getLanguageAttribute();
      final MediaMetaData metaData = mediaManager.uploadPicture(getProject().getId(),
                                                                media.getId(),
                                                                languageAbbreviation,
                                                                resolution.getUid(),
                                                                length,
                                                                new FixedLengthInputStream(length, bufferStream),
                                                                picRes.getMimeType(),
                                                                rev,
                                                                getSessionId());
      // Server metadata replaces local values, including the extension set above.
      picRes._setHeight(metaData.getHeight());
      picRes._setWidth(metaData.getWidth());
      picRes._setSize(metaData.getSize());
      picRes._setCrc(metaData.getCrc());
      picRes.setExtension(metaData.getExtension());
      picRes.setPictureRevision(metaData.getRevision());
      picRes.setMimeType(metaData.getMimeType());

      // A new original makes cropped derived resolutions stale, so each one with a revision and
      // crop data is flagged deprecated.
      if (resolution.isOriginal()) {
        final List<Resolution> resolutionList = getProject().getResolutions();
        for (final Resolution res : resolutionList) {
          final PictureResolutionImpl pictureResolution = getPictureResolution(res);
          if (pictureResolution.getPictureRevision() != null && pictureResolution.getCropData() != null) {
            pictureResolution.setDeprecated(true);
          }
        }
      }
    } finally {
      bufferStream.dispose();
    }

    // Post-upload hooks run only when the upload did not throw.
    UploadHooks.processPostUploadHooks(uploadHooks, media, this, length);
  }

  @Override
  protected void clearCachedAttributes()
  {
    super.clearCachedAttributes();
    getExternalAttributeMap().remove("prv");
  }

  /**
   * Updates this node with the contents of <code>newContentNode</code>,
   * dispatching to the super implementation in {@link MediaContentImpl}
   * and copying the pictures resolutions.
   *
   * @param newContentNode the new node.
   */
  @Override
  protected void updateNode(final MediaContentImpl newContentNode)
  {
    super.updateNode(newContentNode);

    // Existing resolution children are kept by name so they are updated in place and not replaced
    // by the new node's instances.
    final Map<String, AbstractStoreElement> oldResolutions = new HashMap<String, AbstractStoreElement>();

    // first, let's clear all existing resolutions
    final List<AbstractStoreElement> oldChilds = getChildren(AbstractStoreElement.class).toList();
    for (final AbstractStoreElement oldChild : oldChilds) {
      if (oldChild instanceof PictureResolutionImpl) {
        oldResolutions.put(oldChild.getName(), oldChild);
      }
      // Every child is detached first, then re-added in the new node's order.
      removeChild(oldChild, false);
    }

    for (final AbstractStoreElement newChild : newContentNode.getChildren(AbstractStoreElement.class)) {
      if (newChild instanceof PictureResolutionImpl) {
        final PictureResolutionImpl oldElement = (PictureResolutionImpl) oldResolutions.get(newChild.getName());
        if (oldElement != null) {
          oldElement.updateNode((PictureResolutionImpl) newChild);
          addChild(oldElement);
          continue;
        }
      }
      addChild(newChild);
    }
  }
}

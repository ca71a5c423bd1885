/*
 * Remote interface for media: preview images, picture streams and metadata, uploads and image
 * write parameters. Annotations on each call set which direction is compressed and how large the
 * IO buffer is. Static helpers build the key prefix used with getImageWriteParams.
 */
package de.galbevo.firstspirit.manager;

import de.galbevo.common.IOBuffer;
import de.galbevo.common.PublicManager;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;
import de.galbevo.firstspirit.server.projectmanagement.ResolutionDTO;
import de.galbevo.firstspirit.storage.Revision;

import java.io.IOException;
import java.io.InputStream;

@PublicManager
public interface MediaManager {
  /** The name of the manager. */
  String NAME = "MediaManager";

  /**
   * The parameters use connection compression; the returned bytes are sent uncompressed.
   */
  @ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION, result = ServerCallCompression.Compression.NONE)
  byte[] getPreviewImage(long mediaId, long folderId, boolean b, Revision offline, String language, String previewXML) throws IOException;

  /**
   * The buffer of 786432 bytes is 768 * 1024, that is 768 KiB; downloads leave the result stream
   * uncompressed.
   */
  @ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION, result = ServerCallCompression.Compression.NONE)
  @IOBuffer(size = 786432)
  InputStream getPictureStream(long mediaId, long folderId, Revision offline, String language, ResolutionDTO resolution, String originalFormat, String targetFormat) throws IOException;

  MediaMetaData getPictureMetaData(long mediaId, long folderId, Revision offline, String language, ResolutionDTO resolution, String originalFormat, MimeType targetFormat) throws IOException;

  /**
   * The upload stream in the parameters is sent uncompressed, and only the returned metadata is
   * compressed.
   */
  @ServerCallCompression(parameters = ServerCallCompression.Compression.NONE, result = ServerCallCompression.Compression.CONNECTION)
  @IOBuffer(size = 786432)
  MediaMetaData uploadPicture(long mediaId, long folderId, String fileType, String extension, long filehash, InputStream in, MimeType inMimeType, Revision offline, long maximumRows) throws IOException;

  @ServerCallCompression(parameters = ServerCallCompression.Compression.NONE, result = ServerCallCompression.Compression.CONNECTION)
  @IOBuffer(size = 786432)
  long uploadFile(long id, long folder, String name, long filehash, InputStream in, MimeType inMimetype, Revision offline, long maximumRows) throws IOException;

  @ServerCallCompression(parameters = ServerCallCompression.Compression.NONE, result = ServerCallCompression.Compression.CONNECTION)
  @IOBuffer(size = 786432)
  void setPreviewImage(long mediaId, long folderId, String extension, byte[] previewImage, Revision offline, long filehash) throws IOException;

  /**
   * Returns the image write parameters (e.g. quality) configured for the project: the "default." entries
   * overridden by the entries starting with the given key.
   */
  java.util.Map<String, String> getImageWriteParams(long projectId, Revision revision, String key) throws IOException;

  /**
   * @return the key prefix of the image write parameters of the given resolution
   */
  static String getResolutionImageWriteParamKey(final ResolutionDTO resolution) {
    // For a resolution named "THUMB" the prefix is "resolution.THUMB."; the trailing dot separates
    // the prefix from the parameter name that follows.
    return "resolution." + resolution.getName() + '.';
  }

  /**
   * This overload uses the uid instead of the name; it yields the same prefix as the DTO variant
   * whenever that uid equals the DTO's name.
   */
  static String getResolutionImageWriteParamKey(final Resolution resolution) {
    return "resolution." + resolution.getUid() + '.';
  }
}

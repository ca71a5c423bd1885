package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.base.store.PreviewPathModel;
import de.galbevo.firstspirit.generate.ElementInfoProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The responsibility of the FirstSpirit Preview manager is to make previews of pages and files. This includes the
 * generation of content through the pages generation script, capturing that generated content as an image and
 * making the image available to the FirstSpirit client.
 *
 */
@PublicManager
public interface PreviewManager {

  /**
   * The identifier for addressing this manager.
   */
  public static final String NAME = "PreviewManager";

  /**
   * Prefix for provided plugin resources (via /plugin/REVISION/...) as relative path.
   */
  public static final String PLUGIN_PATH = "/plugin/";

  /**
   * Get the preview of a page.
   *
   * @param out       the output stream
   * @param previewId the preview id
   * @param path      the preview path model
   * @param info      the element info
   * @param temporary <code>true</code> if the preview should only be cached temporarily
   */
  public void getPreview(OutputStream out, String previewId, PreviewPathModel.ContentProducerNodeParameter path, ElementInfoProvider info, boolean temporary);

  /**
   * Show the FileSystem gen log.
   *
   * @param out       the output stream
   * @param previewId the preview id
   * @param path      the preview path model
   * @param html      <code>true</code> to get an HTML representation
   */
  public void getLog(OutputStream out, String previewId, PreviewPathModel.ContentProducerNodeParameter path, boolean html);

  /**
   * Retrieve meta data about a file.
   *
   * @param pageTemplateId id of the page template the file belongs to
   * @param fileId         the file id
   * @param path           the preview path model
   * @return a meta data bean
   */
  public PreviewMetaData getPreviewMetaData(long pageTemplateId, long fileId, PreviewPathModel.ContentProducerNodeParameter path);

  /**
   * Retrieve information about a media stored in the database..
   *
   * @param mediaId   the path to the file
   * @param pathModel the preview path model
   * @return a media information bean
   * @throws IOException if an I/O error has occured
   */
  public MediaInfo getMediaInfo(long mediaId, PreviewPathModel.MediaParameter pathModel) throws IOException;

  /**
   * Gets the preview data for a media from the media pipeline.
   *
   * @param previewID the preview id
   * @param pathModel the preview context path model
   * @param technical <code>true</code> to get the technical media preview, <code>false</code> to use the current media settings
   * @return the image data
   * @throws IOException if an I/O error has occured
   */
  public InputStream getMediaData(String previewID, PreviewPathModel.MediaParameter pathModel, boolean technical) throws IOException;

  /**
   * Gets the data of a file.
   *
   * @param projectId the project Id
   * @param path      path to the file
   * @return the data stream
   * @throws IOException if an I/O error has occurred
   */
  public InputStream getFileData(long projectId, String path) throws IOException;

}

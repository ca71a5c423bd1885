package de.galbevo.firstspirit.client.gui.applications.gdata;

import com.google.gdata.client.GoogleAuthTokenFactory;
import com.google.gdata.client.docs.DocsService;
import com.google.gdata.data.MediaContent;
import com.google.gdata.data.media.MediaSource;
import com.google.gdata.util.ServiceException;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Enables file download for files already present on the GDatan Service.
 */
class Download
{
  private static final Class<?> LOGGER = Download.class;
  public static final String SPREADSHEET = "spreadsheet";
  public static final String PRESENTATION = "presentation";
  public static final String DOCUMENT = "document";
  // Google Gdata Context.
  private final GDataContext _gDataContext;

  /**
   * Creates a new Download object.
   *
   * @param gDataContext {@link GDataContext}.
   */
  Download(GDataContext gDataContext)
  {
    _gDataContext = gDataContext;
  }

  /**
   * Downloads the file specified by the resourceId parameter into the filesystem.
   * This method retrieves the prefix of the resourceId in order to determine the type of the document.
   *
   * @param resourceId       resourceId of the document to be downloaded.
   * @param downloadFilePath path and name which the file is to be stored as.
   * @throws java.io.IOException in case of IO error.
   * @throws ServiceException       on ServiceException error.
   */
  public void invoke(String resourceId, String downloadFilePath) throws IOException, ServiceException
  {
    // The resource id prefix selects the export route; the target file's extension gives the
    // requested format.
    String docType = Util.getResourceIdPrefix(resourceId);
    String mediaType = Util.getTypeFromFilename(downloadFilePath);

    if (docType.equals(SPREADSHEET))
    {
      downloadSpreadsheet(Util.getResourceIdSuffix(resourceId), downloadFilePath, mediaType);
    }
    else if (docType.equals(PRESENTATION))
    {
      downloadPresentation(Util.getResourceIdSuffix(resourceId), downloadFilePath, mediaType);
    }
    else if (docType.equals(DOCUMENT))
    {
      downloadDocument(Util.getResourceIdSuffix(resourceId), downloadFilePath, mediaType);
    }
    else
    {
      // Entries that are not native documents are downloaded in their stored format; the requested
      // extension is replaced with the real one, e.g. "a.doc" for a PDF becomes "a.pdf".
      MediaContent mc = (MediaContent)Util.getDocsListEntry(_gDataContext, resourceId)
          .getContent();

      String fileExtension = mc.getMimeType().getSubType();
      URL exportUrl = new URL(mc.getUri());
      // With no dot in the path, lastIndexOf gives -1 and the whole path is taken as the format.
      String requestedFormat = downloadFilePath.substring(downloadFilePath.lastIndexOf(".") + 1);
      if (!requestedFormat.equals(fileExtension))
      {
        String formatWarning = "Warning: " + mc.getMimeType().getMediaType()
                               + " cannot be downloaded as a " + requestedFormat
                               + ". Using ." + fileExtension + " instead.";
        Logging.logWarning(formatWarning, LOGGER);
      }
      String newFilePath = downloadFilePath.substring(0, downloadFilePath.lastIndexOf(".") + 1)
                           + fileExtension;
      downloadFile(exportUrl, newFilePath);
    }
  }

  /**
   * Downloads a speadsheet with an unspecified format.
   *
   * @param resourceId unique URL of the file
   * @param filepath   OS-level file path
   * @param format     desired file format
   * @throws IOException           upon network error
   * @throws MalformedURLException on incorrect URL
   * @throws ServiceException      upon unexpected docList errors
   * @throws IllegalStateException when resourceId, filepath
   *                               or format is null
   */
  private void downloadSpreadsheet(String resourceId, String filepath,
                                   String format) throws IOException, MalformedURLException,
                                                         ServiceException, IllegalStateException
  {
    if (resourceId == null || filepath == null || format == null)
    {
      throw new IllegalStateException("null passed in for required parameters");
    }

    DocsService service = _gDataContext.getDocsService();

    // The docs service uses the spreadsheet token for the export
    // and gets its own token back afterwards.
    GoogleAuthTokenFactory.UserToken docsToken = (GoogleAuthTokenFactory.UserToken)(service.getAuthTokenFactory().getAuthToken());
    GoogleAuthTokenFactory.UserToken spreadsheetsToken = (GoogleAuthTokenFactory.UserToken)_gDataContext.getSpreadsheetsService().getAuthTokenFactory().getAuthToken();

    // The export must be requested with the spreadsheets token; the docs token is saved first so
    // it can be restored.
    service.setUserToken(spreadsheetsToken.getValue());

    Map<String, String> parameters = new HashMap<String, String>();
    // Only the part after the last colon is used as the key; with no colon the whole id is kept.
    parameters.put("key", resourceId.substring(resourceId.lastIndexOf(':') + 1));
    parameters.put("exportFormat", format);
    if ("csv".equalsIgnoreCase(format) || "tsv".equalsIgnoreCase(format))
    {
      // CSV and TSV hold a single sheet, so only the first worksheet (gid 0) is exported.
      parameters.put("gid", "0"); // only first worksheet from csv/tsv
    }

    URL url = Util.buildUrl(_gDataContext, "spreadsheets.google.com", "/download/spreadsheets/Export", parameters);
    downloadFile(url, filepath);
    // Only restored after a successful download; if downloadFile throws, the docs service keeps
    // the spreadsheets token.
    service.setUserToken(docsToken.getValue());
  }

  /**
   * Downloads a presentation with an unspecified format.
   *
   * @param resourceId unique URL of the file
   * @param filepath   OS-level filepath path
   * @param format     desired filepath format
   * @throws IOException              upon network error
   * @throws MalformedURLException    on incorrect URL
   * @throws ServiceException         upon unexpected docList errors
   * @throws IllegalArgumentException when resourceId, filepath
   *                                  or format is null
   */
  private void downloadPresentation(String resourceId, String filepath,
                                    String format) throws IOException, MalformedURLException,
                                                          ServiceException, IllegalArgumentException
  {
    if (resourceId == null || filepath == null || format == null)
    {
      throw new IllegalArgumentException("null passed in for required parameters");
    }

    String[] parameters = {
        "docID=" + resourceId,
        "exportFormat=" + format
    };
    URL url = Util.buildUrl(_gDataContext, "/download/presentations/Export", parameters);
    downloadFile(url, filepath);
  }

  /**
   * Given the url of the file,
   * downloads the contents to the path specified in this method.
   * Uses an InputStream to retrieve contents of the file and a FileOutputStream to write the
   * content into the specified filepath. File specified by the filepath will be created, if it is not already available.
   *
   * @param exportUrl URL object which specifies the location of the content to be downloaded.
   * @param filepath  path and name which the file is to be stored as.
   * @throws MalformedURLException    if URL is not correct.
   * @throws IOException              if the a filepath operation fails. This methods calls the service.getMedia method,
   *                                  which downloads the file from the Service which in turn can fail in the case of a network error.
   * @throws ServiceException         if errors occur. Try adjusting the diagnosticLevel of the Service object.
   * @throws IllegalArgumentException if exportUrl or filepath is null.
   */
  @findbugs.SuppressWarnings({"OBL_UNSATISFIED_OBLIGATION", "OS_OPEN_STREAM_EXCEPTION_PATH"})
  private void downloadFile(URL exportUrl, String filepath) throws IOException,
                                                                   MalformedURLException, ServiceException, IllegalArgumentException
  {
    if (exportUrl == null || filepath == null)
    {
      throw new IllegalArgumentException("null passed in for required parameters");
    }

    MediaContent mc = new MediaContent();
    mc.setUri(exportUrl.toString());

    // Download goes through the docs service so the request carries its current auth token.
    MediaSource ms = _gDataContext.getDocsService().getMedia(mc);
    InputStream inStream = null;
    FileOutputStream outStream = null;

    try
    {
      inStream = ms.getInputStream();
      // An existing file at this path is overwritten.
      outStream = new FileOutputStream(filepath);
      int c;
      // Copies byte by byte.
      while ((c = inStream.read()) != -1)
      {
        outStream.write(c);
      }
    }
    finally
    {
      // Both streams are closed even when reading or writing fails.
      IoUtil.safeClose(inStream);
      IoUtil.safeClose(outStream);
    }
  }

  /**
   * Downloads a document with an unspecified format.
   *
   * @param resourceId unique URL of the file
   * @param filepath   OS-level file path
   * @param format     desired file format
   * @throws IOException              upon network error
   * @throws MalformedURLException    on incorrect URL
   * @throws ServiceException         upon unexpected docList errors
   * @throws IllegalArgumentException when resourceId, filepath
   *                                  or format is null
   */
  private void downloadDocument(String resourceId, String filepath,
                                String format) throws IOException, MalformedURLException,
                                                      ServiceException, IllegalArgumentException
  {
    if (resourceId == null || filepath == null || format == null)
    {
      throw new IllegalArgumentException("null passed in for required parameters");
    }

    // The document id and format are sent both as exportFormat and format.
    String[] parameters = {
        "docId=" + resourceId,
        "exportFormat=" + format,
        "format=" + format
    };
    URL url = Util.buildUrl(_gDataContext, "/download/documents/Export", parameters);

    downloadFile(url, filepath);
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append("Download");
    sb.append("{_authContext=").append(_gDataContext);
    sb.append('}');
    return sb.toString();
  }
}

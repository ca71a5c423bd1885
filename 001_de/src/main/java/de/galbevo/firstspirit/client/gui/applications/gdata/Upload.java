package de.galbevo.firstspirit.client.gui.applications.gdata;

import com.google.gdata.client.GoogleService;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.docs.DocumentEntry;
import com.google.gdata.data.docs.DocumentListEntry;
import com.google.gdata.util.ServiceException;

import de.galbevo.common.base.Logging;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * The Class Upload. This is for uploading data to Google Spreadsheets / documents.
 * <p/>
 */
class Upload {

    private static final Class<?> LOGGER = Upload.class;

    /**
     * The service object for uploading the file
     */
    private final GoogleService _service;

    private final GDataContext _gDataContext;

    /**
     * Constructs a new Upload.
     *
     * @param gDataContext the auth object
     */
    Upload(GDataContext gDataContext) {
        _service = gDataContext.getDocsService();
        _gDataContext = gDataContext;
    }

    /**
     * Uploads the given local file to Google Docs. This will decide the type of upload (document, spreadsheet etc) based on file
     * name extension. The passed [filepath,title] have to be non null.
     *
     * @param filePath the input file details: name, path etc
     * @param title    the title of the output file that has to be created on the server.
     * @return the document list entry
     * @throws IOException the exception if a problem occurred during IO.
     */
    public DocumentListEntry invoke(String filePath, String title) throws IOException, ServiceException {
        // The four-argument call checks the arguments and sets file, mime type and title.
        return invoke(new DocumentEntry(), filePath, title, null);
    }

    /**
     * Uploads the given local file to Google Docs. This will decide the type of upload (document, spreadsheet etc) based on file
     * name extension. The passed [filepath,title] have to be non null.
     *
     * @param newDocument    The object which represents the resource to be created.
     * @param filePath         the input file details: name, path etc
     * @param title            the title of the output file that has to be created on the server.
     * @param targetFolderId the id of the folder to upload into, or null for the root folder.
     * @return the document list entry
     * @throws IOException the exception if a problem occurred during IO.
     */
    public DocumentListEntry invoke(DocumentEntry newDocument, String filePath, String title, String targetFolderId) throws IOException, ServiceException {
        if (filePath == null || title == null) {
            throw new IllegalArgumentException("null passed in for required parameters");
        }

        // Local file api using the path passed in
        final File file = new File(filePath);

        // Figure out the mime type to be used
        String mimeType = getMimeType(file);

        // Set file to be uploaded on the DocsService
        newDocument.setFile(file, mimeType);
        newDocument.setTitle(new PlainTextConstruct(title));

        try {
            URL feedUrl;
            if (targetFolderId != null) {
                feedUrl = Util.buildUrl(_gDataContext, "/default/private/full/" + targetFolderId + "/contents");
            } else {
                feedUrl = Util.buildUrl(_gDataContext, "/default/private/full");
            }
            // Perform the actual uploading of the file
            return (DocumentListEntry) _service.insert(feedUrl, newDocument);
        } catch (Throwable e) {
            // Any failure is logged and wrapped into a ServiceException.
            Logging.logError("", e, LOGGER);
            throw new ServiceException(e);
        }
    }

    /**
     * Return the mime type depending on the infile.
     * <p/>
     * For now, only supported types are those supported by {@code DocumentListEntry.MediaType} and also pptx is manually
     * associated with "application/vnd.openxmlformats-officedocument.presentationml.presentation"
     *
     * @param file the file for which the mime type needs to be evaluated
     * @return the mime type
     */
    private static String getMimeType(File file) {
        String mimeType;
        final String fileName = file.getName();

        // Hack to handle pptx
        if ("PPTX".equalsIgnoreCase(fileName.substring(fileName.lastIndexOf('.') + 1))) {
            mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        } else {
            // Every other extension depends on what MediaType recognises.
            mimeType = DocumentListEntry.MediaType.fromFileName(fileName).getMimeType();
        }
        return mimeType;
    }

    /**
     * Returns a string representation of the object.
     *
     * @return a string representation of the object
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Upload");
        sb.append("{_service=").append(_service);
        sb.append(", _auth=").append(_gDataContext);
        sb.append('}');
        return sb.toString();
    }
}

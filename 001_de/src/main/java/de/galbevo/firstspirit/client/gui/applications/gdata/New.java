package de.galbevo.firstspirit.client.gui.applications.gdata;

import com.google.gdata.client.GoogleService;
import com.google.gdata.data.IEntry;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.docs.DocumentEntry;
import com.google.gdata.data.docs.DocumentListEntry;
import com.google.gdata.data.docs.FolderEntry;
import com.google.gdata.data.docs.PresentationEntry;
import com.google.gdata.data.docs.SpreadsheetEntry;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;

/**
 * The Class New. This is for creating new objects in Google Docs
 * <p/>
 */
class New {

    /**
     * The service object for creating the object.
     */
    private final GoogleService _service;

    private final GDataContext _gDataContext;

    /**
     * Constructs a new New.
     *
     * @param gDataContext the auth object
     */
    New(GDataContext gDataContext) {
        // All items, including spreadsheets and folders, are created through the docs service,
        // never the separate spreadsheet service.
        _service = gDataContext.getDocsService();
        _gDataContext = gDataContext;
    }

    /**
     * Creates a new Google Document in the root directory with the supplied title.
     *
     * @param title the title of the item to be created.
     * @return entry the newly created entry on the server
     * @throws IOException      the exception if a problem occurred during IO.
     * @throws ServiceException the service exception
     */
    public DocumentListEntry createDocument(String title) throws IOException, ServiceException {
        return createNew(title, DocumentEntryType.DOCUMENT);
    }

    /**
     * Creates a new Google Presentation in the root directory with the supplied title.
     *
     * @param title the title of the item to be created.
     * @return entry the newly created entry on the server
     * @throws IOException      the exception if a problem occurred during IO.
     * @throws ServiceException the service exception
     */
    public DocumentListEntry createPresentation(String title) throws IOException, ServiceException {
        return createNew(title, DocumentEntryType.PRESENTATION);
    }

    /**
     * Creates a new Google Spreadsheet in the root directory with the supplied title.
     *
     * @param title the title of the item to be created.
     * @return entry the newly created entry on the server
     * @throws IOException      the exception if a problem occurred during IO.
     * @throws ServiceException the service exception
     */
    public DocumentListEntry createSpreadsheet(String title) throws IOException, ServiceException {
        return createNew(title, DocumentEntryType.SPREADSHEET);
    }

    /**
     * Creates a new Google Folder in the root directory with the supplied title.
     *
     * @param title the title of the item to be created.
     * @return entry the newly created entry on the server
     * @throws IOException      the exception if a problem occurred during IO.
     * @throws ServiceException the service exception
     */
    public DocumentListEntry createFolder(String title) throws IOException, ServiceException {
        return createNew(title, DocumentEntryType.FOLDER);
    }

    /**
     * Creates a new Google Folder in the parent folder specified with the supplied title.
     *
     * @param title            the title of the item to be created.
     * @param parentFolderId the parent folder id
     * @return entry the newly created entry on the server
     * @throws IOException      the exception if a problem occurred during IO.
     * @throws ServiceException the service exception
     */
    public DocumentListEntry createFolder(String title, String parentFolderId) throws IOException, ServiceException {
        String parentFolderURLString = "";
        // An empty parent id means the root folder: the contents suffix is left off, and the URL
        // is then the same root feed used by createNew. A null id throws a NullPointerException
        // here.
        if (parentFolderId.length() > 0) {
            // Example: parent id "folder:abc" gives the path
            // "/default/private/full/folder:abc/contents".
            parentFolderURLString = '/' + parentFolderId + "/contents";
        }
        final URL feedPath = Util.buildUrl(_gDataContext, "/default/private/full" + parentFolderURLString);
        return createNew(title, feedPath, DocumentEntryType.FOLDER);
    }

    //
    // private methods
    //

    /**
     * Creates new "document" in the root directory. The caller needs to handle exceptions in case entry was not created on the server.
     *
     * @param title the title of the document to be created.
     * @param type  the type of document to be created. It can be any one of DOCUMENT, PRESENTATION, SPREADSHEET or FOLDER
     * @return entry the newly created entry on the server
     * @throws IOException      the exception if a problem occurred during IO.
     * @throws ServiceException the service exception
     */
    private DocumentListEntry createNew(String title, DocumentEntryType type) throws IOException, ServiceException {
        final URL feedUrl = Util.buildUrl(_gDataContext, "/default/private/full");
        return createNew(title, feedUrl, type);
    }

    /**
     * The concrete entry class chosen below decides what kind of item the server creates; the
     * title is the only other property sent.
     */
    private DocumentListEntry createNew(String title, URL destinationFolderUrl, DocumentEntryType type) throws IOException, ServiceException {
        if (title == null || type == null) {
            throw new IllegalArgumentException("null title or type");
        }
        DocumentListEntry newEntry;
        switch (type) {
            case DOCUMENT:
                newEntry = new DocumentEntry();
                break;
            case PRESENTATION:
                newEntry = new PresentationEntry();
                break;
            case SPREADSHEET:
                newEntry = new SpreadsheetEntry();
                break;
            case FOLDER:
                newEntry = new FolderEntry();
                break;
            default:
                // This branch can be reached only if DocumentEntryType gains a constant that is
                // not handled above.
                throw new IllegalArgumentException("Unknown type should be one of " + Arrays.toString(DocumentEntryType.values()));
        }
        // Tell the server what type of item we want to create and what its title should be.
        newEntry.setTitle(new PlainTextConstruct(title));

        // Send the request and receive the response:
        return (DocumentListEntry) _service.insert(destinationFolderUrl, (IEntry) newEntry);
    }

    /**
     * Returns a string representation of the object.
     *
     * @return a string representation of the object
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("New");
        sb.append("{_service=").append(_service);
        sb.append(", _gDataContext=").append(_gDataContext);
        sb.append('}');
        return sb.toString();
    }
}

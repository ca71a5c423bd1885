package de.galbevo.firstspirit.client.gui.applications.gdata;

import com.google.gdata.data.docs.DocumentListEntry;
import com.google.gdata.data.docs.DocumentListFeed;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * The Class List. This is for listing all the items / objects / things in Google Docs
 * <p/>
 */
class ListFeed {

    private static final Class<?> LOGGER = ListFeed.class;

    /**
     * The object of GdContext used to authorize the list.
     */
    private final GDataContext _context;

    /**
     * Constructs a new list.
     *
     * @param context the authorization object
     */
    ListFeed(GDataContext context) {
        _context = context;
    }

    /**
     * List shared.
     *
     * @return the list
     * @throws IOException the exception if a problem occurred during IO.
     */
    public List<DocumentListEntry> listShared() throws IOException, ServiceException {
        // Null is returned only when the category is not recognised; an empty result arrives as an
        // empty list.
        final DocumentListFeed documentListFeed = getDocsListFeed("shared");
        if (documentListFeed != null) {
            return documentListFeed.getEntries();
        }
        return null;
    }

    /**
     * List all.
     *
     * @return the list
     * @throws IOException the exception if a problem occurred during IO.
     */
    public List<DocumentListEntry> listAll() throws IOException, ServiceException {
        final DocumentListFeed documentListFeed = getDocsListFeed("all");
        if (documentListFeed != null) {
            return documentListFeed.getEntries();
        }
        return null;
    }

    /**
     * List documents.
     *
     * @return the list
     * @throws IOException the exception if a problem occurred during IO.
     */
    public List<DocumentListEntry> listDocuments() throws IOException, ServiceException {
        final DocumentListFeed documentListFeed = getDocsListFeed("documents");
        if (documentListFeed != null) {
            return documentListFeed.getEntries();
        }
        return null;
    }

    /**
     * List spread sheets.
     *
     * @return the list
     * @throws IOException the exception if a problem occurred during IO.
     */
    public List<DocumentListEntry> listSpreadSheets() throws IOException, ServiceException {
        final DocumentListFeed documentListFeed = getDocsListFeed("spreadsheets");
        if (documentListFeed != null) {
            return documentListFeed.getEntries();
        }
        return null;
    }

    /**
     * List folders.
     *
     * @return the list
     * @throws IOException the exception if a problem occurred during IO.
     */
    public List<DocumentListEntry> listFolders() throws IOException, ServiceException {
        final DocumentListFeed documentListFeed = getDocsListFeed("folders");
        if (documentListFeed != null) {
            return documentListFeed.getEntries();
        }
        return null;
    }

    /**
     * List contents of folder by folder id
     *
     * @param folderResourceId the folder resource id
     * @return the list
     * @throws IOException             the exception if a problem occurred during IO.
     * @throws com.google.gdata.util.ServiceException the service exception
     */
    public List<DocumentListEntry> listContents(String folderResourceId) throws IOException, ServiceException {
        final DocumentListFeed documentListFeed = getFolderDocsListFeed(folderResourceId);

        if (documentListFeed != null) {
            return documentListFeed.getEntries();
        }
        return null;
    }

    /**
     * Gets the docs list feed.
     * <p/>
     * The return value will be null if an unknown category is used.
     *
     * @param category the category can be one of pdfs, documents, spreadsheets, all, starred, presentations, trashed, folders, shared
     * @return the docs list feed
     * @throws IOException the exception if a problem occurred during IO.
     */
    private DocumentListFeed getDocsListFeed(String category) throws IOException, ServiceException {
        // A null category is a caller error and throws, while an unknown non-null category only
        // yields null; the public list methods then pass that null on unchanged.
        if (category == null) {
            throw new IllegalArgumentException("null category");
        }
        URL feedUrl;
        if ("all".equals(category)) {
            feedUrl = Util.buildUrl(_context, "/default/private/full");
        } else if ("folders".equals(category)) {
            // The folder category feed is asked explicitly to include folders, which are otherwise
            // not returned.
            final String[] queryParams = {"showfolders=true"};

            feedUrl = Util.buildUrl(_context, "/default/private/full/-/folder", queryParams);
        } else if ("documents".equals(category)) {
            feedUrl = Util.buildUrl(_context, "/default/private/full/-/document");
        } else if ("spreadsheets".equals(category)) {
            feedUrl = Util.buildUrl(_context, "/default/private/full/-/spreadsheet");
        } else if ("pdfs".equals(category)) {
            feedUrl = Util.buildUrl(_context, "/default/private/full/-/pdf");
        } else if ("presentations".equals(category)) {
            feedUrl = Util.buildUrl(_context, "/default/private/full/-/presentation");
        } else if ("starred".equals(category)) {
            feedUrl = Util.buildUrl(_context, "/default/private/full/-/starred");
        } else if ("trashed".equals(category)) {
            feedUrl = Util.buildUrl(_context, "/default/private/full/-/trashed");
        } else if ("shared".equals(category)) {
            // Shared items are found by filtering the full feed on the logged-in user as reader.
            // After a token login the username is the empty string, so the value sent is
            // "reader=".
            final String[] queryParams = {"reader=" + _context.getUsername()};

            feedUrl = Util.buildUrl(_context, "/default/private/full", queryParams);
        } else {
            return null;
        }

        // getFeed fetches a single feed response; entries beyond what that response contains are
        // not requested here.
        return _context.getDocsService().getFeed(feedUrl, DocumentListFeed.class);
    }

    /**
     * Gets the docs list feed of the contents of a folder.
     *
     * @param folderResourceId the folder Resource Id
     * @return the docs list feed
     * @throws IOException the exception if a problem occurred during IO.
     */
    private DocumentListFeed getFolderDocsListFeed(String folderResourceId) throws IOException, ServiceException {
        // A null id would otherwise produce the path segment "null", so it is rejected early.
        if (folderResourceId == null) {
            throw new IllegalArgumentException("null folderResourceId");
        }
        URL feedUrl;
        // The resource id is inserted into the path as given, without encoding, so it must already
        // be in the form the feed expects.
        feedUrl = Util.buildUrl(_context, "/default/private/full/" + folderResourceId + "/contents");

        return _context.getDocsService().getFeed(feedUrl, DocumentListFeed.class);
    }

    /**
     * Returns a string representation of the object.
     *
     * @return a string representation of the object
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("List");
        sb.append("{_auth=").append(_context);
        sb.append('}');
        return sb.toString();
    }
}

package de.galbevo.firstspirit.client.gui.applications.gdata;

import com.google.gdata.client.GoogleService;
import com.google.gdata.client.Query;
import com.google.gdata.data.docs.DocumentListEntry;
import com.google.gdata.data.docs.DocumentListFeed;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * The Class Search.
 */
class Search {

    /**
     * The service object for Searching the item
     */
    private final GoogleService _service;

    private final GDataContext _gDataContext;

    /**
     * Constructs a new Search.
     *
     * @param gDataContext the auth object
     */
    Search(GDataContext gDataContext) {
        _service = gDataContext.getDocsService();
        _gDataContext = gDataContext;
    }

    /**
     * Find a specific document or spread sheet with given title in SHARED domain that is visible to the current authorized user. If
     * the document is in different folders, this will return the first match.
     *
     * @param documentTitle Name of the document / spread sheet.
     * @return the document list entry
     * @throws IOException the exception if a problem occurred during IO.
     */
    public DocumentListEntry findShared(String documentTitle) throws IOException, ServiceException {
        List<DocumentListEntry> entries;

        final ListFeed listFeed = new ListFeed(_gDataContext);
        // Lets search
        entries = listFeed.listShared();

        if (entries == null) {
            return null;
        }

        for (DocumentListEntry entry : entries) {
            // Titles are compared exactly and case-sensitively, and the first match in feed order
            // wins. A null title throws a NullPointerException here, but only once the list is
            // non-empty.
            if (documentTitle.equals(entry.getTitle().getPlainText())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Find a specific document or spread sheet with given title in ALL domain that is visible to the current authorized user. If
     * the document is in different folders, this will return the first match.
     *
     * @param documentTitle Name of the document / spread sheet.
     * @return the document list entry
     * @throws IOException the exception if a problem occurred during IO.
     */
    private DocumentListEntry findAll(String documentTitle) throws IOException, ServiceException {
        List<DocumentListEntry> entries;

        final ListFeed listFeed = new ListFeed(_gDataContext);
        // Lets search
        entries = listFeed.listAll();

        if (entries == null) {
            return null;
        }

        for (DocumentListEntry entry : entries) {
            if (documentTitle.equals(entry.getTitle().getPlainText())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Find a specific document or spread sheet with given title in ALL and SHARED domains that is visible to the current
     * authorized user. If the document is in different folders, this will return the first match.
     * 
     * @param documentTitle Name of the document / spread sheet.
     * @return the document list entry
     * @throws IOException the exception if a problem occurred during IO.
     */
    public DocumentListEntry find(String documentTitle) throws IOException, ServiceException {
        // first search in shared, then if not found search in all
        final DocumentListEntry sharedEntry = findShared(documentTitle);

        if (sharedEntry != null) {
            return sharedEntry;
        }

        // The full feed is asked only when nothing shared matched, so a miss costs two feed
        // requests.
        return findAll(documentTitle);
    }

    /**
     * Searching documents which have specified names and, optionally, contents. This method provides the searches against all
     * viewable documents by a specified user.
     *
     * @param params the custom query parameters
     * @return the document list feed
     * @throws IOException the exception if a problem occurred during IO.
     */
    private DocumentListFeed searchDocument(Map<String, String> params) throws IOException, ServiceException {
        return search(params, "documents");
    }

    /**
     * Searching on different categories
     *
     * @param params   the custom query parameters
     * @param category the category, or null / empty for all
     * @return the document list feed
     * @throws IOException the exception if a problem occurred during IO.
     */
    private DocumentListFeed search(Map<String, String> params, String category) throws IOException, MalformedURLException,
            ServiceException {
        if (params == null) {
            throw new IllegalArgumentException("searchParameters null");
        }
        URL feedUrl;
        // Null or empty selects the uncategorised root feed. Unlike ListFeed, an unknown category
        // here throws instead of returning null.
        if (category == null || "".equals(category)) {
            feedUrl = Util.buildUrl(_gDataContext, "/default/private/full");
        } else if ("documents".equals(category)) {
            feedUrl = Util.buildUrl(_gDataContext, "/default/private/full/-/document");
        } else if ("spreadsheets".equals(category)) {
            feedUrl = Util.buildUrl(_gDataContext, "/default/private/full/-/spreadsheet");
        } else if ("presentations".equals(category)) {
            feedUrl = Util.buildUrl(_gDataContext, "/default/private/full/-/presentation");
        } else if ("starred".equals(category)) {
            feedUrl = Util.buildUrl(_gDataContext, "/default/private/full/-/starred");
        } else if ("trashed".equals(category)) {
            feedUrl = Util.buildUrl(_gDataContext, "/default/private/full/-/trashed");
        } else if ("folders".equals(category)) {
            feedUrl = Util.buildUrl(_gDataContext, "/default/private/full/-/folder");
        } else {
            throw new IllegalArgumentException("invalid category");
        }
        final Query qry = new Query(feedUrl);

        // Add custom parameters as passed in hashmap
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Each map entry becomes a query string parameter. The map's iteration order decides
            // the parameter order, and a key that is already set is replaced.
            qry.setStringCustomParameter(entry.getKey(), entry.getValue());
        }

        return _service.query(qry, DocumentListFeed.class);
    }

    /**
     * Returns a string representation of the object.
     *
     * @return a string representation of the object
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Search");
        sb.append("{_service=").append(_service);
        sb.append(", _gDataContext=").append(_gDataContext);
        sb.append('}');
        return sb.toString();
    }
}

package de.galbevo.firstspirit.client.gui.applications.gdata;

import com.google.gdata.client.Service;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.Link;
import com.google.gdata.data.docs.DocumentListEntry;
import com.google.gdata.util.PreconditionFailedException;
import com.google.gdata.util.ServiceException;
import com.google.gdata.util.VersionConflictException;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.gui.media.MediaFileAccessor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Generic utilities for gdata extension.
 */
public class Util {
	private Util() {
		// Thrown so that even reflective instantiation of this static-only holder fails.
		throw new UnsupportedOperationException("");
	}

    private static final Class<?> LOGGER = Util.class;

	public static String encodeUrl(String value) {
		try {
			// UTF-8 is always supported by the JVM, so the catch branch cannot be reached in
			// practice.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Unsupported encoding: " + e.getMessage(), e);
		}
	}

    public static void printDocumentEntry(final DocumentListEntry doc) {
        final StringBuilder output = new StringBuilder();
        output.append(" -- ").append(doc.getTitle().getPlainText()).append(' ');
        // Each parent link title is appended in brackets between the title and the resource id.
        if(!doc.getParentLinks().isEmpty()) {
            for(Link link : doc.getParentLinks()) {
                output.append('[').append(link.getTitle()).append("] ");
            }
        }
        output.append(doc.getResourceId());
        Logging.logDebug(output.toString(), LOGGER);
    }

    /**
     * Builds an URL with <code>/feeds</code> and the given path appended.
     * 
     * @param contentType the path appended after <code>/feeds</code>
     * @return the composed URL.
     * @throws java.net.MalformedURLException
     */
    public static URL buildUrl(GDataContext dataContext, String contentType) throws MalformedURLException {
        if(contentType == null) {
            throw new IllegalArgumentException("null path");
        }
        return buildUrl(dataContext, contentType, null);
    }

    /**
     * Builds an URL with <code>/feeds</code> and the given path appended using the given parameters.
     * 
     * @param contentType the path appended after <code>/feeds</code>
     * @param parameters the query parameters
     * @return the composed URL.
     * @throws java.net.MalformedURLException
     */
    public static URL buildUrl(GDataContext dataContext, String contentType, String[] parameters) throws MalformedURLException {
        if(contentType == null) {
            throw new IllegalArgumentException("null path");
        }
        return buildUrl(dataContext, dataContext.getHost(), contentType, parameters);
    }
    
    /**
     * Builds an URL with <code>/feeds</code> and the given path appended using the given parameters.
     *
     * @param domain overwrites the given host
     * @param contentType the path appended after <code>/feeds</code>
     * @param parameters the query parameters
     * @return the composed URL.
     * @throws java.net.MalformedURLException
     */
    public static URL buildUrl(GDataContext dataContext, String domain, String contentType, String[] parameters) throws MalformedURLException {
        if(contentType == null) {
            throw new IllegalArgumentException("null path");
        }
        final StringBuilder url = new StringBuilder();
        // This overload uses the auth protocol, whereas the Map overload uses the plain protocol.
        url.append(dataContext.getAuthProtocol()).append("://").append(domain)
           .append("/feeds").append(contentType);
        // Parameters are joined verbatim with '&'; callers must pass them already in "key=value"
        // form and URL-encoded.
        if(parameters != null && parameters.length > 0) {
            url.append('?');
            final int len = parameters.length;
            for(int i = 0; i < len; ++i) {
                url.append(parameters[i]);
                if(i != parameters.length-1) {
                    url.append('&');
                }    
            }
        }
        return new URL(url.toString());
    }

    public static URL buildUrl(GDataContext dataContext, String domain, String contentType, Map<String, String> parameters) throws MalformedURLException {
        if(contentType == null) {
            throw new IllegalArgumentException("null path");
        }
        final StringBuilder url = new StringBuilder();
        url.append(dataContext.getProtocol() + "://" + domain + "/feeds" + contentType);
        if(parameters != null && !parameters.isEmpty()){
            final Set<Map.Entry<String, String>> params = parameters.entrySet();
            final Iterator<Map.Entry<String, String>> itr = params.iterator();
            url.append("?");
            while (itr.hasNext()) {
                final Map.Entry<String, String> entry = itr.next();
                // Keys and values are not encoded here, and the parameter order follows the map's
                // iteration order.
                url.append(entry.getKey() + "=" + entry.getValue());
                if (itr.hasNext()) {
                    url.append("&");
                }
            }
        }
        return new URL(url.toString());
    }

    public static String getResourceIdPrefix(String resourceId) throws IllegalArgumentException, IllegalStateException {
        if(resourceId == null) {
            throw new IllegalArgumentException("null resourceId");
        }
        // The escaped colon is checked first, so "document%3Aabc" yields "document"; an id with
        // neither separator is rejected.
        if (resourceId.contains("%3A")) {
            return resourceId.substring(0, resourceId.indexOf("%3A"));
        }
        if (resourceId.contains(":")) {
            return resourceId.substring(0, resourceId.indexOf(":"));
        }
        throw new IllegalStateException("Bad resourceId");
    }

    public static String getResourceIdSuffix(String resourceId) throws IllegalArgumentException, IllegalStateException {
        if(resourceId == null) {
            throw new IllegalArgumentException("null resourceId");
        }
        if (resourceId.contains("%3A")) {
            // The escaped separator is three characters long, so "document%3Aabc" yields "abc",
            // while "document:abc" skips one character and also yields "abc".
            return resourceId.substring(resourceId.indexOf("%3A")+"%3A".length(), resourceId.length());
        }
        if (resourceId.contains(":")) {
            return resourceId.substring(resourceId.indexOf(":")+1, resourceId.length());
        }
        throw new IllegalStateException("Bad resourceId");
    }

    public static DocumentListEntry getDocsListEntry(GDataContext dataContext, String resourceId) throws IOException, MalformedURLException, ServiceException {
        if(resourceId == null) {
            throw new IllegalArgumentException("null resourceId");
        }
        // The resource id is appended as a path segment after the personal feed path, so it must
        // already be in URL form.
        final URL url = buildUrl(dataContext, "/default/private/full/" + resourceId);
        return dataContext.getDocsService().getEntry(url, DocumentListEntry.class);                        
    }

    public static String getTypeFromFilename(String filename) {
        // With no dot, lastIndexOf gives -1 and the whole name comes back; "a.tar.gz" yields "gz".
        return filename.substring(filename.lastIndexOf(".") + 1);
    }

    /**
     * @param documentListEntry the entry to check
     * @param fileAccessor the media accessor
     * @return <code>true</code> if the given entry has no version id or one older than the media revision.
     */
    public static boolean needsUpdate(DocumentListEntry documentListEntry, MediaFileAccessor fileAccessor) {
        final String versionIdString = documentListEntry.getVersionId();
        // A missing version id always counts as outdated; a version id that is not a decimal long
        // makes Long.valueOf throw NumberFormatException.
        return versionIdString == null || getRevisionId(fileAccessor) > Long.valueOf(versionIdString);
    }

    public static DocumentListEntry updateDocument(GDataContext context, DocumentListEntry documentListEntry, MediaFileAccessor fileAccessor) throws IOException {
        // try to make the update multi-user safe
        DocumentListEntry lastSeenDocumentListEntry = documentListEntry;
        // version of last "read" of the entry
        DateTime lastSeenVersion = lastSeenDocumentListEntry.getUpdated();
        // update succeeded flag
        boolean success = false;
        // retry counter (for safety to avoid infinite loops)
        int remainingTries = 5;
        // Each pass re-reads the entry and sends one conditional update; a precondition or version
        // conflict failure falls through to the next pass, so at most five attempts are made and
        // the method may return the last seen entry without having updated it.
        while((!success) && remainingTries > 0) {
            remainingTries--;
            final Service service = lastSeenDocumentListEntry.getService();
            final String contentType = "/default/private/full/" + lastSeenDocumentListEntry.getResourceId();
            final URL url = buildUrl(context, contentType);
            try {
                try {
                    // get CURRENT entry
                    final DocumentListEntry current = service.getEntry(url, DocumentListEntry.class);
                    // check if entry has been modified since last read
                    if(!current.getUpdated().toString().equals(lastSeenVersion.toString())) {
                        // reload version if necessary
                        lastSeenDocumentListEntry = service.getEntry(url, DocumentListEntry.class);
                        success = false;
                    }
                    // get etag from CURRENT and set as request header
                    service.getRequestFactory().setHeader("If-Match", current.getEtag());

                    // save etag from "lastSeen...Entry" as that one is transmitted always
                    final String etag = lastSeenDocumentListEntry.getEtag();
                    // The media revision is written as the entry's version id; needsUpdate later
                    // compares against it numerically.
                    lastSeenDocumentListEntry.setVersionId(getRevisionString(fileAccessor));
                    lastSeenDocumentListEntry = service.update(url, lastSeenDocumentListEntry, etag);
                    // edit succeeded, updated etag and version in "lastSeen", they match the current revision
                    lastSeenVersion = lastSeenDocumentListEntry.getUpdated();
                    success = true;
                    // stop looping once the update succeeded
                    break;
                } catch (PreconditionFailedException e) {
                    // if this was an update exception, ignore and retry in the next loop turn
                } catch (VersionConflictException e) {
                    // a concurrent change, retry in the next loop turn as well
                } catch (IOException e) {
                    // Transport errors end the retries at once, unlike precondition and version
                    // conflict failures, and the cause is only logged, not chained.
                    Logging.logDebug("updateModificationInfo failed.", e, LOGGER);
                    throw new IOException("Error communicating with the GData service.");
                }
            } catch (ServiceException e) {
                Logging.logDebug("updateModificationInfo failed.", e, LOGGER);
                throw new IOException("Error from the GData service: " + e.getMessage(), e);
            } finally {
                // The header is set on the service's shared request factory, so it is cleared
                // after every attempt, success or failure, to keep later requests on that service
                // unconditional.
                service.getRequestFactory().setHeader("If-Match", null);
            }
        }
        return lastSeenDocumentListEntry;
    }

    public static String getRevisionString(MediaFileAccessor fileAccessor) {
        return String.valueOf(fileAccessor.getMedia().getRevision().getId());
    }

    public static long getRevisionId(MediaFileAccessor fileAccessor) {
        return fileAccessor.getMedia().getRevision().getId();
    }

    /**
     * Make a filename consisting of the media UID and its file extension.
     * @param fileAccessor the current media accessor
     * @return the filename
     */
    public static String makeFilename(MediaFileAccessor fileAccessor) {
        return fileAccessor.getMedia().getUid() + '.' + fileAccessor.getExtension();
    }
}

/*
 * Loads admin page templates as class path resources under a fixed package path, parses them into
 * TemplateDocuments and keeps the latest one per id. Each read parses the resource again unless
 * DEV_MODE is set and the cached copy is newer than the resource's modification time, and then
 * returns the cached entry.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.parser.impl.Parser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads admin templates from the class path and caches them; in dev-mode modified templates are reloaded.
 */
public class FileTemplateReader implements TemplateReader {

    private static final String DEF_ENCODING = "UTF-8";
    private static final String PREFIX = "de/galbevo/firstspirit/io/servlet/admin";
    private static final String EXTENSION = ".tpl";

    /**
     * True only when the class is unsigned and was loaded by the system class loader; fixed once
     * at class initialization.
     */
    static final boolean DEV_MODE = FileTemplateReader.class.getSigners() == null
        && FileTemplateReader.class.getClassLoader() == ClassLoader.getSystemClassLoader();

    private String _encoding;
    /**
     * One entry per template id, created on first read and updated in place afterwards; entries
     * are never removed.
     */
    private Map<String, MyLoadInfo> _idToLoadInfo = new HashMap<String, MyLoadInfo>();


    public FileTemplateReader() {
        this(DEF_ENCODING);
    }

    public FileTemplateReader(final String encoding) {
        _encoding = encoding;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TemplateDocument read(final String id) throws IOException {
        // Starts true, so outside dev-mode every read parses the resource again.
        boolean reload = true;

        MyLoadInfo loadInfo = _idToLoadInfo.get(id);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Example: id "CMSIniServlet" becomes
        // "de/galbevo/firstspirit/io/servlet/admin/CMSIniServlet.tpl".
        String name = PREFIX + '/' + id + EXTENSION;

        if (loadInfo != null && DEV_MODE) {
            // In dev-mode, reload file on modification. This prevents the need of
            // restarting the server on each template modification. Reloading feature
            // is not applied on production systems.
            URL url = loader.getResource(name);
            // If the resource is gone, reload stays true and the read below throws
            // FileNotFoundException.
            if (url != null) {
                URLConnection connection = url.openConnection();
                long lastModified = connection.getLastModified();
                connection.getInputStream().close(); // prevent filehandle leak
                // Zero means the time is unknown; otherwise it is compared with the parse time,
                // e.g. modified at 1000 and parsed at 1500 keeps the cache, while equal or later
                // times reparse.
                if (lastModified != 0) {
                    long lastCreated = loadInfo.getTime();
                    if (lastModified < lastCreated) {
                        // source file did not change
                        reload = false;
                    }
                } else {
                    // lastModfied = 0: we can't reliably tell modification time
                    //                  so we do not reload
                    reload = false;
                }
            }
        }

        if (reload) {
            InputStream inputStream = loader.getResourceAsStream(name);
            if (inputStream == null) {
                throw new FileNotFoundException(name);
            }
            Reader reader = null;
            try {
                reader = new InputStreamReader(inputStream, _encoding);
                TemplateDocument document = Parser.parseTemplate(reader);
                document.setInfo(name);
                if (loadInfo == null) {
                    loadInfo = new MyLoadInfo(document);
                    _idToLoadInfo.put(id, loadInfo);
                } else {
                    loadInfo.setDocument(document);
                }
            } finally {
                // Both are closed even when parsing throws, leaving any cached entry unchanged.
                IoUtil.safeClose(reader, inputStream);
            }
        }

        // Not null here: the entry was cached, created above, or the read threw.
        return loadInfo.getDocument();
    }


    private static class MyLoadInfo {

        private TemplateDocument document;
        private long time;

        private MyLoadInfo(final TemplateDocument document) {
            this.document = document;
            // Taken after parsing, this is the baseline for dev-mode modification checks.
            time = System.currentTimeMillis();
        }

        public TemplateDocument getDocument() {
            return document;
        }

        public void setDocument(final TemplateDocument document) {
            this.document = document;
            time = System.currentTimeMillis();
        }

        public long getTime() {
            return time;
        }

    }
}

/*
 * On class load, copies a desktop MIME database bundled as a classpath resource to a temporary
 * file. Each detector built afterwards hands that file's path to the library's desktop detector.
 * Copy failures are only logged, so construction still proceeds with the same path.
 */
package de.galbevo.firstspirit.server.mediamanagement.mime;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import eu.medsea.mimeutil.detector.OpendesktopMimeDetector;
import de.galbevo.firstspirit.common.FileUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opendesktop mime detector that uses the bundled mime.cache database,
 * copied to a temporary file.
 */
public class OpenDesktopMimeDetector extends OpendesktopMimeDetector {
    private static final String NAME = "mime.cache";
    private static final String MIME_CACHE = "de/galbevo/firstspirit/server/mediamanagement/mime/" + NAME;
    private static final String tempCache;

    static {
        final InputStream resourceAsStream = OpenDesktopMimeDetector.class.getClassLoader().getResourceAsStream(MIME_CACHE);
        final File tempFile = FileUtilities.createTempFile(NAME, true);
        // The path is fixed before any I/O, so the field is assigned even if the copy fails.
        tempCache = tempFile.getAbsolutePath();
        FileOutputStream fileOutputStream = null;
        try {
            // The temporary copy is removed when the JVM exits.
            tempFile.deleteOnExit();
            if (!tempFile.createNewFile()) Logging.logError("Could not create mime.cache db.", OpenDesktopMimeDetector.class);
            fileOutputStream = new FileOutputStream(tempFile);
            // The third argument is passed as true; the finally block also closes both streams.
            IoUtil.copyStream(resourceAsStream, fileOutputStream, true);
        } catch (final IOException e) {
            Logging.logDebug("Could not write mime.cache db.", e, OpenDesktopMimeDetector.class);
        } finally {
            IoUtil.safeClose(resourceAsStream);
            IoUtil.safeClose(fileOutputStream);
        }
    }

    public OpenDesktopMimeDetector() {
        // Every instance reads the one shared temporary copy.
        super(tempCache);

    }
}

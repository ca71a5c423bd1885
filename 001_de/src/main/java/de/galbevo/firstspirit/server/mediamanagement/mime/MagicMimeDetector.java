package de.galbevo.firstspirit.server.mediamanagement.mime;

import de.galbevo.common.base.Logging;
import eu.medsea.mimeutil.detector.MagicMimeMimeDetector;

/**
 * Magic mime detector using the shipped magic.mime file.
 */
public class MagicMimeDetector extends MagicMimeMimeDetector {

    static final Class<?> LOGGER = MagicMimeDetector.class;

    private static final String MAGIC_MIME =
            "de/galbevo/firstspirit/server/mediamanagement/mime/magic.mime";

    /**
     * The base detector (mime-util 2.1.3) takes no location: it reads the magic.mime files it finds itself.
     */
    public MagicMimeDetector() {
        super();
    }

    /**
     * Overridden to only log; the base class init() is not invoked.
     */
    @Override
    public void init() {
        Logging.logDebug("Initializing Magic-Mime-Type-Detector with shipped magic.mime (" + MAGIC_MIME + ")", MagicMimeDetector.class);
    }
}

package de.galbevo.firstspirit.server.mediamanagement.mime;

import de.galbevo.common.base.Logging;
import eu.medsea.mimeutil.detector.MagicMimeMimeDetector;

/**
 * Facade for magic mime detection. This class detects the mime type by the bytes at the beginning of the stream.
 */
public class MagicMimeDetector extends MagicMimeMimeDetector {
	/* package visible */ static final Class<?> LOGGER = MagicMimeDetector.class;
	/**
	 * A classpath resource path handed to the superclass, which reads the magic definitions from
	 * it.
	 */
	private static final String MAGIC_MIME = "de/galbevo/firstspirit/server/mediamanagement/mime/magic.mime";

	public MagicMimeDetector() {
		super(MAGIC_MIME);
	}

	@Override
	public void init() {
		// Only logs; super.init() is not called here.
		Logging.logDebug("Initializing Magic-Mime-Type-Detector with shipped magic.mime (" + MAGIC_MIME + ")", MagicMimeDetector.class);
	}
}

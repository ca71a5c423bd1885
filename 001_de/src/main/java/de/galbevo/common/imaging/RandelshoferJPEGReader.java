package de.galbevo.common.imaging;

import ch.randelshofer.media.jpeg.JPEGImageIO;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

/**
 * JPEG Reader implementation based on the Randelshofer JPEGImageIO.
 */
public class RandelshoferJPEGReader implements JPEGImageReader {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BufferedImage read(final InputStream in) throws IOException {
		// Any IOException from JPEGImageIO propagates unchanged to the caller; the stream is not
		// closed here.
		return JPEGImageIO.read(in);
	}
}

package de.galbevo.common.imaging;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads JPEG images that ImageIO cannot handle itself.
 */
public interface JPEGImageReader {
    /**
     * Decodes the given stream. ImageIOUtil uses this for four-band JPEGs that ImageIO fails on.
     */
    BufferedImage read(InputStream stream) throws IOException;
}

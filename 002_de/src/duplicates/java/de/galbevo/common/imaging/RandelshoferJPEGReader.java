/*
 * Implements the JPEGImageReader interface by passing the input stream to the ch.randelshofer
 * JPEGImageIO decoder and returning its BufferedImage, with any IOException passed straight
 * through to the caller.
 */
package de.galbevo.common.imaging;

import ch.randelshofer.media.jpeg.JPEGImageIO;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

public class RandelshoferJPEGReader implements JPEGImageReader {
   @Override
   public BufferedImage read(final InputStream in) throws IOException {
      return JPEGImageIO.read(in);
   }
}

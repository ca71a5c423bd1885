// Stands in for Werner Randelshofer's JPEG reader (no registry serves it): reads JPEG images,
// CMYK and YCCK ones too, which javax.imageio reads only as rasters. Those are turned into RGB,
// with Adobe's inverted CMYK values taken into account.
package ch.randelshofer.media.jpeg;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class JPEGImageIO {

    private JPEGImageIO() {
    }

    public static BufferedImage read(InputStream in) throws IOException {
        final byte[] data = in.readAllBytes();
        try {
            final BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image != null) {
                return image;
            }
        } catch (IIOException e) {
            // CMYK/YCCK: read the raster below
        }
        final Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg");
        if (!readers.hasNext()) {
            throw new IIOException("No JPEG reader");
        }
        final ImageReader reader = readers.next();
        try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            reader.setInput(stream);
            final Raster raster = reader.readRaster(0, null);
            if (raster.getNumBands() != 4) {
                throw new IIOException("Unsupported JPEG with " + raster.getNumBands() + " bands");
            }
            return cmykToRgb(raster, adobeTransform(data));
        } finally {
            reader.dispose();
        }
    }

    /** The colour transform of the Adobe APP14 segment (0 CMYK, 2 YCCK), or -1 without one. */
    private static int adobeTransform(byte[] data) {
        int i = 2;
        while (i + 4 < data.length && (data[i] & 0xFF) == 0xFF) {
            final int marker = data[i + 1] & 0xFF;
            final int length = ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
            if (marker == 0xEE && length >= 12 && i + 15 < data.length
                    && data[i + 4] == 'A' && data[i + 5] == 'd' && data[i + 6] == 'o' && data[i + 7] == 'b' && data[i + 8] == 'e') {
                return data[i + 15] & 0xFF;
            }
            if (marker == 0xDA) {
                break;
            }
            i += 2 + length;
        }
        return -1;
    }

    private static BufferedImage cmykToRgb(Raster raster, int transform) {
        final int width = raster.getWidth();
        final int height = raster.getHeight();
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final int[] pixel = new int[4];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                raster.getPixel(raster.getMinX() + x, raster.getMinY() + y, pixel);
                int c = pixel[0];
                int m = pixel[1];
                int ye = pixel[2];
                final int k = transform >= 0 ? 255 - pixel[3] : pixel[3];
                if (transform == 2) {
                    // YCC to RGB gives the inverted CMY
                    final double yy = pixel[0];
                    final double cb = pixel[1] - 128.0;
                    final double cr = pixel[2] - 128.0;
                    c = 255 - clamp(yy + 1.402 * cr);
                    m = 255 - clamp(yy - 0.344136 * cb - 0.714136 * cr);
                    ye = 255 - clamp(yy + 1.772 * cb);
                } else if (transform >= 0) {
                    c = 255 - c;
                    m = 255 - m;
                    ye = 255 - ye;
                }
                final int r = (255 - c) * (255 - k) / 255;
                final int g = (255 - m) * (255 - k) / 255;
                final int b = (255 - ye) * (255 - k) / 255;
                image.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        return image;
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}

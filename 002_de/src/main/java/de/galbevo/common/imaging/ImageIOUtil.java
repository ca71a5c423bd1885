/*
 * Turns image bytes into a BufferedImage and back, using ImageIO first and the AWT Toolkit as a
 * fallback. Loading goes through readImageIO, which prefers an sRGB destination type, turns
 * indexed PNG and GIF images into RGBA, and sends JPEGs without a JFIF marker to readToolkit. On
 * an IIOException it reads four-band JPEGs with a JPEGImageReader from FactoryRegistry and retries
 * TIF without read parameters. Any exception or null result in loadImageFromByteArray ends in
 * readToolkit. Saving maps the requested type through getTargetType, which checks the writer
 * suffix set built in the static block, and JPEG output is flattened to RGB.
 */
package de.galbevo.common.imaging;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Utils for ImageIO.
 *
 * <p> The enhancements concerns are:
 * <ol>
 * <li> Four-band (CMYK) JPEG files are read by a {@link JPEGImageReader}</li>
 * <li> JPEG files without JFIF header are read with the Toolkit-reader</li>
 * <li> Workaround for bad TIFF images</li>
 * <li> Indexed PNG and GIF images are converted to RGBA</li>
 * <li> JPEG images are written as RGB</li>
 * <li> GIF and unsupported target types are written as PNG</li>
 * <li> Fallback when image cannot be processed by image-io then try with Toolkit-reader</li>
 * </ol>
 *
 */
public class ImageIOUtil {
    /**
     * Class used as the logging category in every Logging call here.
     */
    public static final Class<?> LOGGER = ImageIOUtil.class;

    public static List<String> IMAGE_READER_FORMATS;
    public static Set<String> IMAGE_WRITER_FORMATS;

    static {
        // A TreeSet drops suffixes that differ only in case, such as JPG and jpg, and sorts the
        // rest before they are copied into the unmodifiable list.
        final Set<String> readers = new TreeSet<String>();
        for (final String format : ImageIO.getReaderFileSuffixes()) {
            readers.add(format.toLowerCase(Locale.ENGLISH));
        }
        // Removes an empty suffix so it never shows in the logged lists or matches in
        // getTargetType.
        readers.remove("");
        IMAGE_READER_FORMATS = Collections.unmodifiableList(new ArrayList<String>(readers));

        final Set<String> writers = new TreeSet<String>();
        for (final String format : ImageIO.getWriterFileSuffixes()) {
            writers.add(format.toLowerCase(Locale.ENGLISH));
        }
        writers.remove("");
        IMAGE_WRITER_FORMATS = Collections.unmodifiableSet(writers);

        Logging.logInfo("Image readers: [" + StringUtil.toString(IMAGE_READER_FORMATS) + "], image writers: ["
                + StringUtil.toString(IMAGE_WRITER_FORMATS) + ']', LOGGER);
    }

    /**
     * Read image.
     *
     * @param bytes image bytes
     * @return loaded image
     */
    public static BufferedImage loadImageFromByteArray(final byte[] bytes) {
        // Exceptions are logged only at debug level because the Toolkit read below is still tried
        // after them.
        try {
            final BufferedImage image = readImageIO(bytes);
            if (image != null) {
                return image;
            }
        } catch (RuntimeException e) {
            Logging.logDebug("Error loading image - " + e, e, LOGGER);
        } catch (Exception e) {
            Logging.logDebug("Error loading image - " + e, e, LOGGER);
        }
        // Try toolkit
        return readToolkit(bytes);
    }

    /**
     * Write image to byte array.
     *
     * @param image image to write
     * @param type  file type
     * @return resulting byte content
     */
    public static byte[] saveImageToByteArray(final BufferedImage image, final String type) {
        try {
            // The type is mapped first: "JPEG" becomes "jpg", "gif" becomes "png", and null
            // becomes "jpg".
            final String targetType = getTargetType(type);
            final ByteArrayOutputStream bout = new ByteArrayOutputStream();
            writeImageIO(image, bout, targetType);
            return bout.toByteArray();
        } catch (RuntimeException e) {
            // Failures are logged and null is returned, so callers must check for null instead of
            // catching.
            Logging.logError("Could not save image to disk - " + e, e, LOGGER);
        } catch (Exception e) {
            Logging.logError("Could not save image to disk - " + e, e, LOGGER);
        }
        return null;
    }

    /**
     * Write image to byte array; the writer parameters (may be null) are applied as in {@link ImageUtil}.
     */
    public static byte[] saveImageToByteArray(final BufferedImage image, final String type, final java.util.Map<String, String> imageWriteParams) {
        // All work goes to ImageUtil; getTargetType and writeImageIO are not used on this path.
        return ImageUtil.saveImageToByteArray(image, type, imageWriteParams);
    }

    private static BufferedImage readImageIO(final byte[] bytes) throws IOException {
        ImageInputStream stream = null;
        ImageReader reader = null;
        try {
            stream = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes));
            // If no reader recognizes the bytes, next() throws NoSuchElementException;
            // loadImageFromByteArray catches it as a RuntimeException and uses the Toolkit.
            reader = ImageIO.getImageReaders(stream).next();
            reader.setInput(stream);
            final ImageReadParam param = reader.getDefaultReadParam();

            // Prefer sRGB images
            ImageTypeSpecifier typeToUse = null;
            // The loop keeps the last sRGB type offered for image 0, not the first. If none is
            // found, the reader's default type is used.
            for (final Iterator<ImageTypeSpecifier> it = reader.getImageTypes(0); it.hasNext(); ) {
                final ImageTypeSpecifier type = it.next();
                if (type.getColorModel().getColorSpace().isCS_sRGB()) {
                    typeToUse = type;
                }
            }
            if (typeToUse != null) {
                param.setDestinationType(typeToUse);
            }
            // Read
            final BufferedImage image = reader.read(0, param);

            // Hack for unrecognized transparency
            if ((image.getType() == BufferedImage.TYPE_BYTE_INDEXED)
                    && ("png".equalsIgnoreCase(reader.getFormatName())
                    || "gif".equalsIgnoreCase(reader.getFormatName()))) {
                // The indexed image is copied into a 4-byte ABGR image, so palette transparency
                // ends up in a real alpha channel.
                return toRGBABufferedImage(image);
            }

            // Fix JPEGs in RAW formates without JFIF header
            if ("jpeg".equalsIgnoreCase(reader.getFormatName())) {
                boolean foundJFIF = false;
                // An IllegalArgumentException or IIOException from the metadata lookup leaves
                // foundJFIF false, so such JPEGs also go to the Toolkit.
                try {
                    final IIOMetadata metadata = reader.getImageMetadata(0);
                    for (String format : metadata.getMetadataFormatNames()) {
                        final Element node = (Element) metadata.getAsTree(format);
                        final NodeList nl = node.getElementsByTagName("app0JFIF");
                        if (nl.getLength() > 0) {
                            foundJFIF = true;
                            break;
                        }
                    }
                } catch (IllegalArgumentException ignore) {
                } catch (IIOException ignore) {
                }
                if (!foundJFIF) {
                    // The already decoded image is dropped and the original bytes are decoded
                    // again by the Toolkit.
                    return readToolkit(bytes);
                }
            }

            return image;
        } catch (IIOException e) {
            // four-band (CMYK) JPEGs are read by a dedicated reader
            if ("jpeg".equalsIgnoreCase(reader.getFormatName()) && reader.canReadRaster()) {
                // readRaster returns raw bands without colour conversion. Four bands send a new
                // stream over the same bytes to the JPEGImageReader from the factory.
                if (reader.readRaster(0, null).getNumBands() == 4) {
                    return FactoryRegistry.getFactory(JPEGImageReader.class).read(new ByteArrayInputStream(bytes));
                }
            } else if ("tif".equalsIgnoreCase(reader.getFormatName())) {
                // The TIF retry passes a null parameter, so the sRGB destination type chosen above
                // is not used.
                return reader.read(0, null);
            }
            // Any other IIOException reaches loadImageFromByteArray, which then falls back to the
            // Toolkit.
            throw e;

        } finally {
            // The reader and stream are released after every exit, including the fallback reads in
            // the catch block.
            if (reader != null) {
                reader.dispose();
            }
            if (stream != null) {
                stream.close();
            }
        }
    }

    private static BufferedImage readToolkit(final byte[] bytes) {
        final Image image = Toolkit.getDefaultToolkit().createImage(bytes);
        // Toolkit.createImage loads in the background, so the wait comes before
        // toRGBABufferedImage reads the width and height.
        ImageUtil.waitForImage(image);
        return toRGBABufferedImage(image);
    }

    private static void writeImageIO(final BufferedImage image, final OutputStream out, final String targetType) throws IOException {
        // The first writer for the suffix is used. getTargetType returns a suffix from
        // IMAGE_WRITER_FORMATS, "jpg" or "png", and next() throws if no writer exists.
        final ImageWriter writer = ImageIO.getImageWritersBySuffix(targetType).next();
        final ImageWriteParam param = writer.getDefaultWriteParam();
        final BufferedImage targetImage;
        if ("jpg".equals(targetType)) {
            // Set compression for JPEG
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Quality 0.9 on the 0 to 1 scale. The image is flattened to 3-byte BGR because the
            // JPEG output is written as RGB without alpha.
            param.setCompressionQuality(0.9f);
            targetImage = toRGBBufferedImage(image);
        } else {
            targetImage = image;
        }

        final ImageOutputStream imageOut = ImageIO.createImageOutputStream(out);
        writer.setOutput(imageOut);
        // The writer and stream are released even when write fails. The exception goes to
        // saveImageToByteArray, which logs it and returns null.
        try {
            writer.write(null, new IIOImage(targetImage, null, null), param);
        } finally {
            writer.dispose();
            imageOut.close();
        }
    }

    private static BufferedImage toRGBABufferedImage(final Image image) {
        // An image that already has alpha in an RGB colour space is returned unchanged; anything
        // else is drawn into a new ABGR image.
        if (image instanceof BufferedImage) {
            final ColorModel colorModel = ((BufferedImage) image).getColorModel();
            if (colorModel.hasAlpha() && colorModel.getColorSpace().getType() == ColorSpace.TYPE_RGB) {
                return (BufferedImage) image;
            }
        }
        final BufferedImage result = new BufferedImage(image.getWidth(null), image.getHeight(null),
                BufferedImage.TYPE_4BYTE_ABGR);
        final Graphics2D g = result.createGraphics();
        g.setComposite(AlphaComposite.SrcOver);
        g.drawImage(image, 0, 0, null);
        // The source is flushed once it has been copied; only the returned copy is meant for
        // further use.
        image.flush();
        return result;
    }

    private static BufferedImage toRGBBufferedImage(final BufferedImage image) {
        final ColorModel colorModel = image.getColorModel();
        // Opaque RGB images pass through unchanged. Others are drawn onto a new BGR image, which
        // starts zero-filled, so fully transparent pixels come out black.
        if (!colorModel.hasAlpha() && colorModel.getColorSpace().getType() == ColorSpace.TYPE_RGB) {
            return image;
        }
        final BufferedImage result = new BufferedImage(image.getWidth(null), image.getHeight(null),
                BufferedImage.TYPE_3BYTE_BGR);
        final Graphics2D g = result.createGraphics();
        g.setComposite(AlphaComposite.SrcOver);
        g.drawImage(image, 0, 0, null);
        image.flush();
        return result;
    }

    /**
     * Example: "TIFF" becomes "tiff" if a writer reports that suffix, and "png" otherwise. Any
     * suffix missing from IMAGE_WRITER_FORMATS also falls back to "png".
     */
    private static String getTargetType(String type) {
        if (type != null) {
            type = type.toLowerCase(Locale.ENGLISH);
            if ("jpeg".equals(type)) {
                return "jpg";
            }
            if("gif".equals(type)) {
                return "png";
            }
            if (IMAGE_WRITER_FORMATS.contains(type)) {
                return type;
            }
            return "png";
        }
        return "jpg";
    }
}

package de.galbevo.common.imaging;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icon utils.
 */
public class IconUtil {
    /**
     * Fully transparent black. Setting it only changes the current paint colour and does not fill
     * the image.
     */
    private static final Color TRANSPARENT_COLOR = new Color(0, 0, 0, 0);

    private IconUtil() { }

    /**
     * Scales image so that it fits in a square of newSize x newSize. The image is scaled evenly.
     * @see #scaleIcon(Icon, int, int)
     */
    public static Icon scaleIcon(final Icon source, final int newSize) {
        return scaleIcon(source, newSize, newSize);
    }

    /**
     * Scales image so that it fits in maxXSize x maxYSize. The image is scaled evenly.
     */
    public static Icon scaleIcon(final Icon source, final int maxXSize, final int maxYSize) {
        // An icon that already fits is returned as it is, never enlarged.
        if (source == null) return null;

        if (source.getIconWidth() <= maxXSize && source.getIconHeight() <= maxYSize) return source;

        return scaleIcon(getImage(source), maxXSize, maxYSize);
    }


    /**
     * Scales image so that it suits the given factor. The image is scaled evenly.
     */
    public static Icon scaleIcon(final Icon source, final float factor) {
        if (source == null) return null;
        if(factor == 1.0f) return source;

        return scaleIcon(getImage(source), factor);
    }


    /**
     * @see #scaleIcon(java.awt.Image, int, int)
     */
    public static Icon scaleIcon(final Image source, final int newSize) {
        return scaleIcon(source, newSize, newSize);
    }

    /**
     * Scales image so that it fits in maxXSize x maxYSize. The image is scaled evenly.
     *
     * @param source
     * 		image that has to be scaled
     *
     * @return scaled image
     */
    public static Icon scaleIcon(final Image source, final int maxXSize, final int maxYSize) {
        if (source == null) return null;

        if (source.getWidth(null) <= maxXSize && source.getHeight(null) <= maxYSize) return new ImageIcon(source);

        // Only the side that limits the fit is fixed. A size of -1 lets getScaledInstance keep the aspect ratio
        // for the other side. For example, 200x100 into 50x50 gives 50x25.
        int width = -1;
        int height = -1;
        if ((long) source.getWidth(null) * maxYSize <= (long) source.getHeight(null) * maxXSize) {
            height = maxYSize;
        } else {
            width = maxXSize;
        }
        final Image target = source.getScaledInstance(width, height, Image.SCALE_SMOOTH);
        return new ImageIcon(target);
    }


    /**
     * Scales image so that it suits the given factor. The image is scaled evenly.
     */
    public static Icon scaleIcon(final Image source, final float factor) {
        if (source == null) return null;

        if(factor == 1.0f) return new ImageIcon(source);

        final int width = source.getWidth(null);
        final int height = source.getHeight(null);

        // Clamped to at least one pixel. For example, 3x3 scaled by 0.1 becomes 1x1 rather than
        // 0x0.
        final int w = (int)Math.max(1.0f, width * factor);
        final int h = (int)Math.max(1.0f, height * factor);

        final Image target = source.getScaledInstance(w, h, Image.SCALE_SMOOTH);

        return new ImageIcon(target);
    }


    /**
     * Scales the longer side to newSize, enlarging too, with the aspect ratio kept. Square images
     * scale by height.
     */
    public static Image scaleImage(final Image source, final int newSize) {
        if (source == null) {
            return null;
        }
        int width = -1;
        int height = -1;
        if (source.getWidth(null) <= source.getHeight(null)) {
            height = newSize;
        } else {
            width = newSize;
        }
        return source.getScaledInstance(width, height, Image.SCALE_SMOOTH);
    }


    /**
     * Paints the icon into a new translucent image of the icon's size with a null component. This
     * throws if the icon's width or height is not positive.
     */
    public static BufferedImage getImage(final Icon icon) {
        final BufferedImage image = ImageUtil.createCompatibleTranslucentImage(icon.getIconWidth(), icon.getIconHeight());
        final Graphics g = image.getGraphics();
        g.setColor(TRANSPARENT_COLOR);

        icon.paintIcon(null, g, 0, 0);
        return image;
    }
}

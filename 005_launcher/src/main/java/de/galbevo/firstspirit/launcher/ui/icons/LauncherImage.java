/*
 * Holds one source image, loaded as an SVG diagram or else as a bitmap, and hands out copies
 * scaled to a requested size and recolored by variant. Subclasses supply the file path and its
 * URL. Each shown subclass calls refreshIcon in its constructor, and that call has to come before
 * any getter, because the getters read the source fields it fills. Scaled images and icons are
 * cached per size in concurrent maps. refreshIcon empties those maps so that a reload is seen. Any
 * load failure falls back to a shared fallback icon.
 */
package de.galbevo.firstspirit.launcher.ui.icons;

import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGUniverse;

import de.galbevo.firstspirit.launcher.logging.Logging;
import de.galbevo.firstspirit.launcher.utils.Colors;
import de.galbevo.firstspirit.launcher.utils.ImageUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LauncherImage {

    /**
     * ORIGINAL keeps the source colors. Each other value paints every pixel in one color and keeps
     * the pixel's alpha.
     */
    public enum Variant {
        ORIGINAL, WHITE, GRAY, PRIMARY, SECONDARY
    }

    /**
     * Built once and shared by all instances, since each table holds only its color.
     */
    private final static ColorLookupTable WHITE_LOOKUP_TABLE = new ColorLookupTable(Colors.WHITE.getColor());
    private final static ColorLookupTable GRAY_LOOKUP_TABLE = new ColorLookupTable(Colors.GRAY.getColor());
    private final static ColorLookupTable PRIMARY_LOOKUP_TABLE = new ColorLookupTable(Colors.PRIMARY_COLOR.getColor());
    private final static ColorLookupTable SECONDARY_LOOKUP_TABLE = new ColorLookupTable(Colors.SECONDARY_COLOR.getColor());
    /**
     * A single SVGUniverse is shared by all instances and loads diagrams by URI.
     */
    private final static SVGUniverse SVG_UNIVERSE = new SVGUniverse();

    private final Variant _variant;
    private final String _originalPath;
    private SVGDiagram _svgImage;
    private BufferedImage _regularImage;
    /**
     * Dimension compares by width and height, so two separate Dimension objects of equal size hit
     * the same entry.
     */
    private final Map<Dimension, BufferedImage> _scaledImages = new ConcurrentHashMap<>();
    private final Map<Dimension, ImageIcon> _scaledIcons = new ConcurrentHashMap<>();

    LauncherImage(@NotNull String originalPath, @NotNull Variant variant) {
        _originalPath = originalPath;
        _variant = variant;
    }

    /**
     * Tries the URL as SVG first. It falls back to an ImageIO bitmap when the diagram is missing
     * or has a nonpositive width or height, and to the fallback icon when neither loads. A null
     * URL leaves both fields null, and the final check sends that case to the fallback.
     */
    public final void refreshIcon() {
        _svgImage = null;
        _regularImage = null;

        _scaledImages.clear();
        _scaledIcons.clear();

        final String iconFileName = getIconFilePath();

        try {
            final URL url = getIconURL(iconFileName);
            if (url != null) {
                // try to load SVG, fallback to bitmap
                try {
                    _svgImage = SVG_UNIVERSE.getDiagram(url.toURI());
                } catch (final URISyntaxException e) {
                    _svgImage = null;
                }

                // if _svgImage == null loading failed -> fallback to bitmap
                if (_svgImage == null || _svgImage.getWidth() <= 0 || _svgImage.getHeight() <= 0) {
                    try {
                        // Drops a zero-size diagram so that getImage does not pick it over the
                        // bitmap.
                        _svgImage = null;
                        // ImageIO.read returns null when no reader accepts the data, and the check
                        // below catches that.
                        _regularImage = ImageIO.read(url);
                    } catch (final Exception innerException) {
                        useFallbackImage(iconFileName);
                    }
                }
            }
        } catch (final Exception e) {
            useFallbackImage(iconFileName);
        }

        // Because && binds tighter than ||, this falls back when nothing loaded, or when an SVG
        // with, say, width 0 is still set.
        if (_svgImage == null && _regularImage == null || _svgImage != null && (_svgImage.getWidth() <= 0 || _svgImage.getHeight() <= 0)) {
            useFallbackImage(iconFileName);
        }
    }

    private void useFallbackImage(@NotNull String iconFileName) {
        Logging.info("using fallback: " + iconFileName, LauncherImage.class);
        _svgImage = null;
        // The fallback is rasterized at 256x256 and then scaled and colorized by getImage like any
        // bitmap of this instance.
        _regularImage = UIIcon.FALLBACK.getImage(new Dimension(256, 256));
    }

    /**
     * Recolors the given image in place, using the table that matches this instance's variant.
     * ORIGINAL returns with no change.
     */
    private void colorizeImage(@NotNull final BufferedImage scaledImage) {
        final LookupOp lookupOp;

        switch (_variant) {
            case WHITE:
                lookupOp = new LookupOp(WHITE_LOOKUP_TABLE, null);
                break;

            case GRAY:
                lookupOp = new LookupOp(GRAY_LOOKUP_TABLE, null);
                break;

            case PRIMARY:
                lookupOp = new LookupOp(PRIMARY_LOOKUP_TABLE, null);
                break;

            case SECONDARY:
                lookupOp = new LookupOp(SECONDARY_LOOKUP_TABLE, null);
                break;

            default:
                return;
        }

        // Source and destination are the same image, so the scaled copy itself is overwritten.
        lookupOp.filter(scaledImage, scaledImage);
    }

    @NotNull
    public final Variant getVariant() {
        return _variant;
    }

    @NotNull
    public final String getOriginalPath() {
        return _originalPath;
    }

    @NotNull
    public final Icon getIcon(@NotNull final Dimension size) {
        ImageIcon scaledIcon = _scaledIcons.get(size);

        if (scaledIcon == null) {
            // The icon wraps the cached image from getImage, so both caches share one bitmap per
            // size.
            scaledIcon = new ImageIcon(getImage(size));
            _scaledIcons.put(size, scaledIcon);
        }

        return scaledIcon;
    }

    @NotNull
    public final BufferedImage getImage(@NotNull final Dimension size) {
        BufferedImage scaledImage = _scaledImages.get(size);

        if (scaledImage == null) {
            if (_svgImage != null) {
                scaledImage = ImageUtils.SVGToBufferedImage(_svgImage, size);
            } else {
                scaledImage = ImageUtils.scaleImage(_regularImage, size);
            }

            // Colorizing happens before caching, so the cache holds finished pixels. For example,
            // a GRAY icon at 16x16 is recolored once and then reused.
            colorizeImage(scaledImage);
            _scaledImages.put(size, scaledImage);
        }

        return scaledImage;
    }

    /**
     * Gives the width in source units: the SVG document width, or the bitmap width in pixels. The
     * null argument means no image observer.
     */
    public final float getWidth() {
        if (_svgImage != null) {
            return _svgImage.getWidth();
        }

        return _regularImage.getWidth(null);
    }

    public final float getHeight() {
        if (_svgImage != null) {
            return _svgImage.getHeight();
        }

        return _regularImage.getHeight(null);
    }

    @NotNull
    protected abstract String getIconFilePath();

    @Nullable
    protected abstract URL getIconURL(@NotNull final String iconFilePath) throws Exception;

    /**
     * Sets red, green and blue to the one color and keeps each pixel's alpha, so shapes keep their
     * outline and transparency. The constructor's offset 0 and 4 components match an RGBA pixel.
     */
    private static class ColorLookupTable extends LookupTable {

        private final Color _color;

        ColorLookupTable(@NotNull Color color) {
            super(0, 4);
            _color = color;
        }

        @Override
        public int[] lookupPixel(final int[] src, final int[] dest) {
            dest[0] = _color.getRed();
            dest[1] = _color.getGreen();
            dest[2] = _color.getBlue();
            dest[3] = src[3];
            return dest;
        }
    }
}

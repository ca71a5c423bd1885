package de.galbevo.firstspirit.common.gui;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Panel for headline.
 */
@findbugs.SuppressWarnings("SE_BAD_FIELD")
public class HeadlinePanel extends JComponent {
    /**
     * image border offset.
     */
    private static final int OFFSET = 10;

    /**
     * Cache for modified images.
     */
    private static final Map<ImageIcon, BufferedImage> CACHE = new WeakHashMap<ImageIcon, BufferedImage>();

    /**
     * draw the left image?
     */
    private boolean _drawLeftImage = true;

    /**
     * draw the right image?
     */
    private boolean _drawRightImage = true;

    /**
     * left background image.
     */
    private ImageIcon _leftImage;

    /**
     * right background image.
     */
    private ImageIcon _rightImage;

    /**
     * middle background image.
     */
    private final BufferedImage _middleImage;

    /**
     * preferred dimension.
     */
    private final int _dimensionWidth, _dimensionHeight;

    /**
     * border size.
     */
    private int _borderSize;

    /**
     * text of headline.
     */
    private String _headline;

    /**
     * map store types to left images.
     */
    private static final EnumMap<Store.Type, ImageIcon> LEFT_IMAGES;

    /**
     * map store types to right images.
     */
    private static final EnumMap<Store.Type, ImageIcon> RIGHT_IMAGES;

    /**
     * size of the headline.
     */
    private static final int HEADLINE_SIZE = 14;

    /**
     * color of the headline.
     */
    private static final Color HEADLINE_COLOR = new Color(100, 100, 100);

    /**
     * color of the headline.
     */
    private static final Color HEADLINE_COLOR2 = Color.white;

    /**
     * font of the headline.
     */
    private static final Font FONT = new Font(null, Font.BOLD, HEADLINE_SIZE);


    static {
        // Only these six store types have headline images; for any other type both lookups return
        // null.
        LEFT_IMAGES = new EnumMap<Store.Type, ImageIcon>(Store.Type.class);
        LEFT_IMAGES.put(Store.Type.CONTENTSTORE, IconLibrary.HEADLINE_CONTENTSTORE_LEFT);
        LEFT_IMAGES.put(Store.Type.GLOBALSTORE, IconLibrary.HEADLINE_GLOBALSTORE_LEFT);
        LEFT_IMAGES.put(Store.Type.MEDIASTORE, IconLibrary.HEADLINE_MEDIASTORE_LEFT);
        LEFT_IMAGES.put(Store.Type.PAGESTORE, IconLibrary.HEADLINE_PAGESTORE_LEFT);
        LEFT_IMAGES.put(Store.Type.SITESTORE, IconLibrary.HEADLINE_SITESTORE_LEFT);
        LEFT_IMAGES.put(Store.Type.TEMPLATESTORE, IconLibrary.HEADLINE_TEMPLATESTORE_LEFT);
    }

    static {
        RIGHT_IMAGES = new EnumMap<Store.Type, ImageIcon>(Store.Type.class);
        RIGHT_IMAGES.put(Store.Type.CONTENTSTORE, IconLibrary.HEADLINE_CONTENTSTORE_RIGHT);
        RIGHT_IMAGES.put(Store.Type.GLOBALSTORE, IconLibrary.HEADLINE_GLOBALSTORE_RIGHT);
        RIGHT_IMAGES.put(Store.Type.MEDIASTORE, IconLibrary.HEADLINE_MEDIASTORE_RIGHT);
        RIGHT_IMAGES.put(Store.Type.PAGESTORE, IconLibrary.HEADLINE_PAGESTORE_RIGHT);
        RIGHT_IMAGES.put(Store.Type.SITESTORE, IconLibrary.HEADLINE_SITESTORE_RIGHT);
        RIGHT_IMAGES.put(Store.Type.TEMPLATESTORE, IconLibrary.HEADLINE_TEMPLATESTORE_RIGHT);
    }

    /**
     * Creates a {@code HeadlinePanel}.
     *
     * @param storeType  Store typed used to detect images
     * @param headline   headline
     */
    public HeadlinePanel(final Store.Type storeType, final String headline) {
        // The store-type constructors require a right image, since its size is read during
        // construction.
        this(LEFT_IMAGES.get(storeType), RIGHT_IMAGES.get(storeType), OFFSET, headline);
    }

    /**
     * Creates a {@code HeadlinePanel}.
     *
     * @param storeType  Store typed used to detect images
     * @param headline   headline
     * @param offset     offset to component border
     */
    public HeadlinePanel(final Store.Type storeType, final String headline, final int offset) {
        this(LEFT_IMAGES.get(storeType), RIGHT_IMAGES.get(storeType), offset, headline);
    }

    /**
     * Creates a {@code HeadlinePanel}.
     *
     * @param left    left image
     * @param right   right image
     * @param offset  offset to component border
     */
    public HeadlinePanel(final ImageIcon left, final ImageIcon right, final int offset) {
        this(left, right, offset, "");
    }

    /**
     * Creates a {@code HeadlinePanel}. Private Constructor.
     *
     * @param left    left image
     * @param right   right image
     * @param offset  offset to component border
     * @param headline headline
     */
    private HeadlinePanel(final ImageIcon left, final ImageIcon right,
                          final int offset, final String headline) {
        // The right image must not be null: its width and height set the fixed size, and paint
        // reads its width.
        _headline = headline;
        _leftImage = left;
        _rightImage = right;
        // The middle strip is cut from the left image, or from the right one when there is no left
        // image.
        _middleImage = createMiddleImage(left == null ? right : left);
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder());
        // Images are drawn one pixel inside the offset, e.g. an offset of 10 starts drawing at 9.
        _borderSize = offset - 1;

        // Width is the offset plus both image widths, e.g. 10 + 40 + 30 = 80; the left width
        // counts as 0 when there is no left image.
        _dimensionWidth = offset + _rightImage.getIconWidth() + (_leftImage == null
            ? 0 : _leftImage.getIconWidth());
        _dimensionHeight = offset + _rightImage.getIconHeight();
    }

    /**
     * Creates the middle Image with Caching.
     *
     * @param src the source image.
     *
     * @return the final image
     */
    private BufferedImage createMiddleImage(final ImageIcon src) {
        // Cached per icon with weak keys, so panels sharing an icon reuse one strip, and the strip
        // can be dropped once the icon is no longer referenced.
        BufferedImage img = CACHE.get(src);
        if (img == null) {
            // A one-pixel-wide copy of the source's last column; drawing it wider stretches it
            // into a seamless fill between the end images.
            img = new BufferedImage(1, src.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
            img.getGraphics().drawImage(src.getImage(), 0, 0, 1,
                src.getIconHeight(), src.getIconWidth() - 1, 0,
                src.getIconWidth(), src.getIconHeight(), this);
            CACHE.put(src, img);
        }
        return img;
    }

    /**
     * set the left image.
     * @param value
     *          if this value is false, no left image will be shown
     */
    public void setDrawLeftImage(final boolean value) {
        _drawLeftImage = value;
    }

    /**
     * set the right image.
     * @param value
     *          if this value is false, no right image will be shown
     */
    public void setDrawRightImage(final boolean value) {
        _drawRightImage = value;
    }

    /**
     * Preferred, minimum and maximum size are the same, so layouts cannot resize the panel.
     */
    @Override
    public Dimension getPreferredSize() {
        return new Dimension(_dimensionWidth, _dimensionHeight);
    }


    @Override
    public Dimension getMinimumSize() {
        return new Dimension(_dimensionWidth, _dimensionHeight);
    }


    @Override
    public Dimension getMaximumSize() {
        return new Dimension(_dimensionWidth, _dimensionHeight);
    }


    @Override
    public void paint(final Graphics g) {
        super.paint(g);
        final int w = this.getWidth();

        int xMiddleImage = _borderSize;

        if (_drawLeftImage && _leftImage != null) {
            g.drawImage(_leftImage.getImage(), _borderSize, _borderSize, this);
            xMiddleImage += _leftImage.getIconWidth();
        }

        // Nothing but the left image is drawn when the panel is no wider than the left image's end
        // point.
        if (w > xMiddleImage) {
            // With a left image, the right image is kept 7 pixels in from the right edge.
            final int rightOffset = _leftImage == null ? 0 : 7;
            // The right image never starts left of the middle strip, even if the panel is narrower
            // than both images.
            final int xRightImage = Math.max(xMiddleImage,
                                             w - _rightImage.getIconWidth() - rightOffset);
            if (_drawRightImage) {
                g.drawImage(_rightImage.getImage(), xRightImage, _borderSize, this);
                g.drawImage(_middleImage, xMiddleImage, _borderSize,
                            xRightImage - xMiddleImage,
                            _middleImage.getHeight(), this);
            } else {
                // Without a right image the strip spans the full width, and is inset by the border
                // on both sides only while the left image is drawn.
                final int leftBorder = _drawLeftImage ? _borderSize : 0;
                int imageWidth = w;
                if (_drawLeftImage) {
                    imageWidth -= 2 * _borderSize;
                }
                g.drawImage(_middleImage, leftBorder, _borderSize,
                            imageWidth,
                            _middleImage.getHeight(), this);
            }
        }
        drawString(g, _headline, _borderSize);
    }

    /**
     * Draw the headline string.
     * @param g the graphics context
     * @param headline the headline
     * @param borderSize the size of the borders
     */
    private static void drawString(final Graphics g, final String headline,
                                   final int borderSize) {
        if (headline == null || headline.length() == 0) {
            return;
        }

        // The cast assumes a Graphics2D context, as Swing passes to paint.
        final Graphics2D graphics2D = (Graphics2D) g;

        //Rendering Hints
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                    RenderingHints.VALUE_ANTIALIAS_ON);

        graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING,
                                    RenderingHints.VALUE_RENDER_QUALITY);

        graphics2D.setRenderingHint(RenderingHints.KEY_DITHERING,
                                    RenderingHints.VALUE_DITHER_ENABLE);

        graphics2D.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                                    RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

        graphics2D.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                                    RenderingHints.VALUE_COLOR_RENDER_QUALITY);

        graphics2D.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                                    RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);

        // Draw Headline border                 
        graphics2D.setColor(HEADLINE_COLOR2);
        // The translation is not undone, so the caller's graphics keeps it; this is the last
        // drawing step in paint.
        graphics2D.translate(1 + borderSize + HEADLINE_SIZE - 1, 1 + borderSize + HEADLINE_SIZE + 11);
        Shape headlineOutline = FONT.createGlyphVector(graphics2D.getFontRenderContext(),
                                                       headline).getOutline();

        AffineTransform translateInstance = AffineTransform.getTranslateInstance(0, 0);
        graphics2D.fill(translateInstance.createTransformedShape(headlineOutline));

        // Draw Headline                    
        graphics2D.setColor(HEADLINE_COLOR);
        // The dark text is drawn one pixel up and left of the white copy, so the white shows as a
        // shadow at the bottom right.
        graphics2D.translate(-1, -1);
        headlineOutline = FONT.createGlyphVector(graphics2D.getFontRenderContext(),
                                                 headline).getOutline();
        translateInstance = AffineTransform.getTranslateInstance(0, 0);
        graphics2D.fill(translateInstance.createTransformedShape(headlineOutline));
    }
}

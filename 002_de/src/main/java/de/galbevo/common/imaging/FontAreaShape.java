package de.galbevo.common.imaging;

import de.galbevo.common.base.Logging;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Renders word-wrapped text as filled glyph outlines onto a background image or a 100x100
 * transparent canvas, with line and box alignment, colors, alpha and offsets.
 */
public class FontAreaShape {
    private static final Class<?> LOGGER = FontAreaShape.class;

    // Justify attribute values
    public static final int JUSTIFY_CENTER = 1;
    public static final int JUSTIFY_RIGHT = 2;
    public static final int JUSTIFY_LEFT = 3;

    /**
     * The vertical alignment values share 1 with JUSTIFY_CENTER, so both alignment fields accept
     * centered with the same constant.
     */
    public static final int VALIGN_CENTER = 1;
    public static final int VALIGN_TOP = 5;
    public static final int VALIGN_BOTTOM = 6;

    // Font style values
    public static final int BOLD = Font.BOLD;
    public static final int ITALIC = Font.ITALIC;
    public static final int PLAIN = Font.PLAIN;

    private String text;
    private BufferedImage canvas;

    private double x;
    private double y;
    private int width;
    private int height;
    private int xOffset;
    private int yOffset;

    private int alpha = 100;
    private int justify = JUSTIFY_LEFT;
    private int boxjustify = JUSTIFY_LEFT;
    private int boxvalign = VALIGN_TOP;
    private Font font;
    private int size = 10;
    /**
     * A new line starts every two font sizes by default; setSize resets this and setLineHeight
     * overrides it.
     */
    private int lineHeight = size * 2;
    private int style = PLAIN;
    private Color color = Color.black;
    private Color bgColor;


    public BufferedImage getRenderedImage() {
        // With empty or null text the canvas is returned unchanged, and it may be null if no
        // background image was set.
        if (text == null || text.length() == 0) {
            return canvas;
        }
        try {
            // Set size and style settings (may have changed)
            if (font.getSize() != size || font.getStyle() != style) {
                // The font is derived again only when size or style differ, so setFont must be
                // called before rendering or font is null here.
                font = font.deriveFont(style, (float) size);
            }

            // Prepare a Graphics2D to record drawing
            Graphics2D g;
            if (canvas == null) {
                // The default canvas is fixed at 100x100 pixels and filled fully transparent, so
                // alignment is computed against that size.
                canvas = new BufferedImage(100, 100, BufferedImage.TYPE_4BYTE_ABGR);
                g = (Graphics2D) canvas.getGraphics();
                g.setColor(new Color(0x00FFFFFF, true));
                g.fillRect(0, 0, 100, 100);
            } else {
                g = (Graphics2D) canvas.getGraphics();
            }
            // The width and height are clamped to the canvas here, once it exists, before line
            // breaking uses the width.
            checkValues();
            g.setFont(font);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

            // Break the string into multiple lines
            final ArrayList<GeneralPath> lines = new ArrayList<>();
            final FontRenderContext frc = g.getFontRenderContext();
            final AttributedString as = new AttributedString(text, Collections.singletonMap(TextAttribute.FONT, font));
            final AttributedCharacterIterator ci = as.getIterator();
            final LineBreakMeasurer measurer = new LineBreakMeasurer(ci, frc);
            double maxWidth = 0;
            while (measurer.getPosition() < ci.getEndIndex()) {
                // Lines wrap at width; checkValues replaces a width of 0 with the canvas width.
                final TextLayout layout = measurer.nextLayout(width);
                // The outlines are taken at the origin; their final positions come from the
                // translations applied later.
                final Shape shape = layout.getOutline(AffineTransform.getTranslateInstance(0, 0));
                lines.add(new GeneralPath(shape));
                if (layout.getBounds().getWidth() > maxWidth) {
                    maxWidth = layout.getBounds().getWidth();
                }
            }
            // The block height is lines times lineHeight; for example, 3 lines at 20 gives 60.
            final double maxHeight = lines.size() * lineHeight;

            // Justify the text in the bounding box
            double drawY = 0;
            double drawX = 0;
            for (final GeneralPath s : lines) {
                switch (justify) {
                    case JUSTIFY_CENTER:
                        // Lines are centered within the widest line, not within width; for
                        // maxWidth 80 and a 60-wide line the shift is 10.
                        drawX = (maxWidth - s.getBounds().getWidth()) / 2;
                        break;
                    case JUSTIFY_RIGHT:
                        drawX = maxWidth - s.getBounds().getWidth();
                        break;
                    case JUSTIFY_LEFT:
                    default:
                        break;
                }
                // Each outline is moved to its row, and rows advance by lineHeight.
                s.transform(AffineTransform.getTranslateInstance(drawX, drawY));
                drawY += lineHeight;
            }

            // This overwrites any height from setHeight with the text block height, and the value
            // persists into later renders.
            this.height = (int) maxHeight;

            // Justify the text box inside the canvas
            if (boxjustify != 0 || boxvalign != 0) {
                switch (boxjustify) {
                    case JUSTIFY_CENTER:
                        x = (canvas.getWidth(null) - maxWidth) / 2;
                        break;
                    case JUSTIFY_RIGHT:
                        x = canvas.getWidth(null) - maxWidth;
                        break;
                    case JUSTIFY_LEFT:
                        x = 0;
                        break;
                    default:
                        break;

                }
                switch (boxvalign) {
                    case VALIGN_CENTER:
                        // The y coordinate is a baseline, so size is added to keep the first
                        // line's ascent inside the box; a 100-high canvas with 10pt text and 40 of
                        // height gives 10 + 30 = 40.
                        y = size + (canvas.getHeight(null) - maxHeight) / 2;
                        break;
                    case VALIGN_TOP:
                        y = size;
                        break;
                    case VALIGN_BOTTOM:
                        y = size + canvas.getHeight(null) - maxHeight;
                        break;
                    default:
                        break;
                }
            }

            if (bgColor != null) {
                g.setColor(bgColor);
                // The background rectangle starts one font size above the baseline y, shifted by
                // the offsets, and uses the clamped width and the text block height.
                g.fillRect((int) (x + xOffset), (int) (y + yOffset) - size, width, height);
            }

            // Paint it all
            g.setColor(color);
            if (alpha != 100) {
                // alpha is a percentage that setAlpha keeps in 1..100, so 50 becomes 0.5.
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) alpha / 100));
            }
            for (final GeneralPath s : lines) {
                // This translation is applied to shapes already moved to their rows, so the box
                // position and offsets add to the row offsets.
                s.transform(AffineTransform.getTranslateInstance(x + xOffset, y + yOffset));
                g.fill(s);
            }
        } catch (Error e) {
            // Errors and runtime exceptions pass through; only checked exceptions are logged, and
            // the canvas is returned anyway.
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            Logging.logError("error during font rendering", LOGGER);
        }

        return canvas;
    }

    /**
     * Make sure width and height are not larger than the rendering space
     */
    private void checkValues() {
        if (canvas != null) {
            // A zero width means "use the full canvas width", and larger values are clamped to the
            // canvas.
            if (width == 0 || width > canvas.getWidth(null)) {
                width = canvas.getWidth(null);
            }
            if (height == 0 || height > canvas.getHeight(null)) {
                height = canvas.getHeight(null);
            }
        }
    }

    /**
     * Reset all set values to defaults.
     */
    public void resetValues() {
        x = 0;
        y = 0;
        width = 0;
        height = 0;
        xOffset = 0;
        yOffset = 0;

        justify = JUSTIFY_LEFT;
        size = 10;
        // The alignment fields boxjustify and boxvalign, alpha, font, text and canvas are not
        // reset.
        lineHeight = size * 2;
        style = PLAIN;
        color = Color.black;
        bgColor = null;
    }

    /**
     * Set the font to render from.
     *
     * @param value The font to render from
     */
    public void setFont(final Font value) {
        this.font = value;
    }

    /**
     * Define an background image for all text to draw on.
     *
     * @param image the rendered image
     */
    public void setBackgroundImage(final BufferedImage image) {
        // Make sure we can work with the image and create a new one otherwise (if necessary)
        if (image.getType() != BufferedImage.TYPE_4BYTE_ABGR) {
            Logging.logDebug("converting image from type " + image.getType() + " to " + BufferedImage.TYPE_4BYTE_ABGR,
                             LOGGER);
            // Non-ABGR images are copied into a new ABGR canvas, so drawing does not touch the
            // caller's image; ABGR images are drawn on in place.
            canvas = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
            final Graphics2D g = (Graphics2D) canvas.getGraphics();
            g.setComposite(AlphaComposite.SrcOver);
            g.drawImage(image, 0, 0, null);
        } else {
            this.canvas = image;
        }
    }

    /**
     * Define a text and render it later.
     *
     * @param value The text to put on the image.
     */
    public void setText(final String value) {
        this.text = value;
    }

    /**
     * Define the line height for every next row of text.
     *
     * @param value Height of each line
     */
    public void setLineHeight(final int value) {
        this.lineHeight = value;
    }

    /**
     * Set the alpha channel value.
     *
     * @param value New transparency value in percent (1...100)
     */
    public void setAlpha(final int value) {
        if (value > 0 && value <= 100) {
            this.alpha = value;
        } else {
            throw new IllegalArgumentException("alpha " + value + '%');
        }
    }

    /**
     * Rectangular area width for the text to write in.
     *
     * @param value Width in pixel
     */
    public void setWidth(final int value) {
        this.width = value;
    }

    /**
     * Rectangular area height for the text to write in.
     *
     * @param value Height in pixel
     */
    public void setHeight(final int value) {
        this.height = value;
    }

    /**
     * Distance offset for the text box from the left border of the final image.
     *
     * @param value Left indent value
     */
    public void setxOffset(final int value) {
        this.xOffset = value;
    }

    /**
     * Distance offset for the text box from the top border of the final image.
     *
     * @param value Top indent value
     */
    public void setyOffset(final int value) {
        this.yOffset = value;
    }

    /**
     * Point size of the font. Use 72 for an inch-font.
     *
     * @param value Point size value - if bigger than canvas no text will be visible.
     */
    public void setSize(final int value) {
        this.size = value;
        // Setting the size resets any earlier setLineHeight, so call setLineHeight after setSize.
        this.lineHeight = size * 2;
    }

    /**
     * Use {@link Font#BOLD} or {@link Font#ITALIC} or {@link Font#PLAIN}.
     *
     * @param value The new style
     */
    public void setStyle(final int value) {
        this.style = value;
    }

    /**
     * Font color, format: #RRGGBB.
     *
     * @param value The hex representation of the color, starting with #
     */
    public void setColor(final String value) {
        // Input that does not match the checked form is ignored and the color stays as it was; any
        // non-hex digits make parseInt throw NumberFormatException.
        if (value.indexOf("#") >= 0 && value.length() == 7) {
            this.color = new Color(Integer.parseInt(value.substring(1), 16));
        }
    }

    /**
     * Font color, as rgb integer.
     *
     * @param value Color value as int
     */
    public void setColor(final int value) {
        // Only the low 24 RGB bits are used, and the color is always opaque.
        this.color = new Color(value);
    }

    /**
     * Background color, format: #RRGGBB.
     *
     * @param value The hex representation of the color, starting with #
     */
    public void setBgcolor(final String value) {
        if (value.indexOf("#") >= 0 && value.length() == 7) {
            this.bgColor = new Color(Integer.parseInt(value.substring(1), 16));
        }
    }

    /**
     * Use {@link FontAreaShape#JUSTIFY_LEFT} or {@link FontAreaShape#JUSTIFY_CENTER} or {@link FontAreaShape#JUSTIFY_RIGHT}.
     *
     * @param value Justify mode
     */
    public void setJustify(final int value) {
        this.justify = value;
    }

    /**
     * Possible values: 'left', 'right', 'center'.
     *
     * @param value Boxjustify mode as string
     */
    public void setBoxJustify(final String value) {
        // Unknown strings and null leave the current box justification unchanged.
        if ("left".equals(value)) {
            setBoxJustify(JUSTIFY_LEFT);
        } else if ("center".equals(value)) {
            setBoxJustify(JUSTIFY_CENTER);
        } else if ("right".equals(value)) {
            setBoxJustify(JUSTIFY_RIGHT);
        }
    }

    /**
     * Use {@link FontAreaShape#JUSTIFY_LEFT} or {@link FontAreaShape#JUSTIFY_CENTER} or {@link FontAreaShape#JUSTIFY_RIGHT}.
     *
     * @param value Boxjustify mode
     */
    public void setBoxJustify(final int value) {
        this.boxjustify = value;
    }

    /**
     * Can be: 'top', 'bottom', 'center'.
     *
     * @param value Vertical box alignment mode as string
     */
    public void setBoxValign(final String value) {
        // Unknown strings and null leave the current vertical alignment unchanged.
        if ("top".equals(value)) {
            setBoxValign(VALIGN_TOP);
        } else if ("center".equals(value)) {
            setBoxValign(VALIGN_CENTER);
        } else if ("bottom".equals(value)) {
            setBoxValign(VALIGN_BOTTOM);
        }
    }

    /**
     * Use {@link FontAreaShape#VALIGN_TOP} or {@link FontAreaShape#VALIGN_BOTTOM} or {@link FontAreaShape#VALIGN_CENTER}.
     *
     * @param value Vertical box alignment mode
     */
    public void setBoxValign(final int value) {
        this.boxvalign = value;
    }
}

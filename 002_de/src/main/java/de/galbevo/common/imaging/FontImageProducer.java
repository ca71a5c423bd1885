package de.galbevo.common.imaging;

import de.galbevo.common.base.Logging;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Renders a single line of text into a BufferedImage, either by filling glyph outlines or by
 * drawing a TextLayout. The settings persist between calls, and flush resets only part of them.
 */
public class FontImageProducer {
    public static final String DEFAULT_BOUNDMODE = "text";

    // horizontal justification values
    private static final int ALIGN_CENTER = 1;
    private static final int ALIGN_RIGHT = 2;
    private static final int ALIGN_LEFT = 3;

    // vertical alignment values
    private static final int ALIGN_MIDDLE = 1;
    private static final int ALIGN_BASELINE = 5;
    private static final int ALIGN_BOTTOM = 6;

    /**
     * Passed to Logging as the source of the messages written by produceImage.
     */
    private static final Class LOGGER = FontImageProducer.class;
    private BufferedImage bi;
    private String text;
    private String boundmode = DEFAULT_BOUNDMODE;
    private int justify = ALIGN_LEFT;
    private int valign = ALIGN_BASELINE;
    private Color fontColor = Color.black;
    private Color bgColor = Color.white;
    private BufferedImage bgImage;
    private int size = 10;
    private int style = Font.PLAIN;
    private Font font;
    private Rectangle2D textBounds;
    private Rectangle2D drawBounds;
    /**
     * Pixel offsets added to the computed text position at draw time. They do not enlarge the
     * image, so text moved this way can be clipped.
     */
    private int xOffset, yOffset;
    private int bgxOffset, bgyOffset;
    /**
     * Extra width and height added to the draw bounds on every produceImage call. Repeated calls
     * keep growing the image while drawBounds is reused.
     */
    private int xSpace, ySpace;
    /**
     * Text opacity in percent, 1 to 100. The value 100 leaves the graphics composite untouched.
     */
    private int alpha = 100;
    private boolean text_antialiasing = true;
    private boolean text_fractionalMetrics = true;
    /**
     * The value 1 selects TextLayout drawing. Any other value fills the outline of a GlyphVector.
     */
    private int renderMode;

    /**
     * Returns the bounds of the text drawn in the image.
     *
     * @return bounds of the text.
     */
    public Rectangle2D getTextBounds() {
        return textBounds.getBounds2D();
    }

    /**
     * Returns the dimensions of the image.
     *
     * @return dimensions of the image.
     */
    public Rectangle2D getDrawBounds() {
        return drawBounds.getBounds2D();
    }

    /**
     * Resets image, alignment, colours, size, style, bounds and text offset. Text, font, bound
     * mode, spacing, background offset, alpha, antialiasing and render mode are kept.
     */
    public void flush() {
        bi = null;
        justify = ALIGN_LEFT;
        valign = ALIGN_BASELINE;
        fontColor = Color.black;
        bgColor = Color.white;
        bgImage = null;
        size = 10;
        style = Font.PLAIN;
        textBounds = null;
        drawBounds = null;
        xOffset = 0;
        yOffset = 0;
    }

    private void setRenderingHints(final Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                (text_antialiasing ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                (text_antialiasing ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF));
        // Fractional metrics are always on here, whatever text_fractionalMetrics says. That flag
        // only affects the FontRenderContext used for layout.
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
    }

    /**
     * Retrieves the line metrics of the current text via a dummy canvas.
     */
    private LineMetrics getLineMetrics() {
        // A 1x1 image is enough to obtain a Graphics2D whose FontRenderContext carries the same
        // hints as the real drawing.
        final BufferedImage dummyCanvas = new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR);
        final Graphics2D g = dummyCanvas.createGraphics();
        setRenderingHints(g);
        return font.getLineMetrics(text, g.getFontRenderContext());
    }

    /**
     * Generates an image.
     */
    public void produceImage() {
        // With empty or null text nothing is drawn. The background image becomes the result only
        // if no image exists yet, otherwise bi stays null.
        if (text == null || text.length() == 0) {
            if (bi == null) {
                Logging.logInfo("empty text specified", LOGGER);
                if (bgImage != null) {
                    bi = bgImage;
                } else {
                    Logging.logInfo("no background image specified", LOGGER);
                }
            }
        } else {
            // Requires setFont to have been called first, or this throws a NullPointerException.
            // The derived font replaces the field, so later calls derive from it.
            font = font.deriveFont(style, size);
            final LineMetrics metrics = getLineMetrics();
            TextLayout textlayout = null;
            Shape s = null;
            if (renderMode == 1) {
                textlayout = new TextLayout(text, font,
                        new FontRenderContext(null, text_antialiasing, text_fractionalMetrics));
                textBounds = textlayout.getBounds();
            } else {
                final GlyphVector gv = font.createGlyphVector(
                        new FontRenderContext(null, text_antialiasing, text_fractionalMetrics), text);
                s = gv.getOutline();
                textBounds = s.getBounds();
            }

            boolean validMetrics = true;

            double ascent = metrics.getAscent();
            double descent = metrics.getDescent();
            double x = 0, y = 0;
            // A zero ascent or descent is treated as unknown. For example, size 10 falls back to
            // an ascent of 10 and a descent of round(10/3) = 3.
            if (ascent == 0.0) {
                ascent = size;
                validMetrics = false;
            }
            if (descent == 0.0) {
                descent = Math.round((double) size / 3);
                validMetrics = false;
            }
            //sometimes we get garbage metrics - here we really create a working reference
            if (!validMetrics) {
                Logging.logError("Font metrics unknown!", LOGGER);
            }

            // set size of the img
            if (validMetrics) {
                textBounds.setRect(0, 0, textBounds.getWidth(), ascent + descent);
            }
            // In image bound mode the background size overrides any bounds set earlier.
            if ("image".equals(boundmode) && bgImage != null) {
                setBounds(bgImage.getWidth(), bgImage.getHeight());
            }
            // With no explicit bounds the text box itself is shared as drawBounds. setBounds below
            // always replaces it with a new rectangle, so textBounds is not changed.
            if (drawBounds == null) {
                drawBounds = textBounds;
            }
            // A zero width or height from an explicit setBounds falls back to the text size for
            // that dimension alone.
            if ((int) drawBounds.getWidth() == 0) {
                setBounds((int) textBounds.getWidth(), (int) drawBounds.getHeight());
            }
            if ((int) drawBounds.getHeight() == 0) {
                setBounds((int) drawBounds.getWidth(), (int) textBounds.getHeight());
            }
            setBounds((int) (drawBounds.getWidth() + xSpace), (int) (drawBounds.getHeight() + ySpace));
            switch (justify) {
                case ALIGN_CENTER:
                    // Values are truncated to whole pixels. For example, a 101 wide image with 50
                    // wide text gives x = 25.
                    x = (int) ((drawBounds.getWidth() - textBounds.getWidth()) / 2);
                    break;
                case ALIGN_RIGHT:
                    x = (int) (drawBounds.getWidth() - textBounds.getWidth());
                    break;
                // An unknown justify value leaves x at 0, the same as left.
                case ALIGN_LEFT:
                    x = 0;
                    break;
            }
            switch (valign) {
                case ALIGN_MIDDLE:
                    if (validMetrics) {
                        // Centres the text box and then moves down by the ascent, because y is the
                        // baseline. For example, height 30, box 20 and ascent 15 give y = 5 + 15 =
                        // 20.
                        y = (int) (Math.round((drawBounds.getHeight() - textBounds.getHeight()) / 2) + ascent);
                    } else {
                        y = (int) Math.round((drawBounds.getHeight() - textBounds.getHeight()) / 2);
                    }
                    break;
                // The baseline sits at the ascent, so the text box starts at the top edge. An
                // unknown valign value leaves y at 0.
                case ALIGN_BASELINE:
                    y = ascent;
                    break;
                case ALIGN_BOTTOM:
                    if (validMetrics) {
                        // Puts the descent flush with the bottom edge. For example, height 30 and
                        // descent 4 give a baseline at 26.
                        y = (int) (drawBounds.getHeight() - descent);
                    } else {
                        y = (int) (drawBounds.getHeight() - textBounds.getHeight());
                    }
                    break;
            }


            final Graphics2D g;
            // An image left over from an earlier call is drawn over again without clearing. Only a
            // new image gets the background.
            if (bi == null) {
                bi = new BufferedImage((int) drawBounds.getWidth(), (int) drawBounds.getHeight(),
                        BufferedImage.TYPE_4BYTE_ABGR);
                g = bi.createGraphics();
                if (bgImage != null) {
                    g.setComposite(AlphaComposite.SrcOver);
                    g.drawImage(bgImage, bgxOffset, bgyOffset, null);
                } else {
                    g.setBackground(bgColor);
                    g.clearRect(0, 0, bi.getWidth(), bi.getHeight());
                }
            } else {
                g = (Graphics2D) bi.getGraphics();
            }
            setRenderingHints(g);
            g.setColor(fontColor);
            if (alpha != 100) {
                // Converts the percentage to a fraction. For example, 40 gives a composite alpha
                // of 0.4f.
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) alpha / 100));
            }

            if (renderMode == 1) {
                textlayout.draw(g, (float) x + xOffset, (float) y + yOffset);
            } else {
                // draw the glyph outline at the computed position
                final GeneralPath path = new GeneralPath(s);
                final AffineTransform t = AffineTransform.getTranslateInstance(x + xOffset, y + yOffset);
                final Shape shapeToDraw = path.createTransformedShape(t);
                g.fill(shapeToDraw);
            }

        }
    }

    /**
     * Sets the used font.
     *
     * @param f
     * 		reference to a font.
     */
    public void setFont(final Font f) {
        font = f;
    }

    /**
     * Sets the text to render.
     *
     * @param s
     * 		text to render.
     */
    public void setText(final String s) {
        text = s;
    }

    /**
     * Sets the font color:<br/> Text-Color String representation: #x1x2x3 with x1 x2 x3: RGB values in hex-representation
     *
     * @param c
     * 		Text-Color String representation: #x1x2x3 with x1 x2 x3: RGB values in hex-representation
     */
    public void setFontColor(final String c) {
        // Only the form "#RRGGBB" is accepted. Any other length is ignored, and non-hex digits
        // throw NumberFormatException.
        if (c.indexOf("#") >= 0 && c.length() == 7) {
            fontColor = new Color(Integer.parseInt(c.substring(1, 3), 16), //
                    Integer.parseInt(c.substring(3, 5), 16),//
                    Integer.parseInt(c.substring(5, 7), 16));
        }
    }

    /**
     * Set a font color:
     *
     * @param value
     */
    public void setFontColor(final Color value) {
        fontColor = value;
    }

    /**
     * Set a background color:<br/> Text-Color String representation: #x1x2x3 with x1 x2 x3: RGB values in hex-representation
     *
     * @param c
     * 		Text-Color String representation: #x1x2x3 with x1 x2 x3: RGB values in hex-representation
     */
    public void setBackgroundColor(final String c) {

        if (c.indexOf("#") >= 0 && c.length() == 7) {
            bgColor = new Color(Integer.parseInt(c.substring(1, 3), 16), //
                    Integer.parseInt(c.substring(3, 5), 16),//
                    Integer.parseInt(c.substring(5, 7), 16));
        }
    }

    /**
     * Set a background color:<br/>
     *
     * @param value
     */
    public void setBackgroundColor(final Color value) {
        bgColor = value;
    }

    /**
     * Sets the background image - this is used as background image. NOTE: you need to set the bounds to the dimension of the image.
     *
     * @param b
     */
    public void setBackgroundImage(final BufferedImage b) {
        bgImage = b;
    }

    /**
     * Sets font size.
     *
     * @param value
     * 		Size of Font.
     */
    public void setSize(final int value) {
        size = value;
    }

    /**
     * Opacity of the text in percent, 100 ~ opaque. Values outside of 1 to 100 are rejected with an
     * {@link IllegalArgumentException}. The default value is 100%
     *
     * @param value
     * 		amount of opacity
     */

    public void setAlpha(final int value) {
        // Zero is rejected, so fully transparent text cannot be requested.
        if (value > 0 && value <= 100) {
            alpha = value;
        } else {
            throw new IllegalArgumentException("alpha " + value + '%');
        }
    }

    /**
     * Sets vertical alignment of the text relative to the generated image. Possible values are:
     * <UL>
     * <LI>BASELINE</LI>
     * <LI>CENTER</LI>
     * <LI>BOTTOM</LI>
     * </UL>
     *
     * @param value
     */

    public void setVAlign(final String value) {
        if ("center".equalsIgnoreCase(value)) {
            valign = ALIGN_MIDDLE;
        } else if ("bottom".equalsIgnoreCase(value)) {
            valign = ALIGN_BOTTOM;
        } else {
            valign = ALIGN_BASELINE;
        }
    }

    /**
     * Sets alignment of the text relative to the generated image. Possible values are 5 (baseline),
     * 1 (middle) and 6 (bottom).
     *
     * @param value
     */
    public void setVAlign(final int value) {
        valign = value;
    }

    /**
     * Sets justification of the text relative to the generated image. Possible values are:
     * <UL>
     * <LI>LEFT</LI>
     * <LI>CENTER</LI>
     * <LI>RIGHT</LI>
     * </UL>
     *
     * @param value
     */
    public void setJustify(final String value) {
        if ("center".equalsIgnoreCase(value)) {
            justify = ALIGN_CENTER;
        } else if ("right".equalsIgnoreCase(value)) {
            justify = ALIGN_RIGHT;
        } else {
            justify = ALIGN_LEFT;
        }
    }

    /**
     * Sets justification of the text relative to the generated image. Possible values are 3 (left),
     * 1 (center) and 2 (right).
     *
     * @param value
     */
    public void setJustify(final int value) {
        justify = value;
    }

    /**
     * Sets the width and height of the generated image explicitly.
     *
     * @param width
     * @param height
     */
    public void setBounds(final int width, final int height) {
        drawBounds = new Rectangle(0, 0, width, height).getBounds2D();
    }

    /**
     * Sets the bound mode of the generated image. Possible values are:
     * <UL>
     * <LI>text - bounds around the text (default)</LI>
     * <LI>image - bounds around the image to draw the text on (image has to be set via the parameter image!)</LI>
     * </UL>
     *
     * @param bm
     */
    public void setBoundMode(final String bm) {
        boundmode = bm;
    }

    /**
     * Sets the style of the generated text. Possible values are:
     * <UL>
     * <LI>PLAIN</LI>
     * <LI>BOLD</LI>
     * <LI>ITALIC</LI>
     * </UL>
     *
     * @param value
     */
    public void setStyle(final String value) {
        if ("bold".equalsIgnoreCase(value)) {
            style = Font.BOLD;
        } else if ("italic".equalsIgnoreCase(value)) {
            style = Font.ITALIC;
        } else {
            style = Font.PLAIN;
        }
    }

    /**
     * sets the style of the generated text. Possible values are {@link Font#PLAIN}, {@link Font#BOLD} and {@link Font#ITALIC}
     */
    public void setStyle(final int value) {
        style = value;
    }

    /**
     * Sets a vertical and horizontal offset for the output of the text.
     *
     * @param x
     * 		x-direction of the print offset
     * @param y
     * 		y-direction of the print offset
     */
    public void setOffset(final int x, final int y) {
        xOffset = x;
        yOffset = y;
    }

    /**
     * Sets a vertical and horizontal offset for the output of the background image.
     *
     * @param x
     * 		x-direction of the background offset
     * @param y
     * 		y-direction of the background offset
     */
    public void setbgOffset(final int x, final int y) {
        bgxOffset = x;
        bgyOffset = y;
    }

    /**
     * Sets an empty space in horizontal direction for the output of the text.
     *
     * @param x
     * 		x-direction of the space params
     */
    public void setXSpace(final int x) {
        xSpace = x;
    }

    /**
     * Sets an empty space in vertical direction for the output of the text.
     *
     * @param y
     * 		y-space of the space params
     */
    public void setYSpace(final int y) {
        ySpace = y;
    }

    /**
     * Returns the image.
     *
     * @return image.
     */
    public BufferedImage getImage() {
        if (bi == null) {
            produceImage();
        }
        return bi;
    }

    /**
     * Returns {@code true} if text antialiasing is enabled
     *
     * @return {@code true} if text antialiasing is enabled
     */
    public boolean useTextAntialiasing() {
        return text_antialiasing;
    }

    /**
     * Enable or disable text antialiasing
     *
     * @param antialiasing
     */
    public void setUseTextAntialiasing(final boolean antialiasing) {
        this.text_antialiasing = antialiasing;
    }

    /**
     * Returns {@code true} if fractional metrics is enabled
     *
     * @return {@code true} if fractional metrics is enabled
     */
    public boolean useFractionalMetrics() {
        return text_fractionalMetrics;
    }

    /**
     * Enable or disable fractional metrics
     *
     * @param fractionalMetrics
     */
    public void setUseFractionalMetrics(final boolean fractionalMetrics) {
        this.text_fractionalMetrics = fractionalMetrics;
    }

    /**
     * Returns the render mode
     *
     * @return the render mode
     */
    public int getRenderMode() {
        return renderMode;
    }

    /**
     * Sets the render mode of the font
     *
     * @param value
     */
    public void setRenderMode(final int value) {
        this.renderMode = value;
    }

}

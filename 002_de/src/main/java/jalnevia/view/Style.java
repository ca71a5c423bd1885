package jalnevia.view;

import de.galbevo.common.util.OsUtil;

import jalnevia.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds the visual properties of one element name: text style, font, colors, border and margins.
 * Each property group has a mask bit that marks it as set by this style; properties whose bit is
 * clear are copied from the parent style on inheritance.
 */
public class Style implements Constants, Cloneable
{



    /**
     * init() runs before inheritance so the mask bits it sets already protect this style's own
     * values when the parent copies its values in. A root style has no parent to supply a font, so
     * it builds its own font from the defaults.
     */
    public Style(Style parent, ViewKit viewKit, StyleDesc sdesc)
    {
        m_parent = parent;
        m_viewKit = viewKit;
        m_vname = "block";
        m_textStyleMask = 0;
        m_textStyle = 0;
        m_styleMask = 0;

        if (sdesc != null)
        {
            init(sdesc);
        }

        if (m_parent != null)
        {
            // Text style goes first, because it may replace the font that the later steps and the
            // derived styles read.
            m_parent.inheritTextStyle(this);
            m_parent.inheritStyle(this);
        }
        else
        {
            // With no parent, nothing else calls setFont, so the font and font metrics are built
            // here.
            updateFont();
        }
    }

    public Style(Style parent, StyleDesc sdesc)
    {
        this(parent, parent.getViewKit(), sdesc);
    }

    public Style(ViewKit viewKit)
    {
        // A root style built from the style sheet's default description.
        this(null, viewKit, viewKit.getStyleSheet().getDefaultStyleDesc());
    }

    /**
     * Gets the styleDesc attribute of the Style object
     * @return the StyleDesc instance
     */
    public StyleDesc getStyleDesc()
    {
        return m_styleDesc;
    }

    /**
     * Returns the ViewKit internally used StyleSheet.
     * @return StyleSheet instance
     */
    final public StyleSheet getStyleSheet()
    {
        return m_viewKit.getStyleSheet();
    }

    /**
     * Creates the Style by the given tag.
     * @param e Element instance
     * @return Style instance
     */
    public final Style getStyle(Element e)
    {
        String name = getStyleSheet().getStyleName(e);
        Style s;

        if (m_derivedStyles != null)
        {
            // check cached styles
            if ((s = (Style) m_derivedStyles.get(name)) != null)
                return s;
        }
        else
        {
            m_derivedStyles = new HashMap();
        }

        s = m_viewKit.createStyle(this, e);

        // create styles from attributes
        if (!name.equals(e.getTagName()))
        {
            getStyleSheet().addAttributeStyles(s, e);
        }

        // register new style
        m_derivedStyles.put(name, s);
        return s;
    }

    /**
     * Creates a View for an Element using this style. This is the simple
     * factory method to create new Views bound to this style.
     * @param pv parent of the created View
     * @param e the interpreted Element
     * @return the created View
     */
    public View createView(ContainerView pv, Element e)
    {
        return m_styleDesc.createView(pv, e, this);
    }

    /**
     * Creates a View for a Node. Elements get a View of their own style,
     * text and CDATA nodes get a TextView.
     * @param parent parent of the created View
     * @param n the interpreted Node
     * @return the created View, or null for other node types
     */
    public View createView(ContainerView parent, Node n)
    {
        switch (n.getNodeType())
        {
            case Node.ELEMENT_NODE:
                {
                    Element e = (Element) n;
                    Style es = getViewKit().getStyle(this, e);
                    return es.createView(parent, e);
                }
            case Node.TEXT_NODE:
                return new TextView(parent, n, showSpaces());

            case Node.CDATA_SECTION_NODE:
                return new TextView(parent, n, true);

            default:
                return null;
        }
    }

    /**
     * Return flag if the style describes an inline element.
     * @return inline flag
     */
    public boolean getInline()
    {
        return m_inline;
    }

    /**
     * Cascades the update operation to all
     * child styles.
     */
    public void updateDerivedStyles()
    {
        if (m_derivedStyles != null)
        {
            Iterator i = m_derivedStyles.values().iterator();

            while (i.hasNext())
            {
                Style ds = (Style) i.next();
                inheritTextStyle(ds);
                inheritStyle(ds);
                ds.updateDerivedStyles();
            }
        }
    }

    /**
     * Inherits the textstyle to its child style
     * if the child style does not define its
     * own text style yet.
     *
     * @param child Style to inherit the text style to
     */
    public void inheritTextStyle(Style child)
    {
        int cmask = child.m_textStyleMask;
        child.m_textStyle = (child.m_textStyle & cmask) | (m_textStyle & ~cmask);

        if ((cmask & TEXT_FONT) == 0)
        {
            child.m_fontName = m_fontName;
        }

        if ((cmask & TEXT_ALIGNMENT) == 0)
        {
            child.m_textAlignment = m_textAlignment;
        }

        // Only TEXT_FONT_SIZE is checked, so a relative size is recomputed against each new parent
        // size. Example: parent 14 and child "-2" gives 12. A child with no size of its own has a
        // relative size of 0 and so gets the parent size.
        if ((cmask & TEXT_FONT_SIZE) == 0)
        {
            child.m_fontSize = m_fontSize + child.m_relativeFontSize;
        }

        // The parent's font is copied only when the child sets none of the font-related bits. If
        // the child sets bold, italic, a name or a size itself, it keeps its own font object.
        if ((cmask & TEXT_FONT_MASK) == 0)
        {
            child.setFont(getFont());
        }
    }

    /**
     * Inherits the style to its child if the style
     * does not define its own style yet.
     *
     * @param child Style to inherit the style to
     */
    public void inheritStyle(Style child)
    {
        if ((child.m_styleMask & DEFINE_FOREGROUND_COLOR) == 0)
        {
            child.m_color = m_color;
        }

        if ((child.m_styleMask & DEFINE_BACKGROUND_COLOR) == 0)
        {
            child.m_backgroundColor = m_backgroundColor;
        }

        if ((child.m_styleMask & DEFINE_BORDER_COLOR) == 0)
        {
            child.m_borderColor = m_borderColor;
        }

        if ((child.m_styleMask & DEFINE_SELECTION_COLOR) == 0)
        {
            child.m_selectionColor = m_selectionColor;
        }

        if ((child.m_styleMask & DEFINE_BORDER_STYLE) == 0)
        {
            child.m_borderStyle = m_borderStyle;
        }

        if ((child.m_styleMask & DEFINE_BORDER_SPACING) == 0)
        {
            child.m_borderSpacing = m_borderSpacing;
        }

        if ((child.m_styleMask & DEFINE_LINE_SPACING) == 0)
        {
            child.m_lineSpacing = m_lineSpacing;
        }
    }

    /**
     * Converts specified CSS colors. Supported are integer rgb colors
     * according to {@link java.awt.Color#decode} or predefined colors
     * defined by {@link java.awt.Color}.
     * @param val CSS values for color
     * @param def default color to return if the given value
     * could not be parsed
     * @return corresponding Color instance
     */
    public Color convertColor(String val, Color def)
    {
        if (val == null)
            return def;

        val = val.toLowerCase(Locale.ENGLISH);

        if (val.equals("none"))
            return null;

        if (val.equals("red"))
            return Color.red;
        else if (val.equals("green"))
            return Color.green;
        else if (val.equals("blue"))
            return Color.blue;

        else if (val.equals("black"))
            return Color.black;

        else if (val.equals("gray"))
            return Color.gray;
        else if (val.equals("cyan"))
            return Color.cyan;
        else if (val.equals("lightgray"))
            return Color.lightGray;
        else if (val.equals("magenta"))
            return Color.magenta;
        else if (val.equals("orange"))
            return Color.orange;
        else if (val.equals("pink"))
            return Color.pink;

        else if (val.equals("white"))
            return Color.white;

        else if (val.equals("yellow"))
            return Color.yellow;

        try
        {
            return Color.decode(val);
        }
        catch (NumberFormatException e)
        {
            Log.info("wrong color value '" + val + "'");
            return def;
        }
    }

    /**
     *@param sdesc StyleDesc
     */
    public void init(StyleDesc sdesc)
    {
        m_styleDesc = sdesc;
        m_vname = sdesc.m_styleName;

        if (sdesc.isParagraph())
        {
            m_marginRight = 3;
            m_marginLeft = 3;
            m_marginBottom = 3;
            m_marginTop = 3;
        }

        setDisplayStyle(sdesc.getAttrValue("display"));
        setColor(convertColor(sdesc.getAttrValue("color"), null));
        setBackgroundColor(convertColor(sdesc.getAttrValue("background-color"), null));
        setSelectionColor(convertColor(sdesc.getAttrValue("selection-color"), null));
        setBorderColor(convertColor(sdesc.getAttrValue("border-color"), null));
        setBorderSpacing(sdesc.getAttrValue("border-spacing"));
        setBorderStyle(sdesc.getAttrValue("border-style"));
        setTextAlignment(sdesc.getAttrValue("align"));

        setFontName(sdesc.getAttrValue("font"));
        setFontStyle(sdesc.getAttrValue("font-style"));
        setFontSize(sdesc.getAttrValue("font-size"));

        // Show-spaces is set or cleared explicitly here, so this style's setting always overrides
        // the parent's for that bit.
        setShowSpaces(!sdesc.isIgnoreSpaces());
    }

    /**
     * Unlike init, only attributes that are present are applied. Properties without an attribute
     * keep their current value and their current mask bit.
     */
    public void setAttrsFrom(StyleDesc sdesc)
    {
        String value;

        if ((value = sdesc.getAttrValue("color")) != null)
            setColor(convertColor(value, null));

        if ((value = sdesc.getAttrValue("background-color")) != null)
            setBackgroundColor(convertColor(value, null));

        if ((value = sdesc.getAttrValue("selection-color")) != null)
            setSelectionColor(convertColor(value, null));

        if ((value = sdesc.getAttrValue("border-color")) != null)
            setBorderColor(convertColor(value, null));

        if ((value = sdesc.getAttrValue("border-spacing")) != null)
            setBorderSpacing(value);

        if ((value = sdesc.getAttrValue("border-style")) != null)
            setBorderStyle(value);

        if ((value = sdesc.getAttrValue("align")) != null)
            setTextAlignment(value);

        if ((value = sdesc.getAttrValue("font")) != null)
            setFontName(value);

        if ((value = sdesc.getAttrValue("font-style")) != null)
            setFontStyle(value);

        if ((value = sdesc.getAttrValue("font-size")) != null)
            setFontSize(value);
    }

    /**
     * A missing display value means inline. An unknown value leaves the current flag unchanged.
     */
    private void setDisplayStyle(String val)
    {
        if (val == null)
        {
            m_inline = true;
            return;
        }

        val = val.toLowerCase(Locale.ENGLISH);

        if (val.equals("block"))
        {
            m_inline = false;
        }
        else if (val.equals("inline"))
        {
            m_inline = true;
        }
    }

    /**
     * Returns the border style.
     * @return the border style.
     */
    public int getBorderStyle()
    {
        return m_borderStyle;
    }

    /**
     * Sets the border style for the Painter.
     * By default the border is not drawn.
     * @param style style property, negative to reset
     */
    public void setBorderStyle(int style)
    {
        if (style >= 0)
        {
            m_borderStyle = style;
            m_styleMask |= DEFINE_BORDER_STYLE;
        }
        else
        {
            m_styleMask &= ~DEFINE_BORDER_STYLE;
            m_borderStyle = BORDER_NONE;
        }
    }

    /**
     * Sets the border style for the Painter.
     * By default the border is not drawn.
     * @param val style property
     */
    public void setBorderStyle(String val)
    {
        if (val == null)
        {
            m_borderStyle = BORDER_NONE;
            m_styleMask &= ~DEFINE_BORDER_STYLE;
            return;
        }

        val = val.toLowerCase(Locale.ENGLISH);

        if (val.equals("none"))
        {
            m_borderStyle = BORDER_NONE;
        }
        else if (val.equals("plain"))
        {
            m_borderStyle = BORDER_PLAIN;
        }
        else if (val.equals("label"))
        {
            m_borderStyle = BORDER_LABEL | BORDER_PLAIN;
            m_marginLeft += 20;
        }

        m_styleMask |= DEFINE_BORDER_STYLE;
    }

    /**
     * Sets the border spacing value for this style.
     * @param s spacing value
     */
    public void setBorderSpacing(String s)
    {
        if (s == null)
        {
            m_borderSpacing = 0;
            m_styleMask &= ~DEFINE_BORDER_SPACING;
            return;
        }

        int val = Integer.parseInt(s);
        m_styleMask |= DEFINE_BORDER_SPACING;
        m_borderSpacing = val;
    }

    /**
     * Gets the foreground color of this style.
     *
     * @return the foreground color.
     */
    public Color getColor()
    {
        return m_color;
    }

    /**
     * Sets the foreground color of this style.
     * If the argument is null the style does not define its
     * own foreground color and inherits its color value
     * from its parent style.
     *
     * @param c Color to set. null as default value.
     */
    public void setColor(Color c)
    {
        if (c != null)
        {
            m_color = c;
            m_styleMask |= DEFINE_FOREGROUND_COLOR;
        }
        else
        {
            m_color = DEFAULT_FOREGROUND_COLOR;
            m_styleMask &= ~DEFINE_FOREGROUND_COLOR;
        }
    }

    /**
     * Sets the foreground color
     * of this style.
     *
     * @param color value
     */
    public void setColor(String color)
    {
        setColor(convertColor(color, null));
    }

    /**
     * Gets the background color of this style.
     *
     * @return the background color of the style.
     */
    public Color getBackgroundColor()
    {
        return m_backgroundColor;
    }

    /**
     * Sets the background color of this style.
     * If the argument is null the style does not define its
     * own background color and inherits its color value
     * from its parent style.
     *
     * @param c Color to set. null as default value.
     */
    public void setBackgroundColor(Color c)
    {
        if (c != null)
        {
            m_backgroundColor = c;
            m_styleMask |= DEFINE_BACKGROUND_COLOR;
        }
        else
        {
            m_backgroundColor = DEFAULT_BACKGROUND_COLOR;
            m_styleMask &= ~DEFINE_BACKGROUND_COLOR;
        }

    }

    /**
     * Sets the background color
     * of this style.
     *
     * @param color value
     */
    public void setBackgroundColor(String color)
    {
        setBackgroundColor(convertColor(color, null));
    }

    /**
     * Gets the selection color of this style.
     *
     * @return the selection color of the style.
     */
    public Color getSelectionColor()
    {
        return m_selectionColor;
    }

    /**
     * Sets the selection color of this style.
     * If the argument is null the style does not define its
     * own selection color and inherits its color value
     * from its parent style.
     *
     * @param c Color to set. null as default value.
     */
    public void setSelectionColor(Color c)
    {
        if (c != null)
        {
            m_selectionColor = c;
            m_styleMask |= DEFINE_SELECTION_COLOR;
        }
        else
        {
            m_selectionColor = DEFAULT_SELECTION_COLOR;
            m_styleMask &= ~DEFINE_SELECTION_COLOR;
        }

    }

    /**
     * Sets the selection color
     * of this style.
     *
     * @param color value
     */
    public void setSelectionColor(String color)
    {
        setSelectionColor(convertColor(color, null));
    }

    /**
     * Gets the border color of this style.
     * @return the border color of the style.
     */
    public Color getBorderColor()
    {
        return m_borderColor;
    }

    /**
     * Sets the border color of this style.
     * If the argument is null the style does not define its
     * own border color and inherits its color value
     * from its parent style.
     *
     * @param c Color to set. null as default value.
     */
    public void setBorderColor(Color c)
    {
        if (c != null)
        {
            m_borderColor = c;
            m_styleMask |= DEFINE_BORDER_COLOR;
        }
        else
        {
            m_borderColor = DEFAULT_BORDER_COLOR;
            m_styleMask &= ~DEFINE_BORDER_COLOR;
        }
    }

    public void setBorderColor(String color)
    {
        setBorderColor(convertColor(color, null));
    }

    /**
     * True only if the TEXT_SHOW_SPACES bit is set in the merged text style.
     */
    public boolean showSpaces()
    {
        return (m_textStyle & TEXT_SHOW_SPACES) != 0 ? true : false;
    }

    public void setShowSpaces(boolean value)
    {
        if (value)
        {
            setTextStyle(TEXT_SHOW_SPACES);
        }
        else
        {
            clearTextStyle(TEXT_SHOW_SPACES);
        }
    }

    /**
     * Sets the font name. Value is internal passed to
     * {@link java.awt.Font}
     * @param val Font name
     */
    public void setFontName(String val)
    {
        if (val == null)
        {
            m_textStyleMask &= ~TEXT_FONT;
            m_fontName = DEFAULT_FONT_NAME;
            return;
        }

        m_fontName = val;
        m_textStyleMask |= TEXT_FONT;
    }

    /**
     * Sets the font style of this style, as CSS values
     * <code>name = "bold" | "italic" | "plain" | "underline" | "strikeout" | "serpentine"</code>.
     * The style string may combine several values.
     *
     * @param val the font style string
     */
    public void setFontStyle(String val)
    {
        if (val == null)
        {
            m_textStyle &= ~(TEXT_STRIKEOUT
                    | TEXT_SERPENTINE
                    | TEXT_UNDERLINE
                    | TEXT_ITALIC
                    | TEXT_BOLD);

            m_textStyleMask &= ~(TEXT_STRIKEOUT
                    | TEXT_SERPENTINE
                    | TEXT_UNDERLINE
                    | TEXT_ITALIC
                    | TEXT_BOLD);

            return;
        }

        val = val.toLowerCase(Locale.ENGLISH);

        if (val.indexOf("bold") > -1)
        {
            setTextStyle(TEXT_BOLD);
        }

        if (val.indexOf("italic") > -1)
        {
            setTextStyle(TEXT_ITALIC);
        }

        if (val.indexOf("plain") > -1)
        {
            clearTextStyle(TEXT_BOLD | TEXT_ITALIC);
        }

        if (val.indexOf("underline") > -1)
        {
            setTextStyle(TEXT_UNDERLINE);
        }

        if (val.indexOf("strikeout") > -1)
        {
            setTextStyle(TEXT_STRIKEOUT);
        }

        if (val.indexOf("serpentine") > -1)
        {
            setTextStyle(TEXT_SERPENTINE);
        }
    }

    /**
     * Sets the font size of this style.
     * @param s the font size or it variant string
     */
    public void setFontSize(String s)
    {
        if (s == null || s.isEmpty())
        {
            m_textStyleMask &= ~TEXT_FONT_SIZE;
            m_textStyleMask &= ~TEXT_FONT_SIZE_RELATIVE;
            m_fontSize = DEFAULT_FONT_SIZE;
            return;
        }

        try
        {
            if (s.startsWith("+"))
            {
                m_fontSize += (m_relativeFontSize = Integer.parseInt(s.substring(1)));
                m_textStyleMask |= TEXT_FONT_SIZE_RELATIVE;
            }
            else if (s.startsWith("-"))
            {
                // relative size is kept signed, it is added to the parent size on inheritance
                m_fontSize += (m_relativeFontSize = -Integer.parseInt(s.substring(1)));
                m_textStyleMask |= TEXT_FONT_SIZE_RELATIVE;
            }
            else
            {
                m_fontSize = Integer.parseInt(s);
                m_textStyleMask |= TEXT_FONT_SIZE;
            }

        }
        catch (NumberFormatException e)
        {
            Log.info("Text Style: invalid font size: " + s);
        }
    }

    public int getLineSpacing()
    {
        return m_lineSpacing;
    }

    /**
     * Values other than null must be decimal integers; Integer.parseInt throws
     * NumberFormatException otherwise.
     */
    public void setLineSpacing(String s)
    {
        if (s == null)
        {
            m_lineSpacing = DEFAULT_LINE_SPACING;
            m_styleMask &= ~DEFINE_LINE_SPACING;
            return;
        }

        m_lineSpacing = Integer.parseInt(s);
        m_styleMask |= DEFINE_LINE_SPACING;
    }

    /**
     * Gets the text alignment
     * @return text alignment
     */
    public int getTextAlignment()
    {
        return m_textAlignment;
    }

    /**
     * Gets the text direction of the host component:
     * 2 for left to right, -2 for right to left, 0 otherwise.
     * @return direction
     */
    public int getTextDirection()
    {
        ComponentOrientation co = getHost().getComponentOrientation();

        if (co == ComponentOrientation.LEFT_TO_RIGHT)
        {
            return 2;
        }
        else if (co == ComponentOrientation.RIGHT_TO_LEFT)
        {
            return -2;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Sets the text alignment value
     * @param align value
     */
    public void setTextAlignment(int align)
    {
        // A negative value resets the alignment to left and makes it inheritable again.
        if (align >= 0)
        {
            m_textAlignment = align;
            m_textStyleMask |= TEXT_ALIGNMENT;
        }
        else
        {
            m_textStyleMask &= ~TEXT_ALIGNMENT;
            m_textAlignment = ALIGN_LEFT;
        }
    }

    /**
     * Sets the text alignment as CSS string
     * <code>name = "block" | "right" | "left" | "center"</code>
     *
     * @param val string value
     */
    public void setTextAlignment(String val)
    {
        if (val == null)
        {
            m_textAlignment = ALIGN_LEFT;
            m_textStyleMask &= ~TEXT_ALIGNMENT;
            return;
        }

        val = val.toLowerCase(Locale.ENGLISH);

        // 0: left, 1: right, 2: center, 4: block
        if (val.equals("left"))
        {
            m_textAlignment = ALIGN_LEFT;
        }
        else if (val.equals("right"))
        {
            m_textAlignment = ALIGN_RIGHT;
        }
        else if (val.equals("center"))
        {
            m_textAlignment = ALIGN_CENTER;
        }
        else if (val.equals("block"))
        {
            m_textAlignment = ALIGN_BLOCK;
        }

        m_textStyleMask |= TEXT_ALIGNMENT;
    }

    /**
     * Clears a single text style state like {@link #TEXT_BOLD}, {@link #TEXT_ITALIC}, etc..
     * @param style style to clear
     */
    public void clearTextStyle(int style)
    {
        m_textStyle &= ~style;
        m_textStyleMask |= style;
    }

    /**
     * Sets a single text style state like {@link #TEXT_BOLD}, {@link #TEXT_ITALIC}, etc..
     * @param style style to set
     */
    public void setTextStyle(int style)
    {
        m_textStyle |= style;
        m_textStyleMask |= style;
    }

    /**
     * Gets the text style value.
     * @return text style value
     */
    public int getTextStyle()
    {
        return m_textStyle;
    }

    /**
     * Metrics from the painter's live Graphics are used when one is present. Otherwise the metrics
     * cached by setFont are returned.
     */
    final public FontMetrics getFontMetrics()
    {
        if (m_font == null)
        {
            updateFont();
        }

        if (m_viewKit.m_painter.m_g != null)
        {
            return m_viewKit.m_painter.m_g.getFontMetrics(m_font);
        }
        else return m_fontmetrics;
    }

    /**
     * Gets the font used by this Style.
     * @return font instance
     */
    public Font getFont()
    {
        if (m_font == null)
        {
            updateFont();
        }
        return m_font;
    }

    /**
     * Sets the font used by this Style.
     * @param font instance
     */
    public void setFont(Font font)
    {
        if (!font.equals(m_font))
        {
            m_font = font;
            m_fontmetrics = getHost().getFontMetrics(font);
            // On newer runtimes the host metrics are replaced, if possible, by metrics for a
            // render context with no transform, no antialiasing and fractional metrics. Any
            // failure keeps the host component's metrics.
            if (OsUtil.isJava11orNewer()) {
                try {
                    FontRenderContext context = new FontRenderContext(null, false, true);
                    Class<?> metrics = getClass().getClassLoader().loadClass("sun.font.FontDesignMetrics");
                    Method method = metrics.getMethod("getMetrics", Font.class, FontRenderContext.class);
                    Object result = method.invoke(null, font, context);
                    if (result instanceof FontMetrics) {
                        m_fontmetrics = (FontMetrics)result;
                    }
                }
                catch (Throwable ignore) {}
            }
            m_ascent = m_fontmetrics.getAscent();
            m_fontName = font.getName();
            m_fontSize = font.getSize();
        }
    }

    public void updateFont()
    {
        setFont(m_fontName, m_textStyle, m_fontSize);
    }

    /**
     * Sets the font used by this Style. The bold and italic bits of the
     * text style bitmask are mapped to the {@link java.awt.Font} style.
     * @param name font family name or null for internal font name.
     * @param style bitmask of text style
     * @param size size of the font in points or -1 for internal size.
     * @see #setFont
     */
    public void setFont(String name, int style, int size)
    {
        int astyle = Font.PLAIN;

        if (name == null)
        {
            name = getFont().getName();
        }

        if (size < 0)
        {
            size = getFont().getSize();
        }

        if ((style & TEXT_BOLD) != 0)
        {
            astyle |= Font.BOLD;
        }

        if ((style & TEXT_ITALIC) != 0)
        {
            astyle |= Font.ITALIC;
        }

        setFont(new Font(name, astyle, size));
    }

    public AttrDesc getAttr(String name)
    {
        if (m_styleDesc == null)
            return null;

        return m_styleDesc.getAttr(name);
    }

    public String getAttrValue(String name)
    {
        if (m_styleDesc == null)
            return null;

        return m_styleDesc.getAttrValue(name);
    }

    /**
     * Gets the ViewKit of this style.
     * @return ViewKit
     */
    public ViewKit getViewKit()
    {
        return m_viewKit;
    }

    /**
     * Gets the host component, like an editing instance.
     * @return AWT component instance
     */
    public Component getHost()
    {
        return m_viewKit.getComponent();
    }

    /**
     * Loads the given image through the image loader of the ViewKit.
     * @param img image to load
     * @return image instance
     */
    public ImageHandler loadImage(final Image img)
    {
        return m_viewKit.getImageLoader().loadImage(img);
    }

    /**
     * Loads the image of the given uri through the image loader of the ViewKit.
     * @param uri
     * @return image instance
     */
    public ImageHandler loadImage(String uri)
    {
        return m_viewKit.getImageLoader().loadImage(m_viewKit.getHost().getImage(uri));
    }

    /**
     * Loads the image of the given Element through the image loader of the ViewKit.
     * @param e Element to load
     * @return image instance
     */
    public ImageHandler loadImage(Element e)
    {
        return m_viewKit.getImageLoader().loadImage(m_viewKit.getImage(e));
    }

    /**
     * Draws the border.
     * @param p LayeredPainter instance
     * @param a bounding box of iteration
     * @param v current View to draw
     */
    public void drawBorder(LayeredPainter p, Shape a, View v)
    {
        Graphics g = p.m_g;

        if (m_borderColor == null || m_borderStyle == BORDER_NONE)
            return;

        Rectangle r = a.getBounds();
        g.setColor(m_borderColor);
        r.x += m_borderSpacing;
        r.y += m_borderSpacing;
        r.width -= 2 * m_borderSpacing;
        r.height -= 2 * m_borderSpacing;

        if (v.getInlineParent() instanceof FlowView)
            r.height--;

        g.drawRect(r.x, r.y, r.width, r.height);

        // Label borders fill a 20-pixel strip on the left, the same width that setBorderStyle adds
        // to the margin, and write the tag name in white on it.
        if ((m_borderStyle & BORDER_LABEL) != 0)
        {
            g.fillRect(r.x + 1 + m_borderWidth,
                    r.y + m_borderWidth + 1,
                    20,
                    r.height - m_borderWidth * 2 - 1);

            if (v.getNode().getNodeType() == Node.ELEMENT_NODE)
            {
                String text = ((Element)v.getNode()).getTagName();
                g.setColor(Color.white);
                g.drawString(text, r.x + 2, r.y + 10);
            }
        }
    }

    /**
     * @param p LayeredPainter instance
     * @param a bounding box of iteration
     * @param v current View to draw
     */
    public boolean drawBackground(LayeredPainter p, Shape a, View v)
    {
        Graphics g = p.m_g;
        View parent = v.getInlineParent();

        if (parent == null ||
                !parent.getStyle().getBackgroundColor().equals(getBackgroundColor()))
        {
            Rectangle r = a.getBounds();
            g.setColor(m_backgroundColor);
            g.fillRect(r.x, r.y, r.width, r.height);
            return true;
        }

        return false;
    }

    /**
     * Paints a selection rectangle.
     * @param p LayeredPainter instance
     * @param r bounding box of selected area
     */
    public void drawSelection(LayeredPainter p, Rectangle r)
    {
        drawSelection(p, r.x, r.y, r.width, r.height);
    }

    /**
     * Paints a selection rectangle.
     * @param p LayeredPainter instance
     * @param x left of selected area
     * @param y top of selected area
     * @param width width of selected area
     * @param height height of selected area
     */
    public void drawSelection(LayeredPainter p, int x, int y, int width, int height)
    {
        Graphics g = p.m_g;
        g.setColor(m_selectionColor);
        g.fillRect(x, y, width, height);
    }

    /**
     * Paints the caret to treat as text.
     */
    public void drawCaret(Graphics g, Shape a)
    {
        Rectangle r = a.getBounds();
        g.setColor(Color.black);
        g.drawLine(r.x, r.y, r.x, r.y + r.height - 1);
        g.drawLine(r.x - 2, r.y, r.x + 2, r.y);
        g.drawLine(r.x - 2, r.y + r.height - 1, r.x + 2, r.y + r.height - 1);
    }

    /**
     * Draws the image of the handler at the origin of a,
     * using the handler as ImageObserver.
     * @param p LayeredPainter instance
     * @param v View of Image
     * @param handler ImageHandler
     * @param a bounding box of the image
     */
    public void drawImage(LayeredPainter p, View v, ImageHandler handler, Shape a)
    {
        Graphics g = p.m_g;
        Rectangle b = a.getBounds();
        g.drawImage(handler.getImage(), b.x, b.y, handler);
    }

    /**
     * Zigzag: each step draws a line 1 pixel wide that moves 1 pixel up or down, alternating, and
     * uses 2 pixels of width. Example: width 5 gives two steps, 5 to 3 to 1, and then a single
     * dot.
     */
    public void drawSerpentine(Graphics g, int x, int y, int width)
    {
        int yo = 1;
        g.setColor(Color.red);

        while (width > 2)
        {
            g.drawLine(x++, y, x, y + yo);
            x++;
            width -= 2;
            yo = -yo;
        }

        if (width == 1)
        {
            g.drawLine(x, y, x, y);
        }
    }

    /**
     * Draws a specified range of data as text.
     * @param p LayeredPainter instance
     * @param data character array
     * @param off character of the start point
     * @param len number of characters to paint
     * @param a bounding box of iteration
     * @param tstyle TextStyle
     */
    public void drawText(LayeredPainter p, char[] data, int off, int len, Shape a, int tstyle)
    {
        Graphics g = p.m_g;

        Rectangle r = a.getBounds();

        g.setFont(getFont());
        g.setColor(getColor());

        tstyle |= getTextStyle();

        int y = r.y + m_ascent;

        g.drawChars(data, off, len, r.x, y);

        if ((tstyle & TEXT_UNDERLINE) != 0)
        {
            g.drawLine(r.x, y + 1, r.x + r.width, y + 1);
        }

        if ((tstyle & TEXT_STRIKEOUT) != 0)
        {
            // Strikeout sits a third of the ascent above the baseline. Example: an ascent of 12
            // puts the line 4 pixels above the baseline.
            g.drawLine(r.x, y - m_ascent / 3, r.x + r.width, y - m_ascent / 3);
        }

        if ((tstyle & TEXT_SERPENTINE) != 0)
        {
            drawSerpentine(g, r.x, y + 2, r.width);
        }
    }

    /**
     * Draw a specified range of data as text with specified width.
     * @param p LayeredPainter instance
     * @param data character array
     * @param off character of the start point
     * @param len number of characters to paint
     * @param a bounding box of iteration
     * @param align text alignment
     * @param width of the rendered text
     */
    public void drawText(LayeredPainter p, char[] data, int off, int len, Shape a, int align, int width)
    {
        Rectangle r = a.getBounds();

        switch (align)
        {
            case ALIGN_LEFT: // left
                break;

            case ALIGN_RIGHT: // right
                r.x += r.width - width;
                break;

            case ALIGN_CENTER: // center
                r.x += (r.width - width) / 2;
                break;

            case ALIGN_BLOCK: // block
                break;
        }

        drawText(p, data, off, len, r, 0);
    }

    /**
     * Returns the width of the specified range
     * of data in this style.
     * @param data character array
     * @param off character of the start point
     * @param length number of characters to paint
     * @return width of range
     */
    public int getTextWidth(char[] data, int off, int length)
    {
        return getFontMetrics().charsWidth(data, off, length);
    }

    /**
     * Returns the height of a row by using the Font
     */
    public int getTextHeight()
    {
        return getTextAscent() + getTextDescent();
    }

    /**
     * Returns the ascent of a row.
     */
    public int getTextAscent()
    {
        if (m_font == null)
        {
            updateFont();
        }
        return m_ascent;
    }

    /**
     * Returns the descent of a row.
     */
    public int getTextDescent()
    {
        return getFontMetrics().getDescent();
    }

    /**
     * Returns the text span along the given axis in pixels, using the
     * font metrics of this Style.
     *
     * @param axis 1 for the height, 3 for the ascent, 4 for the descent
     * @return the span, 0 for other axes
     */
    public int getTextSpan(int axis)
    {
        FontMetrics fm = getFontMetrics();

        switch (axis)
        {
            case AXIS_Y:
                return fm.getHeight();

            case AXIS_ASCENT:
                return m_ascent;

            case AXIS_DESCENT:
                return fm.getDescent();
        }
        return 0;
    }

    /**
     * Removes the margin from the bounding box.
     * @param r instance of the bounding box of the iteration
     */
    public void removeMargin(Rectangle r)
    {
        r.x += m_marginLeft;
        r.width -= (m_marginLeft + m_marginRight);
        r.y += m_marginTop;
        r.height -= (m_marginTop + m_marginBottom);
    }

    /**
     * Axis 0 takes off the horizontal margins, axes 1 and 3 take off the vertical margins, and
     * axis 4 (descent) and any other axis are returned unchanged.
     */
    public int removeMargin(int val, int axis)
    {
        switch (axis)
        {
            case AXIS_X:
                return val - (m_marginLeft + m_marginRight);

            case AXIS_Y:
            case AXIS_ASCENT:
                return val - (m_marginTop + m_marginBottom);

            case AXIS_DESCENT:
                return val;
        }
        return val;
    }

    public Rectangle translateMargin(Rectangle r)
    {
        r.x += m_marginLeft;
        r.y += m_marginTop;
        return r;
    }

    /**
     * Inverse of removeMargin(int, int) for the same axis codes.
     */
    public int addMargin(int val, int axis)
    {
        switch (axis)
        {
            case AXIS_X:
                return val + (m_marginLeft + m_marginRight);

            case AXIS_Y:
            case AXIS_ASCENT:
                return val + (m_marginTop + m_marginBottom);

            case AXIS_DESCENT:
                return val;
        }

        return val;
    }

    /**
     * Adds the margin to the given bounding box instance.
     * @param r bounding box to translate
     */
    public void addMargin(Rectangle r)
    {
        r.x -= m_marginLeft;
        r.width += m_marginLeft + m_marginRight;
        r.y -= m_marginTop;
        r.height += m_marginTop + m_marginBottom;
    }


    protected Style m_parent;        // style parent
    protected ViewKit m_viewKit;    // host view instance
    protected String m_vname;        // identifies the style in view tree
    protected StyleDesc m_styleDesc; // maintains the view style

    protected boolean m_inline = true;
    protected Map m_derivedStyles = null;

    /**
     * Bits that this style sets itself; text style bits outside this mask are taken from the
     * parent.
     */
    int m_textStyleMask;
    int m_textStyle;
    int m_textAlignment = ALIGN_LEFT;
    int m_lineSpacing = DEFAULT_LINE_SPACING;
    String m_fontName = DEFAULT_FONT_NAME;
    int m_fontSize = DEFAULT_FONT_SIZE;
    int m_relativeFontSize = 0;
    Font m_font = null;
    FontMetrics m_fontmetrics = null;
    int m_ascent = 0;

    /**
     * DEFINE_* bits for the color, border and spacing values that this style sets itself.
     */
    int m_styleMask;
    Color m_color = DEFAULT_FOREGROUND_COLOR;
    Color m_backgroundColor = DEFAULT_BACKGROUND_COLOR;
    Color m_borderColor = DEFAULT_BORDER_COLOR;
    Color m_selectionColor = DEFAULT_SELECTION_COLOR;
    int m_borderStyle = 0;
    int m_borderWidth = 0;
    int m_borderSpacing = 0;
    public int m_marginLeft = 10;
    public int m_marginRight = 10;
    public int m_marginTop = 10;
    public int m_marginBottom = 10;

    // constants for TextStyle
    public final static int TEXT_BOLD = 0x1;
    public final static int TEXT_ITALIC = 0x2;
    public final static int TEXT_UNDERLINE = 0x4;
    public final static int TEXT_STRIKEOUT = 0x8;
    public final static int TEXT_SERPENTINE = 0x10;
    public final static int TEXT_SHOW_SPACES = 0x20;
    public final static int TEXT_FONT = 0x100;
    public final static int TEXT_FONT_SIZE = 0x200;
    public final static int TEXT_FONT_SIZE_RELATIVE = 0x400;
    public final static int TEXT_ALIGNMENT = 0x800;
    /**
     * If any of these bits is set in a child's mask, the child keeps its own font instead of the
     * parent's.
     */
    public static final int TEXT_FONT_MASK = TEXT_BOLD | TEXT_ITALIC | TEXT_FONT | TEXT_FONT_SIZE | TEXT_FONT_SIZE_RELATIVE;

    // constants for style masks
    public static final int DEFINE_BACKGROUND_COLOR = 0x1;
    public static final int DEFINE_FOREGROUND_COLOR = 0x2;
    public static final int DEFINE_MARGIN = 0x4;
    public static final int DEFINE_BORDER_STYLE = 0x8;
    public static final int DEFINE_BORDER_SPACING = 0x10;
    public static final int DEFINE_BORDER_COLOR = 0x20;
    public static final int DEFINE_SELECTION_COLOR = 0x40;
    public static final int DEFINE_LINE_SPACING = 0x80;

    // border styles
    public final static int BORDER_NONE = 0x0;
    public final static int BORDER_PLAIN = 0x1;
    /**
     * A separate bit, so it is combined with BORDER_PLAIN to draw both the frame and the label.
     */
    public final static int BORDER_LABEL = 0x20;
    static final int DEFAULT_LINE_SPACING = 3;
    static final int DEFAULT_FONT_SIZE = 14;
    static final String DEFAULT_FONT_NAME = "sansserif";
    static final Color DEFAULT_FOREGROUND_COLOR = Color.black;
    static final Color DEFAULT_BACKGROUND_COLOR = Color.white;
    static final Color DEFAULT_SELECTION_COLOR = Color.lightGray;
    static final Color DEFAULT_BORDER_COLOR = Color.lightGray;
}

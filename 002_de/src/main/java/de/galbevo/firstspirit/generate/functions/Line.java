package de.galbevo.firstspirit.generate.functions;

import de.galbevo.common.imaging.FontAreaShape;
import de.galbevo.common.imaging.FontImageProducer;
import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.parser.impl.functions.AbstractHeaderFunction;

import java.awt.Font;
import java.io.Serializable;
import java.util.Map;

/**
 * One evaluated text line of a font image. Every setting not given for a line is taken over from
 * the line before. The serialized form (all settings, the font by name) names the image file.
 */
class Line implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String _text;
  private String _fontName;
  private int _size = 10;
  private String _style = "plain";
  private String _color = "#000000";
  private String _bgcolor;
  private int _alpha = 100;
  private String _justify = "left";
  private int _xoffset;
  private int _yoffset;
  private int _bgxoffset;
  private int _bgyoffset;
  private int _xspace;
  private int _yspace;
  private int _width;
  private int _height;
  private int _lineheight;
  private String _boxjustify;
  private String _boxvalign;
  private boolean _antialiasing = true;
  private boolean _fractionalMetrics = true;

  /**
   * Not serialized: the serialized form carries only the font name, so a deserialized line has no
   * Font and getFont falls back to the default one.
   */
  private transient Font _font;

  /**
   * A line with the default settings, used as the predecessor of the first line.
   */
  Line()
  {
  }

  /**
   * A line of a <code>Font</code> function of a <code>CMS_HEADER</code>.
   */
  Line(final LineParams params, final GenerationContext gc, final Line previous) throws Exception
  {
    // Copies every setting but the text, so a setting this line leaves out keeps the previous
    // line's value.
    this(previous);
    final Evaluator ev = gc.getEvaluator();
    // The text is never inherited; a line without text gets null here.
    _text = AbstractHeaderFunction.evalToString("text", params._text, ev, null);
    _fontName = AbstractHeaderFunction.evalToString("font", params._font, ev, _fontName);
    _size = AbstractHeaderFunction.evalToInt("size", params._size, ev, _size);
    _style = AbstractHeaderFunction.evalToString("style", params._style, ev, _style);
    _color = AbstractHeaderFunction.evalToString("color", params._color, ev, _color);
    _alpha = AbstractHeaderFunction.evalToInt("alpha", params._alpha, ev, _alpha);
    _justify = AbstractHeaderFunction.evalToString("justify", params._justify, ev, _justify);
    _xoffset = AbstractHeaderFunction.evalToInt("xoffset", params._xoffset, ev, _xoffset);
    _yoffset = AbstractHeaderFunction.evalToInt("yoffset", params._yoffset, ev, _yoffset);
    _width = AbstractHeaderFunction.evalToInt("width", params._width, ev, _width);
    // Only this variant reads lineheight; bgcolor, spacing, height and the two flags stay as
    // inherited.
    _lineheight = AbstractHeaderFunction.evalToInt("lineheight", params._lineheight, ev, _lineheight);
    _boxjustify = AbstractHeaderFunction.evalToString("boxjustify", params._boxjustify, ev, _boxjustify);
    _boxvalign = AbstractHeaderFunction.evalToString("boxvalign", params._boxvalign, ev, _boxvalign);
    // Must come after _fontName is evaluated, since it decides on the new name.
    _font = resolveFont(gc);
  }

  /**
   * A line of the <code>font(...)</code> function, from its named parameters.
   */
  Line(final Map<?, ?> params, final GenerationContext gc, final Line previous)
  {
    this(previous);
    // Text is not inherited, as in the other constructor.
    _text = string(params.get("text"), null);
    _fontName = string(params.get("font"), _fontName);
    // Numbers are cut to int and strings parsed after trimming. For example 12.7 gives 12 and " 12
    // " gives 12, but "12px" keeps the inherited value.
    _size = number(params.get("size"), _size);
    _style = string(params.get("style"), _style);
    _color = string(params.get("color"), _color);
    _bgcolor = string(params.get("bgcolor"), _bgcolor);
    _alpha = number(params.get("alpha"), _alpha);
    _justify = string(params.get("justify"), _justify);
    _xoffset = number(params.get("xoffset"), _xoffset);
    _yoffset = number(params.get("yoffset"), _yoffset);
    _bgxoffset = number(params.get("bgxoffset"), _bgxoffset);
    _bgyoffset = number(params.get("bgyoffset"), _bgyoffset);
    _xspace = number(params.get("xspace"), _xspace);
    _yspace = number(params.get("yspace"), _yspace);
    _width = number(params.get("width"), _width);
    _height = number(params.get("height"), _height);
    _boxjustify = string(params.get("boxjustify"), _boxjustify);
    _boxvalign = string(params.get("boxvalign"), _boxvalign);
    // Only a Boolean, "1" or "true" (any case) counts as true; any other given value, such as
    // "yes", gives false; a missing one keeps the inherited flag.
    _antialiasing = flag(params.get("text_antialiasing"), _antialiasing);
    _fractionalMetrics = flag(params.get("fractionalmetrics"), _fractionalMetrics);
    _font = resolveFont(gc);
  }

  private Line(final Line previous)
  {
    _fontName = previous._fontName;
    _size = previous._size;
    _style = previous._style;
    _color = previous._color;
    _bgcolor = previous._bgcolor;
    _alpha = previous._alpha;
    _justify = previous._justify;
    _xoffset = previous._xoffset;
    _yoffset = previous._yoffset;
    _bgxoffset = previous._bgxoffset;
    _bgyoffset = previous._bgyoffset;
    _xspace = previous._xspace;
    _yspace = previous._yspace;
    _width = previous._width;
    _height = previous._height;
    _lineheight = previous._lineheight;
    _boxjustify = previous._boxjustify;
    _boxvalign = previous._boxvalign;
    _antialiasing = previous._antialiasing;
    _fractionalMetrics = previous._fractionalMetrics;
    // Shares the previous Font object, which resolveFont keeps as long as the font name does not
    // change.
    _font = previous._font;
  }

  /**
   * Draws the line as a single text (<code>font(...)</code> function).
   */
  void render(final FontImageProducer fip)
  {
    fip.setFont(getFont());
    fip.setSize(_size);
    fip.setStyle(_style);
    fip.setAlpha(_alpha);
    fip.setFontColor(_color);
    // Left unset when no colour was ever given, so the producer's own background applies.
    if (_bgcolor != null)
    {
      fip.setBackgroundColor(_bgcolor);
    }
    fip.setJustify(_justify);
    if (_boxvalign != null)
    {
      fip.setVAlign(_boxvalign);
    }
    fip.setOffset(_xoffset, _yoffset);
    fip.setbgOffset(_bgxoffset, _bgyoffset);
    fip.setXSpace(_xspace);
    fip.setYSpace(_yspace);
    // Bounds are passed once either side is positive; the other may stay 0, for example width 200
    // with height 0 gives setBounds(200, 0).
    if (_width > 0 || _height > 0)
    {
      fip.setBounds(_width, _height);
    }
    fip.setUseTextAntialiasing(_antialiasing);
    fip.setUseFractionalMetrics(_fractionalMetrics);
    fip.setText(_text);
    fip.produceImage();
  }

  /**
   * Draws the line as a word wrapped text area (<code>Font</code> function of a <code>CMS_HEADER</code>).
   */
  void render(final FontAreaShape fas)
  {
    fas.setFont(getFont());
    fas.setSize(_size);
    if (_lineheight > 0)
    {
      fas.setLineHeight(_lineheight);
    }
    // Any style but "bold" or "italic" (any case) is drawn plain.
    fas.setStyle(getStyle());
    fas.setAlpha(_alpha);
    if (_color != null)
    {
      fas.setColor(_color);
    }
    if (_bgcolor != null)
    {
      fas.setBgcolor(_bgcolor);
    }
    // Justify values other than "center" and "right" fall back to left.
    fas.setJustify("center".equalsIgnoreCase(_justify) ? FontAreaShape.JUSTIFY_CENTER
        : "right".equalsIgnoreCase(_justify) ? FontAreaShape.JUSTIFY_RIGHT : FontAreaShape.JUSTIFY_LEFT);
    fas.setBoxJustify(_boxjustify);
    fas.setBoxValign(_boxvalign);
    fas.setxOffset(_xoffset);
    fas.setyOffset(_yoffset);
    if (_width > 0)
    {
      fas.setWidth(_width);
    }
    fas.setText(_text);
    fas.getRenderedImage();
  }

  private int getStyle()
  {
    if ("bold".equalsIgnoreCase(_style))
    {
      return Font.BOLD;
    }
    return "italic".equalsIgnoreCase(_style) ? Font.ITALIC : Font.PLAIN;
  }

  private Font getFont()
  {
    // Without a resolved font the line is drawn in plain sans serif at its own size.
    return _font != null ? _font : new Font(Font.SANS_SERIF, Font.PLAIN, _size);
  }

  private Font resolveFont(final GenerationContext gc)
  {
    // No name means no Font; getFont then supplies the default.
    if (_fontName == null)
    {
      return null;
    }
    // Reuses the inherited Font when the name is unchanged, so each line does not look it up
    // again.
    if (_font != null && _fontName.equals(_font.getName()))
    {
      return _font;
    }
    return gc.getFont(_fontName);
  }

  private static String string(final Object value, final String defaultValue)
  {
    return value != null ? value.toString() : defaultValue;
  }

  private static int number(final Object value, final int defaultValue)
  {
    if (value instanceof Number)
    {
      return ((Number) value).intValue();
    }
    if (value != null)
    {
      try
      {
        return Integer.parseInt(value.toString().trim());
      }
      catch (NumberFormatException e)
      {
        return defaultValue;
      }
    }
    return defaultValue;
  }

  private static boolean flag(final Object value, final boolean defaultValue)
  {
    if (value instanceof Boolean)
    {
      return (Boolean) value;
    }
    return value != null ? "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()) : defaultValue;
  }
}

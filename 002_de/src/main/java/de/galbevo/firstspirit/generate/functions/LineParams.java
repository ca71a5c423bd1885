package de.galbevo.firstspirit.generate.functions;

import de.galbevo.firstspirit.access.template.Expression;

/**
 * The unevaluated settings of one text line of a <code>Font</code> function of a <code>CMS_HEADER</code>; a
 * setting left out is taken from the line before (see {@link Line}).
 */
class LineParams
{
  /**
   * Package visible because Line reads the fields directly; a field still null counts as not
   * given.
   */
  Expression _text;
  Expression _font;
  Expression _size;
  Expression _style;
  Expression _color;
  Expression _alpha;
  Expression _justify;
  Expression _xoffset;
  Expression _yoffset;
  Expression _width;
  Expression _lineheight;
  Expression _boxjustify;
  Expression _boxvalign;

  /**
   * The setters only store the expression; it is evaluated once a Line is built from these
   * settings.
   */
  void setText(final Expression value)
  {
    _text = value;
  }

  void setFont(final Expression value)
  {
    _font = value;
  }

  void setSize(final Expression value)
  {
    _size = value;
  }

  void setStyle(final Expression value)
  {
    _style = value;
  }

  void setColor(final Expression value)
  {
    _color = value;
  }

  void setAlpha(final Expression value)
  {
    _alpha = value;
  }

  void setJustify(final Expression value)
  {
    _justify = value;
  }

  void setXoffset(final Expression value)
  {
    _xoffset = value;
  }

  void setYoffset(final Expression value)
  {
    _yoffset = value;
  }

  void setWidth(final Expression value)
  {
    _width = value;
  }

  void setLineheight(final Expression value)
  {
    _lineheight = value;
  }

  void setBoxjustify(final Expression value)
  {
    _boxjustify = value;
  }

  void setBoxvalign(final Expression value)
  {
    _boxvalign = value;
  }
}

package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.project.TemplateSet;

/**
 * Element of a table template that contains visualisation or control 
 * information for format templates.
 * 
 *
 * @see TableTemplate
 * @see FormatTemplate
 */
public interface Style
{
  FormatTemplate getFormatTemplate();
  String getTag();
  boolean getVisible();
  void setVisible(boolean b);

  boolean getCdata();
  void setCdata(boolean b);

  boolean getQuote();
  void setQuote(boolean b);

  /**
   * Unlike visible, cdata and quote, the system flag has no setter, so it is read-only through
   * this interface.
   */
  boolean getSystem();

  String getView();
  void setView(String s);

  String getFontName();
  void setFontName(String s);

  String getToolTip();
  void setToolTip(String s);

  String getAlign();
  void setAlign(String s);

  /**
   * The channel is looked up per template set, so each set can have its own.
   */
  FormatTemplateChannel getChannel(TemplateSet t);
}

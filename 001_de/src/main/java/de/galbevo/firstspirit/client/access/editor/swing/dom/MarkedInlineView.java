/*
 * Chooses the marker image drawn at an inline element's start or end: "b" and "i" elements get
 * their own bold or italic marker pair, and every other tag gets the generic pair.
 */
package de.galbevo.firstspirit.client.access.editor.swing.dom;

import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import jalnevia.view.ContainerView;
import jalnevia.view.Style;

import java.awt.Image;

import org.w3c.dom.Element;

public class MarkedInlineView extends  jalnevia.view.MarkedInlineView
{
  public MarkedInlineView(ContainerView parent, Element e, Style s)
  {
    super(parent, e, s);
  }

  /**
   * {@inheritDoc}
   */
  public Image getImage(int offset)
  {
    // Tag names are compared case-sensitively, so "B" falls through to the generic markers.
    if ("b".equals(getElement().getTagName()))
    {
      return offset == 0 ? IconLibrary.JALNEVIA_markBoldStart.getImage() :
                           IconLibrary.JALNEVIA_markBoldEnd.getImage();
    }
    if ("i".equals(getElement().getTagName()))
    {
      return offset == 0 ? IconLibrary.JALNEVIA_markItalicStart.getImage() :
                           IconLibrary.JALNEVIA_markItalicEnd.getImage();
    }
    // Offset 0 means the start marker; any other offset gives the end marker.
    return offset == 0 ? IconLibrary.JALNEVIA_markStart.getImage() :
                         IconLibrary.JALNEVIA_markEnd.getImage();
  }
}

/*
 * Adds a rows attribute holding the number of ROW elements to each named TABLE element that does
 * not have one yet.
 */
package de.galbevo.firstspirit.transport.xml.transformer.entity;

import de.galbevo.firstspirit.transport.xml.transformer.XmlImportTransformer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RowsImportTransformer implements XmlImportTransformer
{
  @Override
  public boolean accept(final Element element)
  {
    // The check for a missing rows attribute keeps perform from overwriting a count that is
    // already there.
    return "TABLE".equals(element.getTagName()) && element.hasAttribute("name") && !element.hasAttribute("rows");
  }

  @Override
  public void perform(final Element element)
  {
    // getElementsByTagName searches all descendants, not only direct children, so nested ROW
    // elements are counted too; a table without rows gets "0".
    final NodeList rowChildren = element.getElementsByTagName("ROW");
    element.setAttribute("rows", String.valueOf(rowChildren.getLength()));
  }
}

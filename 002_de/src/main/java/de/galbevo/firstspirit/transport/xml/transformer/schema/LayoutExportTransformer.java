/*
 * Drops meta elements whose name attribute is layout from the exported schema XML, whatever the
 * schema.
 */
package de.galbevo.firstspirit.transport.xml.transformer.schema;

import de.galbevo.firstspirit.access.store.templatestore.Schema;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LayoutExportTransformer implements SchemaExportTransformer
{
  @Override
  public boolean accept(final Schema schema, final Element element)
  {
    final String name = element.getAttribute("name");
    // The tag is compared exactly, so a prefixed tag such as xs:meta does not match.
    return "meta".equals(element.getTagName()) && name != null && "layout".equals(name);
  }

  @Override
  public void perform(final Schema schema, final Element element)
  {
    final Node parent = element.getParentNode();
    // Removing the element through its parent detaches it together with its whole subtree.
    parent.removeChild(element);
  }
}

/*
 * Writes the current schema's dbName and name onto the top-level xs:element of an imported schema
 * XML; RootExportTransformer removes the same two attributes on export.
 */
package de.galbevo.firstspirit.transport.xml.transformer.schema;

import de.galbevo.firstspirit.transport.xml.transformer.XmlImportTransformer;
import de.galbevo.or.schema.Schema;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RootImportTransformer implements XmlImportTransformer
{
  private final Schema _orSchema;

  public RootImportTransformer(final Schema orSchema)
  {
    _orSchema = orSchema;
  }

  @Override
  public boolean accept(final Element element)
  {
    final Node parentNode = element.getParentNode();
    if (!(parentNode instanceof Element))
    {
      return false;
    }
    final Element parentElement = (Element) parentNode;
    // Only an element with version and without name matches, so once perform has set name the
    // element is not matched again.
    return "xs:schema".equals(parentElement.getTagName())
      && "xs:element".equals(element.getTagName())
      && element.hasAttribute("version")
      && !element.hasAttribute("name");
  }

  @Override
  public void perform(final Element element)
  {
    element.setAttribute("dbName", _orSchema.getDBName());
    element.setAttribute("name", _orSchema.getName());
  }
}

/*
 * For syncable schemas, strips dbName from the xs:schema element, and dbName and name from its
 * first xs:element child, so the export carries no schema names.
 */
package de.galbevo.firstspirit.transport.xml.transformer.schema;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.store.templatestore.Schema;

import org.w3c.dom.Element;

public class RootExportTransformer implements SchemaExportTransformer
{
  @Override
  public boolean accept(final Schema schema, final Element element)
  {
    if (!schema.isSyncable())
    {
      return false;
    }
    // Only the first xs:element child is considered; accept fails when there is none.
    final Element childElement = XmlUtilities.getFirstChild(element, "xs:element");
    return "xs:schema".equals(element.getTagName()) && childElement != null;
  }

  @Override
  public void perform(final Schema schema, final Element element)
  {
    final Element child = XmlUtilities.getFirstChild(element, "xs:element");
    // Rechecks accept's conditions, so calling perform on an element that does not match changes
    // nothing.
    if (!schema.isSyncable() || child == null)
    {
      return;
    }

    element.removeAttribute("dbName");
    child.removeAttribute("dbName");
    child.removeAttribute("name");
  }
}

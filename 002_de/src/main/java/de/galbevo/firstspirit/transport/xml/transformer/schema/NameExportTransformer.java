/*
 * For syncable schemas, replaces the name and dbName pair on any element that has both with a
 * single vName that holds the name, so no database names are exported.
 */
package de.galbevo.firstspirit.transport.xml.transformer.schema;

import de.galbevo.firstspirit.access.store.templatestore.Schema;

import org.w3c.dom.Element;

public class NameExportTransformer implements SchemaExportTransformer
{
  @Override
  public boolean accept(final Schema schema, final Element element)
  {
    if (!schema.isSyncable())
    {
      return false;
    }
    return element.hasAttribute("dbName") && element.hasAttribute("name");
  }


  @Override
  public void perform(final Schema schema, final Element element)
  {
    // vName must be written before name is removed, because it copies that value.
    element.setAttribute("vName", element.getAttribute("name"));
    element.removeAttribute("dbName");
    element.removeAttribute("name");
  }
}

/*
 * Gives table definitions in a syncable schema's XSD a uuid attribute, taken from the mapping
 * under the table's dbName with a fresh random UUID as the fallback.
 */
package de.galbevo.firstspirit.transport.xml.transformer.schema;

import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.transport.schema.Mapping;

import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TableGidExportTransformer implements SchemaExportTransformer
{
  
  private final Mapping _mapping;

  public TableGidExportTransformer(final Mapping mapping)
  {
    _mapping = mapping;
  }

  /**
   * A table is an xs:complexType directly under an xs:element that has both dbName and name. It
   * matches only while those attributes are present, so it must run before NameExportTransformer
   * removes them from the element.
   */
  private static boolean isTableElement(final Schema schema, final Element element)
  {
    if (!schema.isSyncable())
    {
      return false;
    }
    final Node parentNode = element.getParentNode();
    if (!(parentNode instanceof Element))
    {
      return false;
    }
    final Element parentElement = (Element) parentNode;
    return "xs:element".equals(parentElement.getTagName())
      && "xs:complexType".equals(element.getTagName())
      && element.hasAttribute("dbName")
      && element.hasAttribute("name");
  }
  
  @Override
  public boolean accept(final Schema schema, final Element element)
  {
    return isTableElement(schema, element);
  }

  @Override
  public void perform(final Schema schema, final Element element)
  {
    // Tables are keyed by dbName alone, unlike columns, whose keys combine the table and column
    // names; a new random UUID is generated on every call.
    element.setAttribute("uuid", _mapping.getMappedName(element.getAttribute("dbName"), UUID.randomUUID().toString()));
  }

}

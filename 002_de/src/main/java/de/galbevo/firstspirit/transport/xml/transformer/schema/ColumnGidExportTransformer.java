/*
 * Gives column definitions in a syncable schema's XSD a uuid attribute, taken from the mapping
 * under a key combined from table and column dbName, with a fresh random UUID as the fallback.
 * accept finds the enclosing table's dbName and stores it in a field. perform reads that field, so
 * it must follow the accept call for the same element. Because accept needs dbName and name, this
 * must run on an element before NameExportTransformer strips those attributes.
 */
package de.galbevo.firstspirit.transport.xml.transformer.schema;

import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.transport.schema.Mapping;

import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ColumnGidExportTransformer implements SchemaExportTransformer
{
  private final Mapping _mapping;
  /**
   * Table dbName from the last element that accept matched; perform reads it.
   */
  private String _currentTable;


  /**
   * A column is an xs:element directly under xs:sequence, which is directly under xs:complexType,
   * and it has both dbName and name; non-syncable schemas never match.
   */
  private static boolean isColumnElement(final Schema schema, final Element element)
  {
    if (!schema.isSyncable())
    {
      return false;
    }
    final Node sequenceNode = element.getParentNode();
    if (!(sequenceNode instanceof Element))
    {
      return false;
    }
    final Element sequenceElement = (Element) sequenceNode;
    if (!"xs:sequence".equals(sequenceElement.getTagName()))
    {
      return false;
    }
    final Node tableNode = sequenceElement.getParentNode();
    if (!(tableNode instanceof Element))
    {
      return false;
    }
    final Element tableElement = (Element) tableNode;
    if (!"xs:complexType".equals(tableElement.getTagName()))
    {
      return false;
    }
    return "xs:element".equals(element.getTagName()) && element.hasAttribute("dbName") && element.hasAttribute("name");
  }

  public ColumnGidExportTransformer(final Mapping mapping)
  {
    this._mapping = mapping;
  }

  @Override
  public boolean accept(final Schema schema, final Element element)
  {
    final boolean isColumnElement = isColumnElement(schema, element);
    if (isColumnElement)
    {
      // The cast holds because isColumnElement already checked that the grandparent is an
      // xs:complexType element.
      final Element parentNode = (Element) element.getParentNode().getParentNode();
      _currentTable = parentNode.getAttribute("dbName");
    }
    return isColumnElement;
  }

  @Override
  public void perform(final Schema schema, final Element element)
  {
    // A new random UUID is generated on every call and passed as the fallback value for the
    // combined table/column key.
    element.setAttribute("uuid", _mapping.getMappedName(Mapping.getCombinedKey(_currentTable, element.getAttribute("dbName")), UUID.randomUUID().toString()));
  }
}

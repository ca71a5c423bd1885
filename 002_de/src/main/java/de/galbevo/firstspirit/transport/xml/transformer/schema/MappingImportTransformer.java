/*
 * Collects uuid/dbName pairs from xs:gid elements under either xs:tables or xs:columns, the layout
 * MappingExportTransformer writes. Each instance starts with an empty Mapping and fills it only
 * through perform. The caller reads the result through getMapping once all elements have been
 * passed through.
 */
package de.galbevo.firstspirit.transport.xml.transformer.schema;

import de.galbevo.firstspirit.transport.schema.Mapping;
import de.galbevo.firstspirit.transport.xml.transformer.XmlImportTransformer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MappingImportTransformer implements XmlImportTransformer
{
  private final String _parentToken;
  private final Mapping _mapping;

  /**
   * Use one instance per list; forTables and forColumns differ only in the parent tag they match.
   */
  public static MappingImportTransformer forTables()
  {
    return new MappingImportTransformer("xs:tables");
  }

  public static MappingImportTransformer forColumns()
  {
    return new MappingImportTransformer("xs:columns");
  }

  MappingImportTransformer(final String parentToken)
  {
    this._parentToken = parentToken;
    this._mapping = new Mapping();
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
    // The parent tag must match exactly, while xs:gid is compared ignoring case; both dbName and
    // uuid must be present.
    if (_parentToken.equals(parentElement.getTagName()) && "xs:gid".equalsIgnoreCase(element.getTagName()))
    {
      return element.hasAttribute("dbName") && element.hasAttribute("uuid");
    }
    return false;
  }

  @Override
  public void perform(final Element element)
  {
    final String dbName = element.getAttribute("dbName");
    final String uuid = element.getAttribute("uuid");
    // Entries are keyed by uuid, the reverse of the export side, which iterates its map with
    // dbName as the key.
    _mapping.set(uuid, dbName);
  }

  /**
   * Returns the live Mapping that perform fills, so entries added later show up in it as well.
   */
  public Mapping getMapping()
  {
    return _mapping;
  }
}

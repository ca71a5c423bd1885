/*
 * Writes the table and column id mappings into the export's xs:mapping element. They go under one
 * new xs:gids child as an xs:tables list and an xs:columns list, where each entry is an xs:gid
 * with uuid and dbName attributes. MappingImportTransformer reads this same layout back.
 */
package de.galbevo.firstspirit.transport.xml.transformer.schema;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.transport.schema.GidToDBNameMapping;
import de.galbevo.firstspirit.transport.schema.Mapping;

import org.w3c.dom.Element;

public class MappingExportTransformer implements SchemaExportTransformer
{
  private final GidToDBNameMapping _gidMapping;

  public MappingExportTransformer(final GidToDBNameMapping gidMapping)
  {
    this._gidMapping = gidMapping;
  }

  @Override
  public boolean accept(final Schema schema, final Element element)
  {
    return "xs:mapping".equals(element.getTagName());
  }

  @Override
  public void perform(final Schema schema, final Element element)
  {
    // The tables list is appended before the columns list, and both share the one xs:gids parent.
    final Element gidElement = XmlUtilities.insertChild(element, "xs:gids");
    appendMapping(gidElement, "xs:tables", _gidMapping.getTableMapping());
    appendMapping(gidElement, "xs:columns", _gidMapping.getColumnMapping());
  }

  /**
   * Adds a child named token to parent, then one xs:gid per map entry; the map key becomes dbName
   * and the value becomes uuid. The entries follow the map's iteration order, and an empty mapping
   * still produces an empty token element.
   */
  void appendMapping(final Element parent, final String token, final Mapping mapping)
  {
    final Element element = XmlUtilities.insertChild(parent, token);
    mapping.getMapping().forEach((dbName, gid) ->
    {
      final Element gidElement = XmlUtilities.insertChild(element, "xs:gid");
      gidElement.setAttribute("uuid", gid);
      gidElement.setAttribute("dbName", dbName);
    });
  }
}

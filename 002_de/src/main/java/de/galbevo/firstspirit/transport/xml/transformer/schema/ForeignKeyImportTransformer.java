/*
 * Turns an imported xs:keyref that has vName and refer back into name and dbName attributes. The
 * database name comes from a lower-case mapping keyed by the referred table and the key name, with
 * vName as the fallback.
 */
package de.galbevo.firstspirit.transport.xml.transformer.schema;

import de.galbevo.firstspirit.transport.schema.LowerCaseMapping;
import de.galbevo.firstspirit.transport.schema.Mapping;
import de.galbevo.firstspirit.transport.xml.transformer.XmlImportTransformer;

import org.w3c.dom.Element;

public class ForeignKeyImportTransformer implements XmlImportTransformer
{
  private final LowerCaseMapping _mapping;

  public ForeignKeyImportTransformer(final LowerCaseMapping mapping)
  {
    this._mapping = mapping;
  }

  @Override
  public boolean accept(final Element element)
  {
    // Both attributes are required because perform builds the lookup key from them.
    return "xs:keyref".equals(element.getTagName()) && element.hasAttribute("vName") && element.hasAttribute("refer");
  }

  @Override
  public void perform(final Element element)
  {
    final String tableName = element.getAttribute("refer");
    final String name = element.getAttribute("vName");

    final String dbName = _mapping.getMappedName(Mapping.getCombinedKey(tableName, name), name);

    element.setAttribute("name", name);
    element.setAttribute("dbName", dbName);
    // Once vName is removed, accept no longer matches the element, so a second pass leaves it
    // unchanged.
    element.removeAttribute("vName");
  }
}

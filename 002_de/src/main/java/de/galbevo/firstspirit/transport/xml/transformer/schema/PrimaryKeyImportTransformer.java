/*
 * Restores name and dbName on imported xs:key elements that have vName. The database name comes
 * from a lower-case mapping keyed by the key's table and name. accept stores the xpath of the
 * element's xs:selector child in a field that perform reads, so the two calls must be paired for
 * the same element.
 */
package de.galbevo.firstspirit.transport.xml.transformer.schema;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.transport.schema.LowerCaseMapping;
import de.galbevo.firstspirit.transport.schema.Mapping;
import de.galbevo.firstspirit.transport.xml.transformer.XmlImportTransformer;

import org.w3c.dom.Element;

public class PrimaryKeyImportTransformer implements XmlImportTransformer
{
  private final LowerCaseMapping _mapping;

  /**
   * xpath of the last selector seen; accept overwrites it even when the element turns out not to
   * be an xs:key.
   */
  private String currentTable;

  public PrimaryKeyImportTransformer(final LowerCaseMapping mapping)
  {
    this._mapping = mapping;
  }

  @Override
  public boolean accept(final Element element)
  {
    final Element selector = XmlUtilities.getFirstChild(element, "xs:selector");
    if(selector != null && selector.hasAttribute("xpath")) 
    {
      currentTable = selector.getAttribute("xpath");
      return "xs:key".equals(element.getTagName()) && element.hasAttribute("vName");
    }
    return false;
  }

  @Override
  public void perform(final Element element)
  {
    final String name = element.getAttribute("vName");
    
    // The selector xpath serves as the table part of the combined key, and vName is the fallback.
    final String dbName = _mapping.getMappedName(Mapping.getCombinedKey(currentTable, name), name);
    
    element.removeAttribute("vName");
    element.setAttribute("name", name);
    element.setAttribute("dbName", dbName);
  }
}

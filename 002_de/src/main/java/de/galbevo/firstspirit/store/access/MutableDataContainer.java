/*
 * Lets callers replace data XML and ask for its storage type.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.storage.Type;

public interface MutableDataContainer
{
  public void setDataXml( String dataXml );

  public Type getDataXmlStorageType();
}

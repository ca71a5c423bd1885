package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFolder;

/**
 * A container for scripts that can be assigned to pools. This folder can
 * contain sub folders and scripts.
 * 
 *
 * @see ScriptContainer
 * @see Script
 */
public interface ScriptFolder
  extends ScriptContainer,
  PackagePoolItem,
  TemplateStoreElement,
  StoreElementFolder,
  StoreElement
{
  /**
   * Sets the name of this <code>ScriptFolder</code>.
   * 
   * @param name the name
   * @see #getName
   * @see Script#getName
   */
  void setName(String name);
}

package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFolder;

/**
 * A folder for workflows that can be assigned to pools and 
 * contain workflows and workflow folders.
 * 
 *
 * @see WorkflowContainer
 * @see Workflow
 */
public interface WorkflowFolder
  extends WorkflowContainer, PackagePoolItem, TemplateStoreElement, StoreElementFolder,
  StoreElement
{
  /**
   * Renaming belongs to the folder, since WorkflowContainer itself has no setName.
   */
  void setName(String name);
}

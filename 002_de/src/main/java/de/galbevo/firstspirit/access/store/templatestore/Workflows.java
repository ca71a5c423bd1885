package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.store.StoreElementFolder;

/**
 * A container for workflows.
 * Contains workflows as well as Workflow folders.
 * 
 * @see de.galbevo.firstspirit.workflow.model.Workflow
 * @see WorkflowContainer
 */
public interface Workflows
  extends WorkflowContainer, RootFolder, StoreElementFolder
{
  /**
   * Renames the root workflow folder.
   */
  void setName(String name);
}

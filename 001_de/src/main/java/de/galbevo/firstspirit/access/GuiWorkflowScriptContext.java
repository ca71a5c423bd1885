package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.access.store.templatestore.Workflow;

/**
 * Script-Interface-access to the GUI for workflow scripts.
 */
public interface GuiWorkflowScriptContext extends ClientScriptContext {

  /**
   * Returns the {@link GuiHost}.
   */
  GuiHost getGuiHost();

  /**
   * Returns the {@link Workflow} of the context.
   */
  Workflow getWorkflow();

  /**
   * Returns the {@link Workflowable} of the context.
   */
  Workflowable getWorkflowable();

}

package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PackagePoolItem;

/**
 * The model of a workflow is used to describe a process that is executed 
 * in order to change a Data or Format Element from one state to another.
 * <p>
 * Every 
 * Data and Format Element can be defined to be under control of a workflow.
 * Every time this element is changed it will commute from one state to another
 * one. In a state the element can have a form (list for data elements, 
 * input scheme for format elements) and external editors to be used to edit
 * the element. Finally the new state can be derived by executing some 
 * script. 
 * 
 * @see Workflows
 * @see GomSourceProvider
 * @see PackagePoolItem
 * @see de.galbevo.firstspirit.workflow.model.Workflow
 */
public interface Workflow
  extends IDProvider, GomSourceProvider, PackagePoolItem, TemplateStoreElement
{
  /**
   * The UidtType of this element is TEMPLATESTORE.
   */
  final IDProvider.UidType UID_TYPE = IDProvider.UidType.TEMPLATESTORE;
  
  /**
   * The model type is fully qualified because it shares the simple name Workflow with this
   * interface.
   */
  de.galbevo.firstspirit.workflow.model.Workflow getWorkflowModel();
  void setWorkflowModel(de.galbevo.firstspirit.workflow.model.Workflow model);

  /**
   * Numeric id of the kind TemplateStoreRoot.getWorkflowById takes.
   */
  long getWorkflowId();

  /**
   * The webedit flag can also be given at creation through WorkflowContainer.createWorkflow.
   */
  boolean isWebedit();
  void setWebedit(boolean isWebedit);

  /**
   * Returns true, if the workflow is defined to be context free.
   * @return true if the context were defined to be context free.
   */
  boolean isContextFree();
  
  /**
   * Sets the flag for showing whether this workflow is context free or not. 
   * @param isContextFree whether this workflow is context free or not.
   */
  void setContextFree(boolean isContextFree);

  /**
   * @deprecated use {@link #isAlwaysActive()} instead
   */
  @Deprecated
  boolean getAlwaysActive();
  /**
   * Use this instead of the deprecated getAlwaysActive. The value is set with setAlwaysActive.
   */
  boolean isAlwaysActive();
  void setAlwaysActive(boolean alwaysActive);

  /**
   * Gets the script name of a script that will be used to build an 
   * own view of this workflow. This will be used to display a workflow
   * layer box that shows information about the currently active state
   * of this workflow.
   *
   * @return the name of the view script.
   */
  String getViewScript();

  /**
   * Executable form of the script named by getViewScript.
   */
  Executable getViewScriptExecutable();

  /**
   * Sets the name for the view script of this workflow.
   * @param viewScript the name of view script.
   */
  void setViewScript(String viewScript);
}

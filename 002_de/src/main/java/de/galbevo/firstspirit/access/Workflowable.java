package de.galbevo.firstspirit.access;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.store.LockException;

import java.awt.Color;

/**
 * This interface is to be implemented by all types that are possible targets of a {@link de.galbevo.firstspirit.access.Task}. Basically, this allows to set a <tt>Workflow</tt> for an object.
 * <p/>
 * Example of interface implementation:
 * <p/>
 * <pre>
 * Template template = (Template) store.getRoot().getChild(Folder.MANAGERS).getChild(&quot;tuning-workflow-script&quot;);
 * Workflow workflow = (Workflow) store.getRoot().getChild(Store.StoreType.WORKFLOWS).getChild(&quot;Tuning_Proposal&quot;);
 * Task task = userService.createTask(template, workflow, &quot;just an example&quot;);
 * </pre>
 *
 *
 * @see de.galbevo.firstspirit.access.Task
 */
public interface Workflowable {

  /**
   * Returns true if this object has a workflow assigned. This can but need not be a valid
   * assignment. A workflow expired by the Tasks validUntil date is still assigned.
   */
  @ApiDoc(comment = "Does this elements has a Task assigned?", since = "3.1.168")
  boolean hasTask();

  /**
   * Returns the task assigned to this object or null if none.
   */
  @ApiDoc(comment = "Get the possible assigned Task or null.", since = "3.1.168")
  Task getTask();

  /**
   * Assigns the given task to this object.
   */
  @ApiDoc(comment = "Set the given Task.", since = "3.1.168")
  void setTask(Task task);

  /**
   * Removes the task assigned to this object.
   */
  @ApiDoc(comment = "Removes a already set Task.", since = "3.1.168")
  void removeTask();

  /**
   * Get the current state color.
   */
  @ApiDoc(comment = "Get the color of the current state.", since = "3.1.168")
  Color getColor();

  /**
   * Set the current state color.
   */
  @ApiDoc(comment = "Set a new color.", since = "3.1.168")
  void setColor(Color state);

  /**
   * Deletes this Workflowable.
   *
   * @throws de.galbevo.firstspirit.access.store.LockException
   *           Is thrown if this Workflowable is locked and cannot be deleted.
   * @since 4.0.122
   */
  @ApiDoc(comment = "Deletes this Workflowable.", since = "4.0.122")
  void delete() throws LockException;
}

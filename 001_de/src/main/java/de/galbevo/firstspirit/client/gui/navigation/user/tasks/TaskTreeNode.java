/*
 * Tree node holding a task as its user object and supplying a colour based on the store type of
 * the task's element. A node built with the one-argument constructor gets exactly one child
 * holding the same task, flagged as detail. That child gets no children, so each task appears as
 * an expandable node over a single leaf.
 */
package de.galbevo.firstspirit.client.gui.navigation.user.tasks;

import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.datatransfer.ui.clipboard.StoreTypeTreeColorProvider;
import de.galbevo.firstspirit.client.ui.ColorProviding;
import de.galbevo.firstspirit.server.taskmanagement.TaskUtil;

import java.awt.Color;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * {@link DefaultMutableTreeNode} that uses the task itself as user object.
 */
class TaskTreeNode extends DefaultMutableTreeNode implements ColorProviding
{
	private static final long serialVersionUID = 8175996225266927875L;

	public TaskTreeNode(final Task task)
	{
	  this(task, false);
	}

	/**
	 * The detail flag stops the recursion: the child added under a summary node is built with true
	 * and so adds nothing itself.
	 */
	public TaskTreeNode(Task task, boolean detail)
  {
    super(task);

    if (!detail)
    {
      add(new TaskTreeNode(task, true));
    }
  }

	@Override
	public Task getUserObject()
	{
		return (Task) super.getUserObject();
	}

	@Override
	public Color getColor()
	{
		Task task = getUserObject();
		final StoreElement storeElement = TaskUtil.getStoreElement(task);
		// A task without a store element passes null as the store type to the colour provider.
		return StoreTypeTreeColorProvider.INSTANCE.getColor(storeElement != null ? storeElement.getStore().getType() : null);
	}
}

/*
 * Renders the collapsed summary of a task as a bold line with the workflow's display name,
 * followed by the element's name when the task has context, coloured by the node's colour. Below
 * it sits a smaller grey line. That line shows the parent of the task's store element with its
 * icon or, for a NO_CONTEXT task without an element, the state comment; otherwise it is hidden.
 * The panel is built once and updated on each call. getDisplayName falls back to verification
 * errors or a no-access label when looking up the names fails.
 */
package de.galbevo.firstspirit.client.gui.navigation.user.tasks;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TaskState;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.server.taskmanagement.TaskUtil;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.tree.TreeCellRenderer;

class TaskInfoTreeCellRenderer extends JPanel implements TreeCellRenderer
{
  /**
   * Used when the path line has an icon, setting the text 2 pixels in; PATH_LABEL_BORDER indents
   * plain comment text by 5 instead, matching the bold label's indent.
   */
  private static final Border PATH_LABEL_ICON_BORDER = BorderFactory.createEmptyBorder(0, 2, 0, 0);

  private static final Border PATH_LABEL_BORDER = BorderFactory.createEmptyBorder(0, 5, 0, 0);

  private final SpecialistsBroker _broker;

  /**
   * Supplies the no-access label and the resource bundle used in getDisplayName.
   */
  private final GuiHost _host;

  private final JLabel _label;

  private final JLabel _pathLabel;


  public TaskInfoTreeCellRenderer(SpecialistsBroker broker, GuiHost host)
  {
    _broker = broker;
    _host = host;

    this.setLayout(new BorderLayout(0, 0));
    // Not opaque, so the tree's own background shows through behind the cell.
    this.setOpaque(false);
    this.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

    // The initial text is a single space rather than empty so the label has a line's height before
    // the first render.
    _label = new JLabel(" ");
    _label.setOpaque(false);
    _label.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
    _label.setFont(_label.getFont().deriveFont(Font.BOLD));
    this.add(_label, BorderLayout.CENTER);

    _pathLabel = new JLabel(" ");
    _pathLabel.setOpaque(false);
    // Zero icon gap; the space between icon and text comes from PATH_LABEL_ICON_BORDER.
    _pathLabel.setIconTextGap(0);
    _pathLabel.setForeground(UIManager.getColor("textInactiveText"));
    _pathLabel.setFont(_pathLabel.getFont().deriveFont(11f));
    this.add(_pathLabel, BorderLayout.SOUTH);
  }


  @Override
  public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel, final boolean expanded,
                                                final boolean leaf, final int row, final boolean hasFocus)
  {
    if (value instanceof TaskTreeNode)
    {
      final TaskTreeNode treeNode = (TaskTreeNode) value;
      final Task task = treeNode.getUserObject();
      final StoreElement element = TaskUtil.getStoreElement(task);


      // Only a parent that is an IDProvider is shown; any other parent hides the path line,
      // whatever it held before.
      if (element != null)
      {
        final StoreElement parent = element.getParent();
        if (parent instanceof IDProvider)
        {
          _pathLabel.setIcon(StoreElementIcons.getSimpleIcon(parent.getClass()));
          _pathLabel.setText(_broker.requireSpecialist(UIAgent.TYPE).getDisplayName((IDProvider) parent));
          _pathLabel.setBorder(PATH_LABEL_ICON_BORDER);
          _pathLabel.setVisible(true);
        }
        _pathLabel.setVisible(parent instanceof IDProvider);
      }
      else if (task.getMode() == Task.Mode.NO_CONTEXT)
      {
        final TaskState taskState = task.getTaskState();
        final String comment = taskState.getComment();
        if (!StringUtil.isEmpty(comment))
        {
          _pathLabel.setIcon(null);
          _pathLabel.setText(comment);
          _pathLabel.setBorder(PATH_LABEL_BORDER);
        }
        _pathLabel.setVisible(!StringUtil.isEmpty(comment));
      }
      else
      {
        _pathLabel.setVisible(false);
      }

      // The colour comes from the node, which bases it on the store type of the task's element.
      _label.setForeground(treeNode.getColor());
      _label.setText(getDisplayName(task, element));
    }

    return this;
  }

  /**
   * Builds the bold label text: the workflow's display name, followed by ": " and the element's
   * display name unless the task is NO_CONTEXT or the element is not an IDProvider.
   */
  private String getDisplayName(final Task task, final StoreElement element)
  {
    final StringBuilder description = new StringBuilder();

    final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);

    try
    {
      final String workflowDispName = uiAgent.getDisplayName(task.getWorkflow());
      description.append(workflowDispName);
      if (task.getMode() != Task.Mode.NO_CONTEXT && element instanceof IDProvider)
      {
        description.append(": ").append(uiAgent.getDisplayName((IDProvider) element));
      }
    }
    catch (IllegalStateException e)
    {
      // If a name lookup throws IllegalStateException, the task's verification errors are appended
      // instead, joined by ", " with none after the last; two errors A and B give "A, B".
      final Iterator<Task.VerifyError> iterator = task.verify().iterator();
      while (iterator.hasNext())
      {
        final Task.VerifyError error = iterator.next();
        description.append(error.getLocalizedMessage());
        if (iterator.hasNext())
        {
          description.append(", ");
        }
      }
    }
    catch (AccessSecurityException e)
    {
      // Without access rights, the host's no-access label is shown, followed for ENTITY tasks by a
      // space and the entity caption from the host's resource bundle.
      description.append(AccessImplUtil.getNoAccessLabel(_host));
      if (task.getMode() == Task.Mode.ENTITY)
      {
        description.append(" ").append(_host.getResourceBundle().getString("de.galbevo.firstspirit.client.gui.link.ContentLink.PersistentObject"));
      }
    }

    return description.toString();
  }
}

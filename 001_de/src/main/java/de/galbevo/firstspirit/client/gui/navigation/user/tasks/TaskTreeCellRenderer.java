/*
 * Chooses a renderer for each row: leaf nodes, which are the detail children that TaskTreeNode
 * adds under each task, get the detail panel, and all other nodes get the summary panel. Both
 * renderers are created lazily on first need and then reused for every row. Editing a cell returns
 * the same component as rendering it, so a row being edited shows the live panel. The editor value
 * is whatever was rendered last.
 */
package de.galbevo.firstspirit.client.gui.navigation.user.tasks;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTree;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;

/**
 * {@link TreeCellEditor} and {@link TreeCellRenderer} implementation that
 * displays a task in two ways:<br>
 * <ul>
 * <li>in summary style if the task is not expanded</li>
 * <li>in detail to know more about the task when it is expanded</li>
 * </ul>
 */
@findbugs.SuppressWarnings("SE_BAD_FIELD")
class TaskTreeCellRenderer extends AbstractCellEditor implements TreeCellRenderer, TreeCellEditor
{

	private final SpecialistsBroker _broker;

	private final GuiHost _host;

	private TreeCellRenderer _infoRenderer;

	private TreeCellRenderer _detailRenderer;

	/**
	 * Set on every render call, including calls for other rows, and returned as the editor value.
	 */
	private Object _value;

	public TaskTreeCellRenderer(SpecialistsBroker broker, GuiHost host)
	{
		_broker = broker;
		_host = host;
	}

	@Override
	public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected,
	                                              final boolean expanded, final boolean leaf, final int row, final boolean hasFocus)
	{
		_value = value;

		// Only leaf decides: under TaskTreeNode's structure the detail child is the leaf, while
		// its parent task node is not.
		final TreeCellRenderer renderer = leaf ? getDetailRenderer() : getInfoRenderer();
		return renderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
	}

	@Override
	public Component getTreeCellEditorComponent(final JTree tree, final Object value, final boolean isSelected, final boolean expanded,
	                                            final boolean leaf, final int row)
	{
		// Delegates to rendering with hasFocus false, which also records the value in _value.
		return getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, false);
	}

	@Override
	public Object getCellEditorValue()
	{
		return _value;
	}

	/**
	 * Created on first use; one summary panel then serves every non-leaf row.
	 */
	private TreeCellRenderer getInfoRenderer()
	{
		if (_infoRenderer == null)
		{
			_infoRenderer = new TaskInfoTreeCellRenderer(_broker, _host);
		}

		return _infoRenderer;
	}

	private TreeCellRenderer getDetailRenderer()
	{
		if (_detailRenderer == null)
		{
			_detailRenderer = new TaskDetailTreeCellRenderer(_broker);
		}

		return _detailRenderer;
	}

}

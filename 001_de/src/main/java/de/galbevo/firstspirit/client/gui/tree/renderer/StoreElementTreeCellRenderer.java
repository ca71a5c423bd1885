/*
 * Draws every tree cell with one shared JLabel that is reset and handed back for each row, so a
 * cell's look is whatever the last rendering call left on it. For a StoreElementMutableNode, the
 * label first gets the node's icon and name, then each registered NodeHighlighter adjusts it in
 * registration order. Each highlighter is also told whether the select filter accepts the node and
 * whether the row is selected. A highlighter that fails with a missing-template
 * IllegalStateException stops the loop and marks the icon with an error overlay instead of
 * breaking rendering.
 */
package de.galbevo.firstspirit.client.gui.tree.renderer;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.icons.OverlayIcon;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

/**
 * Ein Renderer, der StoreElemente in einem Baum darstellt.
 *
 */
public class StoreElementTreeCellRenderer implements TreeCellRenderer
{
	// FIELDS =============================================================================================================

	private final JLabel _label = new JLabel();

	/**
	 * Stays null until setSelectFilter is called; getSelectFilter then falls back to an accept-all
	 * filter, so passing null here makes every node selectable again.
	 */
	private Filter<StoreElementMutableNode> _selectFilter;
	/**
	 * Created lazily by getHighlighters on the first add or remove; while still null, rendering
	 * skips highlighting entirely.
	 */
	private List<NodeHighlighter> _nodeHighlighters;



	// INTERFACE TreeCellRenderer =========================================================================================

	@Override
	public Component getTreeCellRendererComponent(JTree tree,
			final Object value,
			final boolean selected,
			boolean expanded,
			boolean leaf,
			int row,
			boolean hasFocus)
	{
		// For any other value the label is returned untouched, so it still shows the icon and text
		// of the previously rendered node.
		if (value instanceof StoreElementMutableNode)
		{
			StoreElementMutableNode node = (StoreElementMutableNode) value;
			_label.setIcon(node.getIcon());
			_label.setText(node.getName());
			if (_nodeHighlighters != null)
			{
				try
				{
					for (final NodeHighlighter highlighter : _nodeHighlighters)
					{
						// isSelectable is evaluated again for each highlighter, so the filter runs
						// once per highlighter per cell.
						highlighter.highlight(_label, node, isSelectable(node), selected);
					}
				}
				catch (IllegalStateException e)
				{
					// Only this message prefix is absorbed; any other IllegalStateException
					// propagates. The remaining highlighters are skipped, and colours already set
					// by earlier ones stay on the label.
					if (!e.getMessage().startsWith("Unable to find template '"))
					{
						throw e;
					}
					_label.setIcon(new OverlayIcon(_label.getIcon(), IconLibrary.diffOverlayError));
				}
			}
		}
		return _label;
	}

	public boolean isSelectable(final StoreElementMutableNode node)
	{
		return getSelectFilter().accept(node);
	}

	private Filter<StoreElementMutableNode> getSelectFilter()
	{
		if (_selectFilter == null)
		{
			_selectFilter = Filter.Util.acceptAll();
		}
		return _selectFilter;
	}

	public void setSelectFilter(Filter<StoreElementMutableNode> filter)
	{
		_selectFilter = filter;
	}

	public void addNodeHighlighter(final NodeHighlighter highlighter)
	{
		// Removing first means a highlighter that is already registered moves to the end of the
		// list instead of appearing twice, so call order follows the latest add.
		removeNodeHighlighter(highlighter); // don't add a highlighter twice
		getHighlighters().add(highlighter);
	}

	public void removeNodeHighlighter(final NodeHighlighter highlighter)
	{
		getHighlighters().remove(highlighter);
	}

	private List<NodeHighlighter> getHighlighters()
	{
		if (_nodeHighlighters == null)
		{
			_nodeHighlighters = new ArrayList<NodeHighlighter>();
		}
		return _nodeHighlighters;
	}



	// PUBLIC STATIC NESTED CLASSES =======================================================================================

	public interface NodeHighlighter
	{
		void highlight(final JLabel label, final StoreElementMutableNode node, final boolean selectable,
				final boolean selected);
	}

	public static class SelectableNodeHighlighter implements NodeHighlighter
	{
		private static final Color SELECTION_BACKGROUND = UIManager.getColor("Tree.selectionBackground");
		private static final Color SELECTION_FOREGROUND = UIManager.getColor("Tree.selectionForeground");
		private static final Color TEXT_FOREGROUND = UIManager.getColor("Tree.textForeground");
		private static final Color TEXT_BACKGROUND = UIManager.getColor("tree.textBackground");
		// disabled foreground color taken from the combobox ui
		private static final Color DISABLED_FOREGROUND = UIManager.getColor("ComboBox.disabledForeground");

		@Override
		public void highlight(final JLabel label, final StoreElementMutableNode node, final boolean selectable,
				final boolean selected)
		{
			// A JLabel is not opaque by default, and without this the background colours set below
			// would not be painted.
			label.setOpaque(true);
			// Selectability takes precedence over selection: an unselectable node gets the
			// disabled colours even when its row is selected.
			if (selectable)
			{
				if (selected)
				{
					label.setForeground(SELECTION_FOREGROUND);
					label.setBackground(SELECTION_BACKGROUND);
				}
				else
				{
					label.setForeground(TEXT_FOREGROUND);
					label.setBackground(TEXT_BACKGROUND);
				}
			}
			else
			{
				label.setForeground(DISABLED_FOREGROUND);
				label.setBackground(TEXT_BACKGROUND); // never show disabled ones with selection background
			}
		}
	}
}

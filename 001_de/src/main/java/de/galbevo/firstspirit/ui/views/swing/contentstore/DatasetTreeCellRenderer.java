/*
 * Renders each dataset node of a tree as one shared snippet panel, and also acts as the tree's
 * cell editor by returning that same panel. Every render call resets the panel and refills it from
 * the node's dataset: text colour, icon (with a lock overlay for locked datasets), header, extract
 * and thumbnail in the UI display language. For dataset nodes, selection comes from the dataset
 * given to setSelection, not from the tree. The row recorded by hoverChanged gets a hover
 * background, and every other row gets none.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.navigation.user.bookmarks.TreeRowHoverSupport;
import de.galbevo.firstspirit.client.ui.FlatTreeUI;
import de.galbevo.firstspirit.client.ui.SnippetPanel;
import de.galbevo.firstspirit.common.gui.GUIResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;

/**
 * Renderer/Editor that creates a snippet.
 */
public class DatasetTreeCellRenderer extends AbstractCellEditor
	implements TreeCellRenderer, TreeCellEditor, TreeRowHoverSupport
{

	private final SpecialistsBroker _broker;
	private final SnippetPanel _snippet;
	/**
	 * Value from the most recent render call; getCellEditorValue returns it, so the editor yields
	 * whatever node was rendered last.
	 */
	private Object _value;
	/**
	 * Row under the mouse, or -1 for none; each render call compares it with its row argument.
	 */
	private int _hoverRow;
	/**
	 * Dataset drawn as selected; with null, equals never matches, so no dataset node is
	 * highlighted.
	 */
	private Dataset _selection;

	public DatasetTreeCellRenderer( final SpecialistsBroker broker )
	{
		_broker = broker;
		// Created once and reused for every row and for editing, so every render call must
		// overwrite all state it sets.
		_snippet = new SnippetPanel( _broker, true );
		_hoverRow = -1;
	}

	public int getRowHeight()
	{
		// Preferred height of the shared snippet panel, for use as the tree's row height.
		return _snippet.getPreferredSize().height;
	}

	@Override
	public Component getTreeCellRendererComponent( final JTree tree,
												   final Object value,
												   boolean selected,
												   final boolean expanded,
												   final boolean leaf,
												   final int row,
												   final boolean hasFocus )
	{
		_value = value;

		// Reset first, because the panel still holds the text, icon and colours of the previously
		// rendered row.
		_snippet.reset();
		_snippet.setActionsVisible( false );
		_snippet.setStoreType( Store.Type.CONTENTSTORE );
		// Values that are not dataset nodes get only the reset panel plus the focus and background
		// handling below.
		if ( value instanceof DatasetTreeNode )
		{
			final DatasetTreeNode datasetTreeNode = (DatasetTreeNode) value;
			final Dataset dataset = datasetTreeNode.getDataset();
			// selection is tracked by the renderer itself, not by the tree
			final boolean isSelection = dataset.equals( _selection );
			final Color foreground = GUIResources.getForeground( dataset );
			// A null colour keeps the text colour left by reset.
			if ( foreground != null )
			{
				_snippet.setTextColor( foreground );
			}
			final Icon icon = datasetTreeNode.getIcon();
			_snippet.setIcon( dataset.isLocked() ? IconLibrary.getCachedOverlay( icon, IconLibrary.breadcrumbOverlayLock ) : icon );
			// The display language is fetched from the UI agent on each call, so a language change
			// shows on the next repaint.
			_snippet.setText( datasetTreeNode.getHeader( _broker.requireSpecialist( UIAgent.TYPE ).getDisplayLanguage() ) );
			_snippet.setDescription( datasetTreeNode.getExtract( _broker.requireSpecialist( UIAgent.TYPE ).getDisplayLanguage() ) );
			_snippet.setThumb( datasetTreeNode.getThumb( _broker.requireSpecialist( UIAgent.TYPE ).getDisplayLanguage() ) );
			// Replaces the tree's selected flag: a dataset node counts as selected only if its
			// dataset equals _selection.
			selected = isSelection;
		}

		_snippet.setFocused( hasFocus );
		// Selection beats hover: a row that is both hovered and selected gets the selection
		// background; a row that is neither gets null.
		if ( selected )
		{
			_snippet.setBackgroundColor( FlatTreeUI.SELECTION_BACKGROUND );
		}
		else if ( _hoverRow == row )
		{
			_snippet.setBackgroundColor( FlatTreeUI.HOVER_BACKGROUND );
		}
		else
		{
			_snippet.setBackgroundColor( null );
		}

		return _snippet;
	}

	@Override
	public Component getTreeCellEditorComponent( final JTree tree, final Object value,
												 final boolean isSelected,
												 final boolean expanded,
												 final boolean leaf,
												 final int row )
	{
		// The editor is the renderer panel itself, always drawn as focused.
		return getTreeCellRendererComponent( tree, value, isSelected, expanded, leaf, row, true );
	}

	@Override
	public Object getCellEditorValue()
	{
		return _value;
	}

	@Override
	public void hoverChanged( final int row, final MouseEvent mouseEvent )
	{
		// Only stores the row; the hover background appears when that row is next rendered.
		_hoverRow = row;
	}

	public void setSelection( final Dataset dataset )
	{
		_selection = dataset;
	}
}

/*
 * Builds a Swing panel listing the selection history's store elements, limited to those the owning
 * dialog's tree contains and its selection filter accepts. The constructor wires a JList to an
 * element list, fills it once through treeModelChanged, then watches the tree's "model" property.
 * Each model swap moves one shared TreeModelHandler from the old model to the new one. Every tree
 * model event or swap runs refresh, which rebuilds the rows, loads referenced remote projects,
 * toggles the owner's history divider and installs a fresh list model. Clicking a row sends the
 * owner's tree to that element.
 */
package de.galbevo.firstspirit.client.dialog;

import com.google.common.base.Objects;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.SelectionHistoryAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.renderer.AccessTreeCellRenderer;
import de.galbevo.firstspirit.store.access.StoreElements;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;

public class ElementHistoryList {
	private final TreeInputDialog _owner;
	private final JPanel _panel;
	private final JList _historyLst;
	private final List<GuiStoreElement> _elements;
	private final GuiHost _host;
	private final SpecialistsBroker _broker;
	private TreeModel _treeModel;
	private ElementHistoryList.TreeModelHandler _treeModelHandler;

	public ElementHistoryList( TreeInputDialog owner ) {
		_owner = owner;
		_host = owner.getHost();
		_broker = GuiHostDelegatingSpecialistsBroker.from( _host );

		// Each ElementListModel copies this list, so after a refresh the shown rows and this list
		// hold the same elements in the same order; ClickHandler relies on that when it maps a
		// selected index back to an element.
		_elements = new CopyOnWriteArrayList<GuiStoreElement>();

		final ElementListModel model = new ElementListModel( _elements );
		_historyLst = new JList( model );
		_historyLst.setCellRenderer( new ElementCellRender() );
		_historyLst.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		_historyLst.addMouseListener( new ClickHandler() );

		_panel = new JPanel( new BorderLayout( 0, 0 ) );
		final JLabel label = new JLabel( _host.getResourceBundle().getString( "fs-resource.fs.client.gui.ElementHistoryList_History" ) );
		label.setFont( label.getFont().deriveFont( Font.BOLD ) );
		label.setBorder( BorderFactory.createEmptyBorder( 3, 6, 3, 3 ) );
		_panel.add( label, BorderLayout.NORTH );
		final JScrollPane pane = new JScrollPane( _historyLst );
		pane.getVerticalScrollBar().setUnitIncrement( 10 );
		_panel.add( pane, BorderLayout.CENTER );

		// Runs before the property listener is added, so the initial tree model gets its listener
		// and the list is filled at construction.
		treeModelChanged();
		_owner.getTree().addPropertyChangeListener( "model", new TreeModelChangeHandler() );
	}

	private void treeModelChanged() {
		final TreeModel treeModel = _owner.getTree().getModel();
		// Null-safe comparison: if the tree has no model yet and none was stored, this returns
		// without a refresh, leaving the list empty and the divider untouched.
		if( Objects.equal( treeModel, _treeModel ) ) {
			// no change; skip
			return;
		}

		// remove old listener, set new model, add listener
		if( _treeModel != null ) {
			// Removes the same cached handler instance that was added, so the old model stops
			// triggering refreshes.
			_treeModel.removeTreeModelListener( getTreeModelListener() );
		}

		_treeModel = treeModel;

		if( _treeModel != null ) {
			_treeModel.addTreeModelListener( getTreeModelListener() );
		}

		refresh();
	}

	/**
	 * Creates the handler lazily and reuses one instance across all models.
	 */
	private TreeModelListener getTreeModelListener() {
		if( _treeModelHandler == null ) {
			_treeModelHandler = new TreeModelHandler();
		}
		return _treeModelHandler;
	}

	private void refresh() {
		final StoreElementFilter selectionFilter = _owner.getSelectionFilter();
		final List<GuiStoreElement> elements = new ArrayList<GuiStoreElement>();
		final Set<String> remoteNames = new HashSet<String>();
		final SelectionHistoryAgent selectionHistoryAgent = _broker.requireSpecialist( SelectionHistoryAgent.TYPE );
		for( final SelectionHistoryAgent.IDProviderReference reference : selectionHistoryAgent.getHistory() ) {
			final IDProvider element = reference.getElement();
			// Entries whose element is gone (null) are skipped; a null filter accepts every
			// element.
			if( element != null && ( selectionFilter == null || selectionFilter.accept( element ) ) ) {
				// Remote names are collected before the GUI and tree checks, so a remote project
				// is loaded even when its elements are not yet shown; the set makes three entries
				// from one remote project give one load call.
				final String remoteName = StoreElements.getRemoteProjectConfigurationName( element );
				if( remoteName != null ) {
					remoteNames.add( remoteName );
				}

				final GuiStoreElement guiElement = _host.getGuiStoreElement( element );
				if( guiElement != null ) {
					if( _owner.treeContainsElement( guiElement ) ) {
						elements.add( guiElement );
					}
				}
			}
		}

		// These loads run after the containment checks above, so this pass's rows reflect the tree
		// as it was before loading.
		for( final String remoteName : remoteNames ) {
			_owner.loadRemoteProject( remoteName );
		}

		// replace the list contents with the current history elements
		_elements.clear();
		_elements.addAll( elements );

		// show history box if needed
		_owner.updateHistoryDivider( !_elements.isEmpty() );
		// A new model replaces the old one instead of firing change events; it takes its own copy
		// of _elements.
		final ElementListModel model = new ElementListModel( _elements );
		_historyLst.setModel( model );
	}

	/**
	 * Every kind of tree event rebuilds the whole history list; nothing is updated incrementally.
	 */
	private class TreeModelHandler implements TreeModelListener {
		public void treeNodesChanged( final TreeModelEvent e ) {
			refresh();
		}

		public void treeNodesInserted( final TreeModelEvent e ) {
			refresh();
		}

		public void treeNodesRemoved( final TreeModelEvent e ) {
			refresh();
		}

		public void treeStructureChanged( final TreeModelEvent e ) {
			refresh();
		}
	}

	private class TreeModelChangeHandler implements PropertyChangeListener {
		public void propertyChange( final PropertyChangeEvent evt ) {
			if( "model".equals( evt.getPropertyName() ) ) {
				treeModelChanged();
			}
		}
	}

	private class ClickHandler extends MouseAdapter {
		public void mouseClicked( final MouseEvent e ) {
			// Uses the list selection rather than the click point; SINGLE_SELECTION gives at most
			// one index. Clearing it afterwards lets a later click on the same row select and
			// navigate again.
			final int index = _historyLst.getSelectedIndex();
			if( index != -1 ) {
				_owner.gotoNode( _elements.get( index ) );
				_historyLst.clearSelection();
			}
		}
	}

	private static class ElementListModel extends AbstractListModel {
		private static final long serialVersionUID = 2L;

		private final List<GuiStoreElement> _elements;

		/**
		 * A null list yields an empty model.
		 */
		ElementListModel( final List<GuiStoreElement> elements ) {
			_elements = new ArrayList<GuiStoreElement>();
			if( elements != null ) {
				_elements.addAll( elements );
			}
		}

		public int getSize() {
			return _elements.size();
		}

		public Object getElementAt( final int index ) {
			return _elements.get( index );
		}
	}

	private static class ElementCellRender implements ListCellRenderer {
		/**
		 * One renderer component is reused for every cell and reconfigured on each call.
		 */
		private AccessTreeCellRenderer _renderer = new AccessTreeCellRenderer( false );

		ElementCellRender() {
		}

		public Component getListCellRendererComponent( final JList list,
				final Object value,
				final int index,
				final boolean selected,
				final boolean hasFocus ) {
			// The cast holds because ElementListModel only ever contains GuiStoreElement values.
			_renderer.setSelection( (GuiStoreElement) value, selected, hasFocus );
			return _renderer;
		}
	}

	public JPanel getListComponent() {
		return _panel;
	}

	/**
	 * Counts the elements kept by the most recent refresh.
	 */
	public int getElementCount() {
		return _elements.size();
	}
}

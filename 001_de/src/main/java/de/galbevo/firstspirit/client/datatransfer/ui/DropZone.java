package de.galbevo.firstspirit.client.datatransfer.ui;

import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.datatransfer.DndHelper;
import de.galbevo.firstspirit.client.datatransfer.DragEventListener;
import de.galbevo.firstspirit.client.datatransfer.DropEventListener;
import de.galbevo.firstspirit.client.datatransfer.IDProviderDndHelper;
import de.galbevo.firstspirit.client.datatransfer.StoreElementDragHandler;
import de.galbevo.firstspirit.client.datatransfer.StoreElementDropHandler;
import de.galbevo.firstspirit.client.datatransfer.TransferDataHandlerAdapter;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;
import de.galbevo.firstspirit.client.datatransfer.io.IDProviderTransferDataItems;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.ui.FsBasicTableUI;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.gui.SafeTableColumnModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultListSelectionModel;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumnModel;

/**
 * Simple drop zone for filtered elements.
 * Only elements that fit the given filter are accepted with drag and drop.
 */
public class DropZone extends JPanel implements
		TransferDataProvider<IDProvider>, DropEventListener, DragEventListener, DropRemoveHandler<IDProvider>
{
	/**
	 * Simple drop zone with given height for store elements.
	 */
	public static final int DROP_ZONE_HEIGHT = 126;

	/**
	 * The thumbnails height in pixel.
	 */
	public static final int THUMBNAIL_HEIGHT = 70;

	/**
	 * The thumbnails width in pixel.
	 */
	public static final int THUMBNAIL_WIDTH = 80;

	/**
	 * Action string constant for delete action
	 */
	protected static final String ACTION_DELETE_CURRENT_SELECTION = "ACTION_DELETE_CURRENT_SELECTION";

	/**
	 * Color of the background string.
	 */
	private static final Color PANEL_BG_STRING_COLOR = new Color( 205, 205, 205 );

	/**
	 * System scrollbar height
	 */
	private static final int SCROLLBAR_HEIGHT = 16;

	/**
	 * String of background.
	 */
	private String _zone_bg_string;

	private int _panel_bg_string_width = 0;

	private DropZoneTable _dropZoneTable = null;
	private JLabel _titleLabel = null;

	/**
	 * broker reference
	 */
	private final SpecialistsBroker _broker;

	/**
	 * table scrollpane
	 */
	private JScrollPane _scrollPane;

	/**
	 * table border
	 */
	private JPanel _borderPanel;

	/**
	 *  border panel height
	 */
	private static final int BORDER_PANEL_HEIGHT = 74;

	/**
	 * The selection drag over line.
	 */
	private DragOverLine _dragLine;

	/**
	 * The element selection callback.
	 */
	private DropZoneSelectionsCallback _selectionCallback;

	/**
	 * The element selection filter.
	 */
	private StoreElementFilter _selectionFilter;

	/**
	 * Hotspot panel to trigger drag remove.
	 */
	private DragRemoveHotspot _trashHotspot;

	/**
	 * Localization agent.
	 */
	private LocalizationAgent _localizationAgent;

	/**
	 * Creates a new DropZone.
	 *
	 * @param broker Broker.
	 */
	@findbugs.SuppressWarnings("ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
	public DropZone( final SpecialistsBroker broker )
	{
		_broker = broker;
		setLayout( new BorderLayout( 0, 0 ) );
		setBorder( new EmptyBorder( 10, 12, 10, 12 ) );
		setOpaque( false );

		_localizationAgent = _broker.requireSpecialist( LocalizationAgent.TYPE );
		_zone_bg_string = _localizationAgent.getMessage( "fs-resource.fs.client.gui.dnd.ui.DropZone.DropElements_here" );
		_panel_bg_string_width = SwingUtilities
				.computeStringWidth( getFontMetrics( getFont() ), _zone_bg_string );
		initUi();
		init();
	}

	private void init()
	{
		installDragSupport();
		installDropSupport();
		installActions();
	}

	private void initUi()
	{
		_scrollPane = new JScrollPane( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
		_scrollPane.setOpaque( false );
		add( getTitleLabel(), BorderLayout.PAGE_START );
		_scrollPane.setViewportView( getDropZoneTable() );
		_scrollPane.getHorizontalScrollBar().setUnitIncrement( 15 );
		_scrollPane.setBorder( null ); // remove border line
		// attention - class hierarchy
		_borderPanel = new JPanel( new BorderLayout() );
		// The border panel height is fixed here. adjustComponentsSize adds SCROLLBAR_HEIGHT to it
		// when a horizontal scrollbar is needed.
		_borderPanel.setPreferredSize( new Dimension( getPreferredSize().width, BORDER_PANEL_HEIGHT ) );
		_borderPanel.add( _scrollPane, BorderLayout.CENTER );
		_borderPanel.add( getTrashHotspot(), BorderLayout.LINE_END );
		getTrashHotspot().toggleTrashIcon( true );
		getTrashHotspot().setVisible( true );
		add( _borderPanel, BorderLayout.CENTER );
	}

	/**
	 * Installs actions or short-cuts.
	 */
	private void installActions()
	{
		Action deleteAction = new AbstractAction()
		{

			/** The serial version UUID. */
			private static final long serialVersionUID = 0L;

			@Override
			public void actionPerformed( final ActionEvent e )
			{
				int[] cols = getDropZoneTable().getSelectedColumns();
				removeDragggedElements( cols );
			}
		};
		final ActionMap actions = getActionMap();
		// Delete is bound while any part of the window has focus. The same map is then registered
		// for the ancestor condition as well.
		InputMap input = getInputMap( WHEN_IN_FOCUSED_WINDOW );
		// shortcut for delete current selection
		input.put( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), ACTION_DELETE_CURRENT_SELECTION );
		actions.put( ACTION_DELETE_CURRENT_SELECTION, deleteAction );

		setActionMap( actions );
		setInputMap( WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, input );
	}

	/**
	 * Get the drop zone table
	 *
	 * @return table.
	 */
	private DropZoneTable getDropZoneTable()
	{
		if ( _dropZoneTable == null )
		{
			_dropZoneTable = new DropZoneTable();
			_dropZoneTable.setDefaultRenderer(
					DropZoneThumbNailRenderer.class, new DropZoneThumbNailRenderer( _broker ) );
			_dropZoneTable.setColumnSelectionAllowed( true );
			_dropZoneTable.setBackground( Color.WHITE );
		}
		return _dropZoneTable;
	}

	private JLabel getTitleLabel()
	{
		if ( _titleLabel == null )
		{
			_titleLabel = new JLabel( _localizationAgent.getMessage( "fs-resource.fs.client.dialog.search.SelectionPanel_SelectedElements" ) + ":" + " 0" );
			_titleLabel.setForeground( FsColors.Font.STEELGREY );
		}
		return _titleLabel;
	}

	public void setSelectionsCallback( final DropZoneSelectionsCallback callback )
	{
		_selectionCallback = callback;
	}

	public void setSelectionFilter( final StoreElementFilter filter )
	{
		_selectionFilter = filter;
	}

	/**
	 * Gets the drag over line.
	 *
	 * @return Drag line.
	 */
	public DragOverLine getDragLine()
	{
		if ( _dragLine == null )
		{
			_dragLine = new DragOverLine( getDropZoneTable(), THUMBNAIL_WIDTH );
			getDropZoneTable().add( _dragLine );
		}
		return _dragLine;
	}

	/**
	 * Removes the drag over line.
	 */
	public void removeDragLine()
	{
		if ( _dragLine != null )
		{
			getDropZoneTable().remove( _dragLine );
			_dragLine = null;
			getDropZoneTable().repaint();
		}
	}

	private void setElementCount( final int count )
	{
		getTitleLabel().setText( _localizationAgent.getMessage( "fs-resource.fs.client.dialog.search.SelectionPanel_SelectedElements" ) + ":" + " " + count );
	}

	/**
	 * Init drag support
	 */
	private void installDragSupport()
	{
		// disable context menu
		putClientProperty( "FS_COMPONENT_CLIPBOARD_CONTEXT_MENU_DISABLED", true );
		final StoreElementDragHandler<IDProvider> dragHandler =
				IDProviderDndHelper.createDragHandler( getDropZoneTable(), TransferHandler.COPY_OR_MOVE, this );
		dragHandler.setDragEventListener( this, EnumSet.of( DragEventListener.NotifyType.dragStart ) );
	}

	/**
	 * Init drop support
	 */
	private void installDropSupport()
	{
		final StoreElementDropHandler dropHandler =
				IDProviderDndHelper.createDropHandler( getDropZoneTable(), new TransferDataHandlerAdapter()
				{

					@Override
					public boolean acceptTransfer( final TransferEvent transferEvent )
					{
						// Only internal flavors from a live drag are accepted, and every dragged
						// element must pass the filter. A disabled zone rejects all drops.
						if ( DropZone.this.isEnabled()
								&& DndHelper.isInternalDataFlavor( transferEvent )
								&& filterAcceptsSelection( IDProviderDndHelper.getGuiStoreElements(
										_broker, IDProviderDndHelper.getInstance()
														.getDraggedElements( transferEvent ) ) ) )
						{
							final int action = transferEvent.getAction();
							transferEvent.accept( action );
							return true;
						}
						else
						{
							transferEvent.reject();
							return false;
						}
					}

					@Override
					public boolean consumeTransfer( final TransferEvent transferEvent )
					{

						if ( transferEvent == null )
						{
							return false;
						}
						int insertIndex = getDropZoneTable().getColumnForLocation( transferEvent.getLocation() );

						List<TransferDataItem<IDProvider>> transferDataItemList = IDProviderDndHelper.getInstance()
								.getDraggedElements( transferEvent.getTransferable() );
						List<IDProvider> result = new ArrayList<IDProvider>();
						for ( TransferDataItem<IDProvider> dataItem : transferDataItemList )
						{
							result.add( dataItem.getData() );
						}
						// The index is computed before the dragged elements are removed, so it is
						// shifted left by the number of dragged elements already in the zone;
						// doing it after removal would place a reordered element one slot too far
						// right per moved element.
						insertIndex = calculateInsertIndex( insertIndex, result );
						removeDragggedElements( result );
						// Each item is inserted at the same index in reverse order, so the dropped
						// items end up in their original order starting at that index.
						addDraggedElements( transferDataItemList, false, insertIndex );
						return true;
					}

				} );
		dropHandler.setDropEventListener( this, EnumSet
				.of( DropEventListener.NotifyType.dragOver, DropEventListener.NotifyType.dragExit, DropEventListener.NotifyType.drop ) );
	}

	/**
	 * Adjusts a raw drop column for the removal of dragged elements already in the model. With 5
	 * elements, dragging two of them and dropping at column 4 gives 4 - 2 = 2. A column past the
	 * end is clamped to the model size.
	 */
	public int calculateInsertIndex( int insertIndex, List<IDProvider> newElements )
	{
		// compute the adapted insert index
		// the insert index is index way, that the new elements are automatically before
		// the insert index
		int modelSize = getModel().size();
		// dropping on the fourth + 1 position ( for index 3 ) should also be on the third position
		// so insert a higher insert index to the last position
		if ( insertIndex > modelSize )
		{
			return modelSize;
		}
		else
		{
			// check the elements to reorder
			int reorderElementsCount = 0;
			for ( IDProvider element : newElements )
			{
				if ( getModel().getSelectedElements().contains( element ) )
				{
					reorderElementsCount++;
				}
			}
			// When there are fewer positions to the left than elements being moved, the insert
			// lands at the front instead of going negative.
			if ( insertIndex == 0 || insertIndex - reorderElementsCount < 0 )
			{
				return 0;
			}
			// drop a reference of element to the right side of the index
			if ( getModel().indexOf( newElements.get( 0 ) ) > insertIndex )
			{
				return insertIndex;
			}
			return insertIndex - reorderElementsCount;
		}
	}

	@Override
	public void onDropRemove(
			final List<TransferDataItem<IDProvider>> elements,
			final DropRemoveDoneCallback doneCallback )
	{
		// remove each dragged item
		List<IDProvider> result = new ArrayList<IDProvider>();
		for ( TransferDataItem<IDProvider> dataItem : elements )
		{
			result.add( dataItem.getData() );
		}
		removeDragggedElements( result );
		doneCallback.dropRemoveDone();
	}

	@Override
	public Collection<TransferDataItem<IDProvider>> getTransferableDataItems()
	{
		final Collection<TransferDataItem<IDProvider>> result = new ArrayList<TransferDataItem<IDProvider>>();
		// Columns map one to one to model indices because the table has a single row and one
		// column per element.
		final int[] cols = getDropZoneTable().getSelectedColumns();

		for ( int col : cols )
		{
			final IDProvider element = getModel().getElement( col );
			result.add( IDProviderTransferDataItems.create( element,
					element.getProject(), null, _broker ) );
		}

		// This thread is built but never started, so no delete is scheduled from here. Dropping
		// onto the trash hotspot or pressing Delete removes elements instead.
		final Runnable delayedDelete = new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					Thread.sleep( 300 );
					SwingUtilities.invokeLater( new Runnable()
					{

						@Override
						public void run()
						{
							removeDragggedElements( cols );
						}
					} );
					// The worker interrupts itself after queueing the removal on the event thread.
					// The removal itself runs on the EDT and uses the columns captured when the
					// drag began.
					Thread.currentThread().interrupt();
				}
				catch ( InterruptedException ignore )
				{
					Thread.currentThread().interrupt();
				}
			}
		};
		final Thread delayedDeleteThread = new Thread( delayedDelete );
		delayedDeleteThread.setName( "DropZone - DelayedDragRemoveThread" );
		delayedDeleteThread.setDaemon( true );
		delayedDeleteThread.setPriority( Thread.MIN_PRIORITY );
		// the thread is not started, auto delete is disabled

		return result;
	}

	@Override
	public void eraseFlavorMappedDataItems( final DataFlavor flavor )
	{
		// not supported
	}

	@Override
	public boolean isEraseSupporting()
	{
		return false;
	}

	@findbugs.SuppressWarnings( "BC_UNCONFIRMED_CAST" )
	@Override
	public void dropNotify( final DropTargetEvent dte, final DropEventListener.NotifyType notifyType )
	{
		switch ( notifyType )
		{
			case dragExit:
			case drop:
				removeDragLine();
				break;
			case dragOver:
				// The cast is safe because only dragOver reaches this branch, and it is delivered
				// as a DropTargetDragEvent.
				final DropTargetDragEvent targetDragEvent = (DropTargetDragEvent) dte;
				getDragLine().updateLocation( targetDragEvent.getLocation() );
				break;
			default:
				throw new IllegalStateException( "Unknown drop notify type." );
		}
	}

	@Override
	public void dragNotify( final DragSourceEvent dse, final DragEventListener.NotifyType notifyType )
	{
		// nothing to do
	}

	/**
	 * Gets the trash hotspot panel to trigger a drag remove
	 *
	 * @return hotspot panel
	 */
	public DragRemoveHotspot getTrashHotspot()
	{
		if ( _trashHotspot == null )
		{
			_trashHotspot = new DragRemoveHotspot( this, this );
			_trashHotspot.setOpaque( true );
			_trashHotspot.setBackground( new Color( 135, 136, 144 ) );
		}
		return _trashHotspot;
	}

	public void addDraggedElements(
			final List<TransferDataItem<IDProvider>> dataItems,
			final boolean recursiveAddFolderChilds,
			final int insertIndex )
	{
		List<TransferDataItem<IDProvider>> reverseList = new ArrayList<TransferDataItem<IDProvider>>( dataItems );
		Collections.reverse( reverseList );
		for ( TransferDataItem<IDProvider> item : reverseList )
		{
			addDraggedElement( item, recursiveAddFolderChilds, insertIndex );
		}
	}

	public void addDraggedElement(
			final TransferDataItem<IDProvider> item,
			final boolean recursiveAddFolderChilds,
			final int insertIndex )
	{
		final IDProvider element = item.getData();
		addDraggedElement( element, recursiveAddFolderChilds, insertIndex );
	}

	/**
	 * Add a dragged element to the current elements list.
	 *
	 * @param element  The dragged element.
	 * @param recursiveAddFolderChilds Add all children of a folder element.
	 * @param insertIndex index of insertion
	 */
	private void addDraggedElement( final IDProvider element, final boolean recursiveAddFolderChilds, int insertIndex )
	{
		// A folder is expanded only if the folder itself passes the filter. Each child takes the
		// next index, so children keep their order. A rejected folder falls through and is
		// rejected again in the two-argument overload.
		if ( filterAcceptsSelection( Collections.singletonList( element ) ) && element.isFolder() && recursiveAddFolderChilds )
		{
			final Listable<IDProvider> children = element.getChildren( IDProvider.class );
			for ( IDProvider child : children )
			{
				// insertIndex++ passes the current value and then advances, so the first child
				// goes at the original insert index.
				addDraggedElement( child, recursiveAddFolderChilds, insertIndex++ );
			}
		}
		else
		{
			addDraggedElement( element, insertIndex );
		}
	}

	/**
	 * Add a dragged element to the current elements list.
	 *
	 * @param element  The dragged element.
	 * @param insertIndex index of insertion
	 */
	private void addDraggedElement( final IDProvider element, final int insertIndex )
	{
		if ( !filterAcceptsSelection( Collections.singletonList( element ) ) )
		{
			return;
		}
		getDropZoneTable().addElement( element, insertIndex );
		if ( element.isFolder() )
		{
			// A folder counts as its direct children rather than as itself, so the title shows
			// size - 1 + children. This holds only for the folder just added; later updates use
			// the plain model size.
			setElementCount( getModel().size() - 1 + countDirectChildren( element ) );
		}
		else
		{
			setElementCount( getModel().size() );
		}

		adjustComponentsSize();
		// updates the underlaying selection model.
		if ( _selectionCallback != null )
		{
			_selectionCallback.clear();
			_selectionCallback.push( getSelectedElements() );
		}
	}

	private static int countDirectChildren( final IDProvider element )
	{
		int count = 0;
		// The loop advances in the update clause, so the body only counts. An empty folder yields
		// 0.
		for ( final Iterator<IDProvider> iterator = element.getChildren( IDProvider.class ).iterator(); iterator.hasNext(); iterator.next() )
		{
			count++;
		}
		return count;
	}

	/**
	 * Checks if current filter accepts the given elements.
	 *
	 * @param guiStoreElements The elements to filter.
	 *
	 * @return The acceptance flag.
	 */
	private boolean filterAcceptsSelection( final GuiStoreElement[] guiStoreElements )
	{
		for ( GuiStoreElement guiStoreElement : guiStoreElements )
		{
			if ( !filterAcceptsSelection( guiStoreElement.getStoreElement() ) )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks if current filter accepts the given elements.
	 *
	 * @param elements The elements to filter.
	 *
	 * @return The acceptance flag.
	 */
	private boolean filterAcceptsSelection( final List<IDProvider> elements )
	{
		for ( IDProvider element : elements )
		{
			if ( !filterAcceptsSelection( element ) )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks if the current filter accepts the given element as a possible element of the selection.
	 *
	 * @param element  The element that should be filtered.
	 * @return true if no filter is set or the filter accepts the <param>element</param>, otherwise false.
	 */
	private boolean filterAcceptsSelection( final IDProvider element )
	{
		if ( _selectionFilter != null && !_selectionFilter.accept( element ) )
		{
			return false;
		}
		return true;
	}

	private void adjustComponentsSize()
	{
		Dimension size = getPreferredSize();
		final int modelSize = getModel().size() * THUMBNAIL_WIDTH;
		// check if width horizontal scrollbar is needed
		final boolean extend = ( getWidth() <= modelSize + ( THUMBNAIL_WIDTH / 2 ) );

		size.height = THUMBNAIL_HEIGHT;
		size.width = modelSize;

		getDropZoneTable().setPreferredSize( size );
		final Dimension borderPanelSize = _borderPanel.getPreferredSize();

		// The scrollbar height is added or removed only at the exact two heights, so repeated
		// calls never grow the panel more than once.
		if ( extend && borderPanelSize.height < BORDER_PANEL_HEIGHT + SCROLLBAR_HEIGHT )
		{
			borderPanelSize.height += SCROLLBAR_HEIGHT;
			_borderPanel.setPreferredSize( borderPanelSize );
		}
		else if ( !extend && borderPanelSize.height == BORDER_PANEL_HEIGHT + SCROLLBAR_HEIGHT )
		{
			borderPanelSize.height = BORDER_PANEL_HEIGHT;
			_borderPanel.setPreferredSize( borderPanelSize );
		}
		invalidate();
		repaint();
	}

	private void removeDragggedElements( final int[] cols )
	{
		List<IDProvider> toRemove = new ArrayList<IDProvider>();
		for ( final int col : cols )
		{
			final IDProvider element = getModel().getElement( col );
			toRemove.add( element );
		}
		removeDragggedElements( toRemove );
	}

	/**
	 * Remove elements from drag transfer.
	 */
	private void removeDragggedElements( List<IDProvider> cols )
	{
		getDropZoneTable().removeElements( cols );
		// clear and repopulate
		setElementCount( getModel().size() );
		adjustComponentsSize();
		if ( _selectionCallback != null )
		{
			_selectionCallback.clear();
			_selectionCallback.push( getSelectedElements() );
		}
	}

	/**
	 * Remove selected content items.
	 */
	public void removeSelectedElements()
	{
		final int[] cols = getDropZoneTable().getSelectedColumns();
		removeDragggedElements( cols );
	}

	/**
	 * Gets the drop zone model.
	 *
	 * @return The model.
	 */
	public DropZoneModelAdapter getModel()
	{
		return (DropZoneModelAdapter) getDropZoneTable().getModel();
	}

	/**
	 * Gets the current selection.
	 *
	 * @return The current selection.
	 */
	public List<IDProvider> getSelectedElements()
	{
		return getModel().getSelectedElements();
	}

	/**
	 * Sets the current selection.
	 *
	 * @param elements Selection to set.
	 */
	public void setSelectedElements( final List<IDProvider> elements )
	{
		getModel().setSelectedElements( elements );
		setElementCount( elements.size() );
		adjustComponentsSize();
	}

	/**
	 * DND drop zone table
	 *
	 */
	public class DropZoneTable extends JTable
	{
		private final DropZoneModelAdapter _dataModel;
		private final ListSelectionModel _selectionModel;


		public DropZoneTable()
		{
			setUI( new FsBasicTableUI() );

			_selectionModel = new DefaultListSelectionModel();
			_dataModel = new DropZoneModelAdapter( this );

			_selectionModel.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );

			setRowHeight( THUMBNAIL_HEIGHT );
			setShowGrid( false );

			setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
			setAutoCreateColumnsFromModel( true );
			setColumnSelectionAllowed( true );
			setSelectionModel( _selectionModel );
			setModel( _dataModel );
			setTableHeader( null );
			setRowHeight( THUMBNAIL_HEIGHT );
		}

		@Override
		protected void paintComponent( final Graphics g )
		{
			super.paintComponent( g );
			final Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON );
			g2d.setFont( getFont().deriveFont( Font.BOLD ) );
			g2d.setColor( PANEL_BG_STRING_COLOR );

			// Text is drawn only while the thumbnails end left of this x position, so it vanishes
			// once elements reach it. The x is half the width minus the full string width, not
			// half of it.
			int bgStringX = getWidth() / 2 - _panel_bg_string_width;

			if ( _dataModel.size() * THUMBNAIL_WIDTH < bgStringX )
			{
				g2d.drawString( _zone_bg_string, bgStringX, getHeight() / 2 );
			}
		}

		public int getColumnForLocation( final Point location )
		{
			// get the new column on basis of the location of the dnd
			double currentCol = ( ( location.getX() / THUMBNAIL_WIDTH ) );
			int newCol = (int) Math.round( currentCol );
			// out of range locations go to the end
			if ( newCol > getColumnCount() || newCol < 0 )
			{
				newCol = getColumnCount();
			}
			return newCol;
		}

		@Override
		public boolean getScrollableTracksViewportHeight()
		{
			final Container viewport = getParent();
			if ( !( viewport instanceof JViewport ) )
			{
				return false;
			}
			else
			{
				return getPreferredSize().height < viewport.getHeight();
			}
		}

		/** {@inheritDoc}. */
		public boolean getScrollableTracksViewportWidth()
		{
			final Container viewport = getParent();
			if ( !( viewport instanceof JViewport ) )
			{
				return false;
			}
			else
			{
				return getPreferredSize().width < viewport.getWidth();
			}
		}

		public void addElement( IDProvider element, int index )
		{
			_dataModel.setValueAt( element, 0, index );
		}

		public void removeElement( IDProvider element )
		{
			_dataModel.remove( element );
		}

		public void removeElements( Collection<IDProvider> elements )
		{
			_dataModel.remove( elements );
		}

		/**
		 * @return a new {@link TableColumnModel} instance of type {@link SafeTableColumnModel}
		 */
		@Override
		protected TableColumnModel createDefaultColumnModel()
		{
			return new SafeTableColumnModel();
		}
	}
}

/*
 * Shows the entries of an OrderModel as a row or column of small boxes, each with a drag handle,
 * the attribute name, a direction arrow and a remove cross, followed by a "(+)" box for adding a
 * criterion. The panel listens to its model and discards and recreates all child components
 * whenever the model signals. The click handlers only change the model. Clicking a name opens an
 * attribute popup that replaces that criterion, or appends a new one from the "(+)" box. Clicking
 * the arrow flips the direction, and clicking the cross removes the entry. Drag and drop passes
 * the entry object through a local flavor and calls move on the model when the entry lands on
 * another entry of the same model.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.access.store.IllegalStateRuntimeException;
import de.galbevo.firstspirit.agency.ContentSettingsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.DragHandler;
import de.galbevo.firstspirit.client.datatransfer.DragImageHandler;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.popup.Popup;
import de.galbevo.firstspirit.ui.common.popup.PopupImpl;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.OrderInformation;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Panel for order of a search.
 */
public class OrderPanel extends JPanel
{

	/**
	 * Flavor that marks a dragged order entry; drop targets accept only transferables that offer
	 * it.
	 */
	private static final DataFlavor ENTRY_DATA_FLAVOR = new DataFlavor( OrderModel.Entry.class,
																		OrderModel.Entry.class.getName() );

	/**
	 * Taken from the look-and-feel defaults and used in every entry frame and hover border.
	 */
	private static final Color BORDER_COLOR = UIManager.getColor( "activeCaptionBorder" );

	private static final Border LABEL_DEFAULT_BORDER = BorderFactory.createEmptyBorder( 0, 3, 0, 3 );

	/**
	 * Hover border: a 1 px side line plus 2 px padding gives 3 px on each side, the same width as
	 * the 3 px default border, so the label does not shift on hover.
	 */
	private static final Border LABEL_HOVER_BORDER = BorderFactory.createCompoundBorder(
		BorderFactory.createMatteBorder( 0, 1, 0, 1, BORDER_COLOR ),
		BorderFactory.createEmptyBorder( 0, 2, 0, 2 )
	);

	private static final Border LAST_LABEL_BORDER = BorderFactory.createEmptyBorder( 0, 3, 0, 2 );

	/**
	 * Border for the last label: 1+2 = 3 px on the left and 0+2 = 2 px on the right, the same
	 * width as LAST_LABEL_BORDER (3, 2).
	 */
	private static final Border LAST_LABEL_HOVER_BORDER = BorderFactory.createCompoundBorder(
		BorderFactory.createMatteBorder( 0, 1, 0, 0, BORDER_COLOR ),
		BorderFactory.createEmptyBorder( 0, 2, 0, 2 )
	);

	/**
	 * Black at alpha 127 of 255, about half opacity; the hover colour uses 204 (80 %) and the
	 * inactive one 80 (about 31 %).
	 */
	private static final Color FOREGROUND = new Color( 0, 0, 0, 127 );

	private static final Color HOVER_FOREGROUND = new Color( 0, 0, 0, 204 );

	private static final Color INACTIVE_FOREGROUND = new Color( 0, 0, 0, 80 );


	/**
	 * One listener instance is kept so it can be removed from the old model in setModel.
	 */
	private final SignalListener _modelListener;

	private final SpecialistsBroker _broker;

	/**
	 * Supplies the initial model, plus the template and release flag for the attribute popup.
	 */
	private final ContentSettingsAgent.ContentSettings _settings;

	/**
	 * Selects the line or page axis, and in vertical mode adds glue inside each entry box.
	 */
	private final boolean _horizontal;

	private OrderModel _model;


	OrderPanel( final SpecialistsBroker broker, final ContentSettingsAgent.ContentSettings settings, final boolean horizontal )
	{
		_broker = broker;
		_settings = settings;
		_horizontal = horizontal;

		setLayout( new BoxLayout( this, horizontal ? BoxLayout.LINE_AXIS : BoxLayout.PAGE_AXIS ) );
		setBorder( BorderFactory.createEmptyBorder( 3, 3, 0, 3 ) );
		setAlignmentX( LEFT_ALIGNMENT );

		_modelListener = new SignalListener()
		{
			@Override
			public void onEvent()
			{
				rebuild();
			}
		};
		// Has to run after _modelListener is assigned, because setModel registers that listener.
		setModel( _settings.getOrderModel() );
	}

	public void setModel( final OrderModel model )
	{
		if ( _model != null )
		{
			// Detaches from the old model so its changes no longer rebuild this panel.
			_model.removeListener( _modelListener );
		}
		_model = model;
		// A null model throws here, so the panel always needs a model.
		_model.addListener( _modelListener );
		rebuild();
	}

	public OrderModel getModel()
	{
		return _model;
	}

	private void rebuild()
	{
		// Drops every child component, together with its listeners and drop target, before
		// recreating them from the model's current entries.
		removeAll();
		for ( final OrderModel.Entry entry : getModel().getEntries() )
		{
			addEntry( entry );
		}
		// trailing entry for adding a new criterion
		addEntry( null );
		// Needed because the children changed; without it the layout and painting would show the
		// old boxes.
		revalidate();
		repaint();
	}

	/**
	 * Builds one entry box; a null entry builds the "(+)" box, which has no drag, no arrow, no
	 * cross, no drop target and the inactive colour.
	 */
	private void addEntry( final OrderModel.Entry entry )
	{
		final LocalizationAgent localizationAgent = _broker.requireSpecialist( LocalizationAgent.TYPE );
		final OrderModel model = getModel();
		final JLabel delimiter = new JLabel( "\u203A" );
		delimiter.setFont( delimiter.getFont().deriveFont( Font.BOLD, delimiter.getFont().getSize() - 1f ) );
		delimiter.setBorder( BorderFactory.createEmptyBorder( 0, 8, 3, 5 ) );
		// Disabled so the separator is painted in the look-and-feel's disabled colour.
		delimiter.setEnabled( false );

		final JPanel entryPanel = new JPanel();
		final Font font = entryPanel.getFont().deriveFont( entryPanel.getFont().getSize() - 1f );
		entryPanel.setLayout( new BoxLayout( entryPanel, BoxLayout.X_AXIS ) );
		entryPanel.setBorder( BorderFactory.createCompoundBorder(
			BorderFactory.createEmptyBorder( 0, 0, 3, 0 ),
			BorderFactory.createMatteBorder( 1, 1, 1, 1, BORDER_COLOR )
		) );

		final JLabel box = new JLabel();
		final Dimension draggerSize = new Dimension( 6, 15 );
		box.setPreferredSize( draggerSize );
		box.setMinimumSize( draggerSize );
		// Equal preferred, minimum and maximum sizes keep BoxLayout from stretching the 6×15
		// handle, and opacity makes its background visible.
		box.setMaximumSize( draggerSize );
		box.setBackground( new Color( 0xA8998B ) );
		box.setOpaque( true );
		if ( entry != null )
		{
			box.setCursor( Cursor.getPredefinedCursor( Cursor.MOVE_CURSOR ) );
			final DragSource dragSource = DragSource.getDefaultDragSource();
			// Only the handle starts a drag, but the drag image is made from the whole entry box.
			dragSource.createDefaultDragGestureRecognizer( box, DnDConstants.ACTION_MOVE,
														   new EntryDragGestureListener( entryPanel, entry ) );
		}
		entryPanel.add( box );

		final JLabel label = new JLabel( IconLibrary.getIcon( "navigation/contentstore/sort_arrow.png" ) );
		if ( entry != null )
		{
			label.setText( entry.getDisplayName() );
			label.setToolTipText( localizationAgent.getMessage( "fs-resource.fs.client.dialog.search.ResultPanel_SortCriterion" ) );
		}
		else
		{
			label.setText( "(+)" );
			label.setToolTipText( localizationAgent.getMessage( "de.galbevo.firstspirit.client_AddSortingCriteria" ) );
		}
		label.setForeground( entry != null ? FOREGROUND : INACTIVE_FOREGROUND );
		label.setBorder( BorderFactory.createEmptyBorder( 0, 3, 0, 3 ) );
		label.setFont( font );
		label.addMouseListener( new MouseAdapter() {
			@Override
			public void mouseClicked( final MouseEvent mouseEvent )
			{
				// Only single left clicks count; the second event of a double click has count 2
				// and is ignored.
				if ( SwingUtilities.isLeftMouseButton( mouseEvent ) && mouseEvent.getClickCount() == 1 )
				{
					// For the "(+)" box, entry is null, so the chosen attribute is appended
					// instead of replacing one.
					selectAttribute( entry, label );
				}
			}
		} );
		entryPanel.add( label );

		if ( entry != null )
		{
			entryPanel.add( Box.createHorizontalStrut( 8 ) );
		}
		if ( !_horizontal )
		{
			// In vertical mode the glue pushes the arrow and cross to the right edge of the box.
			entryPanel.add( Box.createHorizontalGlue() );
		}

		if ( entry != null )
		{
			// One handler serves both the arrow and the cross, and picks the right border per
			// component.
			final LabelHoverHandler labelHoverHandler = new LabelHoverHandler();

			final JLabel direction = new JLabel( entry.isAscending() ? "\u2191" : "\u2193" );
			direction.setFont( font );
			direction.setBorder( LABEL_DEFAULT_BORDER );
			direction.setForeground( FOREGROUND );
			direction.addMouseListener( labelHoverHandler );
			direction.addMouseListener( new MouseAdapter()
			{
				@Override
				public void mouseClicked( final MouseEvent mouseEvent )
				{
					if ( SwingUtilities.isLeftMouseButton( mouseEvent ) && mouseEvent.getClickCount() == 1 )
					{
						// The arrow label itself is not changed here; it shows the new direction
						// once the panel is rebuilt.
						entry.setAscending( !entry.isAscending() );
					}
				}
			} );
			GuiUtil.setGuiTestName( direction, OrderPanel.class.getName() + "#SortOrderDirection_" + entry.getDisplayName() );
			entryPanel.add( direction );

			final JLabel remove = new JLabel( "x" );
			remove.setToolTipText( localizationAgent.getMessage( "de.galbevo.firstspirit.client_RemoveSortingCriteria" ) );
			remove.setFont( font );
			// The cross is the last child of entryPanel, so it gets the border with the narrower
			// right edge.
			remove.setBorder( LAST_LABEL_BORDER );
			remove.setForeground( FOREGROUND );
			remove.addMouseListener( labelHoverHandler );
			remove.addMouseListener( new MouseAdapter() {
				@Override
				public void mouseClicked( final MouseEvent mouseEvent )
				{
					if ( SwingUtilities.isLeftMouseButton( mouseEvent ) && mouseEvent.getClickCount() == 1 )
					{
						model.remove( entry );
					}
				}
			} );
			entryPanel.add( remove );

			// DropTarget attaches itself to entryPanel when constructed, so the object does not
			// need to be kept.
			new DropTarget( entryPanel, new EntryDropTargetListener( entry ) );
		}

		// Each entry box is preceded by a separator, including the first one.
		final JPanel entryContainer = new JPanel();
		entryContainer.setLayout( new BoxLayout( entryContainer, BoxLayout.LINE_AXIS ) );
		entryContainer.add( delimiter );
		entryContainer.add( entryPanel );
		add( entryContainer );
	}

	private void selectAttribute( final OrderModel.Entry entry, final JComponent invoker )
	{
		// The popup opens below the invoker, 3 px under its bottom edge.
		final Popup popup = new PopupImpl( invoker, -1, invoker.getHeight() + 3, 2, 1 );
		final UnaryProcedure<String> procedure = new AttributeProcedure( _model, entry );
		// Fills the popup with the attributes allowed by the content view filter; the chosen name
		// goes to the procedure.
		AttributeSelector.appendMenuItems( popup, _broker, _settings.getTemplate(), _settings.isRelease(),
										   procedure, new ContentViewAttributeFilter( _settings ) );
		popup.show();
	}


	/**
	 * Applies a chosen attribute: it replaces the criterion of an existing entry, or appends a new
	 * criterion when the entry is null.
	 */
	private static class AttributeProcedure implements UnaryProcedure<String>
	{
		private final OrderModel _model;

		private final OrderModel.Entry _entry;


		AttributeProcedure( final OrderModel model, final OrderModel.Entry entry )
		{
			_model = model;
			_entry = entry;
		}

		@Override
		public void invoke( final String attribute )
		{
			// Every choice starts from OrderInformation.on with the flag true, whether it replaces
			// or appends.
			final OrderInformation orderInformation = OrderInformation.on( attribute, true );
			try
			{
				if ( _entry != null )
				{
					_entry.setOrderInformation( orderInformation );
				}
				else
				{
					_model.append( orderInformation );
				}
			}
			catch ( final RuntimeException notSortable )
			{
				// Any runtime failure while setting or appending is rethrown with a localized "not
				// sortable" key, keeping the original as the cause.
				throw new IllegalStateRuntimeException("cannot sort column: " + notSortable.getMessage(), notSortable,
					"fs-resource.gui.ui.views.Content2View_not_sortable").setInfo();
			}
		}

	}


	/**
	 * Highlights the arrow and cross labels while the mouse is over them and restores their normal
	 * border and colour on exit.
	 */
	private static class LabelHoverHandler extends MouseAdapter
	{
		@Override
		public void mouseEntered( final MouseEvent mouseEvent )
		{
			final JComponent component = (JComponent) mouseEvent.getComponent();
			component.setBorder( isLastChild( component ) ? LAST_LABEL_HOVER_BORDER : LABEL_HOVER_BORDER );
			component.setForeground( HOVER_FOREGROUND );
		}

		@Override
		public void mouseExited( final MouseEvent mouseEvent )
		{
			final JComponent component = (JComponent) mouseEvent.getComponent();
			component.setBorder( isLastChild( component ) ? LAST_LABEL_BORDER : LABEL_DEFAULT_BORDER );
			component.setForeground( FOREGROUND );
		}

		private static boolean isLastChild( final JComponent component )
		{
			final Container parent = component.getParent();
			// False when there is no parent; otherwise compares with the parent's last child,
			// which is the cross in an entry box.
			return parent != null && component.equals( parent.getComponent( parent.getComponentCount() - 1 ) );
		}
	}

	private static class EntryDragGestureListener implements DragGestureListener
	{

		private final JComponent _component;

		private final OrderModel.Entry _entry;

		EntryDragGestureListener( final JComponent component, final OrderModel.Entry entry )
		{
			_component = component;
			_entry = entry;
		}

		@Override
		public void dragGestureRecognized( final DragGestureEvent dge )
		{
			// The image follows the mouse from the drag origin; it is built from the whole entry
			// box.
			final DragImageHandler dragImageHandler = new DragImageHandler( _component, dge.getDragOrigin() );

			final DragSourceMotionListener dragSourceMotionListener = new DragSourceMotionListener() {
				@Override
				public void dragMouseMoved( final DragSourceDragEvent dsde )
				{
					dragImageHandler.moveDragImage( dsde );
				}
			};

			final DragSource dragSource = dge.getDragSource();
			// Added for each drag on the drag source and removed again in dragDropEnd, so motion
			// listeners do not pile up across drags.
			dragSource.addDragSourceMotionListener( dragSourceMotionListener );

			if ( OsUtil.isAnyMac() )
			{
				// On macOS the drag starts with a transparent 1×1 image and a fixed offset;
				// elsewhere it starts without an image. In both cases DragImageHandler moves its
				// own image.
				dge.startDrag( null, IconLibrary.transparent1x1.getImage(),
							   DragHandler.MAC_OS_DRAG_POINT_OFFSET,
							   new EntryTransferable( _entry ),
							   new EntryDragSourceListener( dragImageHandler, dragSource, dragSourceMotionListener ) );
			}
			else
			{
				dge.startDrag( null,
							   new EntryTransferable( _entry ),
							   new EntryDragSourceListener( dragImageHandler, dragSource, dragSourceMotionListener ) );
			}
		}
	}

	/**
	 * Carries the entry object itself in the single entry flavor; any other flavor yields null.
	 */
	private static class EntryTransferable implements Transferable
	{
		private final OrderModel.Entry _entry;

		EntryTransferable( final OrderModel.Entry entry )
		{
			_entry = entry;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors()
		{
			return new DataFlavor[] { ENTRY_DATA_FLAVOR };
		}

		@Override
		public boolean isDataFlavorSupported( final DataFlavor flavor )
		{
			return ENTRY_DATA_FLAVOR.equals( flavor );
		}

		@Override
		public Object getTransferData( final DataFlavor flavor ) throws UnsupportedFlavorException, IOException
		{
			if ( ENTRY_DATA_FLAVOR.equals( flavor ) )
			{
				return _entry;
			}
			return null;
		}
	}


	/**
	 * Moves the drag image while dragging and detaches the motion listener when the drag ends.
	 */
	private static class EntryDragSourceListener implements DragSourceListener
	{
		private final DragImageHandler _dragImageHandler;

		private final DragSource _dragSource;

		private final DragSourceMotionListener _dragSourceMotionListener;

		EntryDragSourceListener( final DragImageHandler dragImageHandler,
								 final DragSource dragSource,
								 final DragSourceMotionListener dragSourceMotionListener )
		{
			_dragImageHandler = dragImageHandler;
			_dragSource = dragSource;
			_dragSourceMotionListener = dragSourceMotionListener;
		}

		@Override
		public void dragEnter( final DragSourceDragEvent dsde )
		{
			_dragImageHandler.moveDragImage( dsde );
		}

		@Override
		public void dragOver( final DragSourceDragEvent dsde )
		{
			_dragImageHandler.moveDragImage( dsde );
		}

		@Override
		public void dropActionChanged( final DragSourceDragEvent dsde )
		{
		}

		@Override
		public void dragExit( final DragSourceEvent dse )
		{
		}

		@Override
		public void dragDropEnd( final DragSourceDropEvent dsde )
		{
			_dragSource.removeDragSourceMotionListener( _dragSourceMotionListener );
			_dragImageHandler.dragDropEnd( dsde );
		}
	}


	/**
	 * Drop target for one entry box; it accepts another entry of the same model and moves it
	 * relative to this entry.
	 */
	private static class EntryDropTargetListener implements DropTargetListener
	{
		private final OrderModel.Entry _entry;

		EntryDropTargetListener( final OrderModel.Entry entry )
		{
			_entry = entry;
		}

		@Override
		public void dragEnter( final DropTargetDragEvent dtde )
		{
		}

		@Override
		public void dragOver( final DropTargetDragEvent dtde )
		{
			if ( !dtde.isDataFlavorSupported( ENTRY_DATA_FLAVOR ) )
			{
				dtde.rejectDrag();
				return;
			}

			final OrderModel.Entry entry = getEntry( dtde.getTransferable() );
			// Rejects unreadable data, entries from another model and an entry dragged onto
			// itself.
			if ( entry == null || !_entry.getModel().equals( entry.getModel() ) || _entry.equals( entry ) )
			{
				dtde.rejectDrag();
			}
		}

		@Override
		public void dropActionChanged( final DropTargetDragEvent dtde )
		{
		}

		@Override
		public void dragExit( final DropTargetEvent dte )
		{
		}

		@Override
		public void drop( final DropTargetDropEvent dtde )
		{
			if ( !dtde.isDataFlavorSupported( ENTRY_DATA_FLAVOR ) )
			{
				dtde.rejectDrop();
				return;
			}

			final OrderModel.Entry entry = getEntry( dtde.getTransferable() );
			if ( entry != null )
			{
				// Moves the dragged entry relative to this one; the panel then changes only
				// through its model listener.
				_entry.getModel().move( entry, _entry );
				dtde.dropComplete( true );
			}
		}

		private static OrderModel.Entry getEntry( final Transferable transferable )
		{
			// Returns null when there is no transferable or when reading it fails; the failure is
			// logged.
			if ( transferable != null )
			{
				try
				{
					return (OrderModel.Entry) transferable.getTransferData( ENTRY_DATA_FLAVOR );
				}
				catch ( final UnsupportedFlavorException | IOException e )
				{
					Logging.logError( "Drop failed", e, OrderPanel.class );
					return null;
				}
			}
			return null;
		}
	}
}

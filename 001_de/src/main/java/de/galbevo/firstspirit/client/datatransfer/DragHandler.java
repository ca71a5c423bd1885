package de.galbevo.firstspirit.client.datatransfer;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.DragEventListener.NotifyType;
import de.galbevo.firstspirit.client.datatransfer.io.DragExporter;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider;
import de.galbevo.firstspirit.client.datatransfer.navigate.AutoscrollSupport;
import de.galbevo.firstspirit.client.datatransfer.navigate.DropTargetNavigator;

import jalnevia.EditorPane;

import java.awt.Component;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EventObject;
import java.util.Map;
import java.util.TooManyListenersException;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * base class for DragHandlers
 */
public abstract class DragHandler<T> implements DragSourceListener, DragSourceMotionListener, DragGestureListener
{	
	private static final Class<?> LOGGER = DragHandler.class;

	/**
	 * Offset of the drag image used when starting a drag on Mac OS.
	 */
	public static final Point MAC_OS_DRAG_POINT_OFFSET = new Point(5, 5);

	/**
	 * Each handler owns its own DragSource, and every gesture recognizer installed by the
	 * constructor reports to it.
	 */
	protected DragSource _dragSource;
	protected Component _component;
	protected DragImageHandler _dragImageHandler;
	protected int _actions;
	/**
	 * The action mask given at construction. It stays fixed while _actions is overwritten by each
	 * recognized gesture, and it is what gets published to TransferContext.
	 */
	private final int _dragSourceActions;
	/**
	 * One queue per NotifyType, created for every enum value in the constructor, so get(type) is
	 * never null. Concurrent queues allow listeners to be added while a notification loop is
	 * iterating.
	 */
	protected Map<NotifyType, Collection<DragEventListener>> _dragEventListener;

	private DragGestureRecognizer _defaultDragGestureRecognizer;

	public  DragHandler(final Component draggableComponent,
						final int actions)
	{
		_component = draggableComponent;
		_dragSource = new DragSource();
		_dragSourceActions = actions;
		_actions = actions;

		// Autoscroll is only installed for Swing components. A plain AWT component is dragged
		// without it.
		installAutoscrollSupport(draggableComponent);
		createDragGestureRecognizer(actions, draggableComponent);

		_dragEventListener = new EnumMap<>(NotifyType.class);
		for (final NotifyType eventType : NotifyType.values())
		{
			_dragEventListener.put(eventType, new ConcurrentLinkedQueue<DragEventListener>());
		}
	}

	private static void installAutoscrollSupport(final Component component)
	{
		if (component instanceof JComponent)
		{
			AutoscrollSupport.install((JComponent)component);
		}
	}

	/**
	 * Text components and editor panes switch to their own drag listeners only when the client
	 * property "DragRecognitionSupportEnabled" is Boolean true. In that case no default recognizer
	 * is stored and _defaultDragGestureRecognizer stays null.
	 */
	private void createDragGestureRecognizer(final int actions, final Component component)
	{
		if (component instanceof JTextComponent)
		{
			final Object clientProperty = ((JComponent)component).getClientProperty("DragRecognitionSupportEnabled");
			if (clientProperty != null && (Boolean)clientProperty)
			{
				TextComponentDragListener.install(_dragSource, (JTextComponent)component, actions, this);
				return;
			}
		}
		else if (component instanceof EditorPane)
		{
			final Object clientProperty = ((JComponent)component).getClientProperty("DragRecognitionSupportEnabled");
			if (clientProperty != null && (Boolean)clientProperty)
			{
				JalneViaPaneDragListener.install(_dragSource, (EditorPane)component, actions, this);
				return;
			}
		}
		else if (component instanceof JComboBox)
		{
			final Component editorComponent = ((JComboBox)component).getEditor().getEditorComponent();
			_defaultDragGestureRecognizer = _dragSource.createDefaultDragGestureRecognizer(editorComponent, actions, this);
			return;
		}

		_defaultDragGestureRecognizer = _dragSource.createDefaultDragGestureRecognizer(component, actions, this);
	}

	public DragGestureRecognizer getDefaultDragGestureRecognizer()
	{
		return _defaultDragGestureRecognizer;
	}

	/**
	 * Returns a transfer handler that controls the transfer of data from the
	 * drag source to the drop target.
	 * @param dge the drag gesture event that started the drag and drop operation
	 * @return transfer handler
	 */
	protected abstract FsTransferHandler<T> createTransferHandler(DragGestureEvent dge);

	/**
	 * Returns the transfer handler that will be used to transfer the dragged
	 * object to the drop target. Note: This method may be called from another
	 * thread than the AWT EventDispatching Thread!!
	 * @return transfer handler
	 */
	protected abstract FsTransferHandler<T> getTransferHandler();

	/**
	 * Disposes this object and all content.
	 */
	protected abstract void dispose();

	/**
	 * provides data which are transferred exactly at drop.
	 * The data will not be changed after the start of the drag process.
	 * @return this DragDropHandler's TransferDataProvider
	 */
	protected abstract TransferDataProvider<T> getTransferDataProvider();

	/**
	 * Delegates call to DropTargetNavigator.
	 */
	@Override
	public void dragEnter(final DragSourceDragEvent dsde)
	{
		DropTargetNavigator.getInstance().dragEnter( dsde );

		//to nofity the registered listener of the dragEnter event
		notifyDragListener(NotifyType.dragEnter, dsde, dsde);
	}

	/**
	 * Notifies the registered listeners of the dragOver event.
	 */
	@Override
	public void dragOver(final DragSourceDragEvent dsde)
	{
		//to nofity the registered listener of the dragOver event
		notifyDragListener(NotifyType.dragOver, dsde, dsde);
	}

	/**
	 * Changes of the drop action while dragging are deliberately not forwarded to listeners.
	 */
	@Override
	public void dropActionChanged(final DragSourceDragEvent dsde)
	{
		// ignored
	}

	@Override
	public void dragExit(final DragSourceEvent dse)
	{
		//to nofity the registered listener of the dragExit event
		notifyDragListener(NotifyType.dragExit, dse, dse);
		// Hides the drop target decorator once the cursor leaves a target. The location is only
		// used when showing, so any value works here.
		setExternalDecoratorVisible(false, dse.getLocation());
	}

	/**
	 * Finish the pending Drag and Drop operation.
	 * This method is called by the underlying mechanism
	 * when a drop event occurs.
	 * @param dsde the DragSourceDropEvent
	 */
	@Override
	public void dragDropEnd(final DragSourceDropEvent dsde)
	{
		// Stays null if looking up the transfer handler fails. The exporter then cannot be closed,
		// but the finally block still resets all shared drag state.
		FsTransferable<T> dndTransferable = null;
		try
		{
			final DragSourceContext dsc = dsde.getDragSourceContext();
			final DragSource dragSource = dsc.getDragSource();
			// Detaching here pairs with the add calls in dragGestureRecognized. Without it, every
			// later drag on the same DragSource would notify this handler again.
			dragSource.removeDragSourceListener(this);
			dragSource.removeDragSourceMotionListener(this);

			final FsTransferHandler<T> transferHandler = getTransferHandler();
			if (transferHandler != null)
			{
				dndTransferable = transferHandler.getTransferable();
			}
		}
		catch (final Exception e)
		{
			Logging.logDebug("\tDragHandler#dragDropEnd", e, LOGGER);
		}
		finally
		{
			// finish the drag image
			if (_dragImageHandler != null)
			{
				_dragImageHandler.dragDropEnd(dsde);
			}

			// clean up
			setExternalDecoratorVisible(false, dsde.getLocation());
			notifyDragListener(NotifyType.dragDropEnd, dsde, dsde);

			// Shared drag state is reset only after listeners have seen dragDropEnd, so they can
			// still read it during notification.
			DragInfo.clear();
			TransferContext.getInstance().setCurrentTransferable(null);
			TransferContext.getInstance().setDragSourceActions(DnDConstants.ACTION_NONE);

			if (dndTransferable != null)
			{
				final DragExporter dragExporter = dndTransferable.getDragExporter();
				if (dragExporter != null)
				{
					dragExporter.close();
				}
			}

			// reset caret properties
			DropHandler.clearCaretProperties(dsde.getDragSourceContext().getComponent());
		}
	}

	/**
	 * Move the drag image.
	 * This method is called by the underlying mechanism
	 * when a dragMouseMoved event occurs.
	 * @param dsde the DragSourceDragEvent
	 */
	@Override
	public void dragMouseMoved(final DragSourceDragEvent dsde)
	{
		// update drag image position
		if (_dragImageHandler != null)
		{
			_dragImageHandler.moveDragImage(dsde);
		}
	}


	/**
	 * Initiate a drag and drop operation.
	 * This method is called by the underlying mechanism
	 * when a dragGestureRecognized event occurs. It starts
	 * the actual dragging operation.
	 * @param dge the DragGestureEvent describing
	 *            the motion that has occurred
	 */
	@Override
	public void dragGestureRecognized(final DragGestureEvent dge)
	{
		FsTransferHandler<T> transferHandler = null;

		try
		{
			// Remember drag actions for later use
			// e.g. for drag image creation etc.
			_actions = dge.getDragAction();

			// Discard double-click mouse events
			final InputEvent triggerEvent = dge.getTriggerEvent();
			// A double click would otherwise start a drag. The action was already stored above,
			// but nothing else has been changed yet.
			if (triggerEvent instanceof MouseEvent && ((MouseEvent) triggerEvent).getClickCount() == 2)
			{
				return;
			}

			//to nofity the registered listener of the beforeDragStart event
			notifyDragListener(NotifyType.beforeDragStart, null, dge);

			TransferContext.getInstance().setAction(_actions);
			TransferContext.getInstance().setDragSourceActions(_dragSourceActions);

			// The image is shown before the transfer handler is checked. If that check returns
			// early, cleanup disposes the image again.
			_dragImageHandler = new DragImageHandler(getDragSourceComponent(dge), dge.getDragOrigin());
			DragInfo.setDragImageHandler(_dragImageHandler);

			// Listeners are registered before startDrag so that no drag event is missed. They are
			// removed again in dragDropEnd or cleanup.
			dge.getDragSource().addDragSourceMotionListener(this);
			dge.getDragSource().addDragSourceListener(this);

			// Get transfer handler for given drag event
			transferHandler = createTransferHandler(dge);
			if (transferHandler == null)
			{
				cleanup(dge);
				return;
			}

			// Get transferable from source holding desired transfer data
			final FsTransferable<T> transferable = transferHandler.getTransferable();

			if (transferable == null)
			{
				cleanup(dge);
				return;
			}

			if (Logging.isTraceEnabled(LOGGER))
			{
				Logging.logTrace("\tTransferHandler: " + transferHandler, LOGGER);
				Logging.logTrace("\tTransferable: " + transferable, LOGGER);
			}

			// remember the trigger event
			DragInfo.setTriggerInfo(dge.getTriggerEvent());

			TransferContext.getInstance().setCurrentTransferOrigin(dge.getComponent());

			//to nofity the registered listener of the dragStart event
			notifyDragListener(NotifyType.dragStart, null, dge);

			// start the drag operation
			if (OsUtil.isAnyMac())
			{
				DropHandler.storeCaretProperties(dge.getComponent());
				// On Mac the drag starts with a transparent 1x1 image and a 5,5 offset, so only
				// the drag image window is visible. Caret properties are stored here and cleared
				// in dragDropEnd.
				dge.startDrag(null, IconLibrary.transparent1x1.getImage(), MAC_OS_DRAG_POINT_OFFSET, transferable, this);
			}
			else
			{
				dge.startDrag(null, transferable, this);
			}

			// The transferable is published only after startDrag has returned without throwing.
			TransferContext.getInstance().setCurrentTransferable(transferable);
		}
		catch (final VetoableTransferException vte)
		{
			Logging.logDebug("DEBUG: Drag start aborted by veto. " + vte.getMessage(), LOGGER);
			cleanup(dge);
		}
		catch (final Exception e)
		{
			// stop everything
			cleanup(dge);
		}
	}

	/**
	 * Resets both the event's recognizer and the default one, so the next gesture can be
	 * recognized. It also disposes the image and clears all shared transfer state.
	 */
	private void cleanup(final DragGestureEvent dge)
	{
		// stop everything
		dge.getDragSource().removeDragSourceListener(this);
		dge.getDragSource().removeDragSourceMotionListener(this);
		dge.getSourceAsDragGestureRecognizer().resetRecognizer();
		// no default recognizer exists if a custom drag listener was installed
		final DragGestureRecognizer defaultRecognizer = getDefaultDragGestureRecognizer();
		if (defaultRecognizer != null)
		{
			defaultRecognizer.resetRecognizer();
		}

		if (_dragImageHandler != null)
		{
			_dragImageHandler.dispose();
		}
		DragInfo.clear();
		TransferContext.getInstance().setDragSourceActions(DnDConstants.ACTION_NONE);
		TransferContext.getInstance().setCurrentTransferable(null);
		TransferContext.getInstance().setCurrentTransferOrigin(null);
	}

	/**
	 * Returns the Component which is used as the drag source to create the drag image.
	 *
	 * @param dge event that triggered a drag gesture
	 * @return component which is used as drag source
	 */
	private Component getDragSourceComponent(final DragGestureEvent dge)
	{
		final Component dragComponent;
		final Component eventComponent = dge.getComponent();
		// Gestures coming from a combo box editor or an installed listener can report another
		// component. The drag image is always built from the handler's own component.
		if (eventComponent != _component)
		{
			// Drag start was recognized by another component.
			// Use the associated component instead to create
			// the drag image.
			dragComponent = _component;
		}
		else
		{
			dragComponent = eventComponent;
		}
		return dragComponent;
	}

	/**
	 * @return DnDConstants value for possible Transfer Actions
	 */
	public int getActions()
	{
		return  _actions;
	}

	public void setActions( final int actions )
	{
		_actions = actions;
	}

	/**
	 * Set visibility of the drop target decorator, if one is present.
	 * @param visible flag controlling visibility
	 * @param location location of topleft corner for the deocator
	 */
	private static void setExternalDecoratorVisible(final boolean visible, final Point location)
	{
		final DropTargetDecorator targetDecorator = DragInfo.getDropTargetDecorator();
		if( null != targetDecorator )
		{
			targetDecorator.setVisible(visible);
			if( visible && location != null)
			{
				targetDecorator.setLocation(location);
			}
		}
	}

	public void setDragEventListener(final DragEventListener dragEventListener, final Iterable<NotifyType> notifyTypes)
	{
		// _dragEventListener always holds one entry per NotifyType, so this branch depends only on
		// that enum having exactly one value. When it runs, it just logs a stack trace and still
		// adds the listener.
		if (_dragEventListener.size() == 1)
		{
			try
			{
				throw new TooManyListenersException("");
			}
			catch (final TooManyListenersException e)
			{
				Logging.logDebug("", e, LOGGER);
			}
		}

		// Adding the same listener twice for one type makes it get notified twice.
		for (final NotifyType type : notifyTypes)
		{
			_dragEventListener.get(type).add(dragEventListener);
		}
	}

	/**
	 * The shared NotifyType constant gets the event set before each listener call. Because the
	 * enum is global, its event field holds the most recent event from any handler.
	 */
	public void notifyDragListener(final NotifyType eventType, final DragSourceEvent dse, final EventObject event)
	{
		for (final DragEventListener listener : _dragEventListener.get(eventType))
		{
			eventType.setEvent(event);
			listener.dragNotify(dse, eventType);
		}
	}
}

/*
 * Starts a drag of a navigation card's configuration and, where the platform cannot show a drag
 * image itself, moves its own drag image along with the cursor. dragGestureRecognized builds the
 * transferable. On that fallback path it also creates a DragImageHandler and registers this object
 * as a motion listener. The drag-source callbacks then pass each move to that handler, and
 * dragDropEnd finishes it, clears it and unregisters. _dragImageHandler is the only state shared
 * across these calls, and it stays null on the native-image path.
 */
package de.galbevo.firstspirit.client.gui.navigation;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.DragHandler;
import de.galbevo.firstspirit.client.datatransfer.DragIcons;
import de.galbevo.firstspirit.client.datatransfer.DragImage;
import de.galbevo.firstspirit.client.datatransfer.DragImageHandler;

import java.awt.Image;
import java.awt.Point;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.dnd.InvalidDnDOperationException;

import javax.swing.Icon;

class NavigationCardContextDragHandler implements DragGestureListener, DragSourceListener, DragSourceMotionListener
{
	/**
	 * The class object serves as the logging key passed to Logging.logError.
	 */
	private static final Class<NavigationCardContextDragHandler> LOGGER = NavigationCardContextDragHandler.class;

	private final NavigationCardContext _context;
	private DragImageHandler _dragImageHandler;

	public NavigationCardContextDragHandler(final NavigationCardContext context)
	{
		_context = context;
	}

	@Override
	public void dragGestureRecognized(final DragGestureEvent e)
	{
		try
		{
			NavigationCardConfiguration configuration = _context.getConfiguration();
			final NavigationCardConfiguration dragConfiguration;

			if (configuration instanceof CombinedNavigationCardConfiguration)
			{
				final CombinedNavigationCardConfiguration combinedConfiguration = (CombinedNavigationCardConfiguration) configuration;
				// For a combined configuration the card is chosen by the point where the drag
				// began; a null result from either branch cancels the drag before anything is
				// started.
				dragConfiguration = combinedConfiguration.configurationForLocation(e.getDragOrigin());
			}
			else
			{
				dragConfiguration = configuration;
			}

			if (dragConfiguration == null)
			{
				return;
			}

			final NavigationCardConfigurationTransferable transferable = new NavigationCardConfigurationTransferable(dragConfiguration);
			final Icon dragIcon = dragConfiguration.getIcon(false);
			final Point imageOffset = new Point(15, 15);

			if (DragSource.isDragImageSupported())
			{
				final Image dragImage = ImageUtil.iconToImage(dragIcon);
				e.startDrag(null, dragImage, imageOffset, transferable, this);
			}
			else
			{
				final Point screen = e.getComponent().getLocationOnScreen();
				final DragIcons.DragIconSettings settings = new DragIcons.DragIconSettings(1f, 0.8f);
				final DragImage image = new DragImage(e.getComponent(), dragIcon, screen, settings);
				_dragImageHandler = new DragImageHandler(image, imageOffset);

				if (OsUtil.isAnyMac())
				{
					// On macOS a transparent 1x1 image is passed, so the system draws nothing
					// visible while the DragImageHandler's image follows the cursor.
					e.startDrag(null, IconLibrary.transparent1x1.getImage(), DragHandler.MAC_OS_DRAG_POINT_OFFSET, transferable, this);
				}
				else
				{
					e.startDrag(null, transferable, this);
				}

				// Registered only on this path, because motion events are needed only to move the
				// self-drawn image.
				e.getDragSource().addDragSourceMotionListener(this);
			}
		}
		catch (InvalidDnDOperationException ex)
		{
			Logging.logError("Invalid dnd operation", ex, LOGGER);
			// Disposes a handler created before startDrag failed, so none is left over from the
			// failed drag.
			if (_dragImageHandler != null)
			{
				_dragImageHandler.dispose();
				_dragImageHandler = null;
			}
		}
	}

	@Override
	public void dragEnter(DragSourceDragEvent dsde)
	{
		if (_dragImageHandler != null)
		{
			_dragImageHandler.moveDragImage(dsde);
		}
	}

	@Override
	public void dragOver(DragSourceDragEvent dsde)
	{
		if (_dragImageHandler != null)
		{
			_dragImageHandler.moveDragImage(dsde);
		}
	}

	@Override
	public void dropActionChanged(DragSourceDragEvent dsde)
	{
		if (_dragImageHandler != null)
		{
			_dragImageHandler.moveDragImage(dsde);
		}
	}

	@Override
	public void dragExit(DragSourceEvent dse)
	{
	}

	@Override
	public void dragDropEnd(DragSourceDropEvent dsde)
	{
		if (_dragImageHandler != null)
		{
			_dragImageHandler.dragDropEnd(dsde);
			// Cleared so that a later drag on the native-image path does not reuse the finished
			// handler.
			_dragImageHandler = null;
		}
		dsde.getDragSourceContext().getDragSource().removeDragSourceMotionListener(this);
	}

	@Override
	public void dragMouseMoved(DragSourceDragEvent dsde)
	{
		if (_dragImageHandler != null)
		{
			_dragImageHandler.moveDragImage(dsde);
		}
	}
}

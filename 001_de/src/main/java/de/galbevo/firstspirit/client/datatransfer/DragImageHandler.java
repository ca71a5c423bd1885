package de.galbevo.firstspirit.client.datatransfer;

import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.client.datatransfer.ui.DropZone;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.JGrid;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetTable;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;

import javax.swing.SwingUtilities;

/**
 * Shows and moves the drag image during a drag operation.
 */
public class DragImageHandler
{
	/**
	 * Current drag image.
	 */
	private DragImage _dragImage;
	/**
	 * Offset between the origin of the dragImage and the mouse cursor coordinates.
	 */
	private final Point _imageOffset;

	public DragImageHandler(final DragGestureEvent e)
	{
		this(e.getComponent(), e.getDragOrigin());
	}

	public DragImageHandler(final Component component, final Point eOrigin)
	{
		// Offset between the origin of the dragImage and the mouse cursor coordinates.
		final Point imageOffset;

		// get offset for drag image
		final Point location = new Point(eOrigin);

		// Translate relative mouse point to absolute screen coordinates
		SwingUtilities.convertPointToScreen(location, component);

		// Without a special component type the image's left edge lines up with the component's
		// left edge, and the vertical offset is computed below.
		final int width = 0;
		int add = 5;
		if (OsUtil.isMacOSX() && OsUtil.isJava7orNewer() && OsUtil.isMacGreaterThanOrEqual_10_8())
		{
			add = 28; // Mac OS X 10.8+ with Java 7+ needs a larger vertical offset
		}

		// The cursor's height inside the component plus a small gap. For example, a click 30 px
		// below the component top gives 35, or 58 on the Mac path.
		final int height = location.y - component.getLocationOnScreen().y + add;

		final Point point;
		if (component instanceof DropZone.DropZoneTable
				|| component instanceof JGrid
				|| component instanceof SnippetTable)
		{
			// For these tables and grids the image follows the horizontal click position, shifted
			// 20 px to the left.
			final int x = location.x - component.getLocationOnScreen().x - 20;
			point = new Point(x, height);
		}
		else
		{
			point = new Point(width, height);
		}

		// Stored relative to the drag origin, so getImageLocation adds it to a cursor position.
		imageOffset = new Point(point.x - eOrigin.x, point.y - eOrigin.y);

		_imageOffset = imageOffset;
		// The current pointer position, already in screen coordinates, is the starting point, as
		// for later moves.
		final Point result = MouseInfo.getPointerInfo().getLocation();

		// Create new drag image with respect to the current platform's
		// capabilities of translucent windows
		final DragImageProvider provider = new DragImageProvider(component, getImageLocation(result));
		_dragImage = provider.getImage();
	}

	public DragImageHandler(final DragImage dragImage, final Point imageOffset)
	{
		_imageOffset = imageOffset;
		_dragImage = dragImage;
	}

	/**
	 * Moves the drag image associated with this event to the current location of
	 * the motion event.
	 *
	 * @param dsde drag source context event
	 */
	public void moveDragImage(final DragSourceDragEvent dsde)
	{
		// move drag image
		if (_dragImage != null)
		{
			_dragImage.move(getImageLocation(dsde.getLocation()));
		}
	}

	/**
	 * Moves the drag image associated with this event to the given location.
	 *
	 * @param location location for moveing to, in screen coordinates
	 */
	public void moveDragImage(final Point location)
	{
		// move drag image
		if (_dragImage != null)
		{
			_dragImage.move(getImageLocation(location));
		}
	}

	/**
	 * Computes the position in absolute screen coordinates where the top
	 * left corner of the drag image has to be placed when
	 * the mouse cursor is located at the given <code>location</code>.
	 * The given point is modified and returned.
	 *
	 * @param location Current absolute mouse cursor position in screen coordinates
	 * @return Absolute screen coordinates for the top left corner of the
	 *         drag image
	 */
	final Point getImageLocation(final Point location)
	{
		(location).translate(_imageOffset.x, _imageOffset.y);
		return location;
	}

	/**
	 * Removes the drag image associated with this event from the screen.
	 *
	 * @param dsde drag source context event
	 */
	public void dragDropEnd(final DragSourceDropEvent dsde)
	{
		if (_dragImage != null)
		{
			// Remove drag image from screen
			if (dsde.getDropSuccess())
			{
				dispose();
			}
			else
			{
				_dragImage.returnToOrigin();
			}

			// Dereference the drag image
			_dragImage = null;
		}
	}

	public void dispose()
	{
		if (_dragImage != null)
		{
			_dragImage.dispose();
			_dragImage = null;
		}
	}
}

package de.galbevo.firstspirit.client.datatransfer;

import java.awt.Component;
import java.awt.Point;

/**
 * Creates a new instance of the drag image depending on the Drag Sources component type.
 */
public final class DragImageProvider
{
	/**
	 * Stays null when DragIcons has no icon for the component type, and then no drag image is
	 * shown.
	 */
	private DragImage _image;

	public DragImageProvider(final Component component, final Point initialScreenLoc)
	{
		// try to get an DragImageIcon for Component
		final DragIcons.DragIcon icon = DragIcons.newIcon(component.getClass(), component);

		if (icon != null)
		{
			_image = new DragImage(component, icon, initialScreenLoc, icon.getSettings());
		}
	}

	/**
	 * Returns the drag image, or <code>null</code> if no icon
	 * is available for the component.
	 *
	 * @return drag image or <code>null</code>
	 */
	public DragImage getImage()
	{
		return _image;
	}
}

package de.galbevo.firstspirit.ui.operations;

import java.util.EventObject;

/**
 * Adds additional Java-Client specific features to the display element configurator.
 */
public interface JavaClientDisplayElementConfigurator extends DisplayElementOperation.ClientSpecificConfigurator {

	/**
	 * Configures the event used to identify which element of the given preview is to be edited
	 * using this operation. The position of the event will be used to highlight the appropriate
	 * element within the returned image from {@link DisplayElementOperation#preview()}.
	 *
	 * @param event The mouse event identifying the element within the preview image that is being edited. The component
	 *              referenced by the event must match the width and height of the image returned by
	 *              {@link DisplayElementOperation#preview()}. The width and height is assumed to represent
	 *              Java units that equal one pixel on a standard resolution display. If the window containing
	 *              the component defines a {@link java.awt.GraphicsConfiguration} then
	 *              {@link java.awt.GraphicsConfiguration#getNormalizingTransform()} is used to obtain the scaling
	 *              that will be applied to the preview image.
	 */
	void configureFrom(final EventObject event);

	/**
	 * Configures the display element operation to render the preview image with the addition of UI
	 * that indicates to the user that the element is editable.
	 */
	void setDisplayEditable();
}

package de.galbevo.firstspirit.client.gui.applications;

import java.awt.Component;

import javax.swing.Icon;

/**
 * The Interface OpenOffice represents the OpenOffice implementation in FirstSpirit.
 * 
 * The Java-Implementation supports everything your OpenOffice installation supports.
 * 
 */
@Deprecated
public interface OpenOffice extends OfficeApp {

	/**
	 * Opens a modifiable document.
	 * 
	 * @param document
	 *            the file already on the clients disk
	 */
	@Override
	void open(FileAccessor document);

	/**
	 * Shuts down the application for garbage collection.
	 */
	@Override
	void shutDown();

	/**
	 * Returns the component of the application.
	 * 
	 * @return The Java-Component
	 */
	@Override
	Component getComponent();

	/**
	 * Returns an Icon meaningful for the application or the file extension of the content type.
	 * 
	 * @return the Icon representing the application
	 */
	@Override
	Icon getIcon();

}

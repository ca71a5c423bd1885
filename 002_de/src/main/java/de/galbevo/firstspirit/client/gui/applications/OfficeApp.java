package de.galbevo.firstspirit.client.gui.applications;

import java.awt.Component;

import javax.swing.Icon;

/**
 * Interface for an embeddable application providing options to add an external modifiable document. This
 * interface acts as headless representation of an external application to guarantee a lifecycle comparable to normal
 * forms.
 * 
 */
@Deprecated
public interface OfficeApp {

    /**
     * Opens a modifiable document given by an accessor implementation.
     * 
     * @param document
     *            modifiable file instance
     */
    void open(FileAccessor document);

    /**
     * Closes the application without going through all confirmations neccessary when using the application normally.
     */
    void shutDown();

    /**
     * Returns the component that displays the document opened by the application.
     * 
     * @return the component that displays the document.
     */
    Component getComponent();

    /**
     * Returns an Icon meaningful for the application or the file extension of the content type.
     * May by null.
     * 
     * @return the Icon representing the application or null
     */
    Icon getIcon();
}

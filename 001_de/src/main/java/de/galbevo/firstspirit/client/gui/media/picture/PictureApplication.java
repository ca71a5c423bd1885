package de.galbevo.firstspirit.client.gui.media.picture;

import de.galbevo.firstspirit.aspects.Aspectable;

import javax.swing.JComponent;

/**
 * Interface for picture applications.
 */
interface PictureApplication extends Aspectable {

    /**
     * Loads a file into the application.
     *
     * @param accessor The accessor.
     */
    void load(PictureAccessor accessor);

    /**
     * Returns the component this application represents.
     *
     * @return The component this application represents.
     */
    JComponent getComponent();

    /**
     * Cleanup all references to avoid memory leaks.
     */
    void tearDown();
}

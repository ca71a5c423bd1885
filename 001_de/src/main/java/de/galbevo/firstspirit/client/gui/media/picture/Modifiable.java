package de.galbevo.firstspirit.client.gui.media.picture;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Interface for picture applications that are modifiable.
 */
public interface Modifiable {
    /**
     * Key for looking this aspect up with getAspect.
     */
    AspectType<Modifiable> TYPE = new AspectType<Modifiable>() {
    };

    /**
     * Returns true if the media has been modified.
     *
     * @return True if the media has been modified.
     */
    boolean isModified();

    /**
     * Stores all changes.
     */
    void store();

    /**
     * Drops all changes.
     */
    void drop();
}

package de.galbevo.firstspirit.client.gui.media.picture;

import de.galbevo.common.lang.TypeToken;

/**
 * A application type for picture applications.
 */
abstract class PictureApplicationType<T extends PictureApplication> extends TypeToken<T> {

    /**
     * Passes null to TypeToken.
     */
    PictureApplicationType() {
        super();
    }

    /**
     * Returns true if the application type has support for the accessor.
     *
     * @param accessor The accessor.
     * @return True if the application type has support for the accessor.
     */
    public boolean checkSupport(PictureAccessor accessor) {
        // By default every accessor is accepted; subclasses may narrow this.
        return true;
    }

    /**
     * Creates a new application.
     *
     * @param descriptor The descriptor.
     * @return A new application.
     */
    public abstract T create(PictureAccessor descriptor);
}

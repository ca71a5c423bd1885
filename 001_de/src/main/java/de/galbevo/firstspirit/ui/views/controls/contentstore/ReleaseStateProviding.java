package de.galbevo.firstspirit.ui.views.controls.contentstore;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * This interface declares a method to obtain the current release state.
 */
public interface ReleaseStateProviding {
    /**
     * The {@link AspectType} of this aspect.
     */
    AspectType<ReleaseStateProviding> TYPE = new AspectType<ReleaseStateProviding>() {};

    /**
     * Gets the current release state.
     *
     * @return true if the corresponding connection is a release one, otherwise false
     */
    boolean isRelease();
}

/*
 * Keeps an aspect map for each application, which subclass constructors fill through addAspect and
 * callers query through getAspect.
 */
package de.galbevo.firstspirit.client.gui.media.picture;

import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Abstract base class for picture applications.
 */
abstract class AbstractPictureApplication implements PictureApplication {

    private final AspectMap _aspects = new AspectMap();

    @Override
    public <A> A getAspect(final AspectType<A> aspect) {
        return _aspects.get(aspect);
    }

    <A> void addAspect(final AspectType<A> type, final A aspect) {
        _aspects.put(type, aspect);
    }
}

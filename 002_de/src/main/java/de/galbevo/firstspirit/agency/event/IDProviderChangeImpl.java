/*
 * Pairs an event's info with a function that resolves the changed element, so the element is
 * looked up only when getElement is called.
 */
package de.galbevo.firstspirit.agency.event;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.event.EventInfo;
import de.galbevo.firstspirit.event.IDProviderChange;

import java.util.function.Function;

/**
 * Default implementation of {@link IDProviderChange}.
 */
public class IDProviderChangeImpl implements IDProviderChange {

    private final EventInfo _eventInfo;

    private final Function<EventInfo, IDProvider> _elementProvider;

    public IDProviderChangeImpl(final EventInfo eventInfo, final Function<EventInfo, IDProvider> elementProvider) {
        _eventInfo = eventInfo;
        _elementProvider = elementProvider;
    }

    @Override
    public EventInfo getEventInfo() {
        return _eventInfo;
    }

    @Override
    public IDProvider getElement() {
        // The function is applied anew on every call and nothing is cached, so each call repeats
        // the lookup and passes on any exception it throws.
        return _elementProvider.apply(_eventInfo);
    }

    @Override
    public String toString() {
        return "IDProviderChange" + _eventInfo;
    }

}

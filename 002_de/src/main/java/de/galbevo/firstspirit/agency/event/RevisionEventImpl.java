/*
 * Represents one revision's event. The revision and the user service are resolved on demand
 * through suppliers keyed by revision id. Changes are appended through add and exposed as a
 * read-only view. The event also serves as the function that turns an event info into its store
 * element: it uses the release or current store as the info requires, and for deletions it uses
 * the previous revision.
 */
package de.galbevo.firstspirit.agency.event;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.event.EventInfo;
import de.galbevo.firstspirit.event.IDProviderChange;
import de.galbevo.firstspirit.event.RevisionEvent;
import de.galbevo.storage.Revision;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Default implementation of a {@link RevisionEvent}.
 */
public class RevisionEventImpl implements RevisionEvent, Function<EventInfo, IDProvider> {

    private final long _revisionId;

    private final Function<Long, Revision> _revisionSupplier;

    private final Function<Long, UserService> _userServiceSupplier;

    private final List<IDProviderChange> _changes;

    public RevisionEventImpl(final long revisionId, final Function<Long, Revision> revisionSupplier, final Function<Long, UserService> userServiceSupplier) {
        _revisionId = revisionId;
        _revisionSupplier = revisionSupplier;
        _userServiceSupplier = userServiceSupplier;
        _changes = new ArrayList<>();
    }

    @Override
    public Revision getRevision() {
        return _revisionSupplier.apply(_revisionId);
    }

    @Override
    public UserService getUserService() {
        return _userServiceSupplier.apply(_revisionId);
    }

    @Override
    public Collection<? extends IDProviderChange> getChanges() {
        // The view is live, so changes added later show up in it.
        return Collections.unmodifiableList(_changes);
    }

    @Override
    public IDProvider apply(final EventInfo eventInfo) {
        // The release store is chosen whenever isRelease holds for the info.
        @SuppressWarnings("deprecation")
        final Store store = userService(eventInfo).getStore(eventInfo.getStoreType(), RevisionEventImpl.isRelease(eventInfo));
        final IDProvider idProvider = store.getStoreElement(eventInfo.getNodeId());
        if (idProvider == null) {
            throw new IllegalStateException("Store element not found: " + eventInfo);
        }

        return idProvider;
    }

    public void add(final IDProviderChange change) {
        _changes.add(change);
    }

    @Override
    public String toString() {
        return "RevisionEvent(revisionId=" + _revisionId + ", changes=" + _changes + ')';
    }

    void add(final Collection<IDProviderChange> changes) {
        _changes.addAll(changes);
    }

    private UserService userService(final EventInfo eventInfo) {
        if (eventInfo.getEventType() == de.galbevo.firstspirit.event.EventInfo.EventType.ELEMENT_DELETED ||
                eventInfo.getEventType() == de.galbevo.firstspirit.event.EventInfo.EventType.ENTITY_DELETED) {
            // A deleted element no longer exists in its own revision, so it is looked up one
            // revision earlier: for a deletion in revision 57, the user service comes from
            // revision 56.
            return _userServiceSupplier.apply(_revisionId - 1);
        }

        return _userServiceSupplier.apply(_revisionId);
    }

    /**
     * The cast requires a RevisionEventImpl. The copy shares the revision id and both suppliers
     * but has its own change list, filled with the given changes.
     */
    static RevisionEvent clone(final RevisionEvent event, final Collection<IDProviderChange> changes) {
        final RevisionEventImpl revisionEvent = (RevisionEventImpl) event;
        RevisionEventImpl newEvent = new RevisionEventImpl(revisionEvent._revisionId, revisionEvent._revisionSupplier, revisionEvent._userServiceSupplier);
        newEvent.add(changes);
        return newEvent;
    }

    /**
     * True for an element or entity release event type, or when the info itself is flagged as a
     * release.
     */
    static boolean isRelease(final EventInfo eventInfo) {
        return eventInfo.getEventType() == de.galbevo.firstspirit.event.EventInfo.EventType.ELEMENT_RELEASED ||
                eventInfo.getEventType() == de.galbevo.firstspirit.event.EventInfo.EventType.ENTITY_RELEASED ||
                eventInfo.isRelease();
    }

}

package de.galbevo.firstspirit.server.event;

import de.galbevo.firstspirit.access.store.Store;

import java.util.EnumSet;

/**
 * This filter selects store events relating to a specific project or store type, and/or a specific operation.
 */
public class StoreEventFilter implements EventFilter<StoreEvent> {
    /**
     * Changing this value breaks deserialization of filters serialized with the current fields.
     */
    private static final long serialVersionUID = 2L;

    private final long _projectId;
    private final EnumSet<StoreEvent.Operation> _operations;
    private final Store.Type _storeType;

    /**
     * Creates a filter for selecting store events for the check-out and release stores of the specified project.
     *
     * @param projectId the project to select events for
     * @see #StoreEventFilter(long, de.galbevo.firstspirit.access.store.Store.Type)
     */
    public StoreEventFilter(long projectId) {
        // Null store type and null operations both mean "match any" in acceptEvent.
        this(projectId, (Store.Type) null, (EnumSet<StoreEvent.Operation>) null);
    }

    /**
     * Creates a filter for selecting store events arriving on the specified store and project.
     *
     * @param projectId the project to select events for
     * @param storeType the store type to select events for
     */
    public StoreEventFilter(long projectId, Store.Type storeType) {
        this(projectId, storeType, (EnumSet<StoreEvent.Operation>) null);
    }

    /**
     * Creates a filter for selecting checkout or release store events from the specified projectId and operations.
     * <p>
     * This constructor is equivalent to calling:
     * <p>
     * <code>new StoreEventFilter(projectId, null, operation);</code>
     *
     * @param projectId the project to select events for
     * @param operation the operations to select
     */
    public StoreEventFilter(long projectId, StoreEvent.Operation operation) {
        // A null operation here is passed on and becomes a null operation set, which accepts every
        // operation.
        this(projectId, null, operation);
    }

    /**
     * Creates a filter for selecting checkout or release store events from the specified projectId and operations.
     *
     * @param projectId the project to select events for
     * @param storeType the store type to select events for
     * @param operation the operations to select
     */
    public StoreEventFilter(long projectId, Store.Type storeType, StoreEvent.Operation operation) {
        // EnumSet.of rejects null, so a null operation is mapped to a null set meaning "any
        // operation".
        this(projectId, storeType, (operation != null ? EnumSet.of(operation) : null));
    }

    /**
     * Creates a filter for selecting store events on the specified store, project and operations.
     *
     * @param projectId  the project to select events for
     * @param storeType  the store type to select events for
     * @param operations the operations to select
     */
    public StoreEventFilter(long projectId, Store.Type storeType, EnumSet<StoreEvent.Operation> operations) {
        _storeType = storeType;
        _projectId = projectId;
        // The given set is stored as passed, so later changes to it by the caller alter which
        // events this filter accepts.
        _operations = operations;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Event.EventType getType() {
        return Event.EventType.STORE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean acceptEvent(StoreEvent event) {
        // The project id must always match exactly; store type and operation only narrow the match
        // when set. The release flag is never checked, so check-out and release events both pass.
        return _projectId == event.getProjectId() &&
            (_storeType == null || _storeType == event.getStoreType()) &&
            (_operations == null || _operations.contains(event.getOperation()));
    }
}

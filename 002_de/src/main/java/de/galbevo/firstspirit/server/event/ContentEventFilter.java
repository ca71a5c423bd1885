package de.galbevo.firstspirit.server.event;

import java.io.Serializable;

public class ContentEventFilter implements EventFilter<ContentEvent>, Serializable {
    private static final long serialVersionUID = 0L;
    /**
     * -1 marks "match anything" for the project and schema ids, so a real id of -1 can never be
     * filtered for.
     */
    private static final int ANY_ID = -1;
    /**
     * One shared instance suffices because the filter is immutable; a null operation means every
     * operation matches.
     */
    private static final ContentEventFilter ANY_CONTENT_EVENT = new ContentEventFilter(ANY_ID, ANY_ID,
        null);
    private final long _projectId;
    private final long _schemaId;
    private final ContentEvent.Operation _operation;

    /**
     * Private so that filters can only be made through the factories, which fix which combinations
     * exist.
     */
    private ContentEventFilter(long projectId, long schemaId, ContentEvent.Operation operation) {
        _projectId = projectId;
        _schemaId = schemaId;
        _operation = operation;
    }

    /**
     * Filter to accept any of the available events.
     * 
     * @return an event filter that accepts any event
     */
    public static ContentEventFilter onAny() {
        return ANY_CONTENT_EVENT;
    }

    /**
     * Accepts server events related to commit operations on any one model of
     * the specified project
     * 
     * @return an event filter for creating/modifying/deleting elements on the
     *         server
     */
    public static ContentEventFilter onProjectCommit(long projectId) {
        // The schema stays open, so commits on every model of the project pass.
        return new ContentEventFilter(projectId, ANY_ID, ContentEvent.Operation.COMMIT);
    }

    /**
     * Filter only refresh events of the specified project
     * 
     * @param projectId a project id
     * @return an event filter for any refresh operation on the server
     */
    public static ContentEventFilter onProjectRefresh(long projectId) {
        return new ContentEventFilter(projectId, ANY_ID, ContentEvent.Operation.REFRESH);
    }

    @Override
    public Event.EventType getType() {
        return Event.EventType.CONTENT;
    }

    @Override
    public boolean acceptEvent(ContentEvent event) {
        // Each criterion is either a wildcard or an exact match, and all three must hold.
        return ((_projectId == ANY_ID || event.getProjectId() == _projectId)
            && (_schemaId == ANY_ID || event.getSchemaId() == _schemaId)
            && (_operation == null || event.getOperation() == _operation));
    }
}

/*
 * Carries the data of a CONTENT event: project, user, schema, the revision's id and creation time,
 * and the created, changed and deleted identifiers. Instances come only from the two static
 * factories. Each factory calls the private constructor and then sets the operation afterwards,
 * and for commits also the incoming references. The getters just return these stored values.
 */
package de.galbevo.firstspirit.server.event;

import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.or.EntityInfo;
import de.galbevo.or.schema.Identifier;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * The suppression covers the Iterable and Map fields, whose declared types are not Serializable;
 * onCommit asserts at runtime that the three id collections are.
 */
@findbugs.SuppressWarnings("SE_BAD_FIELD")
public class ContentEventImpl extends EventImpl implements ContentEvent {
    private static final long serialVersionUID = 4L;
    private final long _schemaId, _revId;
    private final Iterable<Identifier> _created, _changed, _deleted;
    private final long _userId, _projectId;
    private final boolean _release;
    private final long _revisionCreationTime;
    /**
     * Not final because the factories assign it after the constructor has returned.
     */
    private Operation _operation;
    /**
     * Set only by onCommit, so it stays null for events built by onRefresh.
     */
    private Map<EntityInfo, ReferenceInfos> _incomingReferences;

    private ContentEventImpl(long project, long userId, long schemaId,
                             Revision revision,
                             Iterable<Identifier> created,
                             Iterable<Identifier> changed,
                             Iterable<Identifier> deleted,
                             boolean release) {
        super(EventType.CONTENT);
        _projectId = project;
        _userId = userId;
        _schemaId = schemaId;
        // Only the id and creation time are copied out of the revision, so the event does not keep
        // the Revision itself; a null revision throws NullPointerException here.
        _revId = revision.getId();
        _revisionCreationTime = revision.getCreationTime();
        _created = created;
        _changed = changed;
        _deleted = deleted;
        _release = release;
    }

    /**
     * Creates a ContentEvent that represents a refresh operation
     * 
     * @return a new content event instance
     */
    public static ContentEvent onRefresh(long project, long userId, long schemaId,
                                         Revision revision, boolean release) {
        // A refresh carries no element changes, so getCreated, getChanged and getDeleted all
        // return empty iterables for it.
        final ContentEventImpl event =
            new ContentEventImpl(project, userId, schemaId, revision,
                Collections.<Identifier> emptyList(),
                Collections.<Identifier> emptyList(),
                Collections.<Identifier> emptyList(), release);
        event._operation = Operation.REFRESH;
        return event;
    }

    /**
     * Creates a ContentEvent which represents a user commit operation
     * 
     * @return a new content event instance
     */
    public static ContentEvent onCommit(long project, long userId, long schemaId,
                                        Revision revision,
                                        Iterable<Identifier> created,
                                        Iterable<Identifier> changed,
                                        Iterable<Identifier> deleted,
                                        boolean release,
                                        Map<EntityInfo, ReferenceInfos> incomingReferences) {
        // These checks run only when assertions are enabled with -ea; otherwise any collection is
        // accepted unchecked.
        assert created instanceof Serializable : "created element ids not serializable";
        assert changed instanceof Serializable : "changed element ids not serializable";
        assert deleted instanceof Serializable : "deleted element ids not serializable";
        final ContentEventImpl event =
            new ContentEventImpl(project, userId, schemaId, revision, created, changed,
                deleted, release);
        event._operation = Operation.COMMIT;
        // The map is stored as passed, so later changes by the caller are visible through
        // getIncomingReferences.
        event._incomingReferences = incomingReferences;
        return event;
    }

    @Override
    public Operation getOperation() {
        // Throws NullPointerException if the operation was never assigned; both factories assign
        // it before returning the event.
        return Objects.requireNonNull(_operation);
    }

    @Override
    public long getSchemaId() {
        return _schemaId;
    }

    @Override
    public long getProjectId() {
        return _projectId;
    }

    @Override
    public long getUserId() {
        return _userId;
    }

    @Override
    public long getRevisionId() {
        return _revId;
    }

    @Override
    public long getRevisionCreationTime() {
        return _revisionCreationTime;
    }

    @Override
    public Iterable<Identifier> getCreated() {
        return _created;
    }

    @Override
    public Iterable<Identifier> getChanged() {
        return _changed;
    }

    @Override
    public Iterable<Identifier> getDeleted() {
        return _deleted;
    }

    @Override
    public boolean isRelease() {
        return _release;
    }

    @Override
    public Map<EntityInfo, ReferenceInfos> getIncomingReferences() {
        // Returns null for events built by onRefresh.
        return _incomingReferences;
    }

}

package de.galbevo.firstspirit.server.event;

import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.or.EntityInfo;
import de.galbevo.or.schema.Identifier;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Implementation class for {@link ContentEvent}
 */
@findbugs.SuppressWarnings("SE_BAD_FIELD")
public class ContentEventImpl extends EventImpl implements ContentEvent
{

  private static final long serialVersionUID = 5L;

  /**
   * Id collections are stored as given, not copied; later changes by the caller show through the
   * getters.
   */
  private final Iterable<Identifier> _created;

  private final Iterable<Identifier> _changed;

  private final Iterable<Identifier> _deleted;

  private final Iterable<Identifier> _released;

  private final long _schemaId;
  private final long _projectId;
  private final long _revId;
  private final long _userId;
  private final boolean _release;
  private final long _revisionCreationTime;
  /**
   * Set only by the factory methods right after construction, so it is non-null for every instance
   * they return.
   */
  private Operation _operation;
  /**
   * Only a commit event gets this map; a refresh event leaves it null.
   */
  private Map<EntityInfo, ReferenceInfos> _incomingReferences;

  private ContentEventImpl(final long project,
                           final long userId,
                           final long schemaId,
                           final Revision revision,
                           final Iterable<Identifier> created,
                           final Iterable<Identifier> changed,
                           final Iterable<Identifier> deleted,
                           final Iterable<Identifier> released,
                           final boolean isRelease)
  {
    super(EventType.CONTENT);
    _projectId = project;
    _userId = userId;
    _schemaId = schemaId;
    // Only the revision's id and creation time are kept, so the event does not hold the Revision
    // itself.
    _revId = revision.getId();
    _revisionCreationTime = revision.getCreationTime();
    _created = created;
    _changed = changed;
    _deleted = deleted;
    _released = released;
    _release = isRelease;
  }

  /**
   * Factory method for events that have been triggered by a refresh of data.
   *
   * @param project The id of the project
   * @param revision The revision of the event
   * @param isRelease Indicates whether the event concerns the release state.
   * @return The event instance
   */
  public static ContentEvent onRefresh(final long project,
                                       final long userId,
                                       final long schemaId,
                                       final Revision revision,
                                       final boolean isRelease)
  {
    // A refresh carries no element ids, so all four lists are empty, never null.
    final ContentEventImpl event =
        new ContentEventImpl(project, userId, schemaId, revision, Collections.<Identifier>emptyList(), Collections.<Identifier>emptyList(),
                             Collections.<Identifier>emptyList(), Collections.<Identifier>emptyList(), isRelease);
    event._operation = Operation.REFRESH;
    return event;
  }

  /**
   * Factory method for events that have been triggered by a commit.
   *
   * @param project The id of the project
   * @param created The id list of created schema elements
   * @param changed The id list of changed schema elements
   * @param deleted The id list of deleted schema elements
   * @param released The id list of released schema elements
   * @return The event instance
   */
  public static ContentEvent onCommit(final long project,
                                      final long userId,
                                      final long schemaId,
                                      final Revision revision,
                                      final Iterable<Identifier> created,
                                      final Iterable<Identifier> changed,
                                      final Iterable<Identifier> deleted,
                                      final Iterable<Identifier> released,
                                      final boolean isRelease,
                                      final Map<EntityInfo, ReferenceInfos> incomingReferences)
  {
    // The event is serializable and keeps these collections as they are, so each one must be
    // serializable itself; these checks run only when assertions are enabled.
    assert created instanceof Serializable : "created element ids not serializable";
    assert changed instanceof Serializable : "changed element ids not serializable";
    assert deleted instanceof Serializable : "deleted element ids not serializable";
    assert released instanceof Serializable : "released element ids not serializable";


    final ContentEventImpl event = new ContentEventImpl(project, userId, schemaId, revision, created, changed, deleted, released, isRelease);
    event._operation = Operation.COMMIT;
    // Passed on unchecked and may be null; getIncomingReferences returns whatever was given here.
    event._incomingReferences = incomingReferences;
    return event;
  }

  @Override
  public Operation getOperation()
  {
    // Fails fast if an instance ever lacks an operation instead of returning null to listeners.
    return Objects.requireNonNull(_operation);
  }

  @Override
  public long getSchemaId()
  {
    return _schemaId;
  }

  @Override
  public long getProjectId()
  {
    return _projectId;
  }

  public long getUserId()
  {
    return _userId;
  }

  @Override
  public long getRevisionId()
  {
    return _revId;
  }

  @Override
  public long getRevisionCreationTime()
  {
    return _revisionCreationTime;
  }

  @Override
  public Iterable<Identifier> getCreated()
  {
    return _created;
  }

  @Override
  public Iterable<Identifier> getChanged()
  {
    return _changed;
  }

  @Override
  public Iterable<Identifier> getDeleted()
  {
    return _deleted;
  }

  public Iterable<Identifier> getReleased()
  {
    return _released;
  }

  @Override
  public boolean isRelease()
  {
    return _release;
  }

  /**
   * Null for refresh events and for commits posted without reference data.
   */
  public Map<EntityInfo, ReferenceInfos> getIncomingReferences()
  {
    return _incomingReferences;
  }
}

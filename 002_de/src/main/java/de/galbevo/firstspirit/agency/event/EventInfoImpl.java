/*
 * Serializable snapshot of one repository change. It is built either from a StoreEvent about an
 * element in a store or from a ContentEvent about entities of a schema. The element constructor
 * fills the node, uid and parent fields, sets the schema id to -1 and leaves the entity set empty.
 * The content constructor treats the schema as the node in the template store and wraps each
 * identifier in an EntityInfoImpl that shares the same GidProvider. addEntities merges events by
 * pooling their entity sets, and the gid is looked up on demand and forced before serialization
 * because the provider is transient.
 */
package de.galbevo.firstspirit.agency.event;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.event.EntityInfo;
import de.galbevo.firstspirit.event.EventInfo;
import de.galbevo.firstspirit.server.event.ContentEvent;
import de.galbevo.firstspirit.server.event.StoreEvent;
import de.galbevo.or.schema.Identifier;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

@SuppressWarnings("squid:S2160")
public class EventInfoImpl implements EventInfo {

  private static final long serialVersionUID = 1L;

  private final boolean _release;
  private final long _revisionId;
  private final EventType _eventType;
  private final Store.Type _storeType;
  private final long _nodeId;
  private final String _uid;
  private final String _nodeTag;
  private final long _oldParentId;
  private final long _parentId;
  private final long _schemaId;
  private final Set<EntityInfo> _entites;
  private final transient GidProvider _gidProvider;
  private UUID _gid;

  public EventInfoImpl(final StoreEvent storeEvent, final GidProvider gidProvider) {
    _revisionId = storeEvent.getRevisionId();
    _release = storeEvent.isRelease();
    _eventType = getType(storeEvent);
    _gidProvider = gidProvider;
    _storeType = storeEvent.getStoreType();
    _nodeId = storeEvent.getId();
    _uid = storeEvent.getUid();
    _nodeTag = storeEvent.getElementType();
    _oldParentId = storeEvent.getOldParentId();
    _parentId = storeEvent.getParentId();
    // -1 marks an element event that has no schema.
    _schemaId = -1;
    _entites = new HashSet<>();
  }


  public EventInfoImpl(final ContentEvent contentEvent, final EventType eventType, final GidProvider gidProvider, final Iterable<Identifier> entites) {
    _release = contentEvent.isRelease();
    _revisionId = contentEvent.getRevisionId();
    _eventType = eventType;
    _gidProvider = gidProvider;
    _storeType = Store.Type.TEMPLATESTORE;
    // The schema id doubles as node id; the uid is null and both parent ids are -1.
    _nodeId = contentEvent.getSchemaId();
    _uid = null;
    _nodeTag = "SCHEMA";
    _oldParentId = -1;
    _parentId = -1;
    _schemaId = contentEvent.getSchemaId();
    _entites = new HashSet<>();
    // Identifiers that are equal collapse into one entry, since EntityInfoImpl equality rests on
    // the identifier alone.
    for (final Identifier identifier : entites) {
      _entites.add(new EntityInfoImpl(_gidProvider, _schemaId, identifier));
    }
  }

  @Override
  public boolean isRelease() {
    return _release;
  }

  @Override
  public long getRevisionId() {
    return _revisionId;
  }

  @Override
  public long getNodeId() {
    return _nodeId;
  }

  @Override
  public EventType getEventType() {
    return _eventType;
  }

  @Override
  public Store.Type getStoreType() {
    return _storeType;
  }

  @Override
  public String getNodeTag() {
    return _nodeTag;
  }

  @Override
  public String getUid() {
    return _uid;
  }

  @Override
  public long getParentId() {
    return _parentId;
  }

  @Override
  public long getOldParentId() {
    return _oldParentId;
  }

  @Override
  public long getSchemaId() {
    return _schemaId;
  }

  @Override
  public Collection<EntityInfo> getEntities() {
    // Read-only view that still reflects entities added later through addEntities.
    return Collections.unmodifiableSet(_entites);
  }

  @Override
  public boolean isEntity() {
    return _eventType.isEntity();
  }

  @Override
  public String getName() {
    // Yields "EventInfo" followed by the braced text of toString.
    return EventInfo.class.getSimpleName() + this.toString();
  }

  @Override
  public UUID getGid() {
    // Cached after the first non-null answer; a null answer leaves the field empty, so the next
    // call asks again.
    if (_gid == null) {
      if (_gidProvider != null) {
        _gid = _gidProvider.getCreateGid(_storeType, _nodeId, _uid);
      } else {
        throw new IllegalStateException("GidProvider not initialized!");
      }
    }
    return _gid;
  }

  @Override
  public String toString() {
    return "{" +
      "revisionId=" + _revisionId +
      ", release=" + _release +
      ", eventType=" + _eventType +
      ", elementInfo=" + getElementInfo() +
      ", entityInfo=" + getEntityInfo() +
      '}';
  }

  void addEntities(final EventInfo info) {
    // Set semantics drop entities whose identifier is already present.
    _entites.addAll(info.getEntities());
  }

  private void writeObject(final ObjectOutputStream out) throws IOException {
    // Resolves the gid so it is written with the other fields.
    getGid();
    out.defaultWriteObject();
  }


  private String getElementInfo() {
    // Entity events print an empty element part; element events print an empty entity part.
    if (_eventType.isEntity()) {
      return "[]";
    }
    return new StringBuilder("[")
      .append("storeType=").append(_storeType)
      .append(", nodeId='").append(_nodeId).append('\'')
      .append(", uid='").append(_uid).append('\'')
      .append(", gid='").append(getGid()).append('\'')
      .append(", nodeTag='").append(_nodeTag).append('\'')
      .append(", oldParentId=").append(_oldParentId)
      .append(", parentId=").append(_parentId)
      .append(']')
      .toString();
  }

  private String getEntityInfo() {
    if (_eventType.isElement()) {
      return "[]";
    }
    return "[" +
      "schemaId=" + _schemaId +
      ", entites=" + toString(_entites) +
      ']';
  }

  private static String toString(final Set<EntityInfo> infos) {
    return infos.stream().map(Object::toString).collect(Collectors.joining(", ", "[", "]"));
  }

  private static EventType getType(final StoreEvent storeEvent) {
    // STRUCTURE_CHANGED is folded into ELEMENT_CHANGED; any other operation leaves the switch and
    // reaches the exception below.
    switch (storeEvent.getOperation()) {
      case ELEMENT_INSERTED:
        return EventType.ELEMENT_INSERTED;
      case ELEMENT_DELETED:
        return EventType.ELEMENT_DELETED;
      case ELEMENT_RELEASED:
        return EventType.ELEMENT_RELEASED;
      case ELEMENT_MOVED:
        return EventType.ELEMENT_MOVED;
      case ELEMENT_CHANGED:
      case STRUCTURE_CHANGED:
        return EventType.ELEMENT_CHANGED;
    }
    throw new IllegalArgumentException("Unsupported store event operation: " + storeEvent.getOperation());
  }

}

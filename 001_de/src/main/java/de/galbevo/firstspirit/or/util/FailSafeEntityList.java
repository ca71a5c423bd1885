/*
 * Presents an EntityList as a read-only java.util.List of entities, where an element whose loading
 * throws a RuntimeException is replaced by a deleted MockEntity that carries only its key value.
 * Each replacement is cached per key, so later reads of the same index return the same substitute
 * without asking the delegate to load it again.
 */
package de.galbevo.firstspirit.or.util;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.MockEntity;
import de.galbevo.or.EntityList;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.KeyValue;

import java.util.AbstractList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementation of a list decorator that substitutes entities that could not be created
 * with a deleted mock entity that only contains the entity key.
 */
public class FailSafeEntityList extends AbstractList<Entity> {

  private final Session _session;
  private final EntityType _entityType;
  private final EntityList _delegate;
  private final Map<KeyValue, Entity> _illegalEntities;

  public FailSafeEntityList(final Session session, final EntityType entityType, final EntityList list) {
    _session = session;
    _entityType = entityType;
    _delegate = list;
    // Initial capacity 0 and concurrency level 1 keep the map small, since it only gains entries
    // when a load fails.
    _illegalEntities = new ConcurrentHashMap<KeyValue, Entity>(0, 0.75f, 1);
  }

  @Override
  public boolean contains(final Object o) {
    return indexOf(o) >= 0;
  }

  @Override
  public int indexOf(final Object o) {
    // Non-entity arguments yield -1 without consulting the delegate, so contains is false for
    // them.
    if (o instanceof Entity) {
      return _delegate.indexOf(o);
    } else {
      return -1;
    }
  }

  @Override
  public Entity get(final int index) {
    // The key is read first so that a cached substitute is found before the delegate's get is
    // tried again.
    final KeyValue keyValue = _delegate.getKeyValue(index);
    Entity result = _illegalEntities.get(keyValue);
    if (result == null) {
      try {
        result = _delegate.get(index);
      } catch (RuntimeException e) {
        Logging.logDebug(e.getMessage(), FailSafeEntityList.class);
        result = createMockEntity(keyValue);
      }
    }
    return result;
  }

  private Entity createMockEntity(final KeyValue keyValue) {
    final MockEntity mockEntity = new MockEntity(_session, _entityType);
    mockEntity.setKeyValue(keyValue);
    // The substitute is marked deleted and then cached under its key.
    mockEntity.delete();
    _illegalEntities.put(keyValue, mockEntity);
    return mockEntity;
  }

  @Override
  public int size() {
    return _delegate.size();
  }
}

/*
 * Wraps an entity list so that reading an element whose load fails yields a deleted placeholder
 * entity instead of the RuntimeException. get first checks a cache of placeholders by key, then
 * asks the delegate, and on failure builds, caches and returns a placeholder for that key. size
 * and indexOf go straight to the delegate, and contains is defined through indexOf.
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
 * EntityList implementation which returns a {@link MockEntity} for Ids whose corresponding entities could not be loaded from the server instead of throwing an exception.
 */
public class FailSafeEntityList extends AbstractList<Entity> {

  private final Session _session;
  private final EntityType _entityType;
  private final EntityList _delegate;
  /**
   * Placeholders by key: once a key has failed, later calls return the same instance without
   * asking the delegate again.
   */
  private final Map<KeyValue, Entity> _illegalEntities;

  public FailSafeEntityList(final Session session, final EntityType entityType,
                            final EntityList list) {
    super();
    _session = session;
    _entityType = entityType;
    _delegate = list;
    _illegalEntities = new ConcurrentHashMap<>(0, 0.75f, 1);
  }

  @Override
  public boolean contains(final Object query) {
    return indexOf(query) >= 0;
  }

  @Override
  public int indexOf(final Object query) {
    // Queries that are not entities get -1 without asking the delegate, so contains on a KeyValue,
    // for example, is false.
    if (query instanceof Entity) {
      return _delegate.indexOf(query);
    }
    return -1;
  }

  @Override
  public Entity get(final int index) {
    final KeyValue keyValue = _delegate.getKeyValue(index);
    Entity result = _illegalEntities.get(keyValue);
    if (result == null) {
      try {
        result = _delegate.get(index);
      } catch (final RuntimeException e) {
        Logging.logDebug(e.getMessage(), FailSafeEntityList.class);
        result = createMockEntity(keyValue);
      }
    }
    return result;
  }

  private Entity createMockEntity(final KeyValue keyValue) {
    final MockEntity mockEntity = new MockEntity(_session, _entityType);
    mockEntity.setKeyValue(keyValue);
    // The placeholder is marked deleted before it is cached, so every later lookup of this key
    // returns an already deleted entity.
    mockEntity.delete();
    _illegalEntities.put(keyValue, mockEntity);
    return mockEntity;
  }

  @Override
  public int size() {
    return _delegate.size();
  }
}

package de.galbevo.or.impl;

import de.galbevo.common.util.AbstractLazyList;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.KeyValue;

import java.util.Collection;
import java.util.List;

/**
 * Realizes a lazy list concerning {@link KeyValue}'s as ids and {@link Entity}'s as elements of the list.
 * Elements are loaded by using the {@link Session#find(de.galbevo.or.schema.KeyValue)}-method.
 */
@SuppressWarnings("unchecked")
class LazyEntityList extends AbstractLazyList<KeyValue, Entity> {
  private final Session _orSession;

  /**
   * The result collection holds the ids; entities are only loaded when the base list asks for
   * them.
   */
  public LazyEntityList(final Session orSession, final Collection<KeyValue> result) {
    super(result);

    // Checked after super() because a constructor cannot test its arguments before the super call.
    if(orSession == null) {
      throw new NullPointerException("Expected not null OrSession");
    }

    _orSession = orSession;
  }

  /**
   * The ids are loaded one by one with a find-call of the session.
   */
  @Override
  protected Entity[] fetch(final List<KeyValue> ids) {

    final Entity[] result = new Entity[ids.size()];

    // Each id costs one session find, so fetching n ids issues n separate lookups; the result
    // array keeps the order of the ids.
    for (int i = 0, length = result.length; i < length; i++) {
      final KeyValue keyValue = ids.get(i);
      // Whatever find returns, including null, is stored as is at position i.
      final Entity entity = _orSession.find(keyValue);

      result[i] = entity;
    }

    return result;
  }

  /**
   * Returns a {@link KeyValue} for the given element.
   *
   * @param entity entity to get the {@link KeyValue} from
   *
   * @return the entity's {@link KeyValue}
   */
  @Override
  protected KeyValue getId(final Entity entity) {
    return entity.getKeyValue();
  }
}

/*
 * Presents a list of entities as a read-only list of transformed objects, running the transformer
 * for an index only on its first access and caching the result in an array of the same length.
 */
package de.galbevo.firstspirit.store.access.contentstore;

import de.galbevo.or.schema.Entity;

import java.util.AbstractList;
import java.util.List;

public class EntityTransformingLazyList extends AbstractList<Object> {
	private static final Object NULL = new Object();

	private final ContentUtil.EntityTransformer _transformer;

	private final List<Entity> _entityList;

	private final Object[] _objects;

	public EntityTransformingLazyList(final ContentUtil.EntityTransformer transformer, final List<Entity> entityList) {
		_transformer = transformer;
		_entityList = entityList;
		_objects = new Object[_entityList.size()];
	}

	@Override
	public Object get(final int index) {
		if (index < 0 || index >= _entityList.size()) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + _entityList.size());
		}
		Object object = _objects[index];
		if (object == null) {
			object = _transformer.fromEntity(_entityList.get(index));
			if (object == null) {
				object = NULL;
			}
			_objects[index] = object;
		}
		// A private sentinel stands in for null results, so a transformer that returns null runs
		// once per index rather than on every get.
		if (NULL.equals(object)) {
			return null;
		}

		return object;
	}

	@Override
	public int size() {
		return _entityList.size();
	}
}

/*
 * Read-only list view that shows entities as datasets. Size and indexes follow the entity list,
 * and get turns each entity into a Dataset through the provider the first time it is read.
 */
package de.galbevo.firstspirit.store.access.contentstore;

import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.contentstore.DatasetProvider;
import de.galbevo.or.schema.Entity;

import java.util.AbstractList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatasetList extends AbstractList<Dataset> {
	private final List<Entity> _entities;
	private final DatasetProvider _datasetProvider;
	private final Map<Entity, Dataset> _datasets;

	public DatasetList(final DatasetProvider datasetProvider, final List<Entity> entities) {
		_entities = entities;
		_datasetProvider = datasetProvider;
		_datasets = new HashMap<Entity, Dataset>(_entities.size());
	}

	@Override
	public boolean contains(final Object o) {
		return indexOf(o) >= 0;
	}

	@Override
	public int indexOf(final Object o) {
		if (o instanceof Dataset) {
			// A match is decided by the dataset's entity, so neither contains nor indexOf builds
			// any datasets. Non-Dataset values give -1.
			return _entities.indexOf(((Dataset)o).getEntity());
		}

		return -1;
	}

	@Override
	public Dataset get(final int index) {
		final Entity entity = _entities.get(index);
		Dataset dataset = _datasets.get(entity);
		// On a cache miss the provider is asked once, and equal entities share one cached Dataset.
		if (dataset == null) {
			dataset = _datasetProvider.getDataset(entity);
			_datasets.put(entity, dataset);
		}

		return dataset;
	}

	@Override
	public int size() {
		return _entities.size();
	}
}

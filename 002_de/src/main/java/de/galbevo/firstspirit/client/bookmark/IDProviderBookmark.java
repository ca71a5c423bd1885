/*
 * Keeps a bookmark's DTO and the store element it points to in step. getElement resolves the
 * element lazily from the DTO's store type, id and optional key value, and caches the outcome.
 * setElement writes the reverse mapping back into the DTO and marks the bookmark dirty. The master
 * flag is a mark kept on the DTO, and mayBeMaster rules out root, folder, property, body and
 * section types.
 */
package de.galbevo.firstspirit.client.bookmark;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.contentstore.DatasetProvider;
import de.galbevo.firstspirit.access.store.globalstore.ProjectProperties;
import de.galbevo.firstspirit.access.store.globalstore.RootFolder;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.server.bookmark.IDProviderBookmarkDTO;
import de.galbevo.firstspirit.store.access.templatestore.SubRoot;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.KeyValue;

/**
 * Bookmark type for an ID provider object.
 * <p/>
 * For internal and store specific objects use this bookmark type.
 */
public class IDProviderBookmark extends AbstractBookmark<IDProviderBookmarkDTO> {
	private IDProvider _element;
	/**
	 * Set after the first lookup attempt, even a failed one, so a null result is cached instead of
	 * being retried on every call.
	 */
	private boolean _initialized;

	public IDProviderBookmark(BookmarkGroupImpl folder, IDProviderBookmarkDTO dto) {
		super(folder, dto);
	}

	/**
	 * Returns the ID provider object that is bookmarked.
	 *
	 * @return the IDProvider
	 */
	public IDProvider getElement() {
		if (_element == null && !_initialized) {
			try {
				final StoreAgent storeAgent = getGroup().getBroker().requireSpecialist(StoreAgent.TYPE);
				IDProvider element = null;

				// An id of zero or below skips the store lookup and leaves element null.
				if (getDto().getId() > 0) {
					final Store store = storeAgent.getStore(getDto().getStoreType(), false);
					element = store.getStoreElement(getDto().getId());
				}

				final KeyValue keyValue = getDto().getKeyValue();
				if (keyValue != null) {
					// When a key value is present but the element is not a readable
					// DatasetProvider, _element stays null rather than falling back to the
					// provider itself.
					if (element instanceof DatasetProvider && element.getPermission().canRead()) {
						final DatasetProvider datasetProvider = (DatasetProvider) element;
						final Schema schema = datasetProvider.getSchema();
						final Session session = schema.getSession();
						final Entity entity = session.find(keyValue);
						if (entity != null) {
							_element = datasetProvider.getDataset(entity);
						}
					}
				} else {
					_element = element;
				}
			} catch (Exception e) {
				Logging.logError("Error loading bookmark element", e, IDProviderBookmark.class, false);
			} finally {
				// Set in finally so an exception still ends lazy loading; after that only
				// setElement can change the result.
				_initialized = true;
			}
		}
		return _element;
	}

	public void setElement(final IDProvider element) {
		if (Objects.equal(element, _element)) {
			return;
		}

		// A dataset is stored as the content store, its id and its entity's key value, so
		// getElement later takes the key-value branch.
		if (element instanceof Dataset) {
			getDto().setStoreType(Store.Type.CONTENTSTORE);
			final Dataset dataset = (Dataset) element;
			getDto().setId(dataset.getId());

			final Entity entity = dataset.getEntity();
			getDto().setKeyValue(entity.getKeyValue());
		} else {
			getDto().setStoreType(element.getStore().getType());
			getDto().setId(element.getId());
			getDto().setKeyValue(null);
		}

		_element = element;
		_initialized = true;
		markDirty();
	}

	// marking 1 flags the bookmark as master
	public boolean isMaster() {
		return getDto().isMarked(IDProviderBookmarkDTO.MARK_MASTER);
	}

	public void setMaster(final boolean master) {
		// An unchanged value returns early, so markDirty runs only on a real change.
		if (master == isMaster()) {
			return;
		}

		if (master) {
			getDto().mark(IDProviderBookmarkDTO.MARK_MASTER);
		} else {
			getDto().unmark(IDProviderBookmarkDTO.MARK_MASTER);
		}

		markDirty();
	}

	public static boolean mayBeMaster(final IDProvider element) {
		// instanceof is false for null, so a null element returns true.
		return !(element instanceof Store)
			&& !(element instanceof SubRoot)
			&& !(element instanceof RootFolder)
			&& !(element instanceof ProjectProperties)
			&& !(element instanceof Body)
			&& !(element instanceof Content2Section);
	}

}

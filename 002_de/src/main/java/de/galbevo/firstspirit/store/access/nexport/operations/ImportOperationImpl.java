/*
 * Runs an import from a file system into the project. The setters gather options into an
 * ImportParameters object and a layer mapper. perform then builds an ElementFileSystemSync,
 * initializes it, and walks the tree of import elements to mark which ones take part in the import
 * update. It then runs that update. Elements changed both in the import and locally are collected
 * during the walk and added as problems to the sync result after the update. The layer mapper
 * starts as one that fails for every schema, so a real mapper must be set before any schema needs
 * mapping.
 */
package de.galbevo.firstspirit.store.access.nexport.operations;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.database.BasicEntityInfo;
import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.ElementMovedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.nexport.ElementFileSystemSync;
import de.galbevo.firstspirit.store.access.nexport.FileSystemSyncResultImpl;
import de.galbevo.firstspirit.store.access.nexport.ImportParameters;
import de.galbevo.firstspirit.store.access.nexport.SyncLoggingContext;
import de.galbevo.firstspirit.store.access.nexport.exceptions.SyncOperationException;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportElement;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementModifiedState;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementSyncState;
import de.galbevo.firstspirit.store.access.nexport.sync.GlobalPropertyElement;
import de.galbevo.firstspirit.transport.LayerMapper;
import de.galbevo.firstspirit.transport.PropertiesTransportOptions;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ImportOperationImpl implements ImportOperation {
	// ************************************************************************************************************
	// Private members
	// ************************************************************************************************************

	private final UserService _userService;
	/**
	 * Handed to the sync in perform; every setter writes into it, so setters only take effect when
	 * called before perform.
	 */
	private final ImportParameters _parameters;

	/**
	 * Optional; when null, perform attaches no listener to the sync.
	 */
	private StepsListener _stepsListener;
	private LayerMapper _layerMapper;
	/**
	 * Optional; when null, accept lets every element through that is not a root, sub-root or extra
	 * element.
	 */
	private Filter<ImportElementInfo> _importFilter;

	// ************************************************************************************************************
	// Constructors
	// ************************************************************************************************************

	public ImportOperationImpl(UserService userService) {
		_userService = userService;
		_parameters = new ImportParameters();
		// Entities are imported by default until a setter turns this off.
		_parameters.setImportEntities(true);
		// The default mapper throws for any schema, so a mapping must be set before the sync asks
		// for one.
		_layerMapper = new MissingLayerMapping();
	}

	// ************************************************************************************************************
	// Interface implementation
	// ************************************************************************************************************

	@Override
	public void setCreateEntities(final boolean enable) {
		_parameters.setImportEntities(enable);
	}

	@Override
	public void setIgnoreEntities(final boolean ignore) {
		// Inverse of setCreateEntities; both write the same flag, so the last call wins.
		_parameters.setImportEntities(!ignore);
	}

	@Override
	public void setDatabaseLayerMapper(final DatabaseLayerMapper mapper) {
		// Adapts a mapper that only sees the source layer name to the context-based LayerMapper;
		// the schema in the context is not passed on.
		setLayerMapper(new LayerMapper() {
			private static final long serialVersionUID = 1L;

			@Override
			public String getLayer(final MappingContext mappingContext) {
				return mapper.getLayer(mappingContext.getSourceLayer());
			}
		});
	}

	@Override
	public void setLayerMapper(final LayerMapper layerMapper) {
		// Null is rejected so the failing default can only be replaced by a real mapper.
		if (layerMapper == null) {
			throw new IllegalArgumentException("layer mapping is mandatory");
		}
		_layerMapper = layerMapper;
	}

	@Override
	public void setImportFilter(final Filter<ImportElementInfo> filter) {
		// Null is rejected; without any call, no filter applies.
		_importFilter = Objects.requireNonNull(filter);
	}

	@Override
	public void setStepsListener(final StepsListener listener) {
		_stepsListener = Objects.requireNonNull(listener);
	}

	@Override
	public void setRevisionComment(final String comment) {
		_parameters.setRevisionComment(comment);
	}

	/*
		Init sync:
			- get sync root (RootImportElements)
			- classify the import elements
		Import:
		  	- do the "importUpdate"
	 */
	@Override
	public ImportOperation.Result perform(final FileSystem<?> fileSystem) throws IOException, LockException, ElementDeletedException, ElementMovedException, SyncOperationException {
		// setup parameters for sync
		if (_layerMapper != null) {
			// The user's mapper is wrapped so the sync can also record and look up layers mapped
			// during this run.
			_parameters.setLayerMapper(new DelegatingLayerMapper(_layerMapper));
		}

		final ElementFileSystemSync sync = new ElementFileSystemSync(fileSystem, _userService);

		// prepare
		final List<ImportElement> conflictElements = new LinkedList<>();
		// Setup phase: any runtime failure is wrapped as a SyncOperationException, and the logging
		// context is cleared whether or not setup succeeds.
		try {
			// setup listener
			if (_stepsListener != null) {
				sync.setListener(new StepsListenerWrappingBackgroundActionListener(_stepsListener));
			}

			// Must run before the root and global elements are read, since they come from the
			// initialized sync.
			sync.init(_userService, _parameters);

			// assign elements and classify them
			collectImportElements(conflictElements, Arrays.asList(sync.getRootImportElements()));

			// mark global elements for import update
			for (final GlobalPropertyElement globalElement : sync.getGlobalElements()) {
				// Global property elements skip the filter and modification checks and are always
				// marked for the update.
				globalElement.setSyncState(ElementSyncState.IMPORT_UPDATE);
			}
		} catch (RuntimeException exception) {
			throw new SyncOperationException(true, exception);
		} finally {
			SyncLoggingContext.get().clear();
		}

		// import update
		final FileSystemSyncResultImpl result;
		// Update phase, wrapped the same way; the logging context is cleared again afterwards.
		try {
			result = sync.doImportUpdate();
		} catch (RuntimeException e) {
			throw new SyncOperationException(true, e);
		} finally {
			SyncLoggingContext.get().clear();
		}

		// check local conflict elements
		for (final ImportElement element : conflictElements) {
			final IDProvider targetElement = element.getTargetElement();
			// Elements reach conflictElements only when their local element is modified, so a
			// target element is expected to exist.
			assert targetElement != null;
			// Added after the update so the problems sit in the same result the caller receives,
			// keyed by store type and element id.
			result.addProblem(targetElement.getStore().getType(), targetElement.getId(), "Import element conflict, overwriting local changes: " + element.getPathString());
		}

		return new ImportResultWrapper(result);
	}

	/**
	 * Recursively resets each element to NO_SYNC, then marks it IMPORT_UPDATE if it qualifies.
	 * Entity elements qualify only when entity import is enabled. Other elements must pass accept
	 * and also be modified, be missing locally, or have a child whose path or sibling changed. For
	 * example, an unmodified folder with a moved child is still marked. An element that is also
	 * locally modified is added to conflictElements and is still imported.
	 */
	private void collectImportElements(final List<ImportElement> conflictElements, final List<ImportElement> elements) {
		for (final ImportElement element : elements) {
			element.setElementSync(ElementSyncState.NO_SYNC);

			if (element.isEntityElement()) {
				if (_parameters.getImportEntities()) { // do entity updates only if asked
					element.setElementSync(ElementSyncState.IMPORT_UPDATE);
				}
			} else if (accept(element)) {
				final ElementModifiedState state = element.getElementState();
				if (state.isModified() || state.isLocalElementNotFound() || childPathModified(element)) {
					if (state.isLocalElementModified()) {
						conflictElements.add(element);
					}

					element.setElementSync(ElementSyncState.IMPORT_UPDATE);
				}
			}

			// don't forget to collect the children, even if the parent wasn't marked for import!
			collectImportElements(conflictElements, element.getChildren());
		}
	}

	/**
	 * Root, sub-root and extra elements are never accepted; the filter, if set, gets a fresh
	 * ImportElementInfoImpl wrapper on each call.
	 */
	private boolean accept(final ImportElement element) {
		return !element.isRootElement() && !element.isSubRootElement() && !element.isExtraElement()
				&& (_importFilter == null || _importFilter.accept(new ImportElementInfoImpl(element)));
	}

	/**
	 * Checks direct children only; a moved grandchild marks its own parent when the recursion
	 * reaches that parent.
	 */
	private static boolean childPathModified(final ImportElement element) {
		// check if one of the children has been moved
		for (final ImportElement child : element.getChildren()) {
			if (child.getElementState().isPathOrSiblingModified()) {
				return true;
			}
		}
		return false;
	}

	// ************************************************************************************************************
	// Inner classes
	// ************************************************************************************************************

	/**
	 * This implementation throws an exception for every schema, so a layer mapper has to be set explicitly.
	 */
	private static final class MissingLayerMapping implements LayerMapper {
		private static final long serialVersionUID = 1L;

		@Override
		public String getLayer(final MappingContext mappingContext) {
			throw new IllegalStateException("missing layer mapping for schema " + AccessImplUtil
					.getElementLogString(mappingContext.getSchema()));
		}
	}

	/**
	 * Delegates to the given layer mapper and remembers locally mapped layers.
	 */
	private static class DelegatingLayerMapper implements de.galbevo.firstspirit.store.access.nexport.LayerMapper {

		private static final long serialVersionUID = 1L;
		private final LayerMapper _layerMapper;
		/**
		 * Created lazily on the first setMappedLayer call; null means nothing has been recorded
		 * yet.
		 */
		private Map<String, String> _localMappedLayers;

		DelegatingLayerMapper(final LayerMapper layerMapper) {
			_layerMapper = layerMapper;
		}

		@Override
		public void setMappedLayer(final Schema sourceSchema, final Schema targetSchema) {
			if (_localMappedLayers == null) {
				_localMappedLayers = new HashMap<>();
			}
			// A null target records nothing, so later lookups for that uid go to the delegate.
			if (targetSchema != null) {
				// Keyed by the source schema's uid, with the target schema's layer as the value.
				_localMappedLayers.put(sourceSchema.getUid(), targetSchema.getLayer());
			}
		}

		@Override
		public String getMappedLayer(final Schema targetSchema) {
			final String uid = targetSchema.getUid();
			// A recorded layer wins, and the delegate is not consulted.
			if (_localMappedLayers != null && _localMappedLayers.containsKey(uid)) {
				return _localMappedLayers.get(uid);
			}

			// The schema's current layer is passed to the delegate as the source layer.
			final String layer = targetSchema.getLayer();
			// Delegate answers are not stored in _localMappedLayers, so every call for an
			// unrecorded uid asks the delegate again.
			String mappedLayer = _layerMapper.getLayer(new LayerMapper.MappingContext() {
				@Override
				public Schema getSchema() {
					return targetSchema;
				}

				@Override
				public String getSourceLayer() {
					return layer;
				}
			});
			// This sentinel answer is replaced by an empty string, which then passes the null
			// check below.
			if ("-$-CREATE_NEW_DEFAULT_LAYER-$-".equals(mappedLayer)) {
				mappedLayer = "";
			}

			// A null answer is treated as a missing mapping and stops the mapping with an
			// IllegalStateException.
			if (mappedLayer == null) {
				throw new IllegalStateException("Schema '" + uid + "' missing layer mapping for layer '" + layer + '\'');
			}

			return mappedLayer;
		}
	}

	/**
	 * Exposes the sync result through the Result interface; created, updated and moved elements
	 * are the key sets of the result's maps.
	 */
	private static class ImportResultWrapper implements ImportOperation.Result {
		private final FileSystemSyncResultImpl _result;

		ImportResultWrapper(final FileSystemSyncResultImpl result) {
			_result = result;
		}

		@Override
		public Set<BasicElementInfo> getCreatedElements() {
			return _result.getNewElements().keySet();
		}

		@Override
		public Set<BasicElementInfo> getUpdatedElements() {
			return _result.getUpdatedElementsMap().keySet();
		}

		@Override
		public Set<BasicElementInfo> getDeletedElements() {
			return _result.getDeletedElements();
		}

		@Override
		public Set<BasicElementInfo> getLostAndFoundElements() {
			return _result.getLostAndFoundElements();
		}

		@Override
		public Set<BasicElementInfo> getMovedElements() {
			return _result.getMovedElementsMap().keySet();
		}

		@Override
		public Set<BasicEntityInfo> getCreatedEntities() {
			return _result.getNewEntities();
		}

		@Override
		public Set<BasicEntityInfo> getUpdatedEntities() {
			return _result.getUpdatedEntities();
		}

		@Override
		public EnumSet<PropertiesTransportOptions.ProjectPropertyType> getModifiedProjectProperties() {
			return _result.getModifiedProjectProperties();
		}

		@Override
		public List<Problem> getProblems() {
			return _result.getProblems();
		}
	}

	/**
	 * Wraps an {@link ImportElement} as {@link ImportElementInfo}.
	 */
	private static class ImportElementInfoImpl implements ImportElementInfo {

		private final ImportElement _element;

		ImportElementInfoImpl(final ImportElement element) {
			_element = element;
		}

		@Override
		public List<ImportElementInfo> getChildren() {
			// Builds a new list of new wrappers on every call; wrappers are not cached, so
			// repeated calls return different objects.
			final List<ImportElementInfo> children = new LinkedList<>();
			for (final ImportElement element : _element.getChildren()) {
				children.add(new ImportElementInfoImpl(element));
			}
			return children;
		}

		@Override
		public long getId() {
			return _element.getId();
		}

		@Override
		public String getName() {
			return _element.getName();
		}

		@Override
		public ImportElementInfo getParent() {
			final ImportElement parent = _element.getParent();
			// An element without a parent yields null.
			if (parent != null) {
				return new ImportElementInfoImpl(parent);
			}
			return null;
		}
	}
}

/*
 * Holds the export metadata of one store element: its entry, parent and root references, the
 * required and optional references it depends on, child and path ids, and the entities it contains
 * or refers to. It is filled either from a string info map through init, or piecewise through the
 * initEntryReference, initParentReferences and initElementReferences methods. The parse methods
 * then read entity mapping streams. Each parsed entity takes the entry reference as its schema, so
 * that reference must be set before parsing.
 */
package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementReferences;
import de.galbevo.firstspirit.store.access.nexport.sync.IdProviderReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ExportEntry {
	/**
	 * List of required references.
	 */
	private final List<ElementReference> _requiredIdReferences = new ArrayList<ElementReference>();

	/**
	 * List of required references to elements defined for specific projects.
	 */
	private final List<ElementReference> _requiredProjectIdReferences = new ArrayList<ElementReference>();

	/**
	 * List of optional references.
	 */
	private final List<ElementReference> _optionalIdReferences = new ArrayList<ElementReference>();

	/**
	 * List of optional references to elements defined for specific projects.
	 */
	private final List<ElementReference> _optionalProjectIdReferences = new ArrayList<ElementReference>();

	/**
	 * Every child id read from ENTRY_ALL_CHILD_IDS; since this is a set, a repeated id is kept
	 * once.
	 */
	private final Set<Long> _allChildIds = new HashSet<Long>();

	private final List<Long> _idPath = new ArrayList<Long>();

	/**
	 * Segments of ENTRY_UID_PATH in order; init also passes the same array when it builds the
	 * entry and parent references.
	 */
	private final List<String> _uidPath = new ArrayList<String>();

	/**
	 * List of all contained entities.
	 */
	private final List<EntityReference> _entities;

	/**
	 * List of all referenced entities.
	 */
	private final List<EntityReference> _entityReferences;

	/**
	 * List of all referenced entities with aggregation.
	 */
	private final List<EntityReference> _aggregatingEntityReferences;

	private final List<String> _requiredEntityTypes = new ArrayList<String>();

	/**
	 * Passed to InfoProperties when init reads the map.
	 */
	private ExportEntryHost _host;

	/**
	 * Null until init finds the ENTRY_STORE key or setStoreType is called.
	 */
	private Store.Type _storeType;

	/**
	 * Shows if the entry is hierarchic.
	 */
	private boolean _hierarchic;

	/**
	 * Shows whether all children are included.
	 */
	private boolean _allChildren;

	/**
	 * Shows whether the entry is an extra element.
	 */
	private boolean _extraElement;

	/**
	 * ElementReference to the related entry element.
	 */
	private ElementReference _entryReference;

	/**
	 * ElementReference to the related parent element.
	 */
	private ElementReference _parentReference;

	/**
	 * ElementReference to the related root element.
	 */
	private ElementReference _rootReference;

	/**
	 * The three entity lists start empty, and only the parse methods fill them; init never touches
	 * them.
	 */
	protected ExportEntry() {
		_entities = new ArrayList<EntityReference>();
		_entityReferences = new ArrayList<EntityReference>();
		_aggregatingEntityReferences = new ArrayList<EntityReference>();
	}

	/**
	 * The reference lists, id collections and paths are cleared and refilled on every call. The
	 * store type and the entry, parent and root references are overwritten only when their key is
	 * present, so a repeated call without that key keeps the old value.
	 */
	protected void init(final ExportEntryHost host, final Map<String, String> infoMap) {
		_host = host;

		final InfoProperties infos = new InfoProperties(host, infoMap);

		// The containsKey check on the raw map decides whether the value is read at all;
		// getInfoValue still throws if the key exists but InfoProperties yields null.
		if (infoMap.containsKey(InfoProperties.ENTRY_STORE.getKey())) {
			_storeType = Store.Type.forName(getInfoValue(infos, InfoProperties.ENTRY_STORE));
		}
		final String[] path = infos.getValue(InfoProperties.ENTRY_UID_PATH);

		if (infoMap.containsKey(InfoProperties.ENTRY_STORE_ELEMENT_ID.getKey())) {
			// ElementReference uses the path only when the class is non-null and the index is
			// above zero. A three-segment path therefore gives the entry index 2 and the parent
			// index 1, while a one-segment path gives 0 and -1, so both keep the uid from the map.
			_entryReference = new ElementReference(getInfoValue(infos, InfoProperties.ENTRY_STORE_ELEMENT_ID),
					infos.getValue(InfoProperties.ENTRY_STORE_ELEMENT_PROJECT_ID),
					infos.getValue(InfoProperties.ENTRY_STORE_ELEMENT_UID),
					infos.getValue(InfoProperties.ENTRY_STORE_ELEMENT_CLASS),
					path, path != null ? path.length - 1 : -1);
		}
		if (infoMap.containsKey(InfoProperties.ENTRY_PARENT_ELEMENT_ID.getKey())) {
			_parentReference = new ElementReference(getInfoValue(infos, InfoProperties.ENTRY_PARENT_ELEMENT_ID),
					null,
					infos.getValue(InfoProperties.ENTRY_PARENT_ELEMENT_UID),
					infos.getValue(InfoProperties.ENTRY_PARENT_ELEMENT_CLASS),
					path, path != null ? path.length - 2 : -1);
		}
		if (infoMap.containsKey(InfoProperties.ENTRY_ROOT_ELEMENT_ID.getKey())) {
			// The short constructor passes no path, so the root uid is always the map value as
			// given.
			_rootReference = new ElementReference(getInfoValue(infos, InfoProperties.ENTRY_ROOT_ELEMENT_ID),
					null,
					infos.getValue(InfoProperties.ENTRY_ROOT_ELEMENT_UID),
					infos.getValue(InfoProperties.ENTRY_ROOT_ELEMENT_CLASS));
		}

		// Boolean.TRUE.equals returns false for a missing or null value, so each flag defaults to
		// false without risk of failed unboxing.
		_hierarchic = Boolean.TRUE.equals(infos.getValue(InfoProperties.HIERARCHIC_ELEMENT));
		_allChildren = Boolean.TRUE.equals(infos.getValue(InfoProperties.ALL_CHILDREN));
		_extraElement = Boolean.TRUE.equals(infos.getValue(InfoProperties.EXTRA_ELEMENT));

		_requiredIdReferences.clear();
		// All four reference lists look up project id, uid and class with the same per-id keys. An
		// id listed as both required and optional therefore gets identical details, and a null id
		// array leaves its list empty.
		long[] ids = infos.getValue(InfoProperties.ENTRY_REQUIRED_ID_REFERENCES);
		if (ids != null) {
			for (final long id : ids) {
				_requiredIdReferences.add(new ElementReference(id,
						infos.getValue(InfoProperties.ENTRY_REFERENCED_ELEMENT_PROJECT_ID, id),
						infos.getValue(InfoProperties.ENTRY_REFERENCED_ELEMENT_UID, id),
						infos.getValue(InfoProperties.ENTRY_REFERENCED_ELEMENT_CLASS, id)));
			}
		}
		_requiredProjectIdReferences.clear();
		ids = infos.getValue(InfoProperties.ENTRY_REQUIRED_PROJECT_ID_REFERENCES);
		if (ids != null) {
			for (final long id : ids) {
				_requiredProjectIdReferences.add(new ElementReference(id,
						infos.getValue(InfoProperties.ENTRY_REFERENCED_ELEMENT_PROJECT_ID, id),
						infos.getValue(InfoProperties.ENTRY_REFERENCED_ELEMENT_UID, id),
						infos.getValue(InfoProperties.ENTRY_REFERENCED_ELEMENT_CLASS, id)));
			}
		}
		_optionalIdReferences.clear();
		ids = infos.getValue(InfoProperties.ENTRY_OPTIONAL_ID_REFERENCES);
		if (ids != null) {
			for (final long id : ids) {
				_optionalIdReferences.add(new ElementReference(id,
						infos.getValue(InfoProperties.ENTRY_REFERENCED_ELEMENT_PROJECT_ID, id),
						infos.getValue(InfoProperties.ENTRY_REFERENCED_ELEMENT_UID, id),
						infos.getValue(InfoProperties.ENTRY_REFERENCED_ELEMENT_CLASS, id)));
			}
		}
		_optionalProjectIdReferences.clear();
		ids = infos.getValue(InfoProperties.ENTRY_OPTIONAL_PROJECT_ID_REFERENCES);
		if (ids != null) {
			for (final long id : ids) {
				_optionalProjectIdReferences.add(new ElementReference(id,
						infos.getValue(InfoProperties.ENTRY_REFERENCED_ELEMENT_PROJECT_ID, id),
						infos.getValue(InfoProperties.ENTRY_REFERENCED_ELEMENT_UID, id),
						infos.getValue(InfoProperties.ENTRY_REFERENCED_ELEMENT_CLASS, id)));
			}
		}
		_allChildIds.clear();
		ids = infos.getValue(InfoProperties.ENTRY_ALL_CHILD_IDS);
		if (ids != null) {
			for (final long id : ids) {
				_allChildIds.add(id);
			}
		}
		_idPath.clear();
		ids = infos.getValue(InfoProperties.ENTRY_ID_PATH);
		if (ids != null) {
			for (final long id : ids) {
				_idPath.add(id);
			}
		}
		_uidPath.clear();
		if (path != null) {
			_uidPath.addAll(Arrays.asList(path));
		}
		_requiredEntityTypes.clear();
		final String[] entityTypes = infos.getValue(InfoProperties.ENTRY_REQUIRED_ENTITY_TYPES);
		if (entityTypes != null) {
			_requiredEntityTypes.addAll(Arrays.asList(entityTypes));
		}
	}

	/**
	 * Alternative to init for setting the entry reference; later parse calls attach their entities
	 * to it.
	 */
	protected void initEntryReference(final ElementReference entryReference) {
		_entryReference = entryReference;
	}

	protected void initParentReferences(final ElementReference parentReference, final ElementReference rootReference) {
		_parentReference = parentReference;
		_rootReference = rootReference;
	}

	/**
	 * Replaces only the four required and optional lists, leaving a list empty where the source
	 * returns null; paths, flags and references stay untouched. The addAll calls compile because
	 * IdProviderReference is an ElementReference.
	 */
	protected void initElementReferences(final ElementReferences references) {
		_requiredIdReferences.clear();
		List<IdProviderReference> refs = references.requiredIds();
		if (refs != null) {
			_requiredIdReferences.addAll(refs);
		}
		_requiredProjectIdReferences.clear();
		refs = references.requiredProjectIds();
		if (refs != null) {
			_requiredProjectIdReferences.addAll(refs);
		}
		_optionalIdReferences.clear();
		refs = references.optionalIds();
		if (refs != null) {
			_optionalIdReferences.addAll(refs);
		}
		_optionalProjectIdReferences.clear();
		refs = references.optionalProjectIds();
		if (refs != null) {
			_optionalProjectIdReferences.addAll(refs);
		}
	}

	/**
	 * Unlike the other list getters, this returns the backing list itself, so code in this package
	 * sees and can change the stored entries.
	 */
	List<EntityReference> getAggregatingEntityReferences() {
		return _aggregatingEntityReferences;
	}

	/**
	 * These views reflect later init or parse calls, and modifying them throws
	 * UnsupportedOperationException.
	 */
	public Set<Long> getAllChildIds() {
		return Collections.unmodifiableSet(_allChildIds);
	}

	public List<EntityReference> getEntities() {
		return Collections.unmodifiableList(_entities);
	}

	public List<EntityReference> getEntityReferences() {
		return Collections.unmodifiableList(_entityReferences);
	}

	public ElementReference getEntryReference() {
		return _entryReference;
	}

	/**
	 * Returns the list of ids into the branch hierarchy.
	 *
	 * @return the list of relevant ids
	 */
	public List<Long> getIdPath() {
		return Collections.unmodifiableList(_idPath);
	}

	List<ElementReference> getOptionalIdReferences() {
		return Collections.unmodifiableList(_optionalIdReferences);
	}

	List<ElementReference> getOptionalProjectIdReferences() {
		return Collections.unmodifiableList(_optionalProjectIdReferences);
	}

	ElementReference getParentReference() {
		return _parentReference;
	}

	List<String> getRequiredEntityTypes() {
		return Collections.unmodifiableList(_requiredEntityTypes);
	}

	List<ElementReference> getRequiredIdReferences() {
		return Collections.unmodifiableList(_requiredIdReferences);
	}

	List<ElementReference> getRequiredProjectIdReferences() {
		return Collections.unmodifiableList(_requiredProjectIdReferences);
	}

	public ElementReference getRootReference() {
		return _rootReference;
	}

	public Store.Type getStoreType() {
		return _storeType;
	}

	protected void setStoreType(final Store.Type storeType) {
		_storeType = storeType;
	}

	public List<String> getUidPath() {
		return Collections.unmodifiableList(_uidPath);
	}

	public boolean isHierarchic() {
		return _hierarchic;
	}

	public boolean isAllChildren() {
		return _allChildren;
	}

	public boolean isExtraElement() {
		return _extraElement;
	}

	public String getNodeIdentifier() {
		return FeatureUtil.getNodeIdentifier(this);
	}

	/**
	 * Returns the Uid of the related ElementReference.
	 *
	 * @return the Uid of the related ElementReference
	 */
	public String getUid() {
		// Fails instead of returning null; the two messages separate an entry reference that was
		// never set from one without a uid.
		final ElementReference reference = getEntryReference();
		if (reference == null) {
			throw new IllegalStateException("EntryReference not initialized");
		}
		final String uid = reference.getUid();
		if (uid == null) {
			throw new IllegalStateException("Uid null");
		}
		return uid;
	}

	/**
	 * Parses the entities map.
	 *
	 * @param in the entities map input stream
	 * @throws IOException if the parsing fails
	 */
	public void parseEntitiesMap(final InputStream in) throws IOException {
		// Clearing first makes a second parse replace earlier entries; if parsing throws midway,
		// the list keeps the lines read before the failure.
		_entities.clear();
		parseMappingFile(in, _entities);
	}

	/**
	 * Parses the referenced entities map.
	 *
	 * @param in the entities map input stream
	 * @throws IOException if the parsing fails
	 */
	public void parseReferencedEntitiesMap(final InputStream in) throws IOException {
		_entityReferences.clear();
		parseMappingFile(in, _entityReferences);
	}

	/**
	 * Parses the aggregating referenced entities map.
	 *
	 * @param in the entities map input stream
	 * @throws IOException if the parsing fails
	 */
	public void parseAggregatingReferencedEntitiesMap(final InputStream in) throws IOException {
		_aggregatingEntityReferences.clear();
		parseMappingFile(in, _aggregatingEntityReferences);
	}

	/**
	 * Only init assigns the host, so any call before init throws here.
	 */
	public ExportEntryHost getHost() {
		if (_host == null) {
			throw new IllegalStateException("ExportEntry not initialized");
		}
		return _host;
	}

	/**
	 * Reads trimmed UTF-8 lines. A line such as [Person] sets the entity type for the lines after
	 * it, and 12=<uuid> yields a reference with id 12. Any other non-blank line is a bare UUID
	 * with id -1. The given stream is closed on success or failure.
	 */
	private void parseMappingFile(final InputStream in, final List<EntityReference> references) throws IOException {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String entityType = null;
		try {
			for (String line; (line = reader.readLine()) != null; ) {
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]")) {
					entityType = line.substring(1, line.length() - 1);
				} else {
					if (line.indexOf('=') != -1) {
						final int i = line.indexOf('=');
						// The split is at the first '='. A non-numeric id or malformed UUID raises
						// an unchecked exception, not IOException.
						final Long id = new Long(line.substring(0, i));
						final String uuid = line.substring(i + 1);
						// The assertion runs only when assertions are enabled; otherwise a data
						// line before any bracket line gets a null entity type.
						assert entityType != null;
						references.add(new EntityReference(_entryReference, id, uuid, entityType));
					} else if (!line.isEmpty()) {
						assert entityType != null;
						references.add(new EntityReference(_entryReference, -1, line, entityType));
					}
				}
			}
		} finally {
			IoUtil.safeClose(in);
		}
	}

	/**
	 * A null result becomes an IllegalStateException naming the missing key.
	 */
	private static <T> T getInfoValue(final InfoProperties infos, final InfoProperties.Key<T> key) {
		final T value = infos.getValue(key);
		if (value == null) {
			throw new IllegalStateException("Info entry '" + key.getKey() + "' not found");
		}
		return value;
	}
}

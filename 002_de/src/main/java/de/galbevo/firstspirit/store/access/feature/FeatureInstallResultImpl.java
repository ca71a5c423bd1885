/*
 * Records the outcome of a feature install: elements created, updated, moved or whose schema
 * changed, elements deleted or sent to lost-and-found (grouped by store type), database entities
 * imported or changed, project property types touched, and the exception that stopped the install.
 * Package-private add methods fill the result while the install runs, and the public getters
 * return the live collections. The Set getters for created, updated and moved elements are key-set
 * views of the same maps the Map getters return, so both always agree. Callers can test
 * hasInstallException or call checkAndThrowInstallException to rethrow the recorded failure.
 */
package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.database.BasicEntityInfo;
import de.galbevo.firstspirit.access.database.BasicEntityInfoImpl;
import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.feature.FeatureInstallResult;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;
import de.galbevo.firstspirit.transport.PropertiesTransportOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeatureInstallResultImpl implements FeatureInstallResult
{
	private static final long serialVersionUID = 3L;

	/**
	 * Each key is a BasicElementInfoImpl built from the element when it is added, and each value
	 * is the reference that led to it. A second put with an equal key replaces the earlier
	 * reference.
	 */
	private final Map<BasicElementInfo, ElementReference> _newElements = new HashMap<>();
	private final Map<BasicElementInfo, ElementReference> _updatedElements = new HashMap<>();
	private final Map<BasicElementInfo, ElementReference> _movedElements = new HashMap<>();
	private final Map<BasicElementInfo, ElementReference> _modifiedSchemes = new HashMap<>();
	/**
	 * EnumSet records each property type at most once, however often addModifiedProjectProperty is
	 * called.
	 */
	private final EnumSet<PropertiesTransportOptions.ProjectPropertyType> _modifiedProjectProperties = EnumSet.noneOf(PropertiesTransportOptions.ProjectPropertyType.class);
	/**
	 * Lists are created lazily by getListForStoreType, so a store type with no entries has no key
	 * in the map.
	 */
	private final EnumMap<Store.Type, List<BasicElementInfo>> _lostAndFoundElements = new EnumMap<>(Store.Type.class);
	private final EnumMap<Store.Type, List<BasicElementInfo>> _deletedElements = new EnumMap<>(Store.Type.class);
	private final Set<BasicEntityInfo> _newEntities = new HashSet<>();
	private final Set<BasicEntityInfo> _changedEntities = new HashSet<>();
	/**
	 * Stays null until setException runs. A later call replaces the earlier pair, so only the last
	 * failure is kept.
	 */
	private Pair<Exception, ElementReference> _exception = null;

	protected FeatureInstallResultImpl()
	{
	}

	public Map<BasicElementInfo, ElementReference> getNewElements()
	{
		// Returns the field itself, so callers see later additions and can change the result.
		return _newElements;
	}

	void addNewElement(final IDProvider element, final ElementReference reference)
	{
		_newElements.put(new BasicElementInfoImpl(element), reference);
	}

	@Override
	public Set<BasicElementInfo> getCreatedElements()
	{
		// The key-set view is live: removing from it also removes the entry from _newElements.
		return _newElements.keySet();
	}

	public void addModifiedProjectProperty(final PropertiesTransportOptions.ProjectPropertyType propertyType)
	{
		_modifiedProjectProperties.add(propertyType);
	}

	public Map<BasicElementInfo, ElementReference> getUpdatedElementsMap()
	{
		return _updatedElements;
	}

	@Override
	public Set<BasicElementInfo> getUpdatedElements()
	{
		return _updatedElements.keySet();
	}

	public EnumSet<PropertiesTransportOptions.ProjectPropertyType> getModifiedProjectProperties()
	{
		return _modifiedProjectProperties;
	}

	void addUpdatedElement(final IDProvider element, final ElementReference reference)
	{
		_updatedElements.put(new BasicElementInfoImpl(element), reference);
	}

	public Map<BasicElementInfo, ElementReference> getMovedElementsMap()
	{
		return _movedElements;
	}

	@Override
	public Set<BasicElementInfo> getMovedElements()
	{
		return _movedElements.keySet();
	}

	void addMovedElement(final IDProvider element, final ElementReference reference)
	{
		_movedElements.put(new BasicElementInfoImpl(element), reference);
	}

	public Map<BasicElementInfo, ElementReference> getModifiedSchemes()
	{
		return _modifiedSchemes;
	}

	void addModifiedSchema(final IDProvider element, final ElementReference reference)
	{
		_modifiedSchemes.put(new BasicElementInfoImpl(element), reference);
	}

	public Set<BasicEntityInfo> getNewEntities()
	{
		return _newEntities;
	}

	public Set<BasicEntityInfo> getUpdatedEntities()
	{
		return _changedEntities;
	}

	void addImportedEntities(final EntityReference entity)
	{
		// An entity whose schema has no UID is skipped without notice. getSchema() must not return
		// null, or this line throws NullPointerException.
		final String uid = entity.getSchema().getUid();
		if (uid != null)
		{
			_newEntities.add(new BasicEntityInfoImpl(entity.getGid(), entity.getEntityType(), uid));
		}
	}

	void addImportedEntities(final Collection<BasicEntityInfo> entity)
	{
		// Entities that are already present (by equals) collapse into one entry.
		_newEntities.addAll(entity);
	}

	void addUpdatedEntities(final Collection<BasicEntityInfo> entity)
	{
		_changedEntities.addAll(entity);
	}

	@Override
	public EnumMap<Store.Type, List<BasicElementInfo>> getLostAndFoundStoreNodes()
	{
		return _lostAndFoundElements;
	}

	@Override
	public Set<BasicElementInfo> getLostAndFoundElements()
	{
		// Flattens every store-type list into a fresh set on each call. Duplicates across stores
		// collapse, and changes to the returned set do not reach this result.
		final Set<BasicElementInfo> elements = new HashSet<>();
		_lostAndFoundElements.values().forEach(elements::addAll);
		return elements;
	}

	/*package*/void addLostAndFoundElement(final IDProvider element)
	{
		// The element's store type picks the bucket. The list keeps insertion order and also keeps
		// duplicates.
		final List<BasicElementInfo> storeNodes = getListForStoreType(_lostAndFoundElements, element.getStore().getType());
		storeNodes.add(new BasicElementInfoImpl(element));
	}

	@Override
	public EnumMap<Store.Type, List<BasicElementInfo>> getDeletedStoreNodes()
	{
		return _deletedElements;
	}

	@Override
	public Set<BasicElementInfo> getDeletedElements()
	{
		final Set<BasicElementInfo> elements = new HashSet<>();
		_deletedElements.values().forEach(elements::addAll);
		return elements;
	}

	/*package*/void addDeletedElement(final IDProvider element)
	{
		final List<BasicElementInfo> storeNodes = getListForStoreType(_deletedElements, element.getStore().getType());
		storeNodes.add(new BasicElementInfoImpl(element));
	}

	private List<BasicElementInfo> getListForStoreType(final EnumMap<Store.Type, List<BasicElementInfo>> map, final Store.Type storeType)
	{
		// computeIfAbsent stores the new list in the map, so later adds for the same store type
		// append to it.
		return map.computeIfAbsent(storeType, type -> new ArrayList<>());
	}

	public boolean hasInstallException()
	{
		return _exception != null;
	}

	public Pair<Exception, ElementReference> getInstallException()
	{
		return _exception;
	}

	void setException(final Exception exception, final ElementReference reference)
	{
		_exception = new Pair<>(exception, reference);
	}

	public void checkAndThrowInstallException() throws Exception
	{
		if (_exception != null)
		{
			// Rethrows the stored exception instance unwrapped. When none has been recorded, this
			// method does nothing.
			throw _exception.getKey();
		}
	}

}

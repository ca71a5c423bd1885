/*
 * Keeps one options object per store type and exposes the same map both to callers configuring a
 * project and, as constraints, to NavigationFilter and SelectionFilter. getStoreTypes returns the
 * map's live key set, so store types added after a filter was built still reach it.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.firstspirit.access.store.Store;

import java.util.EnumMap;
import java.util.Set;

/**
 * Implementation of {@link ProjectOptions}.
 */
public class ProjectOptionsImpl
		implements ProjectOptions, NavigationFilter.ProjectConstraints, SelectionFilter.ProjectConstraints {

	private static final long serialVersionUID = 1L;

	private final EnumMap<Store.Type, StoreTypeOptionsImpl> _storeTypeOptions;

	ProjectOptionsImpl() {
		_storeTypeOptions = new EnumMap<Store.Type, StoreTypeOptionsImpl>(Store.Type.class);
	}

	@Override
	public Set<Store.Type> getStoreTypes() {
		return _storeTypeOptions.keySet();
	}

	@Override
	public StoreTypeOptionsImpl getStoreTypeConstraints(final Store.Type type) {
		return _storeTypeOptions.get(type);
	}

	@Override
	public de.galbevo.firstspirit.ui.gadgets.aspects.operations.ProjectOptions.StoreTypeOptions addStoreType(final Store.Type type) {
		// Repeated calls for the same type return the same options object, so its settings
		// accumulate.
		StoreTypeOptionsImpl typeOptions = _storeTypeOptions.get(type);
		if (typeOptions == null) {
			typeOptions = new StoreTypeOptionsImpl();
			_storeTypeOptions.put(type, typeOptions);
		}
		return typeOptions;
	}
}

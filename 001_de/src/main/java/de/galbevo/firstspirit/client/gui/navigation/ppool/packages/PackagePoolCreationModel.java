/*
 * Extends the references model with the package being built, per-store sets of minimized start
 * node ids and a start-root test; the flyout reads getPackage to choose where references are
 * added.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.packages;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;

import java.util.EnumMap;
import java.util.Set;

public interface PackagePoolCreationModel extends PackagePoolReferencesModel {

	/**
	 * The package the user wants to create
	 */
	de.galbevo.firstspirit.access.packagepool.Package getPackage();
	
	/**
	 * One set of ids for each store type, keyed in an EnumMap.
	 */
	EnumMap<Store.Type, Set<Long>> getMinimizedStartNodeIds();
	
	boolean isStartRootNode(IDProvider element);
}

package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;

/**
 * <tt>ProjectOptions</tt> are used to configure the navigatable and selectable {@link Store}-elements for
 * an associated project of the local or a remote project.
 *
 * @see SelectStoreElementOperation#addProject(String)
 */
public interface ProjectOptions {

	/**
	 * Adds a store type to be used in unison for navigation and selection.
	 *
	 * @param type The type to add.
	 * @return An object to further specify which folders to navigate and which elements to select for the specified store.
	 */
	StoreTypeOptions addStoreType(Store.Type type);

	/**
	 * <tt>StoreTypeOptions</tt> are used to configure the navigatable and selectable {@link Store}-elements for
	 * an associated store of the current project context.
	 *
	 * @see SelectStoreElementOperation#addProject(String)
	 * @see ProjectOptions#addStoreType(Store.Type)
	 * @see ProjectOptions.StoreTypeOptions#addNavigatableFolders(String...)
	 * @see ProjectOptions.StoreTypeOptions#addSelectableElements(String...)
	 * @see ProjectOptions.StoreTypeOptions#addTopLevelFolders(IDProvider...)
	 */
	interface StoreTypeOptions {

		/**
		 * Adds the given folders as top-level entries of the navigation for this store.
		 */
		void addTopLevelFolders(IDProvider... folders);

		/**
		 * Adds folders of a project by name that should be navigatable along with their child elements.
		 *
		 * @param folderNames Names of the folders to navigate.
		 */
		void addNavigatableFolders(String... folderNames);

		/**
		 * Add folders, sub folders and elements of a project by name that should be selectable.
		 *
		 * @param names Names of the selectable elements.
		 */
		void addSelectableElements(String... names);

	}
}

package de.galbevo.firstspirit.access.editor;

import java.util.Set;

/**
 * This interface gives access to {@link Activity} objects.
 * Objects of this type can be retrieved from store types like
 * {@link de.galbevo.firstspirit.access.store.templatestore.datasource.GomDataFolder GomDataFolder},
 * {@link de.galbevo.firstspirit.access.store.templatestore.datasource.GomDataReference GomDataReference} and
 * {@link de.galbevo.firstspirit.access.store.templatestore.datasource.GomDataSet GomDataSet}.
 *
 */
public interface Activity {
	/**
	 * Returns a {@link String} the technical name of the {@link Activity}.
	 *
	 * @return a {@link String} the technical name of the {@link Activity}
	 */
	String getName();

	/**
	 * Returns a {@link Set} containing the {@link de.galbevo.firstspirit.access.Group}s
	 * allowed for the {@link Activity}.
	 *
	 * @return a {@link Set} containing the {@link de.galbevo.firstspirit.access.Group}s
	 *         allowed for the {@link Activity}
	 */
	Set<String> getAllowedGroups();
}

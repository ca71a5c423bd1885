package de.galbevo.firstspirit.access.feature;

import de.galbevo.firstspirit.store.access.feature.ElementReference;

/**
 * Receives progress information during a feature installation.
 */
public interface InstallFeatureListener
{

	/**
	 * Sets the number of elements that will be installed plus the number of entities contained in those elements.
	 *
	 * @param numFeatures the number of elements that will be installed
	 * @param numEntities the number of entities that will be installed
	 */
	void setEntryCount(int numFeatures, int numEntities);

	/**
	 * This method is called when an element has been installed.
	 *
	 * @param dataId the element that has been installed
	 */
	void nextEntry(ElementReference dataId);

	/**
	 * This method is called when an entity has been installed.
	 *
	 * @param dataId the entity that has been installed
	 */
	void nextEntity(ElementReference dataId);

}

package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.agency.ElementValidationReportsException;

/**
 * Interface for StoreElements that allow saving after deploying some modifications made through the
 * Agency API which are not subject to other interface declarations of open interfaces.
 */
public interface SaveableStoreElement {


	/**
	 * Saves the element to the associated store and writes the given modification information to the history.
	 *
	 * @param message the modification information
	 * @param isDeploy <code>true</code> if a deployment should be performed
	 * @param isUnlock <code>true</code> if the object should be unlocked
	 *
	 * @throws ElementValidationReportsException an exception that contains all validation ReportTypes if deployed
	 *
	 */
	void save(String message, boolean isDeploy, boolean isUnlock) throws ElementValidationReportsException;
}

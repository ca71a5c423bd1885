package de.galbevo.firstspirit.access.store.pagestore.gom.list;

/**
 * Form data whose identifier can be set.
 */
public interface IdModifiable {


	/**
	 * Sets the persistent identifier of this form data.
	 *
	 * @param longId The id to set.
	 */
	void setId(Long longId);

}

/*
 * Callback contract around store element changes: init hands over the store, and update, restore,
 * delete, insert and move each have a hook before and after the change, with failure hooks for
 * update and insert and only an after hook for revert. Implementations are registered through
 * ValidatorHost; TemplateIdCache, for example, records IDs in beforeInsert and undoes them in
 * insertFailed. checkInternalState may throw IllegalStateException.
 */
package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.firstspirit.store.access.StoreElementDTO;

public interface Validator {

	/**
	 * Registration point; TemplateIdCache adds its validator through it while it is constructed.
	 */
	public interface ValidatorHost {

		void addValidator(Validator validator);
	}

	void init(final StoreImpl store);

	void beforeUpdate(
		final StoreElementDTO oldElement, final StoreElementDTO changedElement, final long revisionId);

	void updateFailed(
		final StoreElementDTO oldElement, final StoreElementDTO changedElement, final long revisionId
	);

	void afterUpdate(final StoreElementDTO oldElement, final StoreElementDTO changedElement);

	void beforeRestore(
		final StoreElementDTO parent, final StoreElementDTO changedElement, final long revisionId);

	void afterRestore(
		final StoreElementDTO parent, final StoreElementDTO changedElement, final long revisionId);

	void afterRevert(StoreElementDTO changedElement, long revisionId);

	void beforeDelete(final StoreElementDTO element, final boolean deleteRoot);

	void afterDelete(
		final StoreElementDTO parent, final StoreElementDTO element, final long deleteRevisionId,
		final boolean deleteRoot,
		final boolean couldBeReachableInRelease
	);

	void beforeInsert(final StoreElementDTO parent, final StoreElementDTO newChild, long revisionId);
	void insertFailed(final StoreElementDTO newChild, long revisionId);
	void afterInsert(final StoreElementDTO parent, final StoreElementDTO newChild, final long revisionId);

	void beforeMove(
		final StoreElementDTO oldParent, final StoreElementDTO newParent, final StoreElementDTO moveElement
	);

	void afterMove(
		final StoreElementDTO oldParent, final StoreElementDTO newParent, final StoreElementDTO moveElement,
		final long revisionId
	);

	void checkInternalState() throws IllegalStateException;
}

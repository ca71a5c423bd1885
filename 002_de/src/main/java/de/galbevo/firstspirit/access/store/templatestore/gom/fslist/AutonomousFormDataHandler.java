package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.StorageException;

/**
 * Allow autonomous forms to perform store actions other then the default one.
 */
public interface AutonomousFormDataHandler<T extends FormData, G extends GomFormElement> extends SubFormViewActionFactory {

	/**
	 * Stores the given {@link FormData} object.
	 *
	 * @param context the context of the current editing-process
	 * @param element the {@link GomFormElement} for which a {@link FormData} object is to be stored
	 * @param dataObject the {@link FormData} object to store
	 * @return the stored {@link FormData} object
	 * @throws StorageException if an exception occurs preventing the data to be persisted.
	 */
	T store(GadgetActionEvent.GadgetUIContext context, G element, T dataObject) throws StorageException;

	/**
	 * Sets or clears the lock of a single entry; may fail with a StorageException.
	 */
	void lock(boolean state, SpecialistsBroker broker, G element, T object) throws StorageException;

	boolean isLocked(SpecialistsBroker broker, G element, T object);

	/**
	 * If this handler should be responsible for creating actions.
	 * @return {@code true} if autonomous forms actions should be used.
	 */
	boolean useAutonomousFormActions();
}

/*
 * Declares what a host supplies to the jalnevia editor: broker, language, store type, owner and
 * GOM form, plus a callback when content is modified.
 */
package de.galbevo.firstspirit.client.access.editor.swing.dom;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomDom;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

/**
 * @exclude
 */
public interface JalneViaHost {
	SpecialistsBroker getBroker();

	Language getLanguage();

	Store.Type getStoreType();

	IDProvider getOwner();

	void onModification(boolean restricted);

	AbstractGomDom getForm();
}

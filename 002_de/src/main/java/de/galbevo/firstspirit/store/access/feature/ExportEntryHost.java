/*
 * Services an export entry relies on: class lookup by name, the user service, and local element
 * lookup by reference.
 */
package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;

public interface ExportEntryHost {
	Class<?> getMappedClass(String className) throws ClassNotFoundException;

	UserService getUserService();

	IDProvider getLocalElementByGid(ElementReference elementReference);
}

/*
 * Declares how to open an application tab of a given type from a configuration, how to fetch one
 * by type and identifier, and how to toggle visibility.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.firstspirit.access.LicenseException;

public interface ApplicationService {

	<T, C extends ApplicationTabConfiguration<?>> ApplicationTab<T> openApplication(final ApplicationType<T, C> applicationType,
																					final C configuration) throws IllegalArgumentException, LicenseException;

	<T, C extends ApplicationTabConfiguration<?>> ApplicationTab<T> getApplication(final ApplicationType<T, C> applicationType, Object identifier);

	boolean isVisible();

	void setVisible(boolean visible);

}

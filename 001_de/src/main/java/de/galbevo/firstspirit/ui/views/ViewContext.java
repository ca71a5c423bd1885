package de.galbevo.firstspirit.ui.views;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.common.LockMediator;

/**
 * A context for things happening around a view.
 * <p/>
 * This is closely related to the {@link ControlContext}, from which a view context may be created.
 */
public interface ViewContext extends
							 SpecialistsBroker
{
	/**
	 * Returns the mediator for locking this view context.
	 *
	 * @return The {@link LockMediator} handling this view's lock.
	 */
	LockMediator getLockMediator();

	/**
	 * Returns the UI settings used by this view.
	 *
	 * @return The UI settings to use.
	 */
	UiSettings getUiSettings();

}

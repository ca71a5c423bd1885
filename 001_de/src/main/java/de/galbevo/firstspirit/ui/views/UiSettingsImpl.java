package de.galbevo.firstspirit.ui.views;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;

/**
 * A basic default implementation of the {@link UiSettings}, querying the settings from a {@link SpecialistsBroker}.
 */
public class UiSettingsImpl implements
	UiSettings
{
	/**
	 * The display language is looked up on every call instead of being cached, so it follows
	 * changes made through the UIAgent.
	 */
	private final SpecialistsBroker _broker;

	/**
	 * Creates a new {@link UiSettings} by a given {@link SpecialistsBroker}.
	 * <p>
	 * The underlying specialists broker has to provide the {@link UIAgent}.
	 * </p>
	 *
	 * @param broker A SpecialistsBroker.
	 */
	public UiSettingsImpl(final SpecialistsBroker broker)
	{
		_broker = broker;
	}

	//==================================================================================================================
	// Implemented Interface
	//==================================================================================================================

	@Override
	public Language getDisplayLanguage()
	{
		// Throws if the broker provides no UIAgent.
		return _broker.requireSpecialist(UIAgent.TYPE).getDisplayLanguage();
	}

}

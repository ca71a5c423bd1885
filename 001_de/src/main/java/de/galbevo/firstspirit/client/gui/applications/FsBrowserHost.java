/*
 * Adapts a SpecialistsBroker to Browser.Host for a browser of one type. Resource labels and the
 * locale come from the broker's localization agent, and editor labels come from GuiUtil using the
 * looked-up GuiHost. Window icons come from the icon library, and specialist requests go straight
 * to the wrapped broker.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.agency.AbstractSpecialistsBroker;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;

import java.awt.Image;
import java.util.List;
import java.util.Locale;

public class FsBrowserHost
	extends AbstractSpecialistsBroker
	implements Browser.Host
{
	private final Browser.Type _type;
	private final SpecialistsBroker _broker;
	private final LocalizationAgent _localizationAgent;

	public FsBrowserHost(Browser.Type type, SpecialistsBroker broker)
	{
		_type = type;
		_broker = broker;
		// Resolved once at construction and reused for every label and locale query.
		_localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
	}

	@Override
	public Browser.Type getBrowserType()
	{
		return _type;
	}

	@Override
	public String getResourceLabel(String resource, String... parameter)
	{
		// A null or empty parameter array uses the plain message lookup; only actual parameters go
		// to the parameterized variant.
		if ((parameter != null) && (parameter.length != 0))
		{
			return _localizationAgent.getMessage(resource, parameter);
		}

		return _localizationAgent.getMessage(resource);
	}

	@Override
	public String getEditorIdLabel(String id, String store)
	{
		return GuiUtil.getEditorIdLabel(LookUp.getNotNull(GuiHost.class), new EditorIdentifier(id, store), false);
	}

	@Override
	public Locale getLocale()
	{
		return _localizationAgent.getLocale();
	}

	@Override
	public List<Image> getWindowIconImages()
	{
		return IconLibrary.getWindowIconImages();
	}

	@Override
	public <S> S requestSpecialist(SpecialistType<S> serviceId)
	{
		return _broker.requestSpecialist(serviceId);
	}
}

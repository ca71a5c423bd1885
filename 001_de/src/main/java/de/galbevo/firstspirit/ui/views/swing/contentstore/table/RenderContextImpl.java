/*
 * Holds render settings fixed at construction; only the persistency language may be resolved
 * later.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.ContentSettingsAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

public class RenderContextImpl implements RenderContext
{
	private final SpecialistsBroker _broker;
	private final Language _persistencyLanguage;
	private final boolean _release;
	private final int _rowHeight;

	public RenderContextImpl(final SpecialistsBroker broker, final Language persistencyLanguage, final boolean release, final int rowHeight)
	{
		_broker = broker;
		_persistencyLanguage = persistencyLanguage;
		_release = release;
		_rowHeight = rowHeight;
	}

	@Override
	public SpecialistsBroker getBroker()
	{
		return _broker;
	}

	@Override
	public Language getPersistencyLanguage()
	{
		// A null language passed to the constructor means the content settings language, fetched
		// from the broker on each call rather than stored.
		return _persistencyLanguage != null ? _persistencyLanguage : _broker.requireSpecialist(ContentSettingsAgent.TYPE).getLanguage();
	}

	@Override
	public boolean isRelease()
	{
		return _release;
	}

	@Override
	public int getRowHeight()
	{
		return _rowHeight;
	}
}

/*
 * Holds the URL creator provider, the factory settings and the path lookup given at construction
 * and returns them unchanged; the broker goes to the base context.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.access.UrlCreatorProvider;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.util.Map;

/**
 *
 * Implementation of {@link UrlFactoryContext}.
 *
 */
public class UrlFactoryContextImpl extends BaseContextImpl implements UrlFactoryContext
{
    private final UrlCreatorProvider _urlCreatorProvider;
    private final Map<String, String> _settings;
    private final PathLookup _pathLookup;

	UrlFactoryContextImpl(final SpecialistsBroker specBroker, final UrlCreatorProvider urlCreatorProvider, final Map<String, String> settings, final PathLookup pathLookup)
	{
		super(specBroker);
        _urlCreatorProvider = urlCreatorProvider;
        _settings = settings;
        _pathLookup = pathLookup;
	}

	@Override
	public Map<String, String> getParameters()
	{
		// The map is returned as given, not copied, so later changes to it by its owner show here
		// too.
		return _settings;
	}

	@Override
	public PathLookup getPathLookup()
	{
		return _pathLookup;
	}

    @Override
    public UrlCreatorProvider getUrlCreatorProvider()
    {
        return _urlCreatorProvider;
    }
}

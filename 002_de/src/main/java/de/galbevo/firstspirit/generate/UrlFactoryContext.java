package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.UrlCreatorProvider;

import java.util.Map;

/**
 *
 * Provides configuration information to a {@link UrlFactory}.
 *
 */
public interface UrlFactoryContext extends BaseContext
{
	/**
	 * Returns the parameters that have been configured for the {@link UrlFactory}.
	 * 
	 * @return the parameters.
	 */
	Map<String, String> getParameters();

	/**
	 * Returns the {@link PathLookup} that will be used for this UrlFactory.
	 * 
	 * @return the PathLookup.
	 */
	PathLookup getPathLookup();

    /**
     * Returns the UrlCreatorProvider of this context.
     *
     * @return The UrlCreatorProvider of this context.
     */
    UrlCreatorProvider getUrlCreatorProvider();
}

package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.mediastore.Media;

import java.util.Map;

/**
 *
 * Specifies an interface to create URLs for content producers and media.
 * <p/>
 * Overwrite {@link #setUp(UrlFactoryContext)} to initialize it from the context,
 * or {@link #init(Map, PathLookup)} to get the parameters and the
 * {@link PathLookup} separately.
 *
 */
public interface UrlFactory
{
    /**
     * Initializes the UrlFactory with the configured parameters. Does nothing by default.
     *
     * @param parameters the parameters specified within the configuration.
     * @param pathLookup an object responsible for file path operations.
     */
    default void init(final Map<String, String> parameters, final PathLookup pathLookup)
    {
    }

    /**
     * Initializes the UrlFactory.
     * The context contains the parameters and a {@link PathLookup}; by default they are
     * passed on to {@link #init(Map, PathLookup)}.
     *
     * @param context the context providing parameters and path lookup.
     */
    default void setUp(final UrlFactoryContext context)
    {   init(context.getParameters(), context.getPathLookup());
    }

    /**
     * Returns the url to the specified content.
     *
     * @param cp          the content to which an reference is wanted.
     * @param ts          the linked template set.
     * @param lang        the desired language to get the reference for.
     * @param pageParams  the page parameters which have to be included into the link.
     *
     * @return the URL to the content.
     */
    String getUrl(final ContentProducer cp, final TemplateSet ts, final Language lang, final PageParams pageParams);

    /**
     * Returns the url to the specified media.
     *
     * @param media       the media to which an reference is wanted.
     * @param lang        the desired language to get the reference for.
     * @param resolution  the desired resolution to get the reference for.
     *
     * @return the URL to the media.
     */
    String getUrl(Media media, Language lang, Resolution resolution);

}

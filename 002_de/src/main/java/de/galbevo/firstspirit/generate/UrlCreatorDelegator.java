/*
 * Adapts one UrlCreator to the UrlFactory, FilenameFactory and PluginUrlFactory roles. Each URL
 * request is forwarded with the ABSOLUTE_URL_NO_PREFIX mode. IOExceptions from media lookups are
 * rethrown as IoError, and page and media file names and plugin URLs lose one leading slash. The
 * delegate is initialised only through init(GenerationContext); the map-based init leaves it
 * untouched.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.common.io.IoError;
import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.mediastore.Media;

import java.io.IOException;
import java.util.Map;

/**
 *
 * Delegates {@link UrlFactory}, {@link FilenameFactory} and {@link PluginUrlFactory} lookups
 * using an {@link UrlCreator} instance.
 *
 */
final class UrlCreatorDelegator implements UrlFactory, FilenameFactory, PluginUrlFactory
{
    private final UrlCreator _delegate;

    UrlCreatorDelegator(final UrlCreator delegate)
    {
        _delegate = delegate;
    }

    /**
     * The configured parameters and the path lookup are ignored here, because the delegate gets
     * its setup from init(GenerationContext) instead.
     */
    @Override
    public void init(final Map<String, String> parameters, final PathLookup pathLookup)
    {
    }

    @Override
    public String getUrl(final ContentProducer page, final TemplateSet ts, final Language lang, final PageParams pageSuffix)
    {
        // ABSOLUTE_URL_NO_PREFIX asks the creator for an absolute path without its URL prefix.
        return _delegate.getUrl(page, lang, ts, pageSuffix, UrlCreator.ABSOLUTE_URL_NO_PREFIX);
    }

    @Override
    public String getUrl(final Media media, final Language lang, final Resolution res)
    {
        try
        {
            return _delegate.getUrl(media, lang, res, UrlCreator.ABSOLUTE_URL_NO_PREFIX);
        }
        catch(final IOException e)
        {
            // The UrlFactory signature declares no IOException, so the checked exception is
            // wrapped in IoError.
            throw new IoError(e);
        }
    }

    @Override
    public String getFilename(final String urlName, final ContentProducer page, final TemplateSet ts, final Language lang, final PageParams pageSuffix)
    {
        final String filename = _delegate.getFilename(page, ts, lang, pageSuffix);
        return stripLeadingSlash(filename);
    }

    @Override
    public String getFilename(final String urlName, final Media media, final Language lang, final Resolution res)
    {
        try
        {
            final String filename = _delegate.getFilename(media, lang, res);
            return stripLeadingSlash(filename);
        }
        catch(IOException e)
        {
            throw new IoError(e);
        }
    }

    @Override
    public String getPath(final String moduleName, final String path, final String suffix, final Language lang)
    {
        // Unlike the file name and URL methods, the plugin path is returned exactly as the
        // delegate gives it, keeping any leading slash.
        return _delegate.getFilename(moduleName, path, suffix, lang);
    }

    @Override
    public String getUrl(final String moduleName, final String path, final String suffix, final Language lang)
    {
        final String url = _delegate.getUrl(moduleName, path, suffix, lang, UrlCreator.ABSOLUTE_URL_NO_PREFIX);
        return stripLeadingSlash(url);
    }

    /**
     * Removes at most one slash: "/css/a.css" becomes "css/a.css", "//x" becomes "/x", and ""
     * stays "".
     */
    static String stripLeadingSlash(final String url)
    {
        if(url.length() > 0 && url.charAt(0) == '/')
        {
            return url.substring(1);
        }
        return url;
    }

    /**
     * Initializes the delegate url creator.
     *
     * @param gc The generation context during which creation of URLs needs to be done.
     */
    void init(final GenerationContext gc)
    {
        _delegate.init(gc);
    }
}

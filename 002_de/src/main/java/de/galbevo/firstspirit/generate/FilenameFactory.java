/*
 * Turns a generated URL into a file name for generation. DEFAULT_FACTORY ignores the node,
 * template set, language, params and resolution, and only strips the leading part of the URL.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.mediastore.Media;

/**
A factory to convert the url into the filename for file generation.
 */
public interface
    FilenameFactory
{
    String getFilename(String url, ContentProducer node, TemplateSet ts, Language lang, final PageParams params);

    String getFilename(String url, Media node, Language lang, final Resolution resolution);

    FilenameFactory DEFAULT_FACTORY = new FilenameFactory()
    {
        // JavaDoc inherited
        public String getFilename(final String url, final ContentProducer node, final TemplateSet ts, final Language lang, final PageParams params)
        {
            return cleanUrl(url);
        }

        // JavaDoc inherited
        public String getFilename(final String url, final Media node, final Language lang, final Resolution resolution)
        {
            return cleanUrl(url);
        }

        // Example: '/de/index.html' becomes 'de/index.html'. A URL that UrlType finds fully
        // qualified is reduced to its path by UrlType, and an empty or other URL is returned as
        // given.
        private String cleanUrl(final String url)
        {
            if (!url.isEmpty())
            {
                final char firstCharacter = url.charAt(0);
                // The leading-slash check runs first, so a URL starting with '/' never reaches
                // UrlType.
                if (firstCharacter == '/')
                    return url.substring(1);

                final UrlType urlType = UrlType.of(url);
                if (urlType.isFullQualified())
                    return urlType.getPath(url);
            }

            return url;
        }
    };
}

/*
 * Media URL requests in ABSOLUTE_URL or RELATIVE_URL mode are changed into EXTERNAL_URL requests
 * before the preview base class handles them; all other modes reach the base class unchanged.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.Media;

import java.io.IOException;

/**
 * Preview url creator that creates external urls for media instead of absolute or relative ones.
 */
class
    ExtendedPreviewUrlCreator
    extends PreviewUrlCreator
{

    ExtendedPreviewUrlCreator(final String servletPath)
    {
        // The servlet path goes to PreviewUrlCreator as given.
        super(servletPath);
    }
    // JavaDoc inherited
    @Override
    public String getUrl(final Media media, final Language lang, final Resolution res, final int mode) throws IOException
    {
        return super.getUrl(media, lang, res, mapMode(mode));
    }


    /**
     * Example: the ordinal of RELATIVE_URL becomes the ordinal of EXTERNAL_URL, while
     * ABSOLUTE_URL_NO_PREFIX keeps its own ordinal.
     */
    private int mapMode(final int mode)
    {
        switch (UrlCreator.Mode.forOrdinal(mode))
        {
            case ABSOLUTE_URL:
            case RELATIVE_URL:
                return UrlCreator.Mode.EXTERNAL_URL.ordinal();
            default:
                return mode;
        }
    }
}

package de.galbevo.firstspirit.generate;

/**
 *
 * Analyzing an url to
 * <ul>
 *     <li>differ between absolute and relative urls
 *     <li>additional full qualified http/https urls</li>
 * </ul>
 *
 */
enum UrlType
{
    /**
     * It's neither using http:// nor https://.
     */
    NOT_FULL_QUALIFIED {
        @Override
        public boolean isFullQualified()
        {
            return false;
        }

        @Override
        public String getPath(final String url)
        {
            return url;
        }
    },

    /**
     * Using http://.
     */
    FULL_QUALIFIED_HTTP {
        @Override
        public String getPath(final String url)
        {
            final int domainEnd = url.indexOf('/', 7);
            return url.substring(domainEnd + 1);
        }
    },

    /**
     * Using https://.
     */
    FULL_QUALIFIED_HTTPS {
        @Override
        public String getPath(final String url)
        {
            final int domainEnd = url.indexOf('/', 8);
            return url.substring(domainEnd + 1);
        }
    },

    ;

    public boolean isFullQualified()
    {
        return true;
    }

    public String getPath(final String url)
    {
        // Every constant overrides getPath, so the constants shown never reach this body.
        throw new AbstractMethodError();
    }

    static UrlType of(final String url)
    {
        if (url.length() > 6 && url.charAt(0) == 'h' && url.charAt(6) == '/')
        {
            if (url.startsWith("http://"))
            {
                return FULL_QUALIFIED_HTTP;
            }
            if (url.startsWith("https://"))
            {
                return FULL_QUALIFIED_HTTPS;
            }
        }

        return NOT_FULL_QUALIFIED;
    }

    static boolean isFullQualified(final String url)
    {
        return of(url).isFullQualified();
    }
}

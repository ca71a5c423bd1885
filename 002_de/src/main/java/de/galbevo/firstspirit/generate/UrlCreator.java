package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.mediastore.Media;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 *
 * URL creator interface.
 *
 */
public interface UrlCreator extends de.galbevo.firstspirit.access.UrlCreator
{

    /**
     * Enum with no constants, used only as a holder for static factory code.
     */
    enum Factory
    {
        ;

        /**
         * Returns the creator unchanged if it already implements this interface. Otherwise it is
         * wrapped so callers can use the PageParams-based overloads.
         */
        public static UrlCreator from(final de.galbevo.firstspirit.access.UrlCreator creator)
        {
            if(creator instanceof UrlCreator)
            {
                return (UrlCreator) creator;
            }
            else
            {
                return new DelegatingUrlCreator(creator);
            }
        }

        /**
         * Adapter that forwards every call to an access-level creator.
         */
        private static final class DelegatingUrlCreator implements UrlCreator
        {
            private final de.galbevo.firstspirit.access.UrlCreator _delegate;

            DelegatingUrlCreator(final de.galbevo.firstspirit.access.UrlCreator delegate)
            {
                _delegate = delegate;
            }

            @Override
            public String getFilename(final ContentProducer cp, final TemplateSet ts, final Language lang, final String page)
            {
                // The String-suffix overload is not forwarded by this adapter.
                throw new UnsupportedOperationException();
            }

            @Override
            public String getFilename(final ContentProducer cp, final TemplateSet ts, final Language lang, final PageParams pageParams)
            {
                // Translates the PageParams call into the delegate's String-suffix overload using
                // the page suffix.
                return _delegate.getFilename(cp, ts, lang, pageParams.getPageSuffix());
            }

            @Override
            public void init(final GenerationContext gc)
            {
                _delegate.init(gc);
            }

            @Override
            public String getUrlPrefix()
            {
                return _delegate.getUrlPrefix();
            }

            @Override
            public void setUrlPrefix(final String prefix)
            {
                _delegate.setUrlPrefix(prefix);
            }

            @Override
            public String getUrl(final ContentProducer cp, final Language lang, final TemplateSet ts, final PageParams pageParams, final int type)
            {
                return _delegate.getUrl(cp, lang, ts, pageParams, type);
            }

            @Override
            public String getFilename(final Media media, final Language lang, final Resolution res) throws IOException
            {
                return _delegate.getFilename(media, lang, res);
            }

            @Override
            public String getUrl(final Media media, final Language lang, final Resolution res, final int type) throws IOException
            {
                return _delegate.getUrl(media, lang, res, type);
            }

            @Override
            public String getFilename(final String moduleName, final String path, final String suffix, final Language lang)
            {
                return _delegate.getFilename(moduleName, path, suffix, lang);
            }

            @Override
            public String getUrl(final String moduleName, final String path, final String suffix, final Language lang, final int type)
            {
                return _delegate.getUrl(moduleName, path, suffix, lang, type);
            }

            @Override
            public void cleanUp()
            {
                _delegate.cleanUp();
            }

            @Override
            public int hashCode()
            {
                // Derived from the delegate's hash but mixed with a constant. This keeps it apart
                // from the delegate's own hash while staying consistent with equals.
                return _delegate.hashCode() ^ 0xFEDE6C29;
            }

            @Override
            public boolean equals(final Object obj)
            {
                // Two wrappers are equal exactly when their delegates are equal.
                return obj == this || obj instanceof DelegatingUrlCreator && _delegate.equals(((DelegatingUrlCreator) obj)._delegate);
            }
        }
    }

    /**
     * URL creation modes.
     */
    enum Mode
    {
        /**
         * The URL is relative.
         */
        RELATIVE_URL,

        /**
         * The URL is absolute.
         */
        ABSOLUTE_URL,

        /**
         * The URL is absolute, but the prefix is not added.
         */
        ABSOLUTE_URL_NO_PREFIX,

        /**
         * The URL points to the internal generation.
         */
        INTERNAL_URL,

        /**
         * The URL points to the external generation.
         */
        EXTERNAL_URL,

        /**
         * The returned string is not an URL but a file path.
         */
        FILE_PATH;

        /**
         * Returns the matching mode for the given ordinal.
         *
         * @param ordinal The ordinal to find the corresponding mode for.
         *
         * @return The matching mode for the given ordinal.
         */
        public static Mode forOrdinal(final int ordinal)
        {
            // Ordinals outside 0..5 are rejected rather than clamped.
            if(ordinal >= 0 && ordinal < MODES.size())
            {
                return MODES.get(ordinal);
            }
            throw new IllegalArgumentException("invalid mode '" + ordinal + '\'');
        }
    }

    /**
     * All modes in ordinal order; the list cannot be changed.
     */
    List<Mode> MODES = Collections.unmodifiableList(Arrays.asList(Mode.values()));

    /**
     * Int mode codes taken from the enum ordinals, so reordering Mode changes these values and
     * forOrdinal results.
     */
    int RELATIVE_URL = Mode.RELATIVE_URL.ordinal();
    int ABSOLUTE_URL = Mode.ABSOLUTE_URL.ordinal();
    int ABSOLUTE_URL_NO_PREFIX = Mode.ABSOLUTE_URL_NO_PREFIX.ordinal();

    /**
     * Returns the URL prefix for this creator, i.e. the leading part of
     * <strong>absolute</strong> URLs created by the
     * {@link #getUrl(ContentProducer, Language, TemplateSet, PageParams, int)} method.
     *
     * @return the url prefix to use with this UrlCreation.
     */
    @Override
    String getUrlPrefix();

    String getFilename(ContentProducer cp, TemplateSet ts, Language lang, PageParams pageParams);

    @Override
    String getUrl(ContentProducer cp, Language lang, TemplateSet ts, PageParams pageParams, int type);

    @Override
    String getFilename(Media media, Language lang, Resolution resolution) throws IOException;

    @Override
    String getUrl(Media media, Language lang, Resolution resolution, int type) throws IOException;

    @Override
    String getFilename(String family, String name, String ext, Language lang);

    @Override
    String getUrl(String family, String name, String ext, Language lang, int type);

    /**
     * Does a cleanUp for the UrlCreator.
     */
    @Override
    void cleanUp();
}

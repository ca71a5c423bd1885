package de.galbevo.firstspirit.access;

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
 * Generates URLs or file names for converted {@link ContentProducer}s, which the FirstSpirit Generation Engine can include into generation source code (for example
 * using the &lt;FS_INTERNALREF&gt;-tag).
 *
 * @deprecated Use {@link de.galbevo.firstspirit.generate.UrlCreator} instead
 */
@Deprecated
public interface UrlCreator {
    /**
     * Lists the deprecated Mode constants, which are not the same as those of the newer
     * UrlCreator.
     */
    @Deprecated
    public static final List<Mode> MODES = Collections.unmodifiableList(Arrays.asList(Mode.values()));

    /**
     * These int modes take the ordinals of the newer UrlCreator.Mode, so that they match what
     * callers pass to getUrl as urlMode. Reordering that enum changes these values.
     */
    @Deprecated
    static final int RELATIVE_URL =
            de.galbevo.firstspirit.generate.UrlCreator.Mode.RELATIVE_URL.ordinal();

    @Deprecated
    static final int ABSOLUTE_URL =
            de.galbevo.firstspirit.generate.UrlCreator.Mode.ABSOLUTE_URL.ordinal();

    @Deprecated
    static final int ABSOLUTE_URL_NO_PREFIX =
            de.galbevo.firstspirit.generate.UrlCreator.Mode.ABSOLUTE_URL_NO_PREFIX.ordinal();

    /**
     * Called with the generation context before the creator is used.
     */
    void init(GenerationContext genContext);

    String getUrlPrefix();

    void setUrlPrefix(String prefix);

    /**
     * Gets the file name for the page.
     */
    @Deprecated
    String getFilename(final ContentProducer page, final TemplateSet templateSet, final Language language, final String variantId);

    /**
     * Gets an URL for the page.
     *
     * @param page the page the url will be generated for
     * @param language the language to generate the url for
     * @param urlMode how to generate the url<br>
     *                - {@link UrlCreator#RELATIVE_URL} relative link of <i>from globaldefs.absolute_url</i><br>
     *                - {@link UrlCreator#ABSOLUTE_URL} the prefix defined in <i>globaldefs.absolute_url</i><br>
     *                - {@link UrlCreator#ABSOLUTE_URL_NO_PREFIX} absolute path without referencing to server or webapp (e.g. <i>https://127.0.0.1/webapp/site/media/img.jpg</i> -> <i>/webapp/site/media/img.jpg</i>)
     */
    String getUrl(final ContentProducer page, final Language language, final TemplateSet templateSet, final PageParams pageParams,
                  final int urlMode);

    /**
     * Get the file name of the provided {@link Media}.
     *
     * @param media the media
     * @param language the (optional) language specific
     * @param resolution the (optional) resolution specific
     */
    String getFilename(final Media media, final Language language, final Resolution resolution) throws IOException;

    /**
     * Get the url of the provided {@link Media}.
     *
     * @param media the media
     * @param language the (optional) language specific
     * @param resolution the (optional) resolution specific
     */
    String getUrl(final Media media, final Language language, final Resolution resolution, final int urlMode) throws IOException;

    /**
     * Get a filename for a media element. This file does not depend on the actual
     * content of the media element.
     *
     * @param media the element
     * @param language the language
     */
    String getFilename(final String media, final String mimeType, final String variant, final Language language);

    /**
     * Get an url for a media element. This url does not depend on the actual
     * content of the media element (see {@link #getFilename(String, String, String, Language)}).
     *
     * @param media the media
     * @param language the language
     */
    String getUrl(final String media, final String mimeType, final String variant, final Language language, final int urlMode);

    /**
     * Clean up the already generated/cached file-names.
     */
    void cleanUp();

    /**
     * Carries two modes beyond the int constants above. Its ordinals are not the source of those
     * constants.
     */
    @Deprecated
    enum Mode {
        RELATIVE_URL,
        ABSOLUTE_URL,
        ABSOLUTE_URL_NO_PREFIX,
        INTERNAL_URL,
        EXTERNAL_URL
    }
}

/*
 * Builds generated file names and link URLs so that each page file and each language-dependent
 * media file ends in a lowercase language abbreviation, for example "index.html.en", while the
 * URLs that point to them leave that suffix out. Page paths are put together as template-set
 * folder, parent folder path, bare name, optional "_suffix" and extension. getUrl picks an
 * absolute, prefix-less absolute or relative form from the mode ordinal. Relative links add one
 * "../" per folder level climbed, from the current generation folder or the navigation context,
 * before the target path is appended. Media URLs sit under "media/" and carry "_<resolution uid>"
 * for non-original resolutions.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.Media;

import java.io.IOException;
import java.util.Locale;

public class MultiViewUrlCreator extends AbstractUrlCreator implements FilenameFactory {

    /**
     * Passed to every Logging call in this class as the logging category.
     */
    private static final Class<?> LOGGER = MultiViewUrlCreator.class;

    @Override
    public String getFilename(final ContentProducer node, final TemplateSet templateSet,
                              final Language lang, final String pageSuffix) {
        // The pageSuffix must not be null, since isEmpty is called on it. Example: bare name
        // "index", suffix "2", extension "html" and abbreviation "EN" give "index_2.html.en" after
        // the folder prefix.
        final StringBuilder result = new StringBuilder();

        appendTemplateSet(result, node, templateSet);
        // A null third argument is used wherever the whole parent path is wanted; relative links
        // pass the common parent's parent instead.
        appendPath(result, node.getParent(), null);

        final String fileName = getBareFilename(node, templateSet);
        result.append(fileName);

        if (!pageSuffix.isEmpty()) {
            result.append('_').append(pageSuffix);
        }

        final String extension = node.getExtension(templateSet);
        if (extension != null && !extension.isEmpty()) {
            result.append('.').append(extension);
        }
        // The language is always appended here, unlike getCompleteFilename, whose URL-side names
        // carry no language.
        result.append('.').append(getLanguageString(lang));

        return result.toString();
    }

    @Override
    public String getUrl(final ContentProducer node, final int mode, final TemplateSet templateSet,
                         final Language lang, final String pageSuffix) {
        // The int mode is turned into a Mode constant; any constant not handled below reaches the
        // default branch.
        switch (Mode.forOrdinal(mode)) {
            case ABSOLUTE_URL_NO_PREFIX:
                return getAbsoluteUrl("/", node, templateSet, pageSuffix, lang);

            case ABSOLUTE_URL:
                final String urlPrefix = getUrlPrefix();
                if (urlPrefix != null) {
                    return getAbsoluteUrl(urlPrefix, node, templateSet, pageSuffix, lang);
                } else {
                    // With no prefix configured, the missing return lets control fall into the
                    // RELATIVE_URL case.
                    Logging.logWarning("$CMS_REF(.., abs:1)$ - url prefix not set, fallback to relative url", LOGGER);
                }
                // falls through to the relative url

            case RELATIVE_URL:
                final TemplateSet targetTemplateSet = getGenerationContext().getTemplateSet();
                final IDProvider source = getGenerationContext().getNavigationContext();
                // A link is built from the navigation context only when that context is in the
                // site store and the target uses the template set being generated; otherwise the
                // path is counted from the current generation folder.
                if ((targetTemplateSet != null && targetTemplateSet.equals(templateSet)) && source.getStore().getType() == Store.Type.SITESTORE) {
                    return getRelativeUrl(source, node, lang, templateSet, pageSuffix);
                } else {
                    return getRelativeUrl(node, templateSet, lang, pageSuffix);
                }

            default:
                throw new IllegalArgumentException("invalid mode " + Mode.forOrdinal(mode));
        }
    }

    /**
     * Builds a link from the current generation folder: one "../" per ancestor of that folder, so
     * a folder directly below the root gives one step and the root itself gives none.
     */
    private String getRelativeUrl(final ContentProducer node, final TemplateSet templateSet, final Language lang, final String pageSuffix) {
        final StringBuilder buffer = new StringBuilder();

        StoreElement contextFolder = getFolder();
        StoreElement folder = contextFolder.getParent();
        while (folder != null) {
            buffer.append("../");
            folder = folder.getParent();
        }
        // One more level is climbed when the context is in the media store or when generated pages
        // sit under a non-empty template-set folder.
        if (contextFolder.getStore().getType() == Store.Type.MEDIASTORE ||
                getTemplateSetString(node, getGenerationContext().getTemplateSet()).length() > 0) {
            buffer.append("../");
        }

        appendTemplateSet(buffer, node, templateSet);
        appendPath(buffer, node.getParent(), null);
        buffer.append(getCompleteFilename(node, lang, templateSet, pageSuffix));
        return buffer.toString();
    }

    final void appendTemplateSet(final StringBuilder buffer, final ContentProducer node, final TemplateSet templateSet) {
        // An empty template-set string adds no folder level at all.
        final String templateSetString = getTemplateSetString(node, templateSet);
        if (!templateSetString.isEmpty()) {
            buffer.append(templateSetString).append('/');
        }
    }

    /**
     * Computes the relative URL from a <code>source</code> {@link IDProvider} to a <code>target</code> {@link ContentProducer}.
     */
    protected String getRelativeUrl(final IDProvider source, final ContentProducer target, final Language lang, final TemplateSet templateSet, final String pageSuffix) {
        // The file name has no language suffix, matching how the other URL builders here name
        // their targets.
        final CharSequence fileName = getCompleteFilename(target, lang, templateSet, pageSuffix);

        // A link to the page itself needs no path, unless a page suffix points at another part of
        // the same page.
        if (source == target && pageSuffix.isEmpty()) {
            return fileName.toString();
        }

        final StoreElement commonParent;
        if (target.getParent() == null) {
            // A root-level target has no parent, so the target itself serves as the point where
            // the climb ends.
            commonParent = target; // reference to root element
        } else {
            commonParent = getCommonParent(source.getParent(), target.getParent());
        }

        final StringBuilder buffer = new StringBuilder();

        StoreElement folder = source.getParent();
        // Ends only on reaching commonParent, so that element must lie on the source's parent
        // chain.
        while (folder != commonParent) {
            buffer.append("../");
            folder = folder.getParent();
        }
        // Only the folders below the point where the climb ended are added, so climb and descent
        // meet.
        appendPath(buffer, target.getParent(), commonParent.getParent());
        buffer.append(fileName);

        return buffer.toString();
    }

    private String getAbsoluteUrl(final String urlPrefix, final ContentProducer node, final TemplateSet templateSet, final String pageSuffix, final Language lang) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(urlPrefix);
        appendTemplateSet(buffer, node, templateSet);
        appendPath(buffer, node.getParent(), null);
        buffer.append(getCompleteFilename(node, lang, templateSet, pageSuffix));
        return buffer.toString();
    }

    CharSequence getCompleteFilename(final ContentProducer node, final Language lang, final TemplateSet templateSet, final String pageSuffix) {
        final String bareFilename = getBareFilename(node, templateSet);
        final String extension = node.getExtension(templateSet);
        // The capacity covers the name, suffix and extension plus the '_' and '.' separators.
        // Unlike getFilename, the extension must not be null here.
        final StringBuilder buffer = new StringBuilder(bareFilename.length() + extension.length() + pageSuffix.length() + 2);
        buffer.append(bareFilename);
        if (pageSuffix.length() > 0) {
            buffer.append('_').append(pageSuffix);
        }
        if (extension.length() > 0) {
            buffer.append('.').append(extension);
        }
        // Returned as a CharSequence without a toString copy, because callers only append it.
        return buffer;
    }


    /**
     * Returns the filename of a media file.
     *
     * @param media media object
     * @param lang  the language object
     * @param res   the resolution object
     * @return filename instance
     * @throws IOException
     */
    @Override
    public String getFilename(final Media media, final Language lang, final Resolution res) throws IOException {
        // Language-independent media files get no language suffix.
        return getFilename(media, lang, res, media.isLanguageDependent());
    }

    protected String getFilename(final Media media, final Language lang, final Resolution res, final boolean includeLanguage) throws IOException {
        final String fileName = super.getFilename(media, lang, res);
        if (includeLanguage) {
            // Example: a superclass name "logo.png" and language "DE" give "logo.png.de".
            return fileName + '.' + getLanguageString(lang);
        } else {
            return fileName;
        }
    }

    @Override
    protected final String getRelativeUrl(final Media media, final Language lang, final Resolution res) throws IOException {
        final StringBuilder buffer = new StringBuilder();
        // When the navigation context is a media element, the link is relative between the two
        // media elements; otherwise it is counted from the generation folder.
        StoreElement from = getGenerationContext().getNavigationContext();

        if (from instanceof Media) {
            final StoreElement root = getCommonParent((IDProvider) from, media);

            StoreElement folder = from.getParent();
            // The do-while runs only when the media's folder differs from the common parent, so
            // siblings get no "../".
            if (root != folder) {
                do {
                    buffer.append("../");
                    folder = folder.getParent();
                }
                while (folder != root);
            }

            appendPath(buffer, media.getParent(), root.getParent());
            // The URL form is built without a language suffix.
            return getFilename(buffer, media, res, lang);
        }

        for (from = getFolder().getParent(); from != null; from = from.getParent()) {
            buffer.append("../");
        }

        // Generated pages under a template-set folder sit one level deeper, so one more "../" is
        // needed to reach the media folder.
        if (!getTemplateSetString(getGenerationContext().getNode(), getGenerationContext().getTemplateSet()).isEmpty()) {
            buffer.append("../");
        }

        return getPath(buffer, media, lang, res);
    }

    @Override
    protected String getPath(final StringBuilder buffer, final Media media, final Language lang, final Resolution res) throws IOException {
        // Media output always goes under a top-level "media/" folder, followed by the full folder
        // path.
        buffer.append("media/");
        appendPath(buffer, media.getParent(), null);
        return getFilename(buffer, media, res, lang);
    }

    /**
     * Adds the media filename to the given {@link StringBuilder}.
     *
     * @param buffer {@link StringBuilder} to append the filename to
     * @param media  {@link Media} object
     * @param res    {@link Resolution} object
     * @param lang   {@link Language} object (can be null)
     * @return File name (without prepending path elements)
     * @throws IOException If an I/O related problem occurs.
     */
    protected String getFilename(final StringBuilder buffer, final Media media, final Resolution res, final Language lang) throws IOException {
        // lang may be null; it is passed on to getBareFilename and getExtension.
        buffer.append(getBareFilename(media, lang, res));

        // postfix "_<resolution-id>" if not original resolution
        if (res != null && !res.isOriginal()) {
            buffer.append('_');
            buffer.append(res.getUid());
        }

        final String extension = getExtension(media, lang, res);
        if (extension != null && !extension.isEmpty()) {
            buffer.append('.').append(extension);
        }

        return buffer.toString();
    }

    /**
     * Helper method to append media paths to the url.
     *
     * @param buffer    Buffer for paths
     * @param type      Optional type, can be <tt>null</tt>
     * @param language  Language
     * @param name      Media name
     * @param extension File extension, can be <tt>null</tt>
     */
    @Override
    protected void appendPath(final StringBuilder buffer, final String type, final Language language, final String name, final String extension) {
        // The URL form passes false, so no language suffix is added.
        appendPath(buffer, type, language, name, extension, false);
    }

    void appendPath(final StringBuilder buffer, final String type, final Language language, final String name, final String extension, final boolean forFileSystem) {
        // The type and extension go through checkString before use, and the name is added through
        // appendClean.
        if (type != null && !type.isEmpty()) {
            checkString(type);
            buffer.append(type).append('/');
        }

        appendClean(buffer, name, false);

        if (extension != null && !extension.isEmpty()) {
            checkString(extension);
            buffer.append('.').append(extension);
        }

        // The language suffix is added only for file-system paths with a non-null language.
        if (forFileSystem && language != null) {
            buffer.append('.');
            buffer.append(getLanguageString(language));
        }
    }

    @Override
    protected String getFilePath(final String type, final Language language, final String name, final String extension) {
        StringBuilder path = new StringBuilder();
        // Passes true, so a non-null language is added to the file-system path.
        appendPath(path, type, language, name, extension, true);
        return path.toString();
    }

    public String getFilename(final String url, final ContentProducer node, final TemplateSet templateSet, final Language language, final PageParams pageParams) {
        // Only the URL and language are used; the node, template set and page parameters are
        // ignored.
        return appendLanguageAbbreviation(url, language);
    }

    public String getFilename(final String url, final Media node, final Language language, final Resolution resolution) {
        // Only language-dependent media get the language suffix.
        if (node.isLanguageDependent()) {
            return appendLanguageAbbreviation(url, language);
        } else {
            return url;
        }
    }

    private String appendLanguageAbbreviation(final String url, final Language language) {
        final String languageAbbreviation = getLanguageString(language);
        // The capacity is exact: URL, one dot and the abbreviation.
        final StringBuffer result = new StringBuffer(url.length() + 1 + languageAbbreviation.length());

        result
                .append(url)
                .append('.')
                .append(languageAbbreviation);

        return result.toString();
    }

    static String getLanguageString(final Language language) {
        // Lowercasing with Locale.ENGLISH keeps the result independent of the server's default
        // locale; "EN" becomes "en".
        return language.getAbbreviation().toLowerCase(Locale.ENGLISH);
    }
}

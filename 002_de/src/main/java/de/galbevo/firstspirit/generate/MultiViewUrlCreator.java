/*
 * Builds output file names and link URLs for multi view generation, in which each language is
 * written as its own file whose name ends with the lower-cased language abbreviation. Page paths
 * are put together as the template set folder, the store folder path, and the file name with page
 * suffix and extension; the language suffix is added only to file names, never to URLs. getUrl
 * chooses between an absolute URL (prefixed with "/" or the configured URL prefix) and a relative
 * one. A relative URL is computed either from the navigation context, when it is in the site store
 * and shares the template set, or by climbing from the current folder to the root and descending
 * again. Media links sit below a "media/" folder, except between two media, where they are
 * relative within the media store.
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

/**
 * Creates URLs for multi view generation.
 */
public class MultiViewUrlCreator extends AbstractUrlCreator implements FilenameFactory {
    /**
     * Not a logger but the class passed to Logging as the category for warnings.
     */
    private static final Class<?> LOGGER = MultiViewUrlCreator.class;

    /**
     * Output file name for a page, including the language: for bare name "index", page suffix "2",
     * extension "html" and language "EN" the tail is "index_2.html.en". pageSuffix must not be
     * null, while a null or empty extension is skipped.
     */
    @Override
    public String getFilename(ContentProducer node, TemplateSet templateSet, Language lang, String pageSuffix) {
        final StringBuilder result = new StringBuilder();
        appendTemplateSet(result, node, templateSet);
        appendPath(result, node.getParent(), null);

        final String fileName = getBareFilename(node, templateSet);
        result.append(fileName);

        if (!pageSuffix.isEmpty()) {
            result.append('_');
            result.append(pageSuffix);
        }

        final String extension = node.getExtension(templateSet);
        if (extension != null && !extension.isEmpty()) {
            result.append('.');
            result.append(extension);
        }

        // The language is always the last suffix, so files for different languages never collide.
        result.append('.').append(getLanguageString(lang));

        return result.toString();
    }

    @Override
    public String getUrl(final ContentProducer node,
                         final int mode,
                         final TemplateSet templateSet,
                         final Language lang,
                         final String pageSuffix) {
        // The mode arrives as an ordinal and is mapped back to a Mode constant before the switch.
        switch (UrlCreator.Mode.forOrdinal(mode)) {
            case ABSOLUTE_URL_NO_PREFIX:
                return getAbsoluteUrl("/", node, templateSet, pageSuffix, lang);
            case ABSOLUTE_URL:
                final String urlPrefix = getUrlPrefix();
                if (urlPrefix != null) {
                    return getAbsoluteUrl(urlPrefix, node, templateSet, pageSuffix, lang);
                }
                // Without a prefix, ABSOLUTE_URL leaves the switch through break and is handled
                // like RELATIVE_URL below.
                Logging.logWarning("$CMS_REF(.., abs:1)$ - url prefix not set, fallback to relative url", LOGGER);
                // This means: Fallback to relative URL.
                break;
            case RELATIVE_URL:
                break;
            default:
                throw new IllegalArgumentException("invalid mode " + UrlCreator.Mode.forOrdinal(mode));
        }

        // Both values come from the current generation context: the template set being generated
        // and the element whose output is being written.
        final TemplateSet targetTemplateSet = this.getGenerationContext().getTemplateSet();
        final IDProvider source = this.getGenerationContext().getNavigationContext();

        // Calculate the relative url from our current position to the target node
        if (targetTemplateSet != null && targetTemplateSet.equals(templateSet) && source.getStore().getType() == Store.Type.SITESTORE) {
            // We are in the same view but another page: relative
            return getRelativeUrl(source, node, lang, templateSet, pageSuffix);
        }
        // Every other case, including media store sources or a different template set, climbs to
        // the root and descends again.
        return getRelativeUrl(node, templateSet, lang, pageSuffix);
    }

    /**
     * Returns the relative url to {@code node} from the current folder, going up to the root and down again.
     */
    private String getRelativeUrl(final ContentProducer node,
                                  final TemplateSet templateSet,
                                  final Language lang,
                                  final String pageSuffix) {
        final StringBuilder buffer = new StringBuilder();

        final StoreElement contextFolder = this.getFolder();
        // Appends one "../" per ancestor of the current folder, store root included; for a folder
        // b below a below the root this gives "../../".
        for (StoreElement folder = contextFolder.getParent(); folder != null; folder = folder.getParent()) {
            buffer.append("../");
        }

        // We are in the mediastore or below a template set folder: up one more level
        if (contextFolder.getStore().getType() == Store.Type.MEDIASTORE ||
                (!getTemplateSetString(node, this.getGenerationContext().getTemplateSet()).isEmpty())) {
            buffer.append("../");
        }

        appendTemplateSet(buffer, node, templateSet);
        appendPath(buffer, node.getParent(), null);
        // Unlike getFilename, the URL carries no language suffix.
        buffer.append(getCompleteFilename(node, lang, templateSet, pageSuffix));

        return buffer.toString();
    }

    /**
     * Appends the template set path of {@code node} to {@code buffer}, followed by a slash, if it is not empty.
     */
    final void appendTemplateSet(final StringBuilder buffer, final ContentProducer node, final TemplateSet templateSet) {
        final String templateSetString = getTemplateSetString(node, templateSet);
        if (!templateSetString.isEmpty()) {
            buffer.append(templateSetString);
            buffer.append('/');
        }
    }

    /**
     * Returns the relative url to {@code target} from {@code source}, including filename with
     * extension. If {@code source} and {@code target} are equal and no page suffix is given, only the filename with
     * extension is returned with no path.
     */
    protected String getRelativeUrl(final IDProvider source,
                                    final ContentProducer target,
                                    final Language lang,
                                    final TemplateSet templateSet,
                                    final String pageSuffix) {
        // The file name is built first because both the shortcut and the full path end with it.
        final CharSequence fileName = getCompleteFilename(target, lang, templateSet, pageSuffix);

        // Shortcut: the target is the current page.
        if (source == target && pageSuffix.isEmpty()) {
            return fileName.toString();
        }

        final StoreElement commonParent;
        // A target without a parent is treated as its own common parent.
        if (target.getParent() == null) {
            commonParent = target;
        } else {
            commonParent = getCommonParent(source.getParent(), target.getParent());
        }

        final StringBuilder buffer = new StringBuilder();
        // Climbs from the source's folder until the common parent is reached, which must therefore
        // be that folder or one of its ancestors.
        for (StoreElement folder = source.getParent(); folder != commonParent; folder = folder.getParent()) {
            buffer.append("../");
        }

        // Descends from below the common parent to the target's folder before the file name is
        // appended.
        appendPath(buffer, target.getParent(), commonParent.getParent());
        buffer.append(fileName);

        return buffer.toString();
    }

    /**
     * Returns a new absolute URL string.
     */
    private String getAbsoluteUrl(final String urlPrefix,
                                  final ContentProducer node,
                                  final TemplateSet templateSet,
                                  final String pageSuffix,
                                  final Language lang) {
        // Same structure as getFilename, but with a prefix in front and without the language
        // suffix.
        final StringBuilder buffer = new StringBuilder();
        buffer.append(urlPrefix);

        appendTemplateSet(buffer, node, templateSet);
        appendPath(buffer, node.getParent(), null);
        buffer.append(getCompleteFilename(node, lang, templateSet, pageSuffix));

        return buffer.toString();
    }

    /**
     * Returns file name with page suffix and extension.
     *
     * @param node content producer
     * @param lang language
     * @param templateSet template set
     * @param pageSuffix page suffix
     * @return complete file name, without path
     */
    CharSequence getCompleteFilename(final ContentProducer node, final Language lang, final TemplateSet templateSet, final String pageSuffix) {
        final String bareFilename = getBareFilename(node, templateSet);
        final String extension = node.getExtension(templateSet);
        // The two extra characters reserve room for the '_' and '.' separators; extension must be
        // non-null here because its length is read.
        final StringBuilder buffer = new StringBuilder(bareFilename.length() + extension.length() + pageSuffix.length() + 2);

        buffer.append(bareFilename);

        if (pageSuffix.length() > 0) {
            buffer.append('_');
            buffer.append(pageSuffix);
        }
        if (extension.length() > 0) {
            buffer.append('.');
            buffer.append(extension);
        }

        // The builder itself is returned; callers append it or call toString.
        return buffer;
    }

    @Override
    public String getFilename(final Media media, final Language lang, final Resolution res) throws IOException {
        // The language suffix is added only for language-dependent media.
        return getFilename(media, lang, res, media.isLanguageDependent());
    }

    protected String getFilename(final Media media,
                                 final Language lang,
                                 final Resolution res,
                                 final boolean includeLanguage) throws IOException {
        // The base name is extended with ".lang", so that suffix follows whatever name and
        // extension the superclass produced.
        final String fileName = super.getFilename(media, lang, res);
        if (includeLanguage) {
            return fileName + '.' + getLanguageString(lang);
        }
        return fileName;
    }

    @Override
    protected final String getRelativeUrl(final Media media,
                                          final Language lang,
                                          final Resolution res) throws IOException {
        final StringBuilder buffer = new StringBuilder();

        // Between two media the link stays inside the media store and gets no "media/" prefix.
        StoreElement from = getGenerationContext().getNavigationContext();
        if (from instanceof Media) {
            final StoreElement root = getCommonParent((IDProvider) from, media);

            StoreElement folder = from.getParent();
            // The do-while runs only when the common root differs from the source's folder, adding
            // one "../" per level between them.
            if (root != folder) {
                do {
                    buffer.append("../");
                    folder = folder.getParent();
                } while (folder != root);
            }

            appendPath(buffer, media.getParent(), root.getParent());
            // The URL gets resolution and extension but no language suffix.
            return getFilename(buffer, media, res, lang);
        }

        // From a page, climbs to the root of the current folder, then one more level if the
        // generated node has a template set folder, then enters "media/".
        for (from = getFolder().getParent(); from != null; from = from.getParent()) {
            buffer.append("../");
        }

        if (!getTemplateSetString(getGenerationContext().getNode(), getGenerationContext().getTemplateSet()).isEmpty()) {
            buffer.append("../");
        }
        return getPath(buffer, media, lang, res);
    }

    @Override
    protected String getPath(final StringBuilder buffer,
                             final Media media,
                             final Language lang,
                             final Resolution res) throws IOException {
        // All media are published below a "media" folder followed by their folder path.
        buffer.append("media/");
        appendPath(buffer, media.getParent(), null);
        return getFilename(buffer, media, res, lang);
    }

    protected String getFilename(final StringBuilder buffer,
                                 final Media media,
                                 final Resolution res,
                                 final Language lang) throws IOException {
        buffer.append(getBareFilename(media, lang, res));

        // A non-original resolution adds its uid before the extension: "logo" at resolution
        // "small" with extension "png" becomes "logo_small.png".
        if (res != null && !res.isOriginal()) {
            buffer.append('_');
            buffer.append(res.getUid());
        }

        final String extension = getExtension(media, lang, res);
        if (extension != null && !extension.isEmpty()) {
            buffer.append('.');
            buffer.append(extension);
        }

        return buffer.toString();
    }

    @Override
    protected void appendPath(final StringBuilder buffer, final String type, final Language language, final String name, final String extension) {
        // URL paths never carry the language.
        appendPath(buffer, type, language, name, extension, false);
    }

    /**
     * With forFileSystem set and a language given, the language becomes the last suffix: type
     * "css", name "main", extension "css", language "DE" gives "css/main.css.de".
     */
    void appendPath(final StringBuilder buffer, final String type, final Language language, final String name, final String extension, final boolean forFileSystem) {
        if (type != null && !type.isEmpty()) {
            checkString(type);
            buffer.append(type);
            buffer.append('/');
        }

        appendClean(buffer, name, false);

        if (extension != null && !extension.isEmpty()) {
            checkString(extension);
            buffer.append('.');
            buffer.append(extension);
        }

        // file system paths carry the language as last suffix
        if (forFileSystem && language != null) {
            buffer.append('.');
            buffer.append(getLanguageString(language));
        }
    }

    @Override
    protected String getFilePath(final String type, final Language language, final String name, final String extension) {
        final StringBuilder path = new StringBuilder();

        // File system paths are built with the language flag set, unlike URL paths.
        appendPath(path, type, language, name, extension, true);

        return path.toString();
    }

    @Override
    public String getFilename(final String url, final ContentProducer node, final TemplateSet templateSet, final Language language, final PageParams pageParams) {
        // Page file names always get the language suffix.
        return appendLanguageAbbreviation(url, language);
    }

    @Override
    public String getFilename(final String url, final Media node, final Language language, final Resolution resolution) {
        // Media file names get it only when the medium is language dependent; otherwise the URL is
        // returned unchanged.
        if (node.isLanguageDependent()) {
            return appendLanguageAbbreviation(url, language);
        }

        return url;
    }

    private String appendLanguageAbbreviation(final String url, final Language language) {
        final String languageAbbreviation = getLanguageString(language);
        // Capacity is exact: the URL, one '.', and the abbreviation.
        final StringBuffer result = new StringBuffer(url.length() + 1 + languageAbbreviation.length());
        result.append(url);
        result.append('.');
        result.append(languageAbbreviation);

        return result.toString();
    }

    static String getLanguageString(final Language language) {
        return language.getAbbreviation().toLowerCase(Locale.ENGLISH);
    }
}

/*
 * Builds page file names, page URLs and media URLs. Pages follow one layout: the lowercased
 * language abbreviation, an optional '_' plus template-set part, '/', the folder path, then the
 * file name with an optional '_' plus page suffix and an optional '.' plus extension. getUrl picks
 * absolute or relative form from the mode. Relative links between pages of the same language and
 * template set in the site store are built as '../' steps up to the folder both pages share. Media
 * links climb with '../' from the referencing media or the current folder, then descend through
 * 'media/' and an optional language folder. Every relative result reads the current node,
 * language, template set and navigation context from the generation context.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.Media;

import java.io.IOException;
import java.util.Locale;

/**
 * Defaultimplementierung des <CODE>UrlCreator</CODE>-Interfaces.
 * <p>Ermöglicht die Erzeugung von Links auf Seiten in der gleichen Baumstruktur wie irgendwo anders
 *    innerhalb des CmsTree als auch auf Seiten in anderen Vorlagensätzen oder Sprachen.
 */
public class
    DefaultUrlCreator
    extends AbstractUrlCreator
{
    /**
     * Passed to Logging as the source of warnings; it holds a class, not a logger object.
     */
    private static final Class<DefaultUrlCreator> LOGGER = DefaultUrlCreator.class;

    
    /**
     * creates a new url-creator.
     */
    public DefaultUrlCreator() {}


    /**
     * creates a new url-creator with urlPrefix.
     *
     * <p>used for absolute url-creation</p>
     */
    public DefaultUrlCreator(final String urlPrefix)
    {
        // The prefix is kept by the base class and read back in getUrl only for ABSOLUTE_URL mode.
        setUrlPrefix(urlPrefix);
    }


    // JavaDoc inherited
    public String getFilename(final ContentProducer node, final TemplateSet templateSet, final Language lang, String pageSuffix)
    {
        // Same layout as the relative page URL but without the steps up to the root; for example
        // language 'DE' with a template-set string 'print' starts the name with 'de_print/'.
        final StringBuilder buffer = new StringBuilder();
        buffer.append(lang.getAbbreviation().toLowerCase(Locale.ENGLISH));
        appendTemplateSet(buffer, node, templateSet);
        buffer.append('/');
        appendPath(buffer, node.getParent(), null);
        buffer.append(getCompleteFilename(node, templateSet, pageSuffix));
        return buffer.toString();
    }


    // JavaDoc inherited
    public String getUrl(final ContentProducer node, final int mode, final TemplateSet templateSet, final Language lang, final String pageSuffix)
    {
        // The int mode is turned back into the enum by ordinal; a mode with no case below, such as
        // EXTERNAL_URL, ends in the IllegalArgumentException.
        final UrlCreator.Mode modeInstance = UrlCreator.Mode.forOrdinal(mode);
        switch (modeInstance)
        {
            case ABSOLUTE_URL_NO_PREFIX:
                // '/' as prefix makes the result start at the server root.
                return getAbsoluteUrl("/", node, templateSet, lang, pageSuffix);
            case ABSOLUTE_URL:
                final String userPrefix = getUrlPrefix();
                // Without a prefix there is no return here: after the warning, control falls
                // through into the RELATIVE_URL case.
                if (userPrefix != null) return getAbsoluteUrl(userPrefix, node, templateSet, lang, pageSuffix);
                Logging.logWarning("$CMS_REF(.., abs:1)$ - url prefix not set, fallback to relative url", LOGGER);
            case RELATIVE_URL:
                // A link relative to the page being generated is used only when the navigation
                // context lies in the site store and the target has the current language and
                // template set; otherwise the path climbs to the root and descends through the
                // language folder.
                final Store.Type storeType = getGenerationContext().getNavigationContext().getStore().getType();
                if (     storeType == Store.Type.SITESTORE
                      && lang.equals(getGenerationContext().getLanguage())
                      && templateSet.equals(getGenerationContext().getTemplateSet())  )
                {
                    return getRelativeUrl(getGenerationContext().getNode(), node, pageSuffix);
                }
                return getRelativeUrl(node, templateSet, lang, pageSuffix);
            default:
                throw new IllegalArgumentException("invalid mode " + modeInstance);
        }
    }


    /**
     * Climbs to the root with getPathToRoot, then appends the same layout as getFilename.
     */
    private String getRelativeUrl(final ContentProducer node, final TemplateSet templateSet, final Language lang, final String pageSuffix)
    {
        final StringBuilder buffer = new StringBuilder();
        getPathToRoot(buffer);
        buffer.append(lang.getAbbreviation().toLowerCase(Locale.ENGLISH));
        appendTemplateSet(buffer, node, templateSet);
        buffer.append('/');
        appendPath(buffer, node.getParent(), null);
        buffer.append(getCompleteFilename(node, templateSet, pageSuffix));
        return buffer.toString();
    }


    /**
     * Adds '_' plus suffix only when the suffix is non-empty and '.' plus extension only when the
     * extension is non-empty; the builder is sized for both separators. Example: 'index', suffix
     * '2', extension 'html' give 'index_2.html'; an empty suffix and extension give 'index'.
     */
    private CharSequence getCompleteFilename(final ContentProducer node, final TemplateSet templateSet, final String pageSuffix)
    {
        final String bareFilename = getBareFilename(node, templateSet);
        final String  extension = node.getExtension(templateSet);
        final StringBuilder buffer = new StringBuilder(bareFilename.length() + extension.length() + pageSuffix.length() + 2);
        buffer.append(bareFilename);

        if (pageSuffix.length() > 0)
            buffer.append('_').append(pageSuffix);

        if (extension.length() > 0)
            buffer.append('.').append(extension);

        return buffer;
    }


    private String getRelativeUrl(final ContentProducer source, final ContentProducer target, final String pageSuffix)
    {
        final CharSequence filename = getCompleteFilename(target, getGenerationContext().getTemplateSet(), pageSuffix);
        // A page linking to itself with a page suffix needs only the file name, since both are in
        // the same folder.
        if (  source == target && !pageSuffix.isEmpty()  ) return filename.toString();

        // A target with no parent serves as its own anchor; otherwise the nearest ancestor shared
        // by both folders is used.
        final StoreElement commonParent = (target.getParent() == null) ? target : getCommonParent(source.getParent(), target.getParent());
        final StringBuilder  buffer = new StringBuilder();
        IDProvider          folder = source.getParent();
        // One '../' per level from the source's folder up to the shared ancestor. Example: source
        // in a/b and target in a/c share a, so one step from b gives '../'.
        while (!commonParent.equals(folder))
        {
            buffer.append("../");
            folder = folder.getParent();
        }
        // Then descends from below the shared ancestor into the target's folder.
        appendPath(buffer, target.getParent(), commonParent.getParent());
        buffer.append(filename);
        return buffer.toString();
    }


    /**
     * Same layout as getFilename with the prefix in front; the file name is built inline in the
     * same order as getCompleteFilename, so prefix '/' gives a result such as '/de/...'.
     */
    private String getAbsoluteUrl(final String urlPrefix, final ContentProducer node, final TemplateSet templateSet, final Language lang, final String pageSuffix)
    {
        final StringBuilder buf = new StringBuilder();
        buf.append(urlPrefix);
        buf.append(lang.getAbbreviation().toLowerCase(Locale.ENGLISH));
        appendTemplateSet(buf, node, templateSet);
        buf.append('/');
        appendPath(buf, node.getParent(), null);
        buf.append(getBareFilename(node, templateSet));
        if (!pageSuffix.isEmpty()) buf.append('_').append(pageSuffix);
        final String extension = node.getExtension(templateSet);
        if (!extension.isEmpty()) buf.append('.').append(extension);
        return buf.toString();
    }


    // JavaDoc inherited
    @Override
    protected final String getRelativeUrl(final Media media, final Language lang, final Resolution res) throws IOException
    {
        final StringBuilder buffer = new StringBuilder();

        // The referencing element decides the start point: a media element climbs from its own
        // folder, anything else climbs from getFolder().
        final StoreElement referencedFrom = getGenerationContext().getNavigationContext();
        if (referencedFrom instanceof Media)
        {
            final Media from = (Media) referencedFrom;
            // A direct link is built when both media are equally language-dependent and, if they
            // are language-dependent, the requested language is the current one, so both share the
            // same language root.
            if (     from    .isLanguageDependent() == media.isLanguageDependent()
                  && (   !media.isLanguageDependent()
                         || lang.equals(this.getGenerationContext().getLanguage())  )  )
            {
                final StoreElement commonParent = getCommonParent(from, media);
                StoreElement           folder = from.getParent();
                // Nothing is added when the shared ancestor is the source's own folder; the
                // comparison is by identity.
                if (commonParent != folder)
                {
                    do
                    {
                        buffer.append("../");
                        folder = folder.getParent();
                    }
                    while (commonParent != folder);
                }
                // Descends from below the shared ancestor into the target media's folder.
                appendPath(buffer, media.getParent(), commonParent.getParent());

                return getFilename(buffer, media, res, lang);
            }

            // Otherwise the link leaves the source's tree; a language-dependent source sits under
            // its language folder, which needs one more '../'.
            if (from.isLanguageDependent())
            {
                buffer.append("../");
            }

            // One '../' for each ancestor from the source's grandparent upward, then the language
            // folder is entered again only if the target is language-dependent.
            StoreElement folder = from.getParent().getParent();
            while (folder != null)
            {
                buffer.append("../");
                folder = folder.getParent();
            }

            if (media.isLanguageDependent())
            {
                buffer.append(lang.getAbbreviation().toLowerCase(Locale.ENGLISH)).append('/');
            }
            appendPath(buffer, media.getParent(), null);

            return getFilename(buffer, media, res, lang);
        }
        else
        {
            // From a non-media element, one '../' per folder from getFolder() to the top, then
            // getPath descends into 'media/'.
            StoreElement folder = this.getFolder();
            while (folder != null)
            {
                buffer.append("../");
                folder = folder.getParent();
            }

            return getPath(buffer, media, lang, res);
        }
    }


    @Override
    protected String getPath(final StringBuilder buffer, final Media media, final Language lang, final Resolution res) throws IOException
    {
        // Layout below the climb: 'media/', the lowercased language folder only for
        // language-dependent media, the folder path, then the file name.
        buffer.append("media/");
        if (media.isLanguageDependent())
        {
            buffer.append(lang.getAbbreviation().toLowerCase(Locale.ENGLISH)).append('/');
        }

        appendPath(buffer, media.getParent(), null);
        return this.getFilename(buffer, media, res, lang);
    }


    /**
     * The name goes through appendClean. A resolution that is non-null and not original adds '_'
     * plus its uid, and a non-null, non-empty extension adds '.' plus the extension. Example:
     * 'logo', uid 'small', 'png' give 'logo_small.png'.
     */
    private String getFilename(final StringBuilder buffer, final Media media, final Resolution res, final Language lang) throws IOException
    {
        appendClean(buffer, getBareFilename(media, lang, res), false);
        if (res != null && !res.isOriginal())
        {
            buffer.append('_').append(res.getUid());
        }

        final String suffix = getExtension(media, lang, res);
        if (suffix != null && !suffix.isEmpty())
        {
            buffer.append('.').append(suffix);
        }
        return buffer.toString();
    }
    
    
    /**
     * The '_' and template-set string are added only when that string is non-empty, so the first
     * folder reads like 'de' or 'de_print'.
     */
    private void appendTemplateSet(final StringBuilder buffer, final ContentProducer node, final TemplateSet templateSet)
    {
        final String templateSetString = getTemplateSetString(node, templateSet);
        if (!templateSetString.isEmpty())
            buffer.append('_').append(templateSetString);
    }


    // JavaDoc inherited
    @Override
    protected void appendPath(final StringBuilder buffer, final String type, final Language language, final String name, final String extension)
    {
        // Bereich
        if (type != null && !type.isEmpty())
        {
            // Parts are added as type folder, language folder, cleaned name, extension; a null or
            // empty type or extension is skipped, and a non-empty one goes through checkString
            // first.
            checkString(type);
            buffer.append(type).append('/');
        }

        // Sprache
        if (language != null)
        {
            // The language folder appears only when a language is given.
            buffer.append(language.getAbbreviation().toLowerCase(Locale.ENGLISH)).append('/');
        }

        // Name
        appendClean(buffer, name, false);

        // Erweiterung
        if (extension != null && !extension.isEmpty())
        {
            checkString(extension);
            buffer.append('.').append(extension);
        }
    }


    // JavaDoc inherited
    @Override
    StringBuilder getPathToRoot(final StringBuilder path)
    {
        // An extra '../' is added for any source that is not media and for language-dependent
        // media; language-independent media gets only the base class steps.
        final IDProvider source = getGenerationContext().getNavigationContext();
        if (!(source instanceof Media) || ((Media) source).isLanguageDependent())
            path.append("../");
        return super.getPathToRoot(path);
    }
}

package de.galbevo.firstspirit.generate;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.access.store.mediastore.Picture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Base of the url creators writing a static site: keeps the generation context and the url prefix,
 * maps the {@link UrlCreator} calls onto the few methods a creator defines (page urls, media paths,
 * file paths) and holds the helpers for paths, file names and extensions.
 * <p>Folders below the store root become path segments; the store root itself stands for the
 * language (and template set) folder.</p>
 */
public abstract class AbstractUrlCreator implements UrlCreator
{
    /**
     * A class, not a logger: Logging takes it as the log category.
     */
    private static final Class<?> LOGGER = AbstractUrlCreator.class;

    /**
     * The '*' lets the empty string match as well.
     */
    private static final Pattern CHECK_STRING_PATTERN = Pattern.compile("^[A-Za-z0-9_\\-]*$");

    /**
     * Null until init is called; getFolder and relative urls need it set first.
     */
    private GenerationContext _generationContext;

    private String _urlPrefix;


    // JavaDoc inherited
    @Override
    public void init(final GenerationContext generationContext)
    {
        _generationContext = generationContext;
    }


    /**
     * @return the context given to {@link #init(GenerationContext)}
     */
    protected GenerationContext getGenerationContext()
    {
        return _generationContext;
    }


    // JavaDoc inherited
    @Override
    public String getUrlPrefix()
    {
        return _urlPrefix;
    }


    /**
     * Sets the prefix of absolute urls; a prefix that is not empty always ends with '/'.
     */
    @Override
    public void setUrlPrefix(final String prefix)
    {
        // Null and "" are kept as they are; "/site" becomes "/site/", so paths can be appended
        // directly.
        _urlPrefix = prefix != null && !prefix.isEmpty() && !prefix.endsWith("/") ? prefix + '/' : prefix;
    }


    /**
     * Returns the url of the page in the given mode (see {@link UrlCreator.Mode}).
     */
    protected abstract String getUrl(ContentProducer node, int mode, TemplateSet templateSet, Language lang, String pageSuffix);


    /**
     * Returns the url of the medium relative to the current element.
     */
    protected abstract String getRelativeUrl(Media media, Language lang, Resolution res) throws IOException;


    /**
     * Appends the path of the medium below the output root to the buffer and returns the buffer's content.
     */
    protected abstract String getPath(StringBuilder buffer, Media media, Language lang, Resolution res) throws IOException;


    /**
     * Appends the path of a file of the given type (e.g. a module's file) to the buffer.
     */
    protected abstract void appendPath(StringBuilder buffer, String type, Language language, String name, String extension);


    // JavaDoc inherited
    @Override
    public String getFilename(final ContentProducer node, final TemplateSet templateSet, final Language lang, final String pageSuffix)
    {
        // The page's absolute url without prefix is the basis of its file name, so the prefix
        // plays no part in it.
        return FilenameFactory.DEFAULT_FACTORY.getFilename(getUrl(node, UrlCreator.ABSOLUTE_URL_NO_PREFIX, templateSet, lang, pageSuffix), node, templateSet, lang, null);
    }


    // JavaDoc inherited
    @Override
    public String getFilename(final ContentProducer node, final TemplateSet templateSet, final Language lang, final PageParams pageParams)
    {
        // Null page params give the empty suffix.
        return getFilename(node, templateSet, lang, getPageSuffix(pageParams));
    }


    // JavaDoc inherited
    @Override
    public String getUrl(final ContentProducer node, final Language lang, final TemplateSet templateSet, final PageParams pageParams, final int mode)
    {
        return getUrl(node, mode, templateSet, lang, getPageSuffix(pageParams));
    }


    // JavaDoc inherited
    @Override
    public String getFilename(final Media media, final Language lang, final Resolution res) throws IOException
    {
        return getPath(new StringBuilder(), media, lang, res);
    }


    // JavaDoc inherited
    @Override
    public String getUrl(final Media media, final Language lang, final Resolution res, final int mode) throws IOException
    {
        final UrlCreator.Mode modeInstance = UrlCreator.Mode.forOrdinal(mode);
        switch (modeInstance)
        {
            case ABSOLUTE_URL_NO_PREFIX:
                // The leading '/' makes the path absolute from the site root.
                return getPath(new StringBuilder("/"), media, lang, res);
            case ABSOLUTE_URL:
                final String prefix = getUrlPrefix();
                // A null prefix falls through (no break) to RELATIVE_URL after the warning. An
                // empty prefix is not null and gives the bare path without a leading '/'.
                if (prefix != null) return getPath(new StringBuilder(prefix), media, lang, res);
                // as for pages: without a prefix the url stays relative
                Logging.logWarning("$CMS_REF(.., abs:1)$ - url prefix not set, fallback to relative url", LOGGER);
            case RELATIVE_URL:
                return getRelativeUrl(media, lang, res);
            case FILE_PATH:
                return getFilename(media, lang, res);
            default:
                // Reached only for a mode this switch does not list.
                throw new IllegalArgumentException("invalid mode " + modeInstance);
        }
    }


    // JavaDoc inherited
    @Override
    public String getFilename(final String type, final String name, final String extension, final Language lang)
    {
        return getFilePath(type, lang, name, extension);
    }


    // JavaDoc inherited
    @Override
    public String getUrl(final String type, final String name, final String extension, final Language lang, final int mode)
    {
        final UrlCreator.Mode modeInstance = UrlCreator.Mode.forOrdinal(mode);
        final StringBuilder buffer = new StringBuilder();
        switch (modeInstance)
        {
            case ABSOLUTE_URL_NO_PREFIX:
                buffer.append('/');
                break;
            case ABSOLUTE_URL:
                final String prefix = getUrlPrefix();
                // The break sits inside the if; without a prefix, control falls through to
                // RELATIVE_URL.
                if (prefix != null)
                {
                    buffer.append(prefix);
                    break;
                }
                Logging.logWarning("$CMS_REF(.., abs:1)$ - url prefix not set, fallback to relative url", LOGGER);
            case RELATIVE_URL:
                // Climbs from the current folder to the store root before the file's own path is
                // appended.
                getPathToRoot(buffer);
                break;
            case FILE_PATH:
                // Returns before the appendPath below, because getFilename builds the whole path
                // itself.
                return getFilename(type, name, extension, lang);
            default:
                throw new IllegalArgumentException("invalid mode " + modeInstance);
        }
        appendPath(buffer, type, lang, name, extension);
        return buffer.toString();
    }


    // JavaDoc inherited
    @Override
    public void cleanUp()
    {
        // nothing held beyond the generation context, which stays until the next init
    }


    /**
     * Returns the path of a file of the given type in the output folder.
     */
    protected String getFilePath(final String type, final Language language, final String name, final String extension)
    {
        final StringBuilder buffer = new StringBuilder();
        appendPath(buffer, type, language, name, extension);
        return buffer.toString();
    }


    /**
     * Appends one "../" for every folder between the current folder and the store root.
     */
    StringBuilder getPathToRoot(final StringBuilder path)
    {
        // Stops at the element whose parent is null (the store root), so the root adds nothing.
        // With the current folder at root/a/b this appends "../../"; a null folder appends
        // nothing.
        for (StoreElement folder = getFolder(); folder != null && folder.getParent() != null; folder = folder.getParent())
        {
            path.append("../");
        }
        return path;
    }


    /**
     * @return the folder holding the element currently generated (the navigation context)
     */
    protected StoreElement getFolder()
    {
        // Needs a navigation context. The folder is its parent, or the context itself when it has
        // no parent.
        final IDProvider context = getGenerationContext().getNavigationContext();
        final IDProvider parent = context.getParent();
        return parent != null ? parent : context;
    }


    /**
     * Appends the names of the folders from below the store root down to {@code folder}, each
     * followed by '/'; with a {@code stop} element only the folders below the child of
     * {@code stop} are appended (callers pass the parent of a common parent).
     */
    protected void appendPath(final StringBuilder buffer, final StoreElement folder, final StoreElement stop)
    {
        final List<StoreElement> path = new ArrayList<StoreElement>();
        // Inserting at the front gives top-down order. The root and everything from the child of
        // stop upward are left out: for root/a/b/c with stop null this gives "a/b/c/", with stop a
        // only "c/".
        for (StoreElement element = folder; element != null && element.getParent() != null && !element.getParent().equals(stop); element = element.getParent())
        {
            path.add(0, element);
        }
        for (final StoreElement element : path)
        {
            // Folder names are cleaned like file names, so a '/' inside a name becomes '_'.
            appendClean(buffer, getFolderName(element), false);
            buffer.append('/');
        }
    }


    /**
     * @return the nearest folder holding both elements (or one of them), {@code null} if they are in different trees
     */
    protected StoreElement getCommonParent(final StoreElement first, final StoreElement second)
    {
        // All ancestors of first, including first itself; the lookup below uses equals.
        final List<StoreElement> firstPath = new ArrayList<StoreElement>();
        for (StoreElement element = first; element != null; element = element.getParent())
        {
            firstPath.add(element);
        }
        for (StoreElement element = second; element != null; element = element.getParent())
        {
            // The first element on the way up from second that is also above first, so either
            // element may itself be the result.
            if (firstPath.contains(element))
            {
                return element;
            }
        }
        return null;
    }


    /**
     * @return the file name of the page without suffix and extension: its file name if set, its uid otherwise
     */
    protected String getBareFilename(final ContentProducer node, final TemplateSet templateSet)
    {
        final String filename = node.getFilename();
        final StringBuilder buffer = new StringBuilder();
        // A null or empty file name falls back to the uid; whichever is used is cleaned.
        appendClean(buffer, filename != null && !filename.isEmpty() ? filename : node.getUid(), false);
        return buffer.toString();
    }


    /**
     * @return the file name of the medium without resolution and extension: its file name if set, its uid otherwise
     */
    protected String getBareFilename(final Media media, final Language lang, final Resolution res)
    {
        final String filename = media.getFilename();
        // Returned as stored, without appendClean, unlike the page variant.
        return filename != null && !filename.isEmpty() ? filename : media.getUid();
    }


    /**
     * @return the extension of the medium's content in the language and resolution, "" if unknown
     */
    protected String getExtension(final Media media, final Language lang, final Resolution res) throws IOException
    {
        // Pictures take the extension from the meta data of the resolution; every other type takes
        // it from the language's file.
        if (media.getType() == Media.PICTURE)
        {
            final Picture picture = media.getPicture(lang);
            final MediaMetaData metaData = picture != null ? picture.getPictureMetaData(res) : null;
            // A missing picture, meta data or extension gives "" rather than null.
            return metaData != null && metaData.getExtension() != null ? metaData.getExtension() : "";
        }
        final File file = media.getFile(lang);
        return file != null && file.getExtension() != null ? file.getExtension() : "";
    }


    /**
     * @return the part of the output path naming the template set: "" if the project has only one
     * template set, the template set's uid otherwise
     */
    protected String getTemplateSetString(final ContentProducer node, final TemplateSet templateSet)
    {
        // With no template set given, or only one in the project, the template set adds no path
        // part.
        if (templateSet == null || node.getProject().getTemplateSets().size() <= 1)
        {
            return "";
        }
        final StringBuilder buffer = new StringBuilder();
        appendClean(buffer, templateSet.getUid(), false);
        return buffer.toString();
    }


    /**
     * Fails for a path part holding other characters than letters, digits, '_' and '-'.
     *
     * @throws IllegalArgumentException for such a string
     */
    protected void checkString(final String s)
    {
        // The empty string passes; s must not be null.
        if (!CHECK_STRING_PATTERN.matcher(s).matches())
            throw new IllegalArgumentException(s);
    }


    /**
     * Appends the name with every character not allowed in a file name of an url replaced by '_'
     * (letters, digits, '-', '_', '.' and '~' stay; '/' stays if {@code keepSlashes}).
     */
    protected void appendClean(final StringBuilder buffer, final String name, final boolean keepSlashes)
    {
        if (name == null)
        {
            return;
        }
        for (int i = 0; i < name.length(); i++)
        {
            final char c = name.charAt(i);
            // Only ASCII letters and digits are kept: "Über uns" becomes "_ber_uns". Each UTF-16
            // unit is replaced on its own, so a surrogate pair gives "__".
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~' || (keepSlashes && c == '/'))
            {
                buffer.append(c);
            }
            else
            {
                buffer.append('_');
            }
        }
    }


    private static String getFolderName(final StoreElement folder)
    {
        // Order of preference: the file name if set, then the uid, then the element's name.
        if (folder instanceof ContentProducer)
        {
            final String filename = ((ContentProducer) folder).getFilename();
            if (filename != null && !filename.isEmpty())
            {
                return filename;
            }
        }
        if (folder instanceof IDProvider && ((IDProvider) folder).getUid() != null)
        {
            return ((IDProvider) folder).getUid();
        }
        return folder.getName();
    }


    private static String getPageSuffix(final PageParams pageParams)
    {
        final String suffix = pageParams != null ? pageParams.getPageSuffix() : null;
        // Never null, so the suffix can be concatenated directly.
        return suffix != null ? suffix : "";
    }
}

/*
 * Builds the file names and URLs of generated pages and media from language, template set, folder
 * path and file name. getFilename and the absolute URLs give the full path starting at the
 * language segment. Relative page URLs either climb from the current page to the nearest common
 * folder, or climb to the root and rebuild the full path. Media sit under a media folder, with a
 * language segment only when they are language dependent, and a non-original resolution is folded
 * into the file name. The generation context supplies the current node, language, template set and
 * navigation context that every relative case is measured against.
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
 * The default implementation for the interface UrlCreator
 */
public class DefaultUrlCreator extends AbstractUrlCreator {
	/**
	 * Passed to Logging as the category for the fallback warning in getUrl.
	 */
	private static final Class<DefaultUrlCreator> LOGGER = DefaultUrlCreator.class;

	public DefaultUrlCreator() {
	}

	/**
	 * Only the ABSOLUTE_URL mode uses this prefix; if it is unset, that mode falls back to a
	 * relative URL.
	 */
	public DefaultUrlCreator(String urlPrefix) {
		setUrlPrefix(urlPrefix);
	}

	/**
	 * @see UrlCreator#getFilename(de.galbevo.firstspirit.access.store.ContentProducer, de.galbevo.firstspirit.access.project.TemplateSet, de.galbevo.firstspirit.access.Language, String)
	 */
	@Override
	public String getFilename(final ContentProducer node, final TemplateSet templateSet, final Language lang, final String pageSuffix) {
		// Produces the output path with no leading climb or prefix: the lowercased language
		// abbreviation, then an underscore and the template set string if that string is
		// non-empty, a slash, the folder path of the parent and the complete file name.
		final StringBuilder buffer = new StringBuilder();
		buffer.append(lang.getAbbreviation().toLowerCase(Locale.ENGLISH));

		appendTemplateSet(buffer, node, templateSet);
		buffer.append('/');

		appendPath(buffer, node.getParent(), null);

		buffer.append(getCompleteFilename(node, templateSet, pageSuffix));

		return buffer.toString();
	}

	/**
	 * @see de.galbevo.firstspirit.access.UrlCreator#getUrl(de.galbevo.firstspirit.access.store.ContentProducer, int, de.galbevo.firstspirit.access.project.TemplateSet, de.galbevo.firstspirit.access.Language, String)
	 */
	@Override
	public String getUrl(final ContentProducer node, final int mode, final TemplateSet templateSet, final Language lang, final String pageSuffix) {
		// The int mode is mapped to the enum by ordinal, and a mode not handled below ends in an
		// IllegalArgumentException.
		final UrlCreator.Mode modeInstance = UrlCreator.Mode.forOrdinal(mode);
		switch (modeInstance) {
			case ABSOLUTE_URL_NO_PREFIX:
				return getAbsoluteUrl("/", node, templateSet, lang, pageSuffix);
			case ABSOLUTE_URL: {
				final String urlPrefix = getUrlPrefix();
				if (urlPrefix != null) {
					return getAbsoluteUrl(urlPrefix, node, templateSet, lang, pageSuffix);
				}
				// No break follows, so a missing prefix drops into the RELATIVE_URL case after the
				// warning.
				Logging.logWarning("$CMS_REF(.., abs:1)$ - url prefix not set, fallback to relative url", LOGGER);
				// fallthrough
			}
			case RELATIVE_URL:
				final Store.Type storeType = getGenerationContext().getNavigationContext().getStore().getType();
				// A path relative to the current page is only built when that page is in the site
				// store and uses the same language and template set as the target, because both
				// values decide the top-level folder. Otherwise the URL climbs to the root and
				// rebuilds the full path.
				if (storeType == Store.Type.SITESTORE &&
						lang.equals(getGenerationContext().getLanguage()) &&
						templateSet.equals(getGenerationContext().getTemplateSet())) {
					return getRelativeUrl(getGenerationContext().getNode(), node, pageSuffix);
				} else {
					return getRelativeUrl(node, templateSet, lang, pageSuffix);
				}
			default:
				throw new IllegalArgumentException("invalid mode " + modeInstance);
		}
	}

	private String getRelativeUrl(final ContentProducer node, final TemplateSet templateSet, final Language lang, final String pageSuffix) {
		// Same layout as getFilename, but preceded by the climb from the current location up to
		// the output root.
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
	 * Builds the bare name, then an underscore and the suffix if the suffix is non-empty, then a
	 * dot and the extension if the extension is non-empty. For example, index with suffix 2 and
	 * extension html gives index_2.html, and an empty suffix and extension leave just index.
	 */
	private CharSequence getCompleteFilename(final ContentProducer node, final TemplateSet templateSet, final String pageSuffix) {
		final String bareFilename = getBareFilename(node, templateSet);
		final String extension = node.getExtension(templateSet);

		// use a StringBuilder to minimize temporary instances
		final StringBuilder buffer = new StringBuilder(bareFilename.length() + extension.length() + pageSuffix.length() + 2);
		// The capacity reserved above counts two extra characters for the optional underscore and
		// dot.
		buffer.append(bareFilename);
		if (pageSuffix.length() > 0) {
			buffer.append('_').append(pageSuffix);
		}
		if (extension.length() > 0) {
			buffer.append('.').append(extension);
		}
		return buffer;
	}

	private String getRelativeUrl(ContentProducer source, ContentProducer target, String pageSuffix) {
		// The file name uses the generation context's template set, which getUrl has already
		// checked is equal to the requested one.
		final CharSequence filename = getCompleteFilename(target, getGenerationContext().getTemplateSet(), pageSuffix);
		// A link from a page to another suffixed part of itself needs no folder climb, so the file
		// name alone is returned.
		if (source == target && !pageSuffix.isEmpty()) {
			return filename.toString();
		}

		final StoreElement commonParent;
		// A target without a parent folder serves as its own common parent.
		if (target.getParent() == null) {
			commonParent = target;
		} else {
			commonParent = getCommonParent(source.getParent(), target.getParent());
		}

		StringBuilder buffer = new StringBuilder();
		IDProvider folder = source.getParent();
		// Adds one ../ per level from the source folder up to the common parent. For example, a
		// source in a/b/c with common parent a gets ../../.
		while (!commonParent.equals(folder)) {
			buffer.append("../");
			folder = folder.getParent();
		}

		appendPath(buffer, target.getParent(), commonParent.getParent());
		buffer.append(filename);

		return buffer.toString();
	}

	/**
	 * Same layout as getFilename with the prefix in front; with prefix / and language EN, the URL
	 * starts with /en.
	 */
	private String getAbsoluteUrl(String urlPrefix, final ContentProducer node, final TemplateSet templateSet, final Language lang, final String pageSuffix) {
		final StringBuilder buffer = new StringBuilder();
		buffer.append(urlPrefix);
		buffer.append(lang.getAbbreviation().toLowerCase(Locale.ENGLISH));

		appendTemplateSet(buffer, node, templateSet);
		buffer.append('/');

		appendPath(buffer, node.getParent(), null);
		buffer.append(getBareFilename(node, templateSet));
		if (!pageSuffix.isEmpty()) {
			buffer.append('_').append(pageSuffix);
		}

		final String extension = node.getExtension(templateSet);
		if (!extension.isEmpty()) {
			buffer.append('.').append(extension);
		}

		return buffer.toString();
	}

	@Override
	protected final String getRelativeUrl(final Media media, final Language lang, final Resolution res) throws IOException {
		final StringBuilder buffer = new StringBuilder();

		// If the navigation context is a media element, the link is built from that media's
		// location. Any other referrer climbs from its own folder to the root and then uses the
		// full media path.
		final StoreElement referencedFrom = getGenerationContext().getNavigationContext();
		if (referencedFrom instanceof Media) {
			final Media from = (Media) referencedFrom;
			// language dependence irrelevant or the same as current and
			// no parent depends on another language that is not current
			if ((from.isLanguageDependent() == media.isLanguageDependent()) &&
					(!media.isLanguageDependent() || lang.equals(getGenerationContext().getLanguage()))) {
				// Here both media use the same language layout, so the link climbs only to their
				// common parent. The check before the do-while means a shared parent folder
				// produces no ../ at all.
				final StoreElement commonParent = getCommonParent(from, media);
				StoreElement folder = from.getParent();

				if (commonParent != folder) { // might differ from root
					do {
						buffer.append("../");
						folder = folder.getParent();
					} while (commonParent != folder);
				}
				appendPath(buffer, media.getParent(), commonParent.getParent());

				return getFilename(buffer, media, res, lang);
			} else {
				// With different language layouts, the link climbs all the way out. It adds one
				// ../ for the referrer's language folder if the referrer is language dependent,
				// then one per ancestor of the referrer's folder. It re-enters through the
				// target's language folder only when the target is language dependent.
				if (from.isLanguageDependent()) {
					buffer.append("../");
				}
				StoreElement folder = from.getParent().getParent();
				while (folder != null) {
					buffer.append("../");
					folder = folder.getParent();
				}
				if (media.isLanguageDependent()) {
					buffer.append(lang.getAbbreviation().toLowerCase(Locale.ENGLISH)).append('/');
				}
				appendPath(buffer, media.getParent(), null);

				return getFilename(buffer, media, res, lang);
			}
		} else {
			// Adds one ../ for each folder from the current folder up through the root, before
			// getPath adds the media folder.
			StoreElement folder = getFolder();
			while (folder != null) {
				buffer.append("../");
				folder = folder.getParent();
			}
			return getPath(buffer, media, lang, res);
		}
	}

	/**
	 * @see AbstractUrlCreator#getPath(StringBuilder, de.galbevo.firstspirit.access.store.mediastore.Media, de.galbevo.firstspirit.access.Language, de.galbevo.firstspirit.access.project.Resolution)
	 */
	@Override
	protected String getPath(final StringBuilder buffer, final Media media, final Language lang, final Resolution res) throws IOException {
		// Media paths start with media/, followed by the lowercased language and a slash only for
		// language-dependent media; language DE gives media/de/ followed by the folders.
		buffer.append("media/");
		if (media.isLanguageDependent()) {
			buffer.append(lang.getAbbreviation().toLowerCase(Locale.ENGLISH));
			buffer.append('/');
		}
		appendPath(buffer, media.getParent(), null);

		return getFilename(buffer, media, res, lang);
	}

	/**
	 * @param buffer {@link StringBuilder} containing the relative path to the media not including filename and extension
	 * @param media the Media for witch relative path needs to be computed
	 * @param res the resolutions for media
	 * @param lang the language for media
	 * @return  the filename relative to current content location for media
	 * @throws IOException incase of broken datastore
	 */
	private String getFilename(final StringBuilder buffer, final Media media, final Resolution res,
							   final Language lang) throws IOException {
		appendClean(buffer, getBareFilename(media, lang, res), false);

		// A non-original resolution adds an underscore and its uid, and a non-empty extension adds
		// a dot and the extension. For example, logo with resolution uid small and extension png
		// gives logo_small.png.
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

	/**
	 * Appends the template set string, prefixed by an underscore, if it is not empty.
	 *
	 * @param buffer      the buffer to append to
	 * @param node        ContentProducer that is called in context
	 * @param templateSet Template set for node in current context
	 */
	private void appendTemplateSet(StringBuilder buffer, ContentProducer node, TemplateSet templateSet) {
		String templateSetString = getTemplateSetString(node, templateSet);
		if (!templateSetString.isEmpty()) {
			buffer.append('_').append(templateSetString);
		}
	}

	/**
	 * @see AbstractUrlCreator#appendPath(StringBuilder, String, Language, String, String)
	 */
	@Override
	protected void appendPath(final StringBuilder buffer, String type, final Language language,
							  final String name, final String extension) {
		// Each part is optional. A non-empty type becomes a folder after checkString, a non-null
		// language adds its lowercased abbreviation folder, the name goes through appendClean, and
		// a non-empty extension is checked and added after a dot. For example, type css, no
		// language, name main and extension css give css/, then the cleaned name, then .css.
		if (type != null && !type.isEmpty()) {
			checkString(type);
			buffer.append(type).append('/');
		}

		if (language != null) {
			buffer.append(language.getAbbreviation().toLowerCase(Locale.ENGLISH)).append('/');
		}

		appendClean(buffer, name, false);
		if (extension != null && !extension.isEmpty()) {
			checkString(extension);
			buffer.append('.').append(extension);
		}
	}

	@Override
	StringBuilder getPathToRoot(final StringBuilder path) {
		final IDProvider source = getGenerationContext().getNavigationContext();
		// Pages and language-dependent media sit inside a language folder, so one extra ../ leaves
		// that folder before the parent class climbs the rest. Language-independent media have no
		// such folder.
		if (!(source instanceof Media) || ((Media) source).isLanguageDependent()) {
			path.append("../");
		}
		return super.getPathToRoot(path);
	}
}

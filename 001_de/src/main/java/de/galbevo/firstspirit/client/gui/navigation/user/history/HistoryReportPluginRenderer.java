/*
 * Decides how each history entry looks in the report: font style from lock state, text and border
 * colour from workflow, release state and store type, a store-element icon, and header, extract
 * and thumbnail from the element's snippet provider in the current context language. Thumbnails go
 * through a cache keyed by element, with a shared empty-icon marker, so elements without a
 * thumbnail are not generated again on each render. In WebEdit no icon is produced.
 */
package de.galbevo.firstspirit.client.gui.navigation.user.history;

import de.galbevo.common.util.Cache;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.ContextAgent;
import de.galbevo.firstspirit.agency.Images;
import de.galbevo.firstspirit.agency.SnippetAgent;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.navigation.report.ReportPluginRendererWithStyling;
import de.galbevo.firstspirit.client.plugin.report.Image;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Implementation of {@link ReportPluginRendererWithStyling} the default provider for
 * items of a {@link HistoryReportPlugin}.
 */
public class HistoryReportPluginRenderer implements ReportPluginRendererWithStyling<IDProvider> {

	@SuppressWarnings("UnusedDeclaration")
    private static final Class<HistoryReportPluginRenderer> LOGGER = HistoryReportPluginRenderer.class;

    /**
     * Marker stored in the cache for elements that have no thumbnail, telling a remembered "none"
     * apart from a cache miss, which comes back as null.
     */
    private static final Icon EMPTY_ICON = new ImageIcon();

	protected static final int PREVIEW_IMAGE_MAX_SIZE = Images.DEFAULT_PREVIEW_IMAGE_MAX_SIZE;

	private final BaseContext _context;
	private final Cache<Object,Icon> _iconCache;

	/**
	 * Creates a new renderer.
	 *
	 * @param context BaseContext
	 */
	public HistoryReportPluginRenderer(final BaseContext context) {
		_context   = context;
		_iconCache = Cache.Factory.create(30, false);
	}

	@Override
	public int getTextFontStyle(final IDProvider object) {
		//noinspection MagicConstant
		int style = Font.PLAIN;
		// Flags are OR-ed together, so a locked element that also has a write lock renders as BOLD
		// | ITALIC.
		if (object.isLocked()) {
			style |= Font.BOLD;
		}
		if (object.getWriteLock()) {
			style |= Font.ITALIC;
		}
		return style;
	}

	@Override
	public Color getTextColor(final IDProvider object) {

		// With the feature enabled, GUIResources.getForeground decides, and a null result falls
		// through to the store-type font colour. Otherwise a pending task wins over an unreleased
		// change, and released or release-unsupported elements fall through as well.
		if (TsFeatures.TS_185151.isEnabled()) {
			Color foreground = GUIResources.getForeground(object);
			if (foreground != null) {
				return foreground;
			}
		} else {
			if (object.hasTask()) {
				return GUIResources.getColor("workflow");
			} else if (object.isReleaseSupported() && object.getReleaseStatus() != IDProvider.RELEASED) {
				return GUIResources.getColor("changed");
			}
		}

		return GUIResources.getColor(object.getStore().getType(), "font");
	}

	@Override
	public Color getBorderColor(final IDProvider object) {
		return FsColors.Generic.getColor(object.getStore().getType());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Image<?> getIcon(final IDProvider object) {
		// no icons in WebEdit
		if (_context.is(BaseContext.Env.WEBEDIT)) {
			return null;
		}

		final ImageIcon icon = StoreElementIcons.getIcon(object);

		if (icon != null) {
			return Image.Factory.fromIcon(icon);
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Image<?> getThumbnail(final IDProvider object) {
		// Language and snippet provider are resolved from the context on every call, but the cache
		// key is the element alone, so once an element's thumbnail is cached it is returned for
		// any language.
		final Language               language     = _context.requireSpecialist(ContextAgent.TYPE).getLanguage();
		final SnippetProvider        snippet      = _context.requireSpecialist(SnippetAgent.TYPE).getSnippetProvider(object);
		final Icon                   icon         = getThumbnail(object, language, snippet);
		if (icon != null) {
			return Image.Factory.fromIcon(icon);
		} else {
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTitle(final IDProvider object) {
		final Language        language = _context.requireSpecialist(ContextAgent.TYPE).getLanguage();
		final SnippetProvider snippet  = _context.requireSpecialist(SnippetAgent.TYPE).getSnippetProvider(object);
		return snippet.getHeader(language);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDetails(final IDProvider object) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDescription(final IDProvider object) {
		final Language        language = _context.requireSpecialist(ContextAgent.TYPE).getLanguage();
		final SnippetProvider snippet  = _context.requireSpecialist(SnippetAgent.TYPE).getSnippetProvider(object);
		return snippet.getExtract(language);
	}

	/**
	 * Returns the cached thumbnail icon for an object, generating it on first request.
	 *
	 * @param element The object for which the icon is to be found.
	 * @param language The client language with which the request has taken place.
	 * @param snippet The snippet provider.
	 * @return The respective icon or <code>null</code> if there is none.
	 */
	protected Icon getThumbnail(final IDProvider element, final Language language, final SnippetProvider snippet) {
		// Three cases: the empty marker means an earlier generation found nothing, so null is
		// returned without retrying; a real icon is returned directly; null means not cached yet,
		// so one is generated.
		Icon result = _iconCache.get(element);
		if (result == EMPTY_ICON) {
			return null;
		} else if (result != null) {
			return result;
		}

		result = generateThumbnail(element, language, snippet);
		// Stores the marker instead of null so that the absence of a thumbnail is remembered too.
		_iconCache.set(element, (null != result ) ? result : EMPTY_ICON);

		return result;
	}

	Icon generateThumbnail(final IDProvider element, final Language language, final SnippetProvider snippet) {

		// The snippet's image is preferred, and the element's own image serves only as the
		// fallback.
		final Icon snippetIcon = Images.getIcon(snippet, language);
		if (snippetIcon != null) {
			return  snippetIcon;
		}

		return Images.getIcon(element, language);
	}

}

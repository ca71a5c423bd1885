package de.galbevo.firstspirit.store.snippets;

import de.galbevo.common.tools.Strings;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.ContextAgent;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SnippetAgent;
import de.galbevo.firstspirit.agency.UIAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A default {@link de.galbevo.firstspirit.store.snippets.SnippetProvider} implementation that allows using fallback mechanisms when a snippet attribute is not
 * supplied by the underlying {@link de.galbevo.firstspirit.store.snippets.SnippetProvider}.
 */
public class FallbackSnippetProvider implements SnippetProvider {

	/**
	 * Both header and extract fallbacks start enabled; the builder methods only ever switch a
	 * setting off, or turn on UI names.
	 */
	public static class FallbackImpl implements SnippetAgent.Fallback {
		boolean header = true;
		boolean extract = true;
		boolean useUiName;

		@Override
		public FallbackImpl headerNone() {
			header = false;
			return this;
		}

		@Override
		public FallbackImpl extractNone() {
			extract = false;
			return this;
		}

		public FallbackImpl useUiName() {
			useUiName = true;
			return this;
		}
	}

	private final IDProvider _element;
	private final FallbackImpl _fallback;
	private final SnippetProvider _snippetProvider;
	private final BaseContext _context;

	FallbackSnippetProvider(final IDProvider element, final SnippetAgent.Fallback fallback, final SnippetProvider snippetProvider, final BaseContext context) {
		_element = element;
		// The cast means only FallbackImpl instances are accepted; any other Fallback
		// implementation fails with ClassCastException.
		_fallback = (FallbackImpl) fallback;
		_snippetProvider = snippetProvider;
		_context = context;
	}

	@Override
	public Image<?> getThumbnail(final Language language) {
		if (_snippetProvider != null) {
			final Image<?> thumbnail = _snippetProvider.getThumbnail(language);
			if (thumbnail != null) {
				return thumbnail;
			}
		}
		return null;
	}

	@Override
	public String getHeader(final Language language) {
		// If the element is not visible, the header is always empty, whatever the underlying
		// provider or fallback would give.
		if (canSee()) {
			//get the header from the underlying SnippetProvider
			if (_snippetProvider != null) {
				final String snippetProviderHeader = _snippetProvider.getHeader(language);
				// Null and empty headers both count as missing and move on to the fallback.
				if (!Strings.isEmpty(snippetProviderHeader)) {
					//underlying SnippetProvider could provide a header
					return snippetProviderHeader;
				}
			}
			//no available header. take the one provided by fallback.
			if (_fallback.header) {
				return getElementName(_element, language);
			}
		}
		return "";
	}

	/**
	 * Unlike the header, the extract has no canSee check here.
	 */
	@Override
	public String getExtract(final Language language) {
		//get the extract from the underlying SnippetProvider
		if (_snippetProvider != null) {
			final String snippetProviderExtract = _snippetProvider.getExtract(language);
			if (!Strings.isEmpty(snippetProviderExtract)) {
				//underlying SnippetProvider could provide an extract
				return snippetProviderExtract;
			}
		}
		//no available extract. take the one provided by fallback.
		if (_fallback.extract) {
			// The fallback extract is the element's parent path, for example "Folder/Subfolder";
			// top-level elements give "".
			return computePath(language);
		}
		return "";
	}

	private String computePath(final Language language) {
		final Collection<IDProvider> parents = getParents();
		final StringBuilder path = new StringBuilder();
		for (final IDProvider parent : parents) {
			if (path.length() > 0) {
				path.append('/');
			}
			path.append(getElementName(parent, language));
		}
		return path.length() > 0 ? path.toString() : "";
	}

	private String getElementName(final IDProvider element, final Language language) {
		// The UI display name is used only if a UIAgent is available in this context; otherwise
		// the code falls back to the localized name.
		if (_fallback.useUiName) {
			final UIAgent uiAgent = _context.requestSpecialist(UIAgent.TYPE);
			if (uiAgent != null) {
				return uiAgent.getDisplayName(element);
			}
		}
		final LocalizationAgent localizationAgent = _context.requireSpecialist(LocalizationAgent.TYPE);
		// Makes sure a null language is resolved before the localization lookup.
		return localizationAgent.getLocalizedName(element, ContextAgent.Util.ensureLanguage(_context, language));
	}

	/**
	 * Builds the parent tree path in the store up to, but not including the store itself
	 *
	 * @return the parent tree path to the store, but not containing the store itself
	 */
	protected final List<IDProvider> getParents() {
		final List<IDProvider> parentPath = new ArrayList<IDProvider>();
		IDProvider parent = _element.getParent();
		// Stops at the store root or a null parent, so the store itself never appears in the path.
		while (parent != null && !(parent instanceof Store)) {
			parentPath.add(parent);
			parent = parent.getParent();
		}
		// Collected from child to root, then reversed so the path reads from the root downward.
		Collections.reverse(parentPath);
		return parentPath;
	}

	public static FallbackImpl fallback() {
		return new FallbackImpl();
	}

	protected boolean canSee() {
		return !_element.isPermissionSupported() || _element.getPermission().canSee();
	}
}

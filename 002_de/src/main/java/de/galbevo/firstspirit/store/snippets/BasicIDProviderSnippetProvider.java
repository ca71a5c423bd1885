package de.galbevo.firstspirit.store.snippets;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.ContextAgent;
import de.galbevo.firstspirit.agency.Image;

/**
 * A basic {@link SnippetProvider} implementation for {@link de.galbevo.firstspirit.access.store.IDProvider}s that returns
 * empty thumbnail, header and extracts.<br>
 * Subclasses can override these methods to provide more specific information.<br>
 * Additionally, this class provides {@link #canRead} and {@link #canSee} methods
 * that may be useful depending on the permissions of the object.
 *
 * @param <T> The type of {@link de.galbevo.firstspirit.access.store.IDProvider} this implementation provides data for
 */
public class BasicIDProviderSnippetProvider<T extends IDProvider> implements SnippetProvider {

	/**
	 * The wrapped element; the permission checks below read it directly, so it must not be null.
	 */
	protected final T _element;
	protected final BaseContext _context;

	/**
	 * Neither argument is checked here; a null context fails only when a subclass resolves a
	 * language or specialist.
	 */
	public BasicIDProviderSnippetProvider(final T element, final BaseContext context) {
		_element = element;
		_context = context;
	}

	@Override
	public Image<?> getThumbnail(final Language language) {
		//generic elements don't have thumbnails
		return null;
	}

	@Override
	public String getHeader(final Language language) {
		// Empty rather than null, so the fallback wrapper treats it as "no header" and substitutes
		// its own.
		return "";
	}

	/**
	 * Just a {@code ensureLanguage} shortcut.
	 *
	 * @param language the language to check
	 * @return for {@code null} the default language, the given language otherwise
	 */
	protected final Language ensureNotNull(final Language language) {
		// Callers that feed the result into language-specific lookups should use this rather than
		// the raw argument, which may be null.
		return ContextAgent.Util.ensureLanguage(_context, language);
	}

	@Override
	public String getExtract(final Language language) {
		return "";
	}

	/**
	 * @return {@code true} for elements that are not permission protected and elements with {@code canSee()} permission
	 */
	protected boolean canSee() {
		// Elements without permission support are treated as visible, so only protected elements
		// can hide the header or extract.
		return !_element.isPermissionSupported() || _element.getPermission().canSee();
	}

	/**
	 * @return {@code true} for elements that are not permission protected and elements with {@code canRead()} permission
	 */
	protected boolean canRead() {
		return !_element.isPermissionSupported() || _element.getPermission().canRead();
	}

}

package de.galbevo.firstspirit.store.snippets;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.Image;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public class CachingSnippetProvider implements SnippetProvider {
	private final SnippetProvider _delegate;
	/**
	 * Language the cached values belong to; a null language is a valid key and is compared with
	 * Objects.equals.
	 */
	private Language _cacheLang;
	/**
	 * Wrapped in a reference so a null thumbnail can be cached; a plain null field would mean "not
	 * fetched yet".
	 */
	private AtomicReference<Image<?>> _thumb;
	private String _header;
	private String _extract;

	private CachingSnippetProvider(final SnippetProvider delegate) {
		_delegate = delegate;
	}

	/**
	 * Wraps another {@link de.galbevo.firstspirit.store.snippets.SnippetProvider} to cache the last retrieved image, header and extract.
	 * The cache is deleted and renewed as soon as a new language is used.
	 *
	 * @param delegate the {@link de.galbevo.firstspirit.store.snippets.SnippetProvider} to access
	 * @return a caching {@link de.galbevo.firstspirit.store.snippets.SnippetProvider} accessing the data only once per language or {@code null} if {@code delegate} is {@code null}
	 */
	public static CachingSnippetProvider on(final SnippetProvider delegate) {
		// Returning null for a null delegate lets callers wrap an optional provider without
		// checking it first.
		return delegate == null ? null : new CachingSnippetProvider(delegate);
	}

	@Override
	public Image<?> getThumbnail(final Language language) {
		checkCacheLanguage(language);

		if (_thumb == null) {
			// allow null thumbnail results
			// see SnippetProviderImpl#getThumbnail(Language) and FallbackSnippetProvider#getThumbnail(Language)
			final Image<?> thumb = _delegate.getThumbnail(language);
			_thumb = new AtomicReference<Image<?>>(thumb);
		}
		return _thumb.get();
	}

	@Override
	public String getHeader(final Language language) {
		checkCacheLanguage(language);

		// A null header from the delegate is not cached and is fetched again on every call.
		if (_header == null) {
			_header = _delegate.getHeader(language);
		}
		return _header;
	}

	@Override
	public String getExtract(final Language language) {
		checkCacheLanguage(language);

		if (_extract == null) {
			_extract = _delegate.getExtract(language);
		}
		return _extract;
	}

	private void checkCacheLanguage(final Language language) {
		// Switching language drops all three cached values, so alternating languages refetches
		// every time. There is no synchronization; share an instance across threads only with
		// outside locking.
		if (!Objects.equals(language, _cacheLang)) {
			_cacheLang = language;

			_thumb = null;
			_header = null;
			_extract = null;
		}
	}

}

package de.galbevo.firstspirit.common;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.base.UrlProducer;
import de.galbevo.firstspirit.base.store.PreviewPathModel;

/**
 * Factory for {@link UrlProducer} and {@link PreviewUrl}.
 */
public class UrlProducers {
	private static final class PlainUrlProducer implements UrlProducer {
		private String _url;

		public PlainUrlProducer(String url) {
			_url = url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		}

		@Override
		public String toUrl() {
			return getExternalUrl();
		}

		@Override
		public boolean equals(Object obj) {
			// No hashCode override goes with this equals, so equal instances may hash differently.
			return obj instanceof PlainUrlProducer && equals((PlainUrlProducer)obj);
		}

		private boolean equals(PlainUrlProducer other) {
			return Objects.equal(_url, other._url);
		}

		@Override
		public String getExternalUrl() {
			return _url;
		}
	}
	
	/**
	 * Create an {@link UrlProducer} which knows how to create the given {@code url}.
	 *
	 * @param url url as string
	 * @return return an instance of {@link PreviewUrl} or, if the preview url could not be parsed, a plain instance of {@link UrlProducer}.
	 */
	public static UrlProducer create(String url) {
		final PreviewPathModel previewPathModel = PreviewPathModel.from(url);
		// A parsed preview path model is preferred, and anything it rejects falls back to a plain
		// producer.
		return previewPathModel != null ? previewPathModel : new PlainUrlProducer(url);
	}

}

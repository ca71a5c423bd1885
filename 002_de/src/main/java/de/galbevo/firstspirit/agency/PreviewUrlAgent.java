package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.base.store.PreviewUrl;

/**
 * Agent handing out builders for preview URLs of media and content producers.
 */
public interface PreviewUrlAgent {

	/** The singleton instance of the {@link SpecialistType} services of this agency. */
	SpecialistType<PreviewUrlAgent> TYPE = new SpecialistType<PreviewUrlAgent>() {/* empty */};


	/**
	 * Configure the returned builder, then call getUrl with the media to get the URL.
	 */
	MediaPreviewUrlBuilder getMediaBuilder();


	/**
	 * Configure the returned builder, then call getUrl or getUrlObject with the content producer.
	 */
	ContentProducerPreviewUrlBuilder getContentProducerBuilder();


	/**
	 * Builds a preview URL object that can be used to transport preview data.
	 *
	 * @param <T>  the builder type
	 *
	 * @see PreviewUrl
	 */
	interface PreviewUrlBuilder<T> {

		/**
		 * Sets preview URL to full qualified.
		 *
		 * @return builder instance
		 */
		T fullQualified();


		/**
		 * Marks the preview URL for use within Web Edit.
		 *
		 * @return The builder itself
		 */
		T forWebedit();


		/**
		 * Sets the preview language
		 *
		 * @param language The language to set, or <code>null</code>.
		 *
		 * @return builder instance
		 */
		T language(Language language);

	}


	/**
	 * Builds a preview URL for a media element. Use {@link #getUrl(Media)} to be returned with the
	 * final URL.
	 */
	interface MediaPreviewUrlBuilder extends PreviewUrlBuilder<MediaPreviewUrlBuilder> {

		/**
		 * Sets the resolution to use
		 *
		 * @param resolution resolution to set
		 *
		 * @return The builder itself
		 */
		MediaPreviewUrlBuilder resolution(Resolution resolution);


		/**
		 * Creates a preview path to the given {@link Media} node with the params provided by the builder.
		 *
		 * @param media To create preview path from
		 *
		 * @return The url
		 */
		String getUrl(Media media);
	}


	/**
	 * Builds a preview URL for a content producer. Use {@link #getUrl(ContentProducer)} to be
	 * returned by the final URL or {@link #getUrlObject(ContentProducer)} to be returned by the
	 * final transfer object.
	 */
	interface ContentProducerPreviewUrlBuilder extends PreviewUrlBuilder<ContentProducerPreviewUrlBuilder> {

		/**
		 * Sets the template set to use
		 *
		 * @param templateSet instance to set
		 *
		 * @return builder instance
		 */
		ContentProducerPreviewUrlBuilder templateSet(TemplateSet templateSet);


		/**
		 * Sets the page params as structured list
		 *
		 * @param pageRefParams instance to set
		 *
		 * @return builder instance
		 */
		ContentProducerPreviewUrlBuilder pageParams(PageParams pageRefParams);


		/**
		 * Creates a preview URL for the given {@link ContentProducer} with the params provided by the
		 * builder.
		 *
		 * @param contentProducer element to create preview URL for
		 *
		 * @return The url
		 */
		String getUrl(ContentProducer contentProducer);


		/**
		 * Creates a preview URL object for the given {@link ContentProducer} with the params
		 * provided by the builder.
		 *
		 * @param contentProducer element to create preview URL for
		 *
		 * @return The url
		 */
		PreviewUrl getUrlObject(ContentProducer contentProducer);

	}
}

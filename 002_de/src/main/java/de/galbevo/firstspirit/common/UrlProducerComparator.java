package de.galbevo.firstspirit.common;

import de.galbevo.common.util.AlikenessComparator;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.base.UrlProducer;
import de.galbevo.firstspirit.base.store.PreviewUrl;

/**
 * Compare objects of type {@link UrlProducer}.
 */
public class UrlProducerComparator implements AlikenessComparator<UrlProducer> {

	private final PreviewUrlComparator _previewUrlComparator;

	/**
	 * Constructor
	 *
	 * @param broker the broker
	 */
	public UrlProducerComparator(SpecialistsBroker broker) {
		_previewUrlComparator = new PreviewUrlComparator(broker);
	}

	@Override
	public boolean alike(UrlProducer firstUrlProducer, UrlProducer secondUrlProducer) {
		// A null on either side never counts as alike, not even when both are null.
		if (firstUrlProducer == null || secondUrlProducer == null) {
			return false;
		}

		// 1. try to get a Preview URL
		if (firstUrlProducer instanceof PreviewUrl) {
			// Whichever argument is a PreviewUrl is passed first, so the check is the same in both
			// argument orders.
			return _alike((PreviewUrl) firstUrlProducer, secondUrlProducer);
		} else if(secondUrlProducer instanceof PreviewUrl) {
			return _alike((PreviewUrl) secondUrlProducer, firstUrlProducer);
		} else {
			return firstUrlProducer.equals(secondUrlProducer);
		}
	}

	private boolean _alike(PreviewUrl firstPreviewUrl, UrlProducer secondUrlProducer) {

		// first, try to compare PreviewUrls
		if (secondUrlProducer instanceof PreviewUrl) {
			// Two preview URLs are compared by the broker-backed comparator, not by equals.
			return _previewUrlComparator.alike(firstPreviewUrl, (PreviewUrl) secondUrlProducer);
		} else if (firstPreviewUrl.getType() == PreviewUrl.Type.SITE) {
			// if firstPreviewUrl is for Site store try to get external url
			String externalUrl = firstPreviewUrl.getExternalUrl();
			if (externalUrl != null) {
				// A SITE preview URL is alike a plain URL only if its external URL, wrapped the
				// same way, equals the other producer. Other types never match a non-preview
				// producer.
				UrlProducer firstExternalUrl = UrlProducers.create(externalUrl);
				return secondUrlProducer.equals(firstExternalUrl);
			}
		}
		return false;
	}

	/**
	 * Shortcut to compare different types of UrlProducers.
	 *
	 * @param firstPreviewUrl first URL
	 * @param secondPreviewUrl second URL
	 * @return true if similar
	 */
	public boolean alike(String firstPreviewUrl, String secondPreviewUrl) {
		// Both strings go through the same factory, so "x/" and "x" compare alike when neither
		// parses as a preview path.
		return alike(UrlProducers.create(firstPreviewUrl), UrlProducers.create(secondPreviewUrl));
	}
}

/*
 * Builds the Image wrapper matching each source kind and returns null instead of a wrapper for a
 * null source, which the Images helpers in turn map to a null result.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.mediastore.Media;

import javax.swing.Icon;

public class ImageAgentImpl implements ImageAgent {

	@Override
	public Image<String> getImageFromUrl(final String url) {
		if (url == null) {
			return null;
		}
		return new UrlBasedImage(url);
	}

	@Override
	public Image<Icon> getImageFromIcon(final Icon icon) {
		if (icon == null) {
			return null;
		}
		return new IconBasedImage(icon);
	}

	@Override
	public Image<Media> getImageFromMedia(final Media media) {
		if (media == null) {
			return null;
		}
		return new MediaBasedImage(media);
	}

}

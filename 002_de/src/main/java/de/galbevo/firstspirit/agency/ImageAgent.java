/*
 * Creates Image wrappers for a URL string, a Swing icon or a media element; TYPE identifies this
 * agent as a specialist.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.mediastore.Media;

import javax.swing.Icon;

public interface ImageAgent {

	SpecialistType<ImageAgent> TYPE = new SpecialistType<ImageAgent>() {};


	Image<String> getImageFromUrl(String url);

	Image<Icon> getImageFromIcon(Icon icon);

	Image<Media> getImageFromMedia(Media media);

}

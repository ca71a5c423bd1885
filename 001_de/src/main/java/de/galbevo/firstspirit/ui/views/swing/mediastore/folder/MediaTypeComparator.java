/*
 * Orders store elements by the file extension of their media content in the current display
 * language, ignoring case, so "PNG" and "png" compare equal. Files use their own extension, and
 * other media types use the extension of the picture at the project's original resolution. Every
 * other element, null included because it fails the instanceof check, gets one fixed key and sorts
 * by that key's text.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.folder;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;

import java.util.Comparator;

/**
 * This Comparator compares two {@link IDProvider} elements by their type.
 */
public class MediaTypeComparator implements Comparator<IDProvider> {

	private final SpecialistsBroker _specialistsBroker;

	MediaTypeComparator(final SpecialistsBroker specialistsBroker) {
		_specialistsBroker = specialistsBroker;
	}

	@Override
	public int compare(final IDProvider o1, final IDProvider o2) {
		return getExtension(o1).compareToIgnoreCase(getExtension(o2));
	}

	private String getExtension(final IDProvider idProvider) {
		// The display language is read on every call, so the extension comes from the content of
		// the current UI language.
		final UIAgent uiAgent = _specialistsBroker.requireSpecialist(UIAgent.TYPE);
		final Language displayLanguage = uiAgent.getDisplayLanguage();
		if (idProvider instanceof Media) {
			final Media media = (Media) idProvider;
			if (media.getType() == Media.FILE) {
				final File file = (File) media.getMediaContent(displayLanguage);
				return file.getExtension();
			} else {
				// Any media type other than FILE is cast to Picture.
				final Picture picture = (Picture) media.getMediaContent(displayLanguage);
				final Resolution originalRes = media.getStore().getProject().getOriginalResolution();
				return picture.getPictureResolution(originalRes).getExtension();
			}
		} else {
			//Non-media elements all compare by the same fixed key.
			return MediaFolder.class.getName();
		}
	}
}

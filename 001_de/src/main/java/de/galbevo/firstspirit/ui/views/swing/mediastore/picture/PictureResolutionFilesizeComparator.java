/*
 * Orders picture resolutions by file size in ascending order; if either resolution is null, the
 * two compare as equal.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.picture;

import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;

import java.util.Comparator;

/**
 * Compares {@link PictureResolution} file-size.
 */
public class PictureResolutionFilesizeComparator implements Comparator<PictureResolution> {
	@Override
	public int compare(final PictureResolution o1, final PictureResolution o2) {
		if (o1 == null || o2 == null) return 0;

		final Long o1s = o1.getSize();
		final Long o2s = o2.getSize();
		return o1s.compareTo(o2s);
	}
}

/*
 * Orders picture resolutions by width, then by height when widths tie, e.g. 800x600 before 800x900
 * before 1024x100; a null on either side compares as equal.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.picture;

import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;

import java.util.Comparator;

/**
 * Compares {@link PictureResolution} dimension.
 */
public class PictureResolutionDimensionComparator implements Comparator<PictureResolution> {
	@Override
	public int compare(final PictureResolution o1, final PictureResolution o2) {
		if (o1 == null || o2 == null) return 0;

		final int o1w = o1.getWidth();
		final int o2w = o2.getWidth();
		final int compare = Integer.valueOf(o1w).compareTo(o2w);
		if (compare != 0) {
			return compare;
		} else {
			final int o1h = o1.getHeight();
			final int o2h = o2.getHeight();
			return Integer.valueOf(o1h).compareTo(o2h);
		}
	}
}

/*
 * Orders store elements by last-change time, oldest first; equal times compare as equal.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.folder;

import de.galbevo.firstspirit.access.store.IDProvider;

import java.util.Comparator;

public class MediaDateComparator implements Comparator<IDProvider> {

	@Override
	public int compare(final IDProvider o1, final IDProvider o2) {
		return Long.valueOf(o1.getLastChanged()).compareTo(Long.valueOf(o2.getLastChanged()));
	}
}

/*
 * Shows a picture resolution's file size in kilobytes in a table cell, and shows an empty cell for
 * size zero or for any other value type.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.picture;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the {@link PictureResolution} file-size (in KB).
 */
public class PictureResolutionFilesizeRenderer extends DefaultTableCellRenderer {
	@Override
	protected void setValue(final Object value) {
		if (value instanceof PictureResolution) {
			final PictureResolution pictureResolution = (PictureResolution) value;
			final long size = pictureResolution.getSize();
			// Sizes up to 1024 get four fraction digits and larger ones none, e.g. 512 is shown
			// with 4 digits after the point and 2048 with 0.
			setText(
					(size == 0)
					? ""
					: StringUtil.getHumanReadableSize(size, StringUtil.SizeUnit.KILO_BYTE, false, size > 1024 ? 0 : 4)
			);
		} else {
			setText("");
		}
	}
}

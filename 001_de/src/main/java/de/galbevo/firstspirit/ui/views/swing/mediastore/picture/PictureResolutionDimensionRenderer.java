/*
 * Table cell renderer that shows a picture resolution as "width x height" followed by a localized
 * unit word, and uses the same text as the tooltip.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.picture;

import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;
import de.galbevo.firstspirit.agency.LocalizationAgent;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the {@link PictureResolution} dimension, with tooltip.
 */
public class PictureResolutionDimensionRenderer extends DefaultTableCellRenderer {
	private final LocalizationAgent _localizationAgent;


	public PictureResolutionDimensionRenderer(final LocalizationAgent localizationAgent) {
		_localizationAgent = localizationAgent;
	}


	@Override
	protected void setValue(final Object value) {
		String text = null;

		if (value instanceof PictureResolution) {
			final PictureResolution pictureResolution = (PictureResolution) value;
			// A negative width or height leaves text null, so the cell shows an empty string and
			// the tooltip is cleared.
			if (pictureResolution.getWidth() > -1 && pictureResolution.getHeight() > -1) {
				text = pictureResolution.getWidth() + " x " + pictureResolution.getHeight() + " " + _localizationAgent.getMessage("de.galbevo.firstspirit.client_PointsMsg");
			}
		}

		setToolTipText(text);
		super.setValue(text != null ? text : "");
	}
}

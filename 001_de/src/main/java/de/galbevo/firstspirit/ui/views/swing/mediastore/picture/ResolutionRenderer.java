/*
 * Table cell renderer that shows a resolution's display name, with a tooltip that puts the name
 * and the resolution's description on two lines.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.picture;

import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the {@link Resolution} info, with tooltip.
 */
public class ResolutionRenderer extends DefaultTableCellRenderer {
	private final SpecialistsBroker _broker;


	public ResolutionRenderer(final SpecialistsBroker broker) {
		_broker = broker;
	}


	@Override
	protected void setValue(final Object value) {
		if (value instanceof Resolution) {
			final Resolution resolution = (Resolution) value;
			final String displayName = _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(resolution);
			setText(displayName);

			final String description = _broker.requireSpecialist(UIAgent.TYPE).getDescription(resolution);
			// The "<html>" prefix makes Swing render the tooltip as HTML, so "<br>" breaks the
			// line; values that are not a Resolution clear both the text and the tooltip.
			setToolTipText("<html>" + displayName + "<br>" + description);
		} else {
			setText("");
			setToolTipText(null);
		}
	}
}

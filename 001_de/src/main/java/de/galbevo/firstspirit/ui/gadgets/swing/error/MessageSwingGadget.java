/*
 * Gadget that shows a fixed message as a JLabel and supports no aspects. The label is built on the
 * first getComponent call and reused after that; when the context's view mode is TOOLBAR its text
 * gets the MPP_PARAMETER font colour.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.error;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingFormViewMode;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A very simple gadget that just displays a simple message.
 */
public class MessageSwingGadget implements SwingGadget {
	private final SwingGadgetContext<?> _context;
	private final String _message;
	private JLabel _component;

	public MessageSwingGadget(final SwingGadgetContext<?> context, final String message) {
		this._context = context;
		this._message = message;
	}

	@SuppressWarnings("unused")
	@Override public <T> T getAspect(final AspectType<T> type) {
		// Returns null for every aspect type, so callers find none of them supported.
		return null;
	}

	@Override
	public JComponent getComponent() {
		if (this._component == null) {
			this._component = new JLabel(this._message);
			if (this._context.getViewMode() == SwingFormViewMode.TOOLBAR) {
				this._component.setForeground(FsColors.Font.MPP_PARAMETER);
			}
		}
		return this._component;
	}

}

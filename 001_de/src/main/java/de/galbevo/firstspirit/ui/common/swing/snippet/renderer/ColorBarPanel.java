/*
 * Two-column panel: a fixed 16-pixel left column holds a label that serves as both the colour bar
 * and the drag grip, and the wrapped component fills the rest of the width.
 */
package de.galbevo.firstspirit.ui.common.swing.snippet.renderer;

import info.clearthought.layout.TableLayout;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ColorBarPanel extends JPanel {
	private static final DragIndicatorIcon DRAG_INDICATOR_ICON = new DragIndicatorIcon();

	private final JLabel _label = new JLabel();

	public ColorBarPanel(final JComponent component) {
		super(new TableLayout(new double[]{16, TableLayout.FILL}, new double[]{TableLayout.FILL}));
		_label.setOpaque(false);
		_label.setVerticalAlignment(SwingConstants.BOTTOM);
		_label.setHorizontalAlignment(SwingConstants.CENTER);
		add(_label, "0, 0");
		add(component, "1, 0");
	}

	public void setColor(final Color color) {
		_label.setBackground(color);
		// The label is opaque only when a colour is given. A null colour lets the panel's own
		// background show through the bar.
		_label.setOpaque(color != null);
	}

	public void setDragIndicatorVisible(final boolean visible) {
		// All panels share one static icon instance, which is either set or cleared.
		_label.setIcon(visible ? DRAG_INDICATOR_ICON : null);
	}
}

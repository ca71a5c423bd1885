/*
 * Builds a one-row Swing status bar on a single JPanel laid out left to right. Callers add labels,
 * separators and glue in display order. Every add and every clear revalidates and repaints the
 * panel. For a label, addLabel creates a LabelImpl and hands it to the model through setTool, so
 * the model can set its text, icon, color and tooltip later.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.statusbar;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.common.gui.OpaquePanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class StatusbarImpl implements Statusbar {

	/**
	 * Shared by the panel's preferred size and by each separator, so separators reach the full
	 * 17-pixel bar height.
	 */
	private static final int PREFERRED_HEIGHT = 17;

	private final JPanel _component = new JPanel();


	public StatusbarImpl() {
		// The preferred width is only 1; the bar asks for its 17-pixel height.
		_component.setPreferredSize(new Dimension(1, PREFERRED_HEIGHT));
		_component.setLayout(new BoxLayout(_component, BoxLayout.X_AXIS));
		// Adds a 5-pixel empty margin on the left and right, with none above or below.
		_component.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
	}

	@Override
	public void clear() {
		_component.removeAll();
		repaint();
	}

	@Override
	public void addLabel(Label.Model model) {
		final LabelImpl label = new LabelImpl();
		// The model receives the label before it is shown, so it can fill in text or an icon at
		// once.
		model.setTool(label);
		_component.add(label.getComponent());
		repaint();
	}

	@Override
	public void addSeparator() {
		// A 4-pixel strut on each side of the 1-pixel separator, so each separator takes 9 pixels
		// of width.
		_component.add(Box.createHorizontalStrut(4));
		_component.add(new Separator());
		_component.add(Box.createHorizontalStrut(4));
		repaint();
	}

	@Override
	public void addFiller() {
		// The glue takes up spare width, so entries added after it are pushed toward the right
		// end.
		_component.add(Box.createHorizontalGlue());
		repaint();
	}

	private void repaint() {
		// Revalidation redoes the layout after children change, including after removeAll; repaint
		// then redraws the changed area.
		getComponent().revalidate();
		getComponent().repaint();
	}

	public JComponent getComponent() {
		return _component;
	}



	private static class LabelImpl implements Label {
		private final JLabel _label = new JLabel();

		LabelImpl() {
			final Font label_font = _label.getFont();
			// Derives a font one point smaller than the default label font, so 12 becomes 11.
			_label.setFont(label_font.deriveFont((label_font.getSize() - 1.0F)));
			// Passing null goes through the fallback, so each label starts in the inactive text
			// color.
			setForeground(null);
		}

		@Override
		public void setIcon(Icon icon) {
			_label.setIcon(icon);
		}

		@Override
		public void setText(String text) {
			_label.setText(text);
		}

		@Override
		public void setForeground(Color color) {
			// A null color selects the look-and-feel color "textInactiveText", so callers can
			// reset to the default.
			_label.setForeground((color != null) ? color : UIManager.getColor("textInactiveText"));
		}

		@Override
		public void setToolTipText(String text) {
			_label.setToolTipText(text);
		}

		public JComponent getComponent() {
			return _label;
		}
	}


	private static class Separator extends OpaquePanel {

		Separator() {
			setBackground(GUIResources.getColor(Store.Type.PAGESTORE, "frame"));
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(1, PREFERRED_HEIGHT);
		}

		@Override
		public Dimension getMinimumSize() {
			// With minimum, preferred and maximum all equal, BoxLayout cannot stretch or shrink
			// the separator.
			return getPreferredSize();
		}

		@Override
		public Dimension getMaximumSize() {
			return getPreferredSize();
		}
	}
}

/*
 * Draws a narrow vertical strip of coloured markers, one for each gadget whose differences contain
 * a real modification, and keeps each marker at the height of its gadget in a reference view.
 * updateMarks rebuilds the markers on the Swing event thread from a map of differences.
 * ChangesBarLayout then places every marker by scaling the gadget bounds the host reports to the
 * bar's height. A resize of the reference view clears each marker's cached bounds so that the next
 * layout asks the host again. Clicking a marker asks the host to visualize its gadget.
 */
package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.common.gui.FsPanel;
import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.client.access.editor.Difference;
import de.galbevo.firstspirit.common.gui.OpaquePanel;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

class ChangesBar {
    private static final Color BORDER_COLOR = UIManager.getColor("activeCaptionBorder");

	private final ComparisonHost _host;
	private JComponent _component;
	private JComponent _reference;
	private UpdateListener _updateListener;
	private JPanel _changesBar;

	ChangesBar(final ComparisonHost host) {
		_host = host;
	}

	/**
	 * Builds the panel once and reuses it. A 16 px spacer sits above and below the marker bar, so
	 * the markers only use the height left between them. _changesBar exists only after this has
	 * run, so updateMarks and the resize listener need it to be called first.
	 */
	JComponent getComponent() {
		if (_component == null) {
			_component = FsPanel.create(new BorderLayout(0, 0));
			final JPanel wrapper = new JPanel(new BorderLayout(0, 0));
			wrapper.setPreferredSize(new Dimension(16, 16));
			_component.add(wrapper, BorderLayout.NORTH);
			_changesBar = new JPanel(new ChangesBarLayout());
			_component.add(_changesBar, BorderLayout.CENTER);
			final JPanel bottomSpacer = new JPanel(new BorderLayout(0, 0));
			bottomSpacer.setPreferredSize(new Dimension(16, 16));
			_component.add(bottomSpacer, BorderLayout.SOUTH);
		}
		return _component;
	}

	private UpdateListener getUpdateListener() {
		if (_updateListener == null) {
			_updateListener = new UpdateListener();
		}
		return _updateListener;
	}

	/**
	 * The listener moves from the previous reference to the new one, so only one view triggers
	 * re-layout. The reference must not be null, and ChangesBarLayout reads its preferred height,
	 * so it must be set before markers are laid out.
	 */
	void setReferenceView(final JComponent reference) {
		if (_reference != null) {
			_reference.removeComponentListener(getUpdateListener());
		}
		_reference = reference;
		_reference.addComponentListener(getUpdateListener());
	}

	/**
	 * The rebuild is queued on the event thread, and the map is read only when it runs. A null map
	 * just clears the bar.
	 */
	void updateMarks(final Map<GadgetIdentifier, DifferencesContainer> map) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				_changesBar.removeAll();
				if (map != null) {
					for (Map.Entry<GadgetIdentifier, DifferencesContainer> entry : map.entrySet()) {
						final GadgetIdentifier identifier = entry.getKey();
						final DifferencesContainer container = entry.getValue();
						// The fold starts at NONE, so a gadget with no differences, or with only
						// NONE, gets no marker.
						Modification significantModification = Modification.NONE;
						for (Difference difference : container.getDifferences()) {
							significantModification = mostSignificant(significantModification, difference.getModification());
						}
						if (significantModification != Modification.NONE) {
							_changesBar.add(new LinkedModificationIndicator(identifier, container.getLabel(), significantModification));
						}
					}
				}
				_changesBar.revalidate();
				_changesBar.repaint();
			}
		});
	}

	/**
	 * Ranks DELETED over INSERTED over CHANGED over NONE and keeps the higher of the two. For
	 * example, CHANGED then INSERTED gives INSERTED (CHANGED yields to anything but NONE), and a
	 * later CHANGED leaves INSERTED in place. Any current value other than the three named ones
	 * takes the new modification.
	 */
	private static Modification mostSignificant(final Modification significantModification, final Modification modification) {
		switch (significantModification) {
			case DELETED:
				return significantModification;
			case INSERTED:
				return modification == Modification.DELETED ? modification : significantModification;
			case CHANGED:
				return modification == Modification.NONE ? significantModification : modification;
			default:
				return modification;
		}
	}

	/**
	 * Clearing _position forces getGadgetBounds to fetch fresh bounds from the host, since gadget
	 * positions change when the reference view is resized.
	 */
	private class UpdateListener extends ComponentAdapter {
		@Override
		public void componentResized(final ComponentEvent e) {
			if (_changesBar != null) {
				for (Component child : _changesBar.getComponents()) {
					if (child instanceof LinkedModificationIndicator) {
						((LinkedModificationIndicator) child)._position = null;
					}
				}
				_changesBar.revalidate();
				_changesBar.repaint();
			}
		}
	}

	private class ChangesBarLayout implements LayoutManager {
		@Override
		public void addLayoutComponent(final String name, final Component comp) {
		}

		@Override
		public void removeLayoutComponent(final Component comp) {
		}

		@Override
		public Dimension preferredLayoutSize(final Container parent) {
			// The width is fixed at 16 px and the height follows whatever the parent currently
			// has.
			return new Dimension(16, parent.getHeight());
		}

		@Override
		public Dimension minimumLayoutSize(final Container parent) {
			return preferredLayoutSize(parent);
		}

		@Override
		public void layoutContainer(final Container parent) {
			final Component[] children = parent.getComponents();
			if (children == null || children.length == 0) {
				return;
			}
			// The scale factor is 1 when the reference fits into the bar and below 1 when it is
			// taller. For example, a preferred height of 2000 and a bar of 500 give 0.25, so a
			// gadget at y=800 with height 40 is drawn at y=200 with height 10. Markers are inset
			// by 1 px on each side.
			final double prefHeight = _reference.getPreferredSize().getHeight();
			final double maxHeight = Math.min(parent.getHeight(), prefHeight);
			final double factor = maxHeight / prefHeight;

			for (Component child : children) {
				if (child instanceof LinkedModificationIndicator) {
					final Rectangle bounds = ((LinkedModificationIndicator) child).getGadgetBounds();
					int y = (int) (factor * bounds.getMinY());
					int height = (int) (factor * bounds.getHeight());
					child.setBounds(1, y, parent.getWidth() - 2, height);
				}
			}
		}
	}

	/**
	 * The background takes the colour of the most significant modification, the tooltip shows the
	 * container label, and a left click routes to the host's visualize.
	 */
	private class LinkedModificationIndicator extends OpaquePanel {
		private final GadgetIdentifier _identifier;
		private Rectangle _position;

		LinkedModificationIndicator(final GadgetIdentifier identifier, final String label, final Modification modification) {
			_identifier = identifier;
			setBackground(modification.getColor());
			setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, BORDER_COLOR));
			setToolTipText(label);
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(final MouseEvent e) {
					LinkedModificationIndicator.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				}

				@Override
				public void mouseExited(final MouseEvent e) {
					LinkedModificationIndicator.this.setCursor(Cursor.getDefaultCursor());
				}

				@Override
				public void mouseClicked(final MouseEvent e) {
					if (SwingUtilities.isLeftMouseButton(e)) {
						_host.visualize(_identifier);
					}
				}
			});
		}

		/**
		 * Host bounds are cached until the next reference resize. When the host has none, an empty
		 * rectangle is used, which puts a zero-height marker at the top.
		 */
		Rectangle getGadgetBounds() {
			if (_position == null) {
				final Rectangle bounds = _host.getBounds(_identifier);
				if (bounds != null) {
					_position = bounds;
				} else {
					_position = new Rectangle();
				}
			}
			return _position;
		}
	}

}

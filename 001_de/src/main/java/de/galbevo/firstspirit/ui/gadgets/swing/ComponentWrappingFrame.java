/*
 * Wraps a component in a framed panel with three parts: a header holding a bold title, a dimmed
 * default-value hint and a right-hand toolbar; the component itself in the middle; and a footer
 * with an optional status bar and a drag handle that changes the component's height. getComponent
 * builds the panel lazily. The setters for label, tooltip, mark, default flag and resizability
 * store their value and touch only widgets that already exist. getComponent replays the stored
 * values once it has built the widgets. Mark colors are handed to the event dispatch thread.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.FsPanel;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;
import de.galbevo.firstspirit.ui.gadgets.aspects.statusbar.StatusbarImpl;
import de.galbevo.firstspirit.ui.gadgets.aspects.statusbar.StatusbarSettingUp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ComponentWrappingFrame {
	private static final int MARGIN = 5;
	private static final Color MARK_FOREGROUND = new Color(0x707887);
	private String _label;
	private final JComponent _wrappedComponent;
	private final Store.Type _storeType;
	private final LocalizationAgent _localizationAgent;
	private final StatusbarSettingUp _statusbarSettingUp;

	private BackgroundPanel _component;
	private JPanel _header;
	private JPanel _toolbar;
	private JLabel _labelComp;
	private String _toolTipText;
	private JLabel _resize;
	private boolean _resizable;
	private StatusbarImpl _statusbar;
	private boolean _isDefaultValue;
	private JLabel _defaultValueLabel;
	private Mark _mark;

	/**
	 * The status bar set-up may be null, and then the footer holds only the resize handle.
	 */
	private ComponentWrappingFrame(final String label, final JComponent component, final Store.Type storeType, final LocalizationAgent localizationAgent, final StatusbarSettingUp statusbarSettingUp) {
		_label = label;
		_toolTipText = label;
		_wrappedComponent = component;
		_storeType = storeType;
		_localizationAgent = localizationAgent;
		_statusbarSettingUp = statusbarSettingUp;
	}

	public static ComponentWrappingFrame create(final String label, final JComponent component, final Store.Type storeType, final LocalizationAgent localizationAgent) {
		return new ComponentWrappingFrame(label, component, storeType, localizationAgent, null);
	}

	public static ComponentWrappingFrame create(final String label, final JComponent component, final Store.Type storeType, final LocalizationAgent localizationAgent, final StatusbarSettingUp statusbarSettingUp) {
		return new ComponentWrappingFrame(label, component, storeType, localizationAgent, statusbarSettingUp);
	}

	public JComponent getComponent() {
		// The frame is built once, and later calls return the same panel.
		if (_component == null) {
			_component = new BackgroundPanel(new BorderLayout(0, 0));
			_component.setFocusable(false);
			_component.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

			_header = new HeaderPanel(new BorderLayout(0, 0));
			_header.setFocusable(false);

			// Allow the label to shrink below the width of its text.
			_labelComp = new JLabel() {
				@Override
				public Dimension getMinimumSize() {
					final Dimension size = super.getMinimumSize();
					size.width = 1;
					return size;
				}
			};
			_labelComp.setFocusable(false);
			_labelComp.setFont(_labelComp.getFont().deriveFont(Font.BOLD));

			// The hint text comes from the localization agent and stays hidden until
			// setDefaultValue(true).
			_defaultValueLabel = new JLabel(_localizationAgent.getMessage("fs-resource.fs.ui.gadgets.swing" + "." + "label.defaultValue"));
			_defaultValueLabel.setEnabled(false);
			_defaultValueLabel.setFont(_defaultValueLabel.getFont().deriveFont(_defaultValueLabel.getFont().getSize() - 1.0f));
			_defaultValueLabel.setBorder(BorderFactory.createEmptyBorder(0, MARGIN, 0, 0));
			_defaultValueLabel.setVisible(false);

			final JPanel labelPanel = new JPanel();
			labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
			labelPanel.setBorder(BorderFactory.createEmptyBorder(MARGIN, MARGIN, MARGIN, MARGIN));
			labelPanel.add(_labelComp);
			labelPanel.add(_defaultValueLabel);

			// Replays a tooltip stored before the title label existed.
			setToolTipText(_toolTipText);

			_header.add(labelPanel, BorderLayout.CENTER);
			_header.add(getToolbar(), BorderLayout.EAST);

			_component.add(_header, BorderLayout.NORTH);
			_wrappedComponent.setFocusable(false);
			_component.add(_wrappedComponent, BorderLayout.CENTER);

			final JPanel footer = new JPanel(new BorderLayout(0, 0));
			_component.add(footer, BorderLayout.SOUTH);

			// Applies state set before the widgets existed. setMark acts only when _header,
			// _labelComp and _component are non-null, and all three are assigned by this point.
			setDefaultValue(_isDefaultValue);
			setLabel(_label);
			setMark(_mark);

			// Only with a set-up callback does the footer get a top line, an opaque tree
			// background and a status bar; the callback is queued for the event dispatch thread.
			if (_statusbarSettingUp != null) {
				footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, GUIResources.getColor(Store.Type.PAGESTORE, "frame")));
				footer.setOpaque(true);
				footer.setBackground(FsColors.Background.TREE);
				_statusbar = new StatusbarImpl();
				footer.add(_statusbar.getComponent(), BorderLayout.CENTER);
				EventDispatchThreadHelper.invokeLater(() -> _statusbarSettingUp.setUp(_statusbar));
			}

			_resize = new JLabel(new ResizeHandleIcon());
			_resize.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
			// Honours a setResizable call made before construction. The handle resizes the wrapped
			// component, not the whole frame.
			_resize.setVisible(_resizable);
			_resize.addMouseMotionListener(new ResizeHandler(_wrappedComponent));
			footer.add(_resize, BorderLayout.EAST);
		}
		return _component;
	}

	public Mark getMark() {
		return _mark;
	}

	public void setMark(final Mark mark) {
		_mark = mark;
		// Before getComponent has run, only the mark is stored.
		if (_header != null && _labelComp != null && _component != null) {
			final Color background;
			final Color foreground;
			final Color lineColor;
			// There are three cases. DEFAULT_VALUE leaves the header transparent and draws the
			// title and top line in the mark's color. Any other mark fills the header with its
			// color, drops the line and picks a title color from getForeground. No mark uses the
			// store type's generic color for both title and line.
			if (mark == Mark.DEFAULT_VALUE) {
				background = null;
				foreground = mark.getBorderColor();
				lineColor = foreground;
			} else if (mark != null) {
				background = mark.getBorderColor();
				foreground = getForeground(mark);
				lineColor = null;
			} else {
				background = null;
				foreground = FsColors.Generic.getColor(_storeType);
				lineColor = foreground;
			}
			// The colors are computed here but set on the event dispatch thread.
			EventDispatchThreadHelper.invokeLater(() -> {
				_header.setBackground(background);
				_labelComp.setForeground(foreground);
				_component.setLineColor(lineColor);
			});
		}
	}

	/**
	 * INSERTED, CHANGED and DELETED get MARK_FOREGROUND; every other mark gets white.
	 */
	private static Color getForeground(final Mark mark) {
		return (mark == Mark.INSERTED || mark == Mark.CHANGED || mark == Mark.DELETED) ? MARK_FOREGROUND : Color.WHITE;
	}

	public JPanel getToolbar() {
		// The toolbar is created on demand, so callers may fill it before or after getComponent;
		// the header reuses this same panel.
		if (_toolbar == null) {
			_toolbar = FsPanel.create();
			_toolbar.setFocusable(false);
			_toolbar.setLayout(new BoxLayout(_toolbar, BoxLayout.X_AXIS));
			_toolbar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, MARGIN));
		}
		return _toolbar;
	}

	public String getLabel() {
		// Once the label widget is built, its text is returned; it matches _label because setLabel
		// updates both.
		if (_labelComp != null) {
			return _labelComp.getText();
		} else {
			return _label;
		}
	}

	public void setLabel(final String label) {
		_label = label;
		if (_labelComp != null) {
			_labelComp.setText(label);
		}
	}

	public void setDefaultValue(final boolean isDefaultValue) {
		_isDefaultValue = isDefaultValue;
		if (_defaultValueLabel != null) {
			_defaultValueLabel.setVisible(_isDefaultValue);
		}
	}

	public void setToolTipText(final String toolTipText) {
		_toolTipText = toolTipText;
		if (_labelComp != null) {
			GuiUtil.setToolTipText(_labelComp, _toolTipText);
		}
	}

	public void setResizable(final boolean resizable) {
		_resizable = resizable;
		if (_resize != null) {
			_resize.setVisible(resizable);
		}
	}

	/**
	 * Lets a drag that starts on the header, title, wrapped component or toolbar trigger the same
	 * gesture listener. The header and title exist only after getComponent, so call that first.
	 */
	void installDragRecognizer(final DragSource dragSource, final int actions, final DragGestureListener dragGestureListener) {
		dragSource.createDefaultDragGestureRecognizer(_header, actions, dragGestureListener);
		dragSource.createDefaultDragGestureRecognizer(_labelComp, actions, dragGestureListener);
		dragSource.createDefaultDragGestureRecognizer(_wrappedComponent, actions, dragGestureListener);
		dragSource.createDefaultDragGestureRecognizer(_toolbar, actions, dragGestureListener);
	}

	private static class ResizeHandleIcon implements Icon {
		private static final int LINE_SPACE = 3;

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			GuiUtil.configureGraphics(g);
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(GUIResources.getColor(Store.Type.PAGESTORE, "frame"));
			// The passed position is ignored, and the icon is anchored to the bottom-right corner
			// of its label. With a 20x10 label, x=10 and y=0, so the three lines run from (11,8)
			// to (18,1), from (14,8) to (18,4) and from (17,8) to (18,7).
			x = c.getWidth() - getIconWidth();
			y = c.getHeight() - getIconHeight();
			for (int i = 0; i < LINE_SPACE; i++) {
				g.drawLine(x + i * 3 + 1, c.getHeight() - 2, c.getWidth() - 2, y + i * 3 + 1);
			}
		}

		@Override
		public int getIconWidth() {
			return 10;
		}

		@Override
		public int getIconHeight() {
			return 10;
		}
	}

	private static class ResizeHandler extends MouseAdapter {
		private final JComponent _component;
		/**
		 * Holds the wrapped component's height at the first drag. It stays the lower bound for
		 * every later drag, so the component can grow and shrink back but never below its starting
		 * height.
		 */
		private Integer _minimumHeight;

		ResizeHandler(final JComponent component) {
			_component = component;
		}

		@Override
		public void mouseDragged(final MouseEvent e) {
			if (_minimumHeight == null) {
				_minimumHeight = _component.getHeight();
			}
			final Dimension preferredSize = _component.getPreferredSize();
			final JComponent source = (JComponent) e.getSource();
			// This is the pointer's offset from the handle's vertical center. With the handle at
			// screen y 500 and 10 high and the pointer at 512, diff = 512 - 500 - 5 = 7, so the
			// preferred height grows by 7; dragging above the center gives a negative diff.
			final int diff = e.getYOnScreen() - source.getLocationOnScreen().y - (source.getHeight() / 2);
			final int height = Math.max(
				preferredSize.height + diff,
				_minimumHeight);
			_component.setPreferredSize(new Dimension(preferredSize.width, height));
			// revalidate reruns layout so the new preferred height takes effect.
			_component.revalidate();
			_component.repaint();
		}
	}

	private static class BackgroundPanel extends FsPanel {
		private Color _lineColor;

		BackgroundPanel(final LayoutManager layout) {
			super(layout);
		}

		/**
		 * null switches the top line off.
		 */
		void setLineColor(final Color color) {
			_lineColor = color;
			repaint();
		}

		@Override
		protected void paintComponent(final Graphics g) {
			super.paintComponent(g);

			GuiUtil.paintShadowBorder(g, getBounds(), getInsets(), Color.WHITE);

			// Draws a one-pixel line in the line color across the top edge, inside the border
			// insets.
			final Color backgroundColor = _lineColor;
			if (backgroundColor != null) {
				final Color oldColor = g.getColor();
				g.setColor(backgroundColor);
				final Insets insets = getInsets();
				g.fillRect(insets.left, insets.top, getWidth() - insets.left - insets.right, 1);
				g.setColor(oldColor);
			}
		}
	}

	private static class HeaderPanel extends JPanel {
		private Color _background;

		HeaderPanel(final LayoutManager layoutManager) {
			super(layoutManager);
		}

		/**
		 * The header is opaque only while a background color is stored, so setMark passing null
		 * lets the parent's painting show through.
		 */
		@Override
		public boolean isOpaque() {
			return getBackground() != null;
		}

		@Override
		public Color getBackground() {
			// Returns the stored color rather than an inherited one, so a null background stays
			// null and isOpaque can detect it.
			return _background;
		}

		@Override
		public void setBackground(final Color bg) {
			_background = bg;
			super.setBackground(bg);
		}
	}
}

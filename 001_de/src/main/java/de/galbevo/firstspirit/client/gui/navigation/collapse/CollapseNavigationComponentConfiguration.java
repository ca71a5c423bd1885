package de.galbevo.firstspirit.client.gui.navigation.collapse;

import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.navigation.NavigationComponentConfiguration;
import de.galbevo.firstspirit.client.gui.navigation.NavigationPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * This class implements the collapse functionality of a navigation panel.
 */
public class CollapseNavigationComponentConfiguration implements NavigationComponentConfiguration {

	private static final int ICON_WIDTH = 29;
	private static final int COMPONENT_HEIGHT = 30;

	private final NavigationPanel _navigationPanel;
	private final ResourceBundle _resourceBundle;

	private JPanel _component;
	private boolean _visible;
	private JLabel _iconLabel;
	private boolean _enabled;

	/**
	 * Creates a new collapse configuration for the provided navigation panel and resource bundle.
	 *
	 * @param navigationPanel the navigation panel to enhance
	 * @param resourceBundle  the resource bundle for the texts
	 */
	public CollapseNavigationComponentConfiguration(final NavigationPanel navigationPanel, final ResourceBundle resourceBundle) {
		// Defaults to enabled, so the icon labels and mouse handling are created.
		this(navigationPanel, resourceBundle, true);
	}

	/**
	 * Creates a new collapse configuration for the provided navigation panel and resource bundle.
	 *
	 * @param navigationPanel the navigation panel to enhance
	 * @param resourceBundle  the resource bundle for the texts
	 * @param enabled         <tt>true</tt> if enabled
	 */
	public CollapseNavigationComponentConfiguration(final NavigationPanel navigationPanel, final ResourceBundle resourceBundle, final boolean enabled) {
		_navigationPanel = navigationPanel;
		_resourceBundle = resourceBundle;
		_enabled = enabled;
	}

	/**
	 * Sets if the navigation panel is expanded or collapsed.
	 *
	 * @param visible the current flag
	 */
	public void setExpanded(final boolean visible) {
		// Only stores the flag if getComponent has not run yet, or ran while disabled; icon labels
		// created later pick the state up through getIcon.
		_visible = visible;
		if (_iconLabel != null) {
			// This always sets the non-hovered icon, even when the pointer is over the label.
			_iconLabel.setIcon(_visible ? IconLibrary.arrowCollapse : IconLibrary.arrowExpand);
		}
	}

	/**
	 * Returns the component that is visible when the navigation panel is collapsed.
	 *
	 * @return the collapse component
	 */
	@Override
	public Component getComponent() {
		// The collapse component is built once and reused. Whether it gets an icon label depends
		// on _enabled at the first call.
		if (_component == null) {
			_component = createComponent();
			if (_enabled) {
				_iconLabel = createIconLabel();
				_component.add(_iconLabel, BorderLayout.WEST);
				// The listener sits on the whole panel, so a click anywhere in the strip toggles
				// the panel. Only the west label changes icons on hover.
				_component.addMouseListener(new MouseHandler(_iconLabel));
			}
		}
		return _component;
	}

	/**
	 * Updates the icon of the label
	 *
	 * @param iconLabel the label to update
	 * @param hovered   <tt>true</tt> if hovered
	 */
	private void updateIcon(final JLabel iconLabel, final boolean hovered) {
		iconLabel.setIcon(getIcon(hovered));
	}

	/**
	 * Returns the current icon
	 *
	 * @param hovered <tt>true</tt> if hovered
	 *
	 * @return the current icon
	 */
	private ImageIcon getIcon(final boolean hovered) {
		if (_visible) {
			return hovered ? IconLibrary.arrowCollapseActive : IconLibrary.arrowCollapse;
		}

		return hovered ? IconLibrary.arrowExpandActive : IconLibrary.arrowExpand;
	}

	/**
	 * Returns the component to display when expanding the navigation panel.
	 *
	 * @return the expand component
	 */
	@Override
	public Component getExpansionComponent() {
		// A new panel is built on every call. Its text and icons reflect _visible at that moment
		// and are not updated when setExpanded is called later.
		final JPanel component = createComponent();

		// When disabled, this returns an empty strip of fixed height with no text and no mouse
		// handling.
		if (!_enabled) {
			return component;
		}

		final JLabel westIconLabel = createIconLabel();
		component.add(westIconLabel, BorderLayout.WEST);

		final String text;
		if (_visible) {
			text = _resourceBundle.getString("fs-resource.fs.client.gui.navigation.collapse.CollapseNavigationComponentConfiguration_FadeOut");
		} else {
			text = _resourceBundle.getString("fs-resource.fs.client.gui.navigation.collapse.CollapseNavigationComponentConfiguration_FadeIn");
		}

		final JLabel label = new JLabel(text);
		label.setForeground(UIManager.getColor("textInactiveText"));
		label.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
		component.add(label, BorderLayout.CENTER);

		final JLabel eastIconLabel = createIconLabel();
		component.add(eastIconLabel, BorderLayout.EAST);

		// One handler serves all three children, so hovering the text highlights both arrows. The
		// listeners sit on the children rather than the panel.
		final MouseHandler mouseHandler = new MouseHandler(westIconLabel, eastIconLabel);
		westIconLabel.addMouseListener(mouseHandler);
		label.addMouseListener(mouseHandler);
		eastIconLabel.addMouseListener(mouseHandler);

		return component;
	}

	/**
	 * Creates a component
	 *
	 * @return the newly created component
	 */
	private JPanel createComponent() {
		final JPanel panel = new JPanel(new BorderLayout(0, 0)) {

			@Override
			public Dimension getPreferredSize() {
				final Dimension size = super.getPreferredSize();
				// Only the height is fixed; the width still comes from the BorderLayout children.
				size.height = COMPONENT_HEIGHT;
				return size;
			}

		};
		panel.setName("subTabPanel");
		return panel;
	}

	/**
	 * Creates an icon label
	 *
	 * @return the newly created label
	 */
	private JLabel createIconLabel() {
		final JLabel label = new JLabel(getIcon(false));
		label.setPreferredSize(new Dimension(ICON_WIDTH, COMPONENT_HEIGHT));
		label.setMinimumSize(new Dimension(ICON_WIDTH, COMPONENT_HEIGHT));
		return label;
	}

	/**
	 * Handles mouse actions on the panel or label.
	 */
	private class MouseHandler extends MouseAdapter {

		private final JLabel[] _labels;

		/**
		 * Creates a new handler for the provided labels.
		 *
		 * @param labels the labels to enhance
		 */
		public MouseHandler(final JLabel... labels) {
			_labels = labels;
		}

		/** {@inheritDoc} */
		@Override
		public void mouseClicked(final MouseEvent e) {
			// The toggle direction is chosen from _visible before the call. The icons refreshed
			// below use whatever _visible holds afterwards, shown as hovered because the pointer
			// is still over them.
			if (_visible) {
				_navigationPanel.collapse();
			} else {
				_navigationPanel.expand();
			}

			for (final JLabel label : _labels) {
				updateIcon(label, true);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void mouseEntered(final MouseEvent e) {
			for (final JLabel label : _labels) {
				updateIcon(label, true);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void mouseExited(final MouseEvent e) {
			for (final JLabel label : _labels) {
				updateIcon(label, false);
			}
		}

	}

}

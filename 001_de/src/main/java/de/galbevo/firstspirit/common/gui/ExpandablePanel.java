/*
 * A clickable title bar that opens a shared tooltip window below itself, holding a supplied
 * component, and closes it again. A click on the panel toggles setExpanded. That method opens or
 * hides the window through TooltipWindowManager and then fires the "expanded" property change. The
 * panel listens to its own property changes, and only that listener writes _isExpanded, so the
 * state changes after the window call. A window listener resets the state to false when the window
 * closes, and a global mouse-click filter hides the window on clicks outside both the window and
 * the panel.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.AWTDispatchingEventQueue;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;

import info.clearthought.layout.TableLayout;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A collapsible panel.
 *
 */
public class ExpandablePanel extends OpaquePanel implements MouseListener, PropertyChangeListener {

	/**
	 * Property name fired on every state change; propertyChange reads it back to set _isExpanded.
	 */
	private static final String EXPANDED_PROPERTY = "expanded";

	private final JLabel _iconLabel;
	private final ComponentProvider _componentProvider;
	/**
	 * Written only by propertyChange, never directly, so it changes only once the property event
	 * is fired.
	 */
	private boolean _isExpanded;
	/**
	 * Created on the first open; while it is null, neither the window listener nor the event-queue
	 * listener has been registered, so each is added once per panel.
	 */
	private TooltipWindowListener _tooltipListener;
	private final String _text;

	/**
	 * create a flyout with text as title bar and the provided component as content.
	 * @param text to show as title
	 * @param componentProvider to show as content
	 * @param broker {@link SpecialistsBroker} to retrieve a {@link LocalizationAgent}
	 */
	public ExpandablePanel(String text, ComponentProvider componentProvider, final SpecialistsBroker broker) {
		// Two columns, the title filling the free width and the link sized to its minimum, in a
		// single row of minimum height.
		final double[][] size = {{TableLayout.FILL, TableLayout.MINIMUM}, {TableLayout.MINIMUM}};
		final LayoutManager tbl = new TableLayout(size);
		setLayout(tbl);
		_text = text;

		// set basic properties
		setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("activeCaptionBorder")),
				BorderFactory.createEmptyBorder(0, 32, 0, 15)));
		setBackground(new Color(0xF4F4F6));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		// create title label
		final JLabel label = new JLabel(text);
		final Font font = label.getFont();
		// Both labels use the default label font one point smaller.
		label.setFont(font.deriveFont(font.getSize() - 1f));
		label.setForeground(UIManager.getColor("textInactiveText"));
		label.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
		label.enableInputMethods(false);
		add(label, "0, 0, 0, 0");

		// create icon label
		_iconLabel = new JLabel(IconLibrary.arrowExpand);
		// Underlined localized text placed left of the arrow icon, so the right column reads as a
		// link followed by the arrow.
		_iconLabel.setText("<html><body><u>" + broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("global_edit") + "</u></body></html>");
		_iconLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		_iconLabel.setFont(font.deriveFont(font.getSize() - 1f));
		_iconLabel.setForeground(UIManager.getColor("textInactiveText"));
		_iconLabel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
		_iconLabel.enableInputMethods(false);
		// Pinned right and vertically centred in the minimum-width column.
		add(_iconLabel, "1, 0, 1, 0, R, C");

		// be notified when the component was clicked
		addMouseListener(this);

		// The panel listens to its own property changes; this is how _isExpanded follows
		// firePropertyChange.
		addPropertyChangeListener(this);

		_componentProvider = componentProvider;
	}

	/**
	 * Shows or hides this Flyout.
	 *
	 * @param show if <code>true</code> shows, else hides the flyout
	 */
	public void showFlyout(final boolean show) {
		// Shows or hides the window directly; it does not fire the expanded property or update the
		// icon itself.
		final TooltipWindowManager tooltipWindowManager = TooltipWindowManager.sharedInstance(this, false, true);
		tooltipWindowManager.setVisible(show);
	}

	/**
	 * returns whether the panel is expanded or collapsed
	 *
	 * @return <code>true</code> if expanded, <code>false</code> if collapsed
	 */
	public boolean isExpanded() {
		return _isExpanded;
	}

	/**
	 * Set the expanded/collapsed state of the panel
	 * @param expanded <code>true</code> to expand, <code>false</code> to collapse
	 */
	public void setExpanded(final boolean expanded) {
		if (expanded) {
			openWindow();
		} else {
			closeWindow();
		}
		// Fired after the window call, so openWindow still sees the old state and returns early
		// when the panel is already expanded; equal old and new values fire nothing, leaving
		// _isExpanded unchanged.
		firePropertyChange(EXPANDED_PROPERTY, isExpanded(), expanded);
		// Runs after the event updated _isExpanded, so the non-hovered icon for the new state is
		// shown.
		updateIcon(false);
	}

	private void openWindow() {
		// Avoids reconfiguring and reshowing the window when it is already open.
		if (isExpanded()) {
			return;
		}

		final TooltipWindowManager tooltipWindowManager = TooltipWindowManager.sharedInstance(this, false, true);
		if (_tooltipListener == null) {
			_tooltipListener = new TooltipWindowListener(this);
			tooltipWindowManager.addWindowListener(_tooltipListener);

			//hides the expandable panel's window, when a MouseEvent occurs outside the window and outside the expandable panel's window.
			AWTDispatchingEventQueue.addEventQueueListener(new AWTDispatchingEventQueue.EventFilterListener() {

                // Lazily filled filter list, reused on every getFilter call.
                public List<AWTDispatchingEventQueue.AWTEventFilter> _awtEventFilter;

				@Override
				public void redispatch(final AWTEvent event) {
					final MouseEvent mouseEvent = (MouseEvent)event;
					final Window tooltipWindow = tooltipWindowManager.getWindow();
					// convert Window to MouseEvents component
					final Point point = SwingUtilities.convertPoint(mouseEvent.getComponent(), mouseEvent.getPoint(), tooltipWindow);

                                        final Window window = GuiUtil.getWindow(mouseEvent.getComponent());

					// Hides only when the click lies outside the tooltip window's bounds and comes
					// from a component in another window; a click on the panel itself is then
					// excluded below and left to mouseClicked, which toggles the state.
					if (!tooltipWindow.contains(point) && (tooltipWindow != window) && (SwingUtilities.windowForComponent(mouseEvent.getComponent()) != tooltipWindow)) {

						final Point p = SwingUtilities.convertPoint(mouseEvent.getComponent(), mouseEvent.getPoint(), ExpandablePanel.this);
						if (!ExpandablePanel.this.contains(p)) {
							tooltipWindowManager.setVisible(false);
						}
					}
				}

				@Override
				public List<AWTDispatchingEventQueue.AWTEventFilter> getFilter() {
                                        // cache filter list
                                        if (_awtEventFilter == null) {
                                            _awtEventFilter = Collections.singletonList(
                                                    new AWTDispatchingEventQueue.AWTEventFilter(AWTDispatchingEventQueue.AWTEventFilter.FilterType.MOUSE_CLICKED,
                                                            AWTDispatchingEventQueue.AWTEventFilter.EventType.MOUSEEVENT));
                                        }

                                        // Callers get a read-only view of the cached single-entry
                                        // list.
                                        return Collections.unmodifiableList(_awtEventFilter);
				}
			});
		}
		tooltipWindowManager.enableKeyEvents(true);
		tooltipWindowManager.background(getBackground());
		tooltipWindowManager.paintContextAreaOverlay(false);
		tooltipWindowManager.offset(8);
		// Context area in panel coordinates, starting at the origin and grown by one pixel upward
		// while the bottom edge stays put: a 300x24 panel gives y -1 and height 25, still ending
		// at 24.
		final Rectangle contextArea = new Rectangle(getSize());
		contextArea.y--;
		contextArea.height++;
		tooltipWindowManager.contextArea(contextArea);
		// The provider is asked for its component on every open, not only once.
		tooltipWindowManager.component(_componentProvider.getComponent());
		tooltipWindowManager.setVisible(true);
		// Packed after being made visible so the window is sized to the newly set component.
		tooltipWindowManager.getWindow().pack();
	}

	private void closeWindow() {
		final TooltipWindowManager tooltipWindowManager = TooltipWindowManager.sharedInstance(this, false, true);
		if (tooltipWindowManager != null) {
			tooltipWindowManager.setVisible(false);
		}
	}

	/**
	 * Chooses from four icons: collapse arrows when expanded, expand arrows otherwise, each in an
	 * active variant while hovered.
	 */
	private void updateIcon(final boolean hovered) {
		if (isExpanded()) {
			_iconLabel.setIcon(hovered ? IconLibrary.arrowCollapseActive : IconLibrary.arrowCollapse);
		} else {
			_iconLabel.setIcon(hovered ? IconLibrary.arrowExpandActive : IconLibrary.arrowExpand);
		}
	}

	@Override
	public void mouseClicked(final MouseEvent e) {
		// Each click on the panel itself toggles the state and opens or closes the window.
		setExpanded(!isExpanded());
	}

	@Override
	public void mousePressed(final MouseEvent e) {
	}

	@Override
	public void mouseReleased(final MouseEvent e) {
	}

	@Override
	public void mouseEntered(final MouseEvent e) {
		updateIcon(true);
	}

	@Override
	public void mouseExited(final MouseEvent e) {
		updateIcon(false);
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		if (EXPANDED_PROPERTY.equals(evt.getPropertyName())) {
			// The only place the state is written; the new value is unboxed from the event.
			_isExpanded = (Boolean) evt.getNewValue();
		}
	}

	/**
	 * used to be notified when the window of the ExpandablePanel was closed
	 */
	private static class TooltipWindowListener extends WindowAdapter {

		private final ExpandablePanel _expandablePanel;

		private TooltipWindowListener(final ExpandablePanel expandablePanel) {
			_expandablePanel = expandablePanel;
		}

		@Override
		public void windowClosed(final WindowEvent e) {
			// Reports the collapse whenever the managed window closes, so state and icon stay in
			// step even when the window was closed without setExpanded.
			_expandablePanel.firePropertyChange(EXPANDED_PROPERTY, _expandablePanel.isExpanded(), false);
			_expandablePanel.updateIcon(false);
		}

		@Override
		public String toString() {
			return "TooltipWindowListener{" +
					"_expandablePanel=" + _expandablePanel +
					"} " + super.toString();
		}

	}

	/**
	 * Supplies the content shown in the window; queried on each open.
	 */
	public static interface ComponentProvider {
		JComponent getComponent();
	}

	@Override
	public String toString() {
		return "ExpandablePanel{" +
				"_text=" + _text +
				", _isExpanded=" + _isExpanded +
				"} " + super.toString();
	}
}

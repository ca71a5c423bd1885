package de.galbevo.firstspirit.client.gui.navigation;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.gui.StoreLinePanel;
import de.galbevo.firstspirit.client.gui.navigation.aspects.Hidden;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.MouseInputListener;

import org.pushingpixels.trident.Timeline;
import org.pushingpixels.trident.TimelinePropertyBuilder;
import org.pushingpixels.trident.callback.TimelineCallbackAdapter;

/**
 * The navigation components flyout.
 */
public class NavigationPanelFlyout {

	/**
	 * Identifier to identify the glass pane with gui tests
	 */
	public static final String GUI_TEST_IDENTIFIER = NavigationPanelFlyout.class.getName();

	/**
	 * Mouse listener for the glass pane of the dialog
	 */
	private class GlassPaneMouseListener implements MouseInputListener {

		private Component _lastComponent;

		@Override
		public void mouseClicked(final MouseEvent e) {
			redispatch(e);
		}

		@Override
		public void mousePressed(final MouseEvent e) {
			redispatch(e);
		}

		@Override
		public void mouseReleased(final MouseEvent e) {
			redispatch(e);
		}

		@Override
		public void mouseEntered(final MouseEvent e) {
			redispatch(e);
		}

		@Override
		public void mouseExited(final MouseEvent e) {
			redispatch(e);
			// Leaving the glass pane means leaving the flyout, so it collapses after the exit has
			// been forwarded.
			setVisible(false);
		}

		@Override
		public void mouseDragged(final MouseEvent e) {
			redispatch(e);
		}

		@Override
		public void mouseMoved(final MouseEvent e) {
			redispatch(e);
		}

		private void redispatch(final MouseEvent e) {
			final Point glassPanePoint = e.getPoint();
			final Point containerPoint = SwingUtilities.convertPoint(e.getComponent(), glassPanePoint, _dialog.getContentPane());
			// Points left of or above the content pane are dropped, so no component receives
			// events from outside the dialog's content.
			if (containerPoint.x < 0 || containerPoint.y < 0) {
				return;
			}
			// Find the component that ought to receive the event
			final Component component = SwingUtilities.getDeepestComponentAt(_dialog.getContentPane(), containerPoint.x, containerPoint.y);
			if (component != null) {
				final Point componentPoint = SwingUtilities.convertPoint(e.getComponent(), glassPanePoint, component);
				// Specific handling of the "mouse exited" event. This way the focused panel is switched accordingly.
				int id = e.getID();
				// A move onto a different component is turned into an enter event, with a
				// synthetic exit sent to the previous one first, so panels can switch their active
				// state while the glass pane holds the real mouse.
				if (id == MouseEvent.MOUSE_MOVED && !component.equals(_lastComponent)) {
					id = MouseEvent.MOUSE_ENTERED;
					// Dispatch the last mouse event area as notification to allow the panels to
					// change their active state.
					if (_lastComponent != null) {
						// The exit event carries no coordinates or modifiers; receivers must not
						// rely on its position.
						final MouseEvent mouseExitedEvent = new MouseEvent(_lastComponent, MouseEvent.MOUSE_EXITED, e.getWhen(), 0, 0, 0, 0, false);
						_lastComponent.dispatchEvent(mouseExitedEvent);
					}
				}
				// Create the new mouse event and dispatch it to the appropriate component
				final MouseEvent mouseEvent = new MouseEvent(component, id, e.getWhen(), e.getModifiers(), componentPoint.x,
						componentPoint.y, e.getClickCount(), e.isPopupTrigger());
				component.dispatchEvent(mouseEvent);
				// Remember the last component handled
				_lastComponent = component;
			}
		}

	}

	/**
	 * Action listener for the buttons in the dialog. Ensures the correct selection state.
	 */
	private class NavigationButtonActionListener implements ActionListener {
		private final ButtonGroup _buttonGroup;

		private NavigationButtonActionListener(final ButtonGroup buttonGroup) {
			_buttonGroup = buttonGroup;
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final Object source = e.getSource();
			if (source instanceof JButton) {
				// The clicked button is marked selected in the shared group before the flyout
				// collapses, keeping only one navigation button selected.
				_buttonGroup.setSelected(((JButton) source).getModel(), true);
			}
			setVisible(false);
		}
	}

	private final SelfDisposingDialog _dialog;

	private final GlassPaneMouseListener _glassPaneMouseListener;

	/**
	 * Current animation for the dialog
	 */
	private Timeline _animator;

	/**
	 * Creates a new dialog based on the given {@link NavigationPanel}.
	 *
	 * @param navigationPanel The associated navigation panel.
	 */
	public NavigationPanelFlyout(final NavigationPanel navigationPanel) {
		// The dialog is non-modal and never takes focus, so the main window keeps keyboard focus
		// while the flyout is shown.
		_dialog = SelfDisposingDialog.create(GuiUtil.getWindow(navigationPanel), false);
		_dialog.setUndecorated(true);
		_dialog.setFocusableWindowState(false);

		_glassPaneMouseListener = new GlassPaneMouseListener();

		final JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
		buttons.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, UIManager.getColor("activeCaptionBorder")));
		int groupIndex = 0;

		final ButtonGroup buttonGroup = new ButtonGroup();
		for (final NavigationContext<?> navigationContext : navigationPanel.getContexts()) {
			if (navigationContext instanceof AbstractNavigationGroupContext) {
				final ButtonPanel buttonPanel = new ButtonPanel(true);
				final NavigationButton groupButton = new NavigationButton((AbstractNavigationGroupContext) navigationContext, true);
				buttonPanel.add(groupButton);
				buttonGroup.add(groupButton);

				final boolean singletonGroup = navigationContext instanceof SingletonNavigationGroupContextImpl;
				if (!singletonGroup) {
					// The divider is added only from the third group on (index 2 and higher); the
					// first two groups get none.
					if (groupIndex > 1) {
						groupButton.setBorder(BorderFactory.createCompoundBorder(NavigationPanel.GROUP_DIVIDER_BORDER, groupButton.getBorder()));
					}
					buttonPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("activeCaptionBorder")));
					for (final NavigationCardContext cardContext : ((AbstractNavigationGroupContext) navigationContext).getCards()) {
						final NavigationCardConfiguration configuration = cardContext.getConfiguration();
						if (configuration.getAspect(Hidden.TYPE) == null) {
							final NavigationButton button = new NavigationButton(cardContext, true);
							// The test name is cleared because these buttons would otherwise share
							// names with the buttons on the panel.
							GuiUtil.setGuiTestName(button, null); // No IdString Test, because these buttons have the same test name as the buttons on the panel
							button.setSelected(cardContext.isOpen());
							button.addActionListener(new NavigationButtonActionListener(buttonGroup));
							buttonPanel.add(button);
							buttonGroup.add(button);
						}
					}
				}
				buttons.add(buttonPanel);
				// A singleton group is followed by a store line for the global store instead of
				// its card buttons.
				if (singletonGroup) {
					buttons.add(new StoreLinePanel(Store.Type.GLOBALSTORE));
				}

				groupIndex++;
			} else if (navigationContext instanceof NavigationComponentContext) {
				// Stand-alone navigation component
				final NavigationComponentContext navigationComponentContext = (NavigationComponentContext) navigationContext;
				final NavigationComponentConfiguration configuration =
						navigationComponentContext.getConfiguration();
				final Component expansionComponent = configuration.getExpansionComponent();
				// A stand-alone component is added as its own expansion component, without a
				// button.
				buttons.add(expansionComponent);
			}
		}

		final JPanel glass = new JPanel();
		de.galbevo.common.gui.GuiUtil.setGuiTestName(glass, GUI_TEST_IDENTIFIER);
		glass.addMouseListener(_glassPaneMouseListener);
		glass.addMouseMotionListener(_glassPaneMouseListener);
		_dialog.setGlassPane(glass);
		// The glass pane must be visible, or it receives no mouse events and nothing is
		// redispatched.
		glass.setVisible(true);

		_dialog.add(buttons);
		_dialog.pack();
		// After packing, the packed width becomes the preferred (expanded) width used as the
		// animation target.
		_dialog.setPreferredSize(new Dimension(_dialog.getWidth(), _dialog.getPreferredSize().height));
		// The collapsed width is 30 pixels; the dialog starts at that width and widens when shown.
		_dialog.setMinimumSize(new Dimension(30, _dialog.getMinimumSize().height));
		_dialog.setSize(_dialog.getMinimumSize().width, _dialog.getHeight());
		final Point location = navigationPanel.getLocationOnScreen();
		_dialog.setLocation(location);
	}

	/**
	 * Toggles the visibility of the dialog.
	 *
	 * @param visible Whether the dialog should be visible.
	 */
	public synchronized void setVisible(final boolean visible) {
		// A running animation is cancelled first so two timelines never resize the dialog at the
		// same time.
		if (_animator != null) {
			_animator.cancel();
		}
		if (visible) {
			// The dialog is made visible before the animation so the expanding width is seen; the
			// branch below then starts from the current width.
			_dialog.setVisible(true);
		}

		_animator = new Timeline(this);
		final int maxWidth = _dialog.getPreferredSize().width;
		final int minWidth = _dialog.getMinimumSize().width;

		final TimelinePropertyBuilder<Object> width = Timeline.<Object>property("width");
		width.setWith(new TimelinePropertyBuilder.PropertySetter<Object>() {
			@Override
			public void set(final Object o, final String s, final Object o1) {
				// Non-integer values set the width to 0.
				_dialog.setSize((o1 instanceof Integer) ? (int) ((Integer) o1) : 0, _dialog.getHeight());
			}
		});
		if (visible) {
			_animator.setDuration(350);
			// Check if the flyout is already visible. Prevents animation reset on (duplicate) mouse enter.
			if (_dialog.isVisible()) {
				// Starting from the current width keeps a repeated show from jumping back to the
				// collapsed width.
				width.from(_dialog.getWidth());
			} else {
				width.from(minWidth);
			}
			width.to(maxWidth);
		} else {
			_animator.setDuration(200);
			// Check if the flyout is already visible. Prevents animation reset on (duplicate) mouse exit.
			if (_dialog.isVisible()) {
				width.from(_dialog.getWidth());
			} else {
				width.from(maxWidth);
			}
			width.to(minWidth);
			_animator.addCallback(new TimelineCallbackAdapter() {
				@Override
				public void onTimelineStateChanged(final Timeline.TimelineState oldState, final Timeline.TimelineState newState, final float durationFraction,
						final float timelinePosition) {
					if (newState == Timeline.TimelineState.DONE) {
						// The dialog is hidden only when the collapse animation finishes; a
						// cancelled timeline leaves it visible.
						_dialog.setVisible(false);
					}
				}
			});
		}
		_animator.addPropertyToInterpolate(width);
		_animator.play();
	}
}

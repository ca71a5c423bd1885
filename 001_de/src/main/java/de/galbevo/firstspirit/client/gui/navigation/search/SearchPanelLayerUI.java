/*
 * Wraps a search panel in a JXLayer and uses the layer's glass pane to lay either a loading
 * indicator or an info hint over it. installUI must run first: it creates the shared OverlayPanel,
 * takes the glass pane and makes the layer deliver mouse, motion and wheel events to
 * processMouseEvent, which tracks rollover and fires a property change. setLocked and showInfo
 * only queue their glass-pane changes on the event dispatch thread, and both reuse the same
 * overlay. An unlock leaves the overlay in place while it shows the info hint, whose search-again
 * controls rerun the last search pattern.
 */
package de.galbevo.firstspirit.client.gui.navigation.search;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SearchOperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.common.LoadingIndicator;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.RenderingHints;
import de.galbevo.firstspirit.client.search.SearchOperationAgentImpl;
import de.galbevo.firstspirit.common.gui.DropShadowBorder;
import de.galbevo.firstspirit.common.gui.TooltipWindowManager;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.AbstractLayerUI;

/**
 * Renders busy-indicator if required (whenever a search-operation depending-upon takes place).
 *
 */
public class SearchPanelLayerUI extends AbstractLayerUI<JComponent> {

	private static final long serialVersionUID = 1L;

	/**
	 * Property name passed to firePropertyChange when the rollover state changes; listeners must
	 * register for this exact key.
	 */
	private static final String BEAN_PROPERTY_ROLLOVER = "_rollover";

	/**
	 * Lower colour of the gradient painted behind the hint panel.
	 */
	private static final Color GRADIENT_COLOR_2 = new Color(235, 235, 235);

	/**
	 * Set in installUI; the runnables queued by setLocked and showInfo dereference it, so they
	 * need installUI to have run.
	 */
	private JPanel _glassPane;
	/**
	 * One overlay serves both the loading and the info state; it swaps its single child instead of
	 * being rebuilt.
	 */
	private OverlayPanel _overlayPanel;

	private final transient SpecialistsBroker _broker;

	/**
	 * _locked is updated at once on the calling thread, while the visible change follows later on
	 * the event dispatch thread.
	 */
	private boolean _isRollover;
	private boolean _locked;

	SearchPanelLayerUI(SpecialistsBroker broker) {
		_broker = broker;
	}

	/**
	 * Triggers a repaint cycle.
	 */
	private void markDirty() {
		setDirty(true);
	}

	@Override
	@findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
	public void installUI(JComponent c) {
		super.installUI(c);
		// A fresh overlay per install, starting with the loading indicator as its child.
		_overlayPanel = new OverlayPanel(_broker);
		final JXLayer<JComponent> l = (JXLayer<JComponent>) c;
		// Without this mask the layer would not pass mouse events to processMouseEvent, so
		// rollover would never change.
		l.setLayerEventMask(AWTEvent.MOUSE_WHEEL_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
		_glassPane = l.getGlassPane();
		// BorderLayout lets the overlay, added at CENTER, fill the whole glass pane.
		_glassPane.setLayout(new BorderLayout());
	}

	@Override
	@findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
	public void uninstallUI(JComponent c) {
		super.uninstallUI(c);
		final JXLayer<JComponent> l = (JXLayer<JComponent>) c;
		// Stops event delivery after uninstall; the glass pane and overlay fields keep their
		// values.
		l.setLayerEventMask(0);
	}

	@Override
	protected void processMouseEvent(MouseEvent e, final JXLayer<? extends JComponent> l) {
		if (e != null) {
			if (e.getID() == MouseEvent.MOUSE_ENTERED) {
				setRollover(true);
			} else if (e.getID() == MouseEvent.MOUSE_EXITED) {
				// MOUSE_EXITED is not taken at face value: rollover is cleared only if the layer
				// reports no mouse position and the converted exit point lies outside the
				// component. A NullPointerException from getMousePosition leaves the flag false,
				// so rollover then stays set.
				boolean mousePointerNotAboveComponent = false;
				if (l != null) {
					try {
						mousePointerNotAboveComponent = l.getMousePosition() == null;
					} catch (NullPointerException ex) {
						// ignore
					}
				}
				if (l == null || mousePointerNotAboveComponent) {
					// Converts the exit point from the source's coordinates into the component's
					// before the bounds test.
					final Point point = SwingUtilities.convertPoint((Component) e.getSource(), e.getPoint(), e.getComponent());
					if (!e.getComponent().contains(point)) {
						setRollover(false);
					}
				}
			}
		}
		// Every event, handled or not, still goes to the default layer processing.
		super.processMouseEvent(e, l);
	}

	@Override
	protected void paintLayer(Graphics2D g2, JXLayer<? extends JComponent> l) {
		try {
			// Any Throwable from painting is swallowed, so a failing paint leaves the layer
			// unpainted for that cycle instead of breaking the repaint.
			super.paintLayer(g2, l);
		} catch (Throwable e) {
			// ignore
		}
	}

	/**
	 * Locks / Unlocks the SearchPanel to prevent any input from the user.
	 * This should be called if a search is running and the GUI of the SearchPanel is no longer available.
	 *
	 * @param lock true to lock, else false
	 */
	public void setLocked(boolean lock) {
		// Repeated calls with the same value are no-ops, e.g. setLocked(true) twice queues only
		// one runnable.
		if (lock == _locked) {
			return;
		}
		_locked = lock;

		// The lock value is copied into the runnable so the queued work uses this call's value
		// even if _locked changes before it runs.
		class MyRunnable implements Runnable {
			private boolean _lock;

			public MyRunnable(boolean lock) {
				_lock = lock;
			}

			@Override
			public void run() {
				if (_lock) {
					_glassPane.setVisible(true);
					_overlayPanel.setVisible(true);
					// setLoading swaps any shown hint for the loading indicator, so locking
					// replaces an info message.
					_overlayPanel.setLoading();
					// Swing's add first removes the overlay from its current parent, so repeated
					// adds do not duplicate it.
					_glassPane.add(_overlayPanel, BorderLayout.CENTER);
					markDirty();
				} else {
					if (_overlayPanel.isInfo()) { // do not remove if info (in other words: if "search again" link is shown)
						return;
					}

					// Reached only when the overlay shows the loading indicator, so the info hint
					// survives an unlock until a later lock replaces it.
					_glassPane.setVisible(false);
					_overlayPanel.setVisible(false);
					_glassPane.remove(_overlayPanel);
					markDirty();
				}
			}
		}
		EventDispatchThreadHelper.invokeLater(new MyRunnable(lock));
	}

	/**
	 * Shows an info about the search
	 *
	 * @param info								the text to display
	 * @param offerToSearchAgain	flag: searchAgain
	 */
	public void showInfo(final String info, final boolean offerToSearchAgain) {
		class MyInfoMsgRunnable implements Runnable {
			@Override
			public void run() {
				// showInfo leaves _locked untouched; its runnable runs after any lock runnables
				// queued before it.
				_glassPane.setVisible(true);
				_overlayPanel.setVisible(true);
				_overlayPanel.showInfo(info, offerToSearchAgain);
				_glassPane.add(_overlayPanel, BorderLayout.CENTER);
				markDirty();
			}
		}
		EventDispatchThreadHelper.invokeLater(new MyInfoMsgRunnable());
	}

	/**
	 * @return true if the mouse pointer is above the managed component, otherwise false.
	 */
	public boolean isRollover() {
		return _isRollover;
	}

	/**
	 * Sets the mouse-pointer to be above the managed component
	 *
	 * @param isRollover flag
	 */
	void setRollover(boolean isRollover) {
		final boolean oldRollover = isRollover();
		_isRollover = isRollover;
		firePropertyChange(BEAN_PROPERTY_ROLLOVER, oldRollover, _isRollover);
	}

	/**
	 * Centres one child in a GridBagLayout and switches between the loading indicator and a lazily
	 * built hint panel.
	 */
	private static class OverlayPanel extends JPanel {
		private JComponent _component;
		private final LoadingIndicator _loadingIndicator;
		private SearchHintPanel _searchHintPanel;
		private final SpecialistsBroker _broker;

		private OverlayPanel(SpecialistsBroker broker) {
			super();
			_broker = broker;
			setLayout(new GridBagLayout());
			_loadingIndicator = new LoadingIndicator(32, true);
			setComponent(_loadingIndicator);
		}

		private void setLoading() {
			setComponent(_loadingIndicator);
			// Lays out the swapped child at once so the new content is positioned before it is
			// shown.
			validate();
		}

		private void showInfo(String info, boolean offerToSearchAgain) {
			// The hint panel is built once and reused; message and search-again flag are
			// overwritten on every call.
			if (_searchHintPanel == null) {
				_searchHintPanel = new SearchHintPanel(_broker);
			}
			_searchHintPanel.setMessage(info);
			_searchHintPanel.setOfferToSearchAgain(offerToSearchAgain);

			setComponent(_searchHintPanel);
			validate();
		}

		private boolean isInfo() {
			// Identity check; false until the first showInfo, because before that _searchHintPanel
			// is null while _component holds the loading indicator.
			return _component == _searchHintPanel;
		}

		private void setComponent(JComponent component) {
			if (_component != null) {
				remove(_component);
			}
			final GridBagConstraints gbc = new GridBagConstraints();
			// Only the loading indicator is stretched with weights of 1; the hint panel gets
			// default constraints and sits centred at its preferred size.
			if (component instanceof LoadingIndicator) {
				gbc.fill = GridBagConstraints.BOTH;
				gbc.weightx = 1;
				gbc.weighty = 1;
			}
			add(component, gbc);
			_component = component;
		}

		/**
		 * Vertical stack of the message text pane, a search-again icon button, an underlined label
		 * and bottom glue.
		 */
		private static class SearchHintPanel extends JPanel {
			private JTextPane _hintPane;
			private final SpecialistsBroker _broker;
			private final JLabel _searchAgainLabel;
			private final JButton _searchAgainButton;

			private SearchHintPanel(SpecialistsBroker broker) {
				_broker = broker;
				setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

				CompoundBorder compoundBorder = BorderFactory.
						createCompoundBorder(new DropShadowBorder(new Color(247, 247, 247), 0, 3, 0.3f, 12, true, true, true, true),
								BorderFactory.createEmptyBorder(5, 5, 5, 5));
				setBorder(compoundBorder);
				add(getHintPane());
				// The button paints only its icons: no content area, border or focus ring.
				_searchAgainButton = new JButton();
				_searchAgainButton.setContentAreaFilled(false);
				_searchAgainButton.setRolloverEnabled(true);
				_searchAgainButton.setFocusPainted(false);
				_searchAgainButton.setBorderPainted(false);
				_searchAgainButton.setIcon(IconLibrary.getIcon("search/re-search"));
				_searchAgainButton.setRolloverIcon(IconLibrary.getIcon("search/re-search_hover"));
				_searchAgainButton.setPressedIcon(IconLibrary.getIcon("search/re-search_pressed"));
				_searchAgainButton.setAlignmentX(0.5f);
				// The search runs on mouse release rather than through an ActionListener, so
				// keyboard activation of the button does not trigger it.
				_searchAgainButton.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseReleased(MouseEvent e) {
						searchAgain();
					}
				});
				add(_searchAgainButton);
				String message = _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.search.SearchPanel_RestartSearch");

				// The localized text is wrapped in HTML so the label renders bold and underlined.
				_searchAgainLabel = new JLabel("<html><body><b><u>" + message + "</u></b></body></html>");
				_searchAgainLabel.setForeground(Color.DARK_GRAY);
				_searchAgainLabel.setAlignmentX(0.5f);
				_searchAgainLabel.setHorizontalAlignment(SwingConstants.CENTER);
				_searchAgainLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
				add(_searchAgainLabel);
				// Glue takes up extra height below the content.
				add(Box.createVerticalGlue());
				_searchAgainLabel.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseReleased(MouseEvent e) {
						searchAgain();
					}
				});
				// Both search-again controls start hidden until showInfo asks for them.
				setOfferToSearchAgain(false);
			}

			private void searchAgain() {
				final SearchOperationAgent searchOperationAgent = _broker.requireSpecialist(SearchOperationAgent.TYPE);
				// The cast needs the agent to be a SearchOperationAgentImpl, otherwise it throws
				// ClassCastException; the last pattern is quoted, so foo is searched as "foo",
				// then the label's tooltip window is hidden.
				ClientUtil.search('"' + ((SearchOperationAgentImpl) searchOperationAgent).getLastPattern() + '"');
				TooltipWindowManager.sharedInstance(_searchAgainLabel, false).setVisible(false);
			}

			private void setMessage(String msg) {
				_hintPane.setText(msg);
			}

			private void setOfferToSearchAgain(boolean searchAgain) {
				_searchAgainButton.setVisible(searchAgain);
				_searchAgainLabel.setVisible(searchAgain);
			}

			@Override
			public Dimension getPreferredSize() {
				final Dimension preferredSize = super.getPreferredSize();
				// Width is pinned to 200 whatever the content, while the height still comes from
				// the BoxLayout.
				preferredSize.width = 200;
				return preferredSize;
			}

			@Override
			protected void paintComponent(Graphics g) {
				// Paints on a copy so the translucent composite and gradient do not carry over to
				// super.paintComponent, which gets the original graphics.
				final Graphics2D graphics2D = (Graphics2D) g.create();
				graphics2D.setRenderingHints(RenderingHints.INSTANCE.get());
				graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
				// The gradient ends at height minus half the height, rounded up: for 101 pixels it
				// ends at 51, and since it is not cyclic the lower half is a solid colour.
				graphics2D.setPaint(new GradientPaint(0, 0, Color.LIGHT_GRAY, 0, getHeight() - (getHeight() / 2), GRADIENT_COLOR_2, false));
				graphics2D.fillRoundRect(0, 0, getWidth(), getHeight(), 12, 12);
				super.paintComponent(g);
			}

			private JTextPane getHintPane() {
				if (_hintPane == null) {
					_hintPane = new JTextPane();
					_hintPane.putClientProperty("Synthetica.opaque", Boolean.FALSE);
					_hintPane.setAlignmentX(0.5f);
					_hintPane.setOpaque(false);
					_hintPane.setEditable(false);
					_hintPane.setForeground(Color.DARK_GRAY);
					// One point smaller than the panel's own font.
					_hintPane.setFont(getFont().deriveFont(getFont().getSize() - 1.0f));
					MutableAttributeSet sa = new SimpleAttributeSet();
					StyleConstants.setAlignment(sa, StyleConstants.ALIGN_CENTER);
					// Centre alignment is set on the still empty document, before the default
					// message is inserted.
					_hintPane.getStyledDocument().setParagraphAttributes(0, _hintPane.getText().length(), sa, false);
					// Default text, shown until setMessage replaces it.
					_hintPane.setText(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.search.SearchPanel_SearchSettings_changed"));
				}
				return _hintPane;
			}
		}
	}
}

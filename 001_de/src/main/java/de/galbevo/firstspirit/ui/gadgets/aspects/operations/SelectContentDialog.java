/*
 * Shows a content-store picker for a table template and returns the datasets the user picked. The
 * fluent setters fill fields that perform uses to build content settings and a ContentView.
 * perform wraps the view with OK and Cancel buttons and hands the panel to showDialog. showDialog
 * shows the panel either as a fixed-size dialog or as a popup menu inside an undecorated,
 * near-invisible ModalPopupInvoker placed at the mouse pointer. The button listeners record the
 * choice in a shared flag and hide whatever window _dialog holds. perform reads that flag once
 * showDialog returns.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.common.gui.PopupFactory;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.ContentSettingsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.util.AWTUtilitiesWrapper;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.ScrollablePopupMenu;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.selection.SelectionAware;
import de.galbevo.firstspirit.ui.views.swing.contentstore.ContentView;
import de.galbevo.or.query.Select;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class SelectContentDialog {
	/**
	 * Owner of the shown window; in popup mode it also picks the screen whose viewport limits the
	 * popup position.
	 */
	private Window _window;
	private String _title;
	private TableTemplate _template;
	private SpecialistsBroker _broker;
	private Language _language;
	/**
	 * Passed unchanged to createSettings together with the template and the select.
	 */
	private boolean _release = false;
	private Select _select;
	/**
	 * DIALOG selects the plain dialog; any other value takes the popup branch of showDialog.
	 */
	private SelectUiType _uiType = SelectUiType.DIALOG;

	/**
	 * Window currently on screen, stored by showDialog; both button listeners hide it and then
	 * clear it.
	 */
	private SelfDisposingDialog _dialog;

	public SelectContentDialog() {
	}

	@SuppressWarnings("UnusedDeclaration")
	SelectContentDialog window(Window value) {
		_window = value;
		return this;
	}

	@SuppressWarnings("UnusedDeclaration")
	SelectContentDialog title(String value) {
		_title = value;
		return this;
	}

	@SuppressWarnings("UnusedDeclaration")
	SelectContentDialog template(TableTemplate value) {
		_template = value;
		return this;
	}

	@SuppressWarnings("UnusedDeclaration")
	SelectContentDialog broker(SpecialistsBroker value) {
		_broker = value;
		return this;
	}

	@SuppressWarnings("UnusedDeclaration")
	SelectContentDialog language(Language value) {
		_language = value;
		return this;
	}

	@SuppressWarnings("UnusedDeclaration")
	SelectContentDialog select(Select value) {
		_select = value;
		return this;
	}

	@SuppressWarnings("UnusedDeclaration")
	SelectContentDialog release(boolean value) {
		_release = value;
		return this;
	}

	@SuppressWarnings("UnusedDeclaration")
	public SelectContentDialog uiType(SelectUiType value) {
		_uiType = value;
		return this;
	}

	/**
	 * Builds the content view and button panel, shows them, and returns the selection only if OK
	 * was pressed. Cancel or closing the window any other way returns an immutable empty list.
	 * After OK, the result keeps only Dataset entries from the selection in selection order and
	 * skips any other objects; it is empty if the view has no SelectionAware aspect.
	 */
	@SuppressWarnings("UnusedDeclaration")
	List<Dataset> perform() {
		final ViewContext viewContext = ViewContextImpl.from(_broker);
		final ContentSettingsAgent.ContentSettings settings =
				_broker.requireSpecialist(ContentSettingsAgent.TYPE).createSettings(_template, _release, _select);

		final ContentView contentView = new ContentView(viewContext, settings, _language);
		// The anonymous listeners need a final holder they can change; it starts false so that
		// every path except OK yields an empty result.
		final AtomicBoolean ok = new AtomicBoolean(false);
		final JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pnlButtons.setOpaque(false);
		final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
		final JButton btnOk = new FsButton(localizationAgent.getMessage("global_OK"));
		btnOk.addActionListener(new ActionListener() {
			@SuppressWarnings("ParameterHidesMemberVariable")
			@Override
			public void actionPerformed(ActionEvent e) {
				ok.set(true);
				_dialog.setVisible(false);
				_dialog = null;
			}
		});
		// OK starts disabled and is only enabled by the selection listener below once the
		// selection is non-empty. A view without a SelectionAware aspect leaves it disabled.
		btnOk.setEnabled(false);
		btnOk.setOpaque(false);
		final JButton btnCancel = new FsButton(localizationAgent.getMessage("global_Cancel"));
		btnCancel.setOpaque(false);
		btnCancel.addActionListener(new ActionListener() {
			@SuppressWarnings("ParameterHidesMemberVariable")
			@Override
			public void actionPerformed(ActionEvent e) {
				ok.set(false);
				_dialog.setVisible(false);
				_dialog = null;
			}
		});
		pnlButtons.add(btnOk);
		pnlButtons.add(btnCancel);

		final JPanel contentPane = new JPanel(new BorderLayout());
		contentPane.add(contentView.getComponent(), BorderLayout.CENTER);
		contentPane.add(pnlButtons, BorderLayout.PAGE_END);

		final SelectionAware selectionAware = contentView.getAspect(SelectionAware.TYPE);
		if (selectionAware != null) {
			selectionAware.addSelectionListener(new SignalListener() {
				@Override
				public void onEvent() {
					btnOk.setEnabled(!selectionAware.getSelection().isEmpty());
				}
			});
		}

		// onBeforeLoad and load both run before showDialog, so the view is filled before its
		// window appears.
		contentView.onBeforeLoad();

		contentView.load();
		showDialog(contentPane);

		// Read only after showDialog returns, by which time a button listener has set or cleared
		// the flag.
		if (ok.get()) {
			final List<Dataset> result = new ArrayList<Dataset>();
			if (selectionAware != null) {
				for (Object object : selectionAware.getSelection()) {
					if (object instanceof Dataset) {
						result.add((Dataset) object);
					}
				}
			}
			return result;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Chooses between the two presentations based on _uiType and stores the window it creates in
	 * _dialog, so the button listeners can hide it.
	 */
	private void showDialog(JComponent contentPane) {
		if (_uiType == SelectUiType.DIALOG) {
			_dialog = new SelfDisposingDialog(_window, _title, true);
			_dialog.setContentPane(contentPane);
			// pack lays out the components, then setSize replaces the packed size with a fixed 800
			// by 600.
			_dialog.pack();
			_dialog.setSize(800, 600);
			_dialog.setLocationRelativeTo(_window);
			_dialog.setVisible(true);
		} else {
			final ModalPopupInvoker popupDialog = new ModalPopupInvoker(_window, true);
			final PopupDialog popup = new PopupDialog(popupDialog);
			// Stores the computed preferred size as an explicit value, so the popup and the
			// clamping below both work with the same size.
			contentPane.setPreferredSize(contentPane.getPreferredSize());
			popup.add(contentPane);

			_dialog = popupDialog;
			popupDialog.setUndecorated(true);
			popupDialog.setFocusable(true);
			popupDialog.setEnabled(true);

			// Starts at the pointer and only pulls the right and bottom edges back on screen. For
			// example, pointer x 1800, viewport maxX 1920 and width 400 give min(1800, 1520) =
			// 1520.
			final Point location = MouseInfo.getPointerInfo().getLocation();
			final Rectangle screenViewport = GuiUtil.getScreenViewport(_window);
			location.x = Math.min(location.x, (int) (screenViewport.getMaxX() - contentPane.getPreferredSize().getWidth()));
			location.y = Math.min(location.y, (int) (screenViewport.getMaxY() - contentPane.getPreferredSize().getHeight()));
			popupDialog.setLocation(location.x, location.y);

			// The popup is placed at 0,0 relative to the invoker window, which was moved to the
			// clamped pointer location.
			popupDialog.invoke(popup, 0, 0);
		}
	}

	/**
	 * Popup menu that hosts the content panel with ModalPopupInvoker as its invoker. Focus loss,
	 * Escape and the popup going invisible or being cancelled each hide that invoker window as
	 * well.
	 */
	private static class PopupDialog extends ScrollablePopupMenu {
		private PopupFactory _popupFactory;
		private final ModalPopupInvoker _dialog;

		private PopupDialog(ModalPopupInvoker dialog) {
			_dialog = dialog;
			// On Mac OS X before Java 7, the shared Swing popup factory is switched to the JDK
			// default while this popup exists; restoreMacOsPopupFactory switches it back.
			if (OsUtil.isMacOSX() && !OsUtil.isJava7orNewer()) {
				final javax.swing.PopupFactory sharedInstance = javax.swing.PopupFactory.getSharedInstance();
				_popupFactory = (PopupFactory) sharedInstance;
				_popupFactory.useJdkDefault();
			}

			de.galbevo.common.gui.GuiUtil.setGuiTestName(this, getClass().getSimpleName());
			setInvoker(_dialog);
			enableInputMethods(true);
			// Key events are enabled so that the Escape listener below receives typed keys.
			enableEvents(AWTEvent.KEY_EVENT_MASK);
			addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					PopupDialog.this._setVisible(false);
					_dialog.setVisible(false);
				}
			});
			addKeyListener(new KeyAdapter() {
				@Override
				public void keyTyped(KeyEvent e) {
					// The Escape key types the character whose code equals VK_ESCAPE, so comparing
					// the typed char with it detects Escape.
					if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
						_dialog.setVisible(false);
						PopupDialog.this._setVisible(false);
					}
				}
			});
			addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				}

				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					_dialog.setVisible(false);
					restoreMacOsPopupFactory();
				}

				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
					_dialog.setVisible(false);
					restoreMacOsPopupFactory();
				}
			});
		}

		/**
		 * Does nothing unless a factory was switched in the constructor, which only happens on Mac
		 * OS X.
		 */
		private void restoreMacOsPopupFactory() {
			if (OsUtil.isMacOSX() && _popupFactory != null) {
				_popupFactory.useThisOne();
			}
		}

		/**
		 * Hiding also disposes the invoker window before the popup itself is hidden; showing just
		 * calls the superclass.
		 */
		@SuppressWarnings("ParameterHidesMemberVariable")
		public void _setVisible(boolean value) {
			if (!value) {
				if (OsUtil.isMacOSX()) {
					restoreMacOsPopupFactory();
				}
				_dialog.dispose();
			}

			//noinspection CallToSuperMethodWhichDoesntCallSuperMethod
			super.setVisible(value);
		}
	}

	/**
	 * Tiny owner window for the popup. It is made transparent and shaped where the platform
	 * supports it, so only the popup menu is seen.
	 */
	@findbugs.SuppressWarnings({"DE_MIGHT_IGNORE", "REC_CATCH_EXCEPTION"})
	private static class ModalPopupInvoker extends SelfDisposingDialog {
		private final boolean _isOpacityControlSupported;
		private final boolean _isTranslucencySupported;
		private final boolean _isShapingSupported;

		private javax.swing.Timer _timer;

		// The three capability flags are read before the setters below use them. Any exception
		// from those setters is swallowed, leaving a 2 by 2 window that may still be visible.
		private ModalPopupInvoker(Window parent, boolean modal) {
			super(parent, modal);
			setBounds(2, 2, 2, 2);
			_isShapingSupported = AWTUtilitiesWrapper.isTranslucencySupported(AWTUtilitiesWrapper.PERPIXEL_TRANSPARENT);
			_isOpacityControlSupported = AWTUtilitiesWrapper.isTranslucencySupported(AWTUtilitiesWrapper.TRANSLUCENT);
			_isTranslucencySupported = AWTUtilitiesWrapper.isTranslucencySupported(AWTUtilitiesWrapper.PERPIXEL_TRANSLUCENT);
			try {
				setWindowOpaque(this, false);
				setWindowOpacity(this, 0.00f);
				setWindowShape(this, new RoundRectangle2D.Double(5, 5, 5, 5, 5, 5));
			} catch (Exception ignored) {
			}
		}

		// setVisible(true) is called only after the timer is started, so the timer can still fire
		// while that call has not returned. The timer polls every 10 ms until the window is
		// visible, then schedules popupMenu.show on the event thread and stops itself.
		@findbugs.SuppressWarnings("REC_CATCH_EXCEPTION")
		void invoke(final JPopupMenu popupMenu, final int x, final int y) {
			_timer = new javax.swing.Timer(10, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (isVisible()) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								popupMenu.show(ModalPopupInvoker.this, x, y);
							}
						});
						_timer.stop();
					}
				}
			});
			_timer.setRepeats(true);
			_timer.start();
			setVisible(true);
		}

		// Each of the three setters returns quietly on a null window or when the matching
		// capability flag is false.
		@SuppressWarnings("ParameterHidesMemberVariable")
		private void setWindowOpacity(Window window, float alpha) {
			if (window == null) {
				return;
			}

			if (_isOpacityControlSupported) {
				AWTUtilitiesWrapper.setWindowOpacity(window, alpha);
			}
		}

		@SuppressWarnings("ParameterHidesMemberVariable")
		private void setWindowOpaque(Window window, boolean opaque) {
			if (window == null) {
				return;
			}

			if (_isTranslucencySupported) {
				AWTUtilitiesWrapper.setWindowOpaque(window, opaque);
			}
		}

		@SuppressWarnings("ParameterHidesMemberVariable")
		private void setWindowShape(Window window, Shape shape) {
			if (window == null) {
				return;
			}

			if (_isShapingSupported && shape != null) {
				AWTUtilitiesWrapper.setWindowShape(window, shape);
			}
		}

		// Reports only the three capability flags.
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("ModalPopupInvoker");
			sb.append("{_isOpacityControlSupported=").append(_isOpacityControlSupported);
			sb.append(", _isTranslucencySupported=").append(_isTranslucencySupported);
			sb.append(", _isShapingSupported=").append(_isShapingSupported);
			sb.append('}');
			return sb.toString();
		}
	}
}

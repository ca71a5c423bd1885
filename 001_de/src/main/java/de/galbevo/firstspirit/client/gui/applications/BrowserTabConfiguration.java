/*
 * Provides an application tab that shows an embedded browser for one channel; the tab text is the
 * UIAgent display name of the channel's template set. Preview, highlight and refresh requests go
 * to the FsEnhancedBrowser held by the inner BrowserView. BrowserView creates the browser lazily,
 * at most once, under a lock it shares with panel creation and teardown. It also builds a status
 * bar with the current URL, a zoom box and an engine icon. Browser callbacks arrive off the Swing
 * event thread, so the location-field and scale-box changes they make are posted back to it.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.AlikenessComparator;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.base.FsHtmlBorder;
import de.galbevo.firstspirit.base.UrlProducer;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.GuiPropertiesHandler;
import de.galbevo.firstspirit.client.control.UserSettingsProvider;
import de.galbevo.firstspirit.client.gui.StatusPanel;
import de.galbevo.firstspirit.client.gui.tabbing.AbstractTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.RefreshableConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabView;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.ui.views.controls.templatestore.ChannelIdentifier;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class BrowserTabConfiguration extends AbstractTabConfiguration implements HighlightProcessor, RefreshableConfiguration {

	/**
	 * Base test name; getStatusComponent appends '#' and the presentation channel name.
	 */
	public static final String TEST_NAME_BROWSER_TAB_CONFIGURATION_SCALE_COMBO_BOX = "BrowserTabConfiguration.ScaleComboBox";

	private final BrowserView _view;

	public enum ZoomLevel {
		HALF(0.5f), THREEQUARTER(0.75f), EIGTHY(0.8f), EIGTHY_FIVE(0.85f), NINETY(0.9f), NINETY_FIVE(0.95f), FULL(1.0f), FULLANDAHALF(1.5f), DOUBLE(2.0f);

		private final float _factor;

		ZoomLevel(final float factor) {
			_factor = factor;
		}

		public float getFactor() {
			return _factor;
		}

		@Override
		public String toString() {
			// Truncates the factor times 100 to an int, so 0.75 gives "75%" and 1.5 gives "150%".
			return Integer.toString((int) (_factor * 100)) + "%";
		}

		/**
		 * Matches by exact float equality; a factor not in the list, such as 1.25, falls back to
		 * FULL.
		 */
		public static ZoomLevel zoomLevelFor(final float scaleFactor) {
			for (final ZoomLevel zoomLevel : ZoomLevel.values()) {
				if (zoomLevel.getFactor() == scaleFactor) {
					return zoomLevel;
				}
			}
			return ZoomLevel.FULL;
		}
	}

	/**
	 * Create a {@link BrowserTabConfiguration} of the given element.
	 *
	 * @param browserEngine    The engine to use for browser creation.
	 * @param identifier       The channel identifier.
	 * @param fsUrlComparator  The comparator for URL producers.
	 * @param settingsProvider The user settings provider.
	 * @param propertyHandler  The GUI property handler.
	 * @param broker           The specialists broker.
	 */
	public BrowserTabConfiguration(BrowserFactory browserEngine, ChannelIdentifier identifier, AlikenessComparator<UrlProducer> fsUrlComparator, UserSettingsProvider settingsProvider, GuiPropertiesHandler.GuiPropertyHandler propertyHandler, SpecialistsBroker broker) {
		super(identifier);
		_view = new BrowserView(browserEngine, fsUrlComparator, settingsProvider, propertyHandler, identifier, broker);

		UIAgent uiAgent = broker.requireSpecialist(UIAgent.TYPE);
		setTabText(uiAgent.getDisplayName(identifier.getTemplateSet()));
	}

	@Override
	public void refresh() {
		_view._fsBrowser.refresh();
	}

	@Override
	public TabView getView() {
		return _view;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PreviewProducer getPreviewProducer(IDProvider node, IDProvider subNode, Language language, long revisionId, Boolean isRelease, boolean forceRefresh, boolean reload, EnumSet<FocusEvents.PreviewMode> modes, String queryString) {
		return _view._fsBrowser.getPreviewProducer(node, subNode, language, revisionId, isRelease, forceRefresh, reload, modes, queryString);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<EditorIdentifier> highlight(final Map<EditorIdentifier, FsHtmlBorder> highlights, final boolean on) {
		return _view._fsBrowser.highlightEditors(highlights, on);
	}

	@Override
	public void tearDown() {
		_view.tearDown();
	}

	/**
	 * Tab view showing an embedded browser.
	 */
	private static class BrowserView implements TabView, Browser.Listener {
		private final UserSettingsProvider _userSettingsProvider;
		private final ChannelIdentifier _channelIdentifier;
		@findbugs.SuppressWarnings("IS2_INCONSISTENT_SYNC")
		private JPanel _panel;
		private Browser _browser;
		private FsTextField _locationField;
		private ScaleComboBox _scaleBox;
		private StatusPanel _statusPanel;
		/**
		 * Guards _browser, _browserCreated and _panel, so browser creation, panel building and
		 * teardown do not interleave.
		 */
		private final Object createBrowserLock = new Object();
		private final FsEnhancedBrowser _fsBrowser;
		/**
		 * True once creation has been attempted, whether or not the attempt produced a browser.
		 */
		private boolean _browserCreated;

		BrowserView(BrowserFactory browserEngine, AlikenessComparator<UrlProducer> fsUrlComparator, final UserSettingsProvider userSettingsProvider, GuiPropertiesHandler.GuiPropertyHandler propertyHandler, ChannelIdentifier channelIdentifier, SpecialistsBroker broker) {
			_fsBrowser = new FsEnhancedBrowser(broker, browserEngine, fsUrlComparator, propertyHandler);
			_fsBrowser.setTemplateSet(channelIdentifier.getTemplateSet());
			_userSettingsProvider = userSettingsProvider;
			_channelIdentifier = channelIdentifier;
		}

		public Browser getBrowser() {
			synchronized (createBrowserLock) {
				// If createBrowser returns null, this call and every later one return null without
				// trying again. After tearDown clears _browser, the flag still blocks re-creation.
				if (_browser == null && !_browserCreated) {
					_browserCreated = true;
					_browser = _fsBrowser.createBrowser();
					if (_browser != null) {
						// Registers this view for the browser's load, location and focus
						// callbacks.
						_browser.addBrowserListener(this);
					}
				}
				return _browser;
			}
		}

		@Override
		public void onDocumentLoad(final String url) {
			// NOTE: coming from another thread than the dispatch
		}

		@Override
		public void onDocumentComplete(final String url) {
			// NOTE: coming from another thread than the dispatch
			if (_scaleBox != null) {
				// A finished page re-enables the zoom box on the event thread, undoing the disable
				// in onLocationChange. The selected zoom is then applied on this callback thread.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						_scaleBox.setEnabled(true);
					}
				});
				updateScaleFactor();
			}
		}

		private void updateScaleFactor() {
			// May trigger browser creation if no attempt has been made yet; without a browser or a
			// scale box, nothing is applied.
			final Browser browser = getBrowser();
			if (browser != null && _scaleBox != null) {
				browser.getViewport().setScaleFactor(_scaleBox.getSelectedItem().getFactor());
			}
		}

		@Override
		public void onLocationChange(final String url) {
			// NOTE: coming from another thread than the dispatch
			EventDispatchThreadHelper.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Read into a local so that the null check and the later use see the same
					// reference.
					FsTextField locationField = _locationField;
					if (locationField != null) {
						locationField.setText(url);
						locationField.setCaretPosition(0);
						if (_scaleBox != null) {
							// Zoom stays disabled while the new location loads, until
							// onDocumentComplete enables it again.
							_scaleBox.setEnabled(false);
						}
					}
				}
			});
		}

		@Override
		public void onFocusChange(EnumSet<Browser.Modifier> modifiers, Map<String, String> attributes) {
			// ignored
		}

		@Override
		public boolean onBeforeLocationChange(final String url) {
			return false;
		}

		@Override
		public void tearDown() {
			// Panel and browser references are cleared under the lock first, so a concurrent
			// getViewComponent or getBrowser does not hand them out. Then the enhanced browser is
			// destroyed, and the scale box is torn down if it was ever built.
			synchronized (createBrowserLock) {
				_panel = null;
				_browser = null;
			}
			_fsBrowser.destroy();
			if (_scaleBox != null) {
				_scaleBox.tearDown();
			}
		}

		@Override
		public void setContext(TabContext context) {
			_fsBrowser.setContext(context);
		}

		@Override
		public JComponent getViewComponent() {
			synchronized (createBrowserLock) {
				// Built once. When no browser could be created, the panel holds a label pointing
				// to the log in place of the browser component.
				if (_panel == null) {
					Browser browser = getBrowser();
					Component browserComponent;
					if (browser == null) {
						browserComponent = new JLabel("Could not initialize browser! See log for details.");
					} else {
						browserComponent = browser.getBrowserComponent();
					}

					_panel = new JPanel(new BorderLayout());
					_panel.add(browserComponent, BorderLayout.CENTER);
				}
				return _panel;
			}
		}

		@Override
		public JComponent getStatusComponent() {
			// Built on the first request only. The scale box is created only when a browser
			// exists; otherwise _scaleBox stays null, and the browser callbacks check for that
			// before touching it.
			if (_statusPanel == null) {
				_statusPanel = new StatusPanel();
				_locationField = new FsTextField();
				_locationField.setEditable(false);
				_locationField.setName("tabBreadcrumbLabel");
				final Browser browser = getBrowser();
				if (browser != null) {
					_scaleBox = new ScaleComboBox(browser, _userSettingsProvider);
					GuiUtil.setGuiTestName(_scaleBox,
							TEST_NAME_BROWSER_TAB_CONFIGURATION_SCALE_COMBO_BOX + '#' + _channelIdentifier.getTemplateSet().getPresentationChannelName());
				}
				_statusPanel.add(_locationField, true);
				_statusPanel.addSeparator();
				if (_scaleBox != null) {
					_statusPanel.add(_scaleBox, true);
					_statusPanel.addSeparator();
				}
				if (browser != null) {
					// Only the CHROME engine type adds an icon; any other engine shows none.
					switch (browser.getEngineType()) {
						case CHROME:
							_statusPanel.addIcon(IconLibrary.chrome);
							break;
						default:
							// no icon
							break;
					}
				}
			}

			return _statusPanel.getComponent();
		}
	}

}

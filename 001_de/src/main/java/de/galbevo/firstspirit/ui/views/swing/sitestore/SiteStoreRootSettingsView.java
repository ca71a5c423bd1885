/*
 * Builds a settings view for a site-store root with one tab per visible language, each tab a
 * nested LanguageView that edits that language's keywords. The outer view passes load, store and
 * enabled state on to every LanguageView in tab order. A LanguageAware aspect reads and sets the
 * selected tab, and every tab change notifies the listeners registered through it. _languageViews
 * and _tabbedPane exist only once createComponent has run, so the aspect checks isConstructed
 * before touching them. Index i in _languageViews matches tab i because both are appended in the
 * same loop.
 */
package de.galbevo.firstspirit.ui.views.swing.sitestore;

import de.galbevo.common.function.Generator;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewTabbedPane;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.LanguageAware;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Settings view for the {@link de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot}, one tab per language.
 */
public class SiteStoreRootSettingsView extends AbstractSettingsView<SiteStoreRoot> {
	public static final String SITE_STORE_ROOT_SETTINGS_TABBED_PANE = "SiteStoreRootSettings.tabbedPane";

	/**
	 * addIfAbsent ignores a listener registered twice, and the copy-on-write list lets the change
	 * handler iterate while listeners are added.
	 */
	private final CopyOnWriteArrayList<SignalListener> _languageSelectionListeners = new CopyOnWriteArrayList<SignalListener>();

	private ArrayList<LanguageView> _languageViews;
	private JTabbedPane _tabbedPane;

	public SiteStoreRootSettingsView(SiteStoreRoot element, ViewContext context) {
		super(element, context);

		_aspects.put(LanguageAware.TYPE, new LanguageAware() {
			@Override
			public void addSelectionListener(SignalListener signalListener) {
				_languageSelectionListeners.addIfAbsent(signalListener);
			}

			@Override
			public Language getLanguage() {
				// Yields null before the component is built and when no tab is selected, since
				// getSelectedIndex then gives -1.
				final int index = isConstructed() ? _tabbedPane.getSelectedIndex() : -1;
				return index != -1 ? _languageViews.get(index).getPersistencyLanguage() : null;
			}

			@Override
			public void setLanguage(Language language) {
				if (!isConstructed()) {
					return;
				}

				int i = 0;
				for (LanguageView languageView : _languageViews) {
					// Matches by equals against each tab's language; if no tab matches, the
					// selection is left as it was.
					if (language.equals(languageView.getPersistencyLanguage())) {
						// Changing the selected index fires the tabbed pane's change event, so
						// selection listeners are notified for this call too.
						_tabbedPane.setSelectedIndex(i);
						break;
					}

					i++;
				}
			}
		});
	}

	@Override
	protected JComponent createComponent(TransferHost transferHost) {
		final JPanel component = GridBag.panel(_context);

		_languageViews = new ArrayList<LanguageView>();
		_tabbedPane = new ViewTabbedPane(Store.Type.SITESTORE);

		UIAgent ui = _context.requireSpecialist(UIAgent.TYPE);
		for (Language language : _context.requireSpecialist(LanguageAgent.TYPE).getVisibleLanguages()) {
			final LanguageView languageView = new LanguageView(_element, _context, language);
			_languageViews.add(languageView);
			_tabbedPane.addTab(ui.getDisplayName(language), languageView.getComponent());

			listenTo(languageView);
		}

		// Fires for every selection change, whether made by the user or by setLanguage.
		_tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				for (SignalListener listener : _languageSelectionListeners) {
					listener.onEvent();
				}
			}
		});
		GuiUtil.setGuiTestName(_tabbedPane, SITE_STORE_ROOT_SETTINGS_TABBED_PANE);
		component.add(_tabbedPane, GridBag.forRemainingCells().getConstraints());

		// finally add spacer for the bottom of the view
		component.add(GridBag.finalSpacer(), GridBag.forExpansionCell().getConstraints());

		return wrapInScrollpane(component);
	}

	@Override
	protected void loadView() {
		for (LanguageView languageView : _languageViews) {
			languageView.load();
		}
	}

	@Override
	protected void storeView() {
		for (LanguageView languageView : _languageViews) {
			languageView.store();
		}
	}

	@Override
	protected void updateViewStates() {
		for (LanguageView languageView : _languageViews) {
			// Each tab follows the outer view's enabled state, so disabling the view disables all
			// languages at once.
			languageView.setEnabled(isEnabled());
		}
	}

	/**
	 * Edits the keywords of the same shared root element, limited to one persistency language
	 * fixed at construction.
	 */
	private static class LanguageView extends AbstractSettingsView<SiteStoreRoot> {
		private static final String KEYWORDS = "SiteStoreRoot.keywords";

		private final Language _persistencyLanguage;
		private FsTextField _keywords;

		LanguageView(SiteStoreRoot element, ViewContext context, Language persistencyLanguage) {
			super(element, context);
			_persistencyLanguage = persistencyLanguage;
		}

		Language getPersistencyLanguage() {
			return _persistencyLanguage;
		}


		@Override
		public View.Identifier getIdentifier() {
			// The identifier is derived from the language, giving each tab its own identifier.
			return _context.requireSpecialist(UIViewAgent.TYPE).getIdentifier(_persistencyLanguage);
		}

		@Override
		protected JComponent createComponent(TransferHost transferHost) {
			final JPanel component = GridBag.panel(_context);
			
			component.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client_KeywordsMsg")),
					GridBag.forLabel().getConstraints());

			_keywords = new FsTextField();
			GuiUtil.setGuiTestName(_keywords, KEYWORDS);
			// The generator reads the element's stored keywords for this tab's language, so the
			// registered value is tied to the right language.
			registerModificationSource(_keywords, KEYWORDS, new Generator<String>() {
				@Override
				public String invoke() {
					return _element.getKeyWords(_persistencyLanguage);
				}
			});
			component.add(_keywords, GridBag.forRemainingCells().getConstraints());

			return wrapInScrollpane(component);
		}

		@Override
		protected void loadView() {
			_keywords.setText(_element.getKeyWords(_persistencyLanguage));
		}

		@Override
		protected void storeView() {
			// Writes the field text for this tab's language only; other languages are written by
			// their own tabs.
			_element.setKeyWords(_keywords.getText(), _persistencyLanguage);
		}

		@Override
		protected void updateViewStates() {
			// setEditable rather than setEnabled keeps the text readable and selectable while
			// editing is off.
			_keywords.setEditable(isEnabled());
		}
	}
}

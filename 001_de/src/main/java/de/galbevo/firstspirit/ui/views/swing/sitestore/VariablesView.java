/*
 * Shows a site-store folder's variables as one tab per visible language, each tab a
 * VariablesLanguageView. All tabs share one Variables object, created anew on each load. A
 * ViewSynchronizer listens to every tab and copies selection and vertical scroll position to the
 * other tabs, so switching tabs keeps the same row in view. storeView writes the shared Variables
 * first, then each language view. A LanguageAware aspect exposes the tab selection to other code,
 * and setLanguage applies the switch later on the event dispatch thread.
 */
package de.galbevo.firstspirit.ui.views.swing.sitestore;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewTabbedPane;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.LanguageAware;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;
import de.galbevo.firstspirit.ui.views.swing.sitestore.variables.Variables;
import de.galbevo.firstspirit.ui.views.swing.sitestore.variables.VariablesLanguageView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Settings view for the variables of a {@link SiteStoreFolder}, one tab per language.
 */
public class VariablesView extends AbstractSettingsView<SiteStoreFolder> {
	public static final String VARIABLES_TABBED_PANE = "Variables.tabbedPane";

	private final CopyOnWriteArrayList<SignalListener> _languageSelectionListeners = new CopyOnWriteArrayList<SignalListener>();

	private List<VariablesLanguageView> _languageViews;
	/**
	 * Set only in loadView, so storeView relies on loadView having run first.
	 */
	private Variables _variables;
	private JTabbedPane _tabbedPane;

	public VariablesView(SiteStoreFolder element, ViewContext context) {
		super(element, context);

		_aspects.put(LanguageAware.TYPE, new LanguageAware() {
			@Override
			public void addSelectionListener(SignalListener signalListener) {
				_languageSelectionListeners.addIfAbsent(signalListener);
			}

			@Override
			public Language getLanguage() {
				// Null before construction or with no tab selected, since getSelectedIndex then
				// returns -1.
				final int index = isConstructed() ? _tabbedPane.getSelectedIndex() : -1;
				return index != -1 ? _languageViews.get(index).getPersistencyLanguage() : null;
			}

			@Override
			public void setLanguage(Language language) {
				if (!isConstructed()) {
					return;
				}

				int i = 0;
				for (VariablesLanguageView languageView : _languageViews) {
					if (language.equals(languageView.getPersistencyLanguage())) {
						// The loop counter keeps changing, so its current value is copied to a
						// final local that the deferred Runnable can capture.
						final int index = i;
						// Deferred: getLanguage called right after setLanguage still reports the
						// previously selected tab.
						EventDispatchThreadHelper.invokeLater(new Runnable() {
							@Override
							public void run() {
								_tabbedPane.setSelectedIndex(index);
							}
						});
						break;
					}

					i++;
				}
			}
		});
	}

	@Override
	public View.Identifier getIdentifier() {
		// A fixed identity is used here, not one derived from the element or a language.
		return _context.requireSpecialist(UIViewAgent.TYPE).getIdentifier(UIViewAgent.Identity.VARIABLES);
	}

	@Override
	protected JComponent createComponent(TransferHost transferHost) {
		final JPanel component = GridBag.panel(_context);
		_languageViews = new ArrayList<VariablesLanguageView>();
		// Receives the same list reference while it is still empty; the loop below fills it, so
		// the synchronizer sees every tab.
		final ViewSynchronizer viewSynchronizer = new ViewSynchronizer(_languageViews);

		final UIAgent ui = _context.requireSpecialist(UIAgent.TYPE);
		_tabbedPane = new ViewTabbedPane(Store.Type.SITESTORE);

		for (Language language : _context.requireSpecialist(LanguageAgent.TYPE).getVisibleLanguages()) {
			VariablesLanguageView languageView = new VariablesLanguageView(_element, _context, language);
			languageView.addPropertyChangeListener(viewSynchronizer);
			_languageViews.add(languageView);
			_tabbedPane.addTab(ui.getDisplayName(language), languageView.getComponent());

			listenTo(languageView);
		}

		_tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				for (SignalListener listener : _languageSelectionListeners) {
					listener.onEvent();
				}
			}
		});
		GuiUtil.setGuiTestName(_tabbedPane, VARIABLES_TABBED_PANE);
		// The vertical weight and fill-both constraint let the tabbed pane take all remaining
		// space in both directions.
		component.add(_tabbedPane, GridBag.forRemainingCells().vertical(1.0).fillBoth().getConstraints());

		return wrapInScrollpane(component);
	}

	@Override
	protected void loadView() {
		// A fresh instance on every load drops any unsaved changes held by the previous one.
		_variables = new Variables(_context, _element);

		for (VariablesLanguageView languageView : _languageViews) {
			// Each tab gets the shared instance before load, so all languages load from and edit
			// the same Variables.
			languageView.setVariables(_variables);
			languageView.load();
		}
	}

	@Override
	protected void storeView() {
		// Saves the shared Variables before any language view stores.
		_variables.store();

		for (VariablesLanguageView languageView : _languageViews) {
			languageView.store();
		}
	}

	@Override
	protected void updateViewStates() {
		for (VariablesLanguageView languageView : _languageViews) {
			languageView.setEnabled(isEnabled());
		}
	}

	/**
	 * Mirrors selection and vertical scroll position of one language view onto all others.
	 */
	private static class ViewSynchronizer implements PropertyChangeListener {
		private final List<VariablesLanguageView> _views;

		ViewSynchronizer(List<VariablesLanguageView> views) {
			_views = views;
		}

		@Override
		public void propertyChange(PropertyChangeEvent e) {
			// Handles only these two property names; the new value is cast to String here and to
			// Integer below, so a value of another type throws ClassCastException.
			if ("selection".equals(e.getPropertyName())) {
				for (VariablesLanguageView view : _views) {
					// Skips the view that fired the event, since it already shows the new value.
					if (!view.equals(e.getSource())) {
						view.setSelection((String)e.getNewValue());
					}
				}
			} else if ("verticalScrollBarPosition".equals(e.getPropertyName())) {
				for (VariablesLanguageView view : _views) {
					if (!view.equals(e.getSource())) {
						view.setVerticalScrollBarPosition((Integer)e.getNewValue());
					}
				}
			}
		}
	}
}

/*
 * Embeds one SwingMultiFormView in a panel, either as one tab per language or as the single
 * component of the active language. The constructor builds the view and hands it a context that
 * always reads the current _activeLanguage. setShowTabs or the first getComponent call picks a
 * FormFrame, and installFormFrame swaps it into the lazily created panel on the event dispatch
 * thread. Validation events from the view reach onValidation, which forwards per-language states
 * to the frame so tabs show them. Switching tabs first adopts the old language's values and then
 * moves _activeLanguage and the validation languages. Most SubFormView methods simply delegate to
 * the view.
 */
package de.galbevo.firstspirit.client.gui;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.FsPanel;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.MultiFormValidationReport;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.common.gui.TabbedPaneFacade;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.PreconditionFailedException;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.ui.common.swing.FsTabbedPane;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.swing.SiblingType;
import de.galbevo.firstspirit.ui.gadgets.swing.SubFormView;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.ValueStateProvider;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetResponse;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dient zum Einbetten eines Dialogs in ein {@link javax.swing.JTabbedPane}.
 *
 * @see de.galbevo.firstspirit.ui.gadgets.swing.SubFormView
 */
public class TabbedFormView implements SubFormView, MultiSourceValidationListener {
	private final SpecialistsBroker _specialistsBroker;
	/**
	 * True only with more than one language outside an application window; it decides whether
	 * validation covers all languages or just the active one.
	 */
	private final boolean _useMultipleLanguages;
	/**
	 * Root panel, created on the first getComponent call; until then installFormFrame does
	 * nothing.
	 */
	private JPanel _panel;


	/**
	 * Decides how the per-language views are laid out in _panel: TabFormFrame gives one tab per
	 * language, and SingleFormFrame shows only the active language's component.
	 */
	private interface FormFrame {
		void showForm(Language language);

		JComponent getComponent();

		void onValidation(ValueStateProvider stateProvider);
	}


	/**
	 * Language whose view is shown; the view reads it through the Context built in the
	 * constructor, and tabChanged reassigns it.
	 */
	private Language _activeLanguage;

	private final SwingMultiFormView _view;
	private final List<Language> _languages;
	/**
	 * Stays null until setShowTabs or getComponent chooses a frame, which is why updateValidation
	 * checks for null.
	 */
	private FormFrame _formFrame = null;

	/**
	 * Copy-on-write so that listeners may be added or removed while handleShowing iterates over
	 * them.
	 */
	private final CopyOnWriteArrayList<ShowingListener> _showingListeners = new CopyOnWriteArrayList<ShowingListener>();
	private boolean _forcedModified;
	private final GomEditorProvider _form;

	/**
	 * Erzeugt einen Dialog für den als {@code form} angegebenen Form-Editor aus dem Template-Store.
	 *
	 * @param specialistsBroker  Der Broker, über den Spezialisten bezogen werden.
	 * @param form               Form-Editor
	 * @param containerType      Der Container-Typ des Formulars.
	 * @param ruleset            Legt fest, welches Regelset vom Formobjekt verwendet wird.
	 * @param languages          Die Sprachen die dieser Editor unterstützt
	 * @param initialLanguage    Die Anfangssprache des Editors
	 * @param storeType          der Store-Typ des Formspeichers
	 * @param element            Das zugehörige Element
	 * @param modifiable         Ob die Daten veränderbar sind.
	 */
	public TabbedFormView(
			final SpecialistsBroker specialistsBroker,
			final GomEditorProvider form,
			final ContainerType containerType,
			final Collection<Rule> ruleset,
			final List<Language> languages,
			final Language initialLanguage,
			final Store.Type storeType,
			final IDProvider element,
			final boolean modifiable) {

		// Delegates with defaultMode and forUseInApplicationWindow both false.
		this(specialistsBroker, form, containerType, ruleset, languages,
				initialLanguage, storeType, element, modifiable, false, false);
	}

	/**
	 * Erzeugt einen Dialog für den als {@code form} angegebenen Form-Editor aus dem Template-Store.
	 * <p>
	 * Ist {@code initialLanguage} {@code null} oder nicht in {@code languages} enthalten, wird die
	 * erste Sprache aus {@code languages} verwendet.
	 *
	 * @param specialistsBroker         Der Broker, über den Spezialisten bezogen werden.
	 * @param form                      Form-Editor
	 * @param containerType             Der Container-Typ des Formulars.
	 * @param ruleset                   Legt fest, welches Regelset vom Formobjekt verwendet wird.
	 * @param languages                 Die Sprachen die dieser Editor unterstützt
	 * @param initialLanguage           Die Anfangssprache des Editors
	 * @param storeType                 der Store-Typ des Formspeichers
	 * @param element                   Das zugehörige Element
	 * @param modifiable                Ob die Daten veränderbar sind.
	 * @param defaultMode               Ob der Dialog im Default-Modus angezeigt wird.
	 * @param forUseInApplicationWindow Ob der Dialog in einem Anwendungsfenster verwendet wird;
	 *                                  dann wird nur die aktive Sprache validiert.
	 */
	public TabbedFormView(
			final SpecialistsBroker specialistsBroker,
			final GomEditorProvider form,
			final ContainerType containerType,
			final Collection<Rule> ruleset,
			final List<Language> languages,
			final Language initialLanguage,
			final Store.Type storeType,
			final IDProvider element,
			final boolean modifiable,
			final boolean defaultMode,
			final boolean forUseInApplicationWindow) {

		_specialistsBroker = specialistsBroker;

		_languages = languages;
		// Falls back to the first language when initialLanguage is null or unsupported; for
		// example, languages [DE, EN] with initialLanguage FR gives DE. An empty list makes get(0)
		// throw IndexOutOfBoundsException.
		_activeLanguage = initialLanguage != null && _languages.contains(initialLanguage) ? initialLanguage : _languages.get(0);
		// For example, two languages inside an application window give false, so only the active
		// language is validated.
		_useMultipleLanguages = _languages.size() > 1 && !forUseInApplicationWindow;

		// The view asks this context each time it needs the language, so later assignments in
		// tabChanged are seen without rebuilding the view.
		final SwingMultiFormView.Context viewContext = new SwingMultiFormView.Context() {
			@Override
			public Language getActiveLanguage() {
				return _activeLanguage;
			}
		};

		_form = form;
		_view = SwingMultiFormView.Builder.on(_specialistsBroker, _form, storeType)
				.languages(languages)
				.element(element)
				.containerType(containerType)
				.ruleset(ruleset)
				.modifiable(modifiable)
				.defaultMode(defaultMode)
				.context(viewContext)
				.setInApplicationWindow(forUseInApplicationWindow)
				.toView();

		// Showing events from the view pass through handleShowing, which may refuse them before
		// the registered listeners are notified.
		_view.addShowingListener(new ShowingListener() {
			@Override
			public void onShowing(final IDProvider showingElement, final String uid) throws IllegalStateException {
				handleShowing(showingElement, element, uid);
			}
		});
		// Registers this object so that validation results from the view update the tab states.
		_view.addValidationListener(this);

		// Sets the initial validation languages before any frame exists; setShowTabs sets them
		// again.
		setValidationLanguages();
	}

	private void handleShowing(final IDProvider showingElement, final IDProvider handledElement, final String uid) {
		// Showing the handled element with this form's uid is refused with IllegalStateException,
		// and no listener is notified.
		if (showingElement.equals(handledElement) && uid.equals(_form.getUid())) {
			throw new IllegalStateException();
		}
		for (final ShowingListener listener : _showingListeners) {
			listener.onShowing(showingElement, uid);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setShowTabs(boolean show) {
		// createFormFrame keeps the current frame if it is already of the wanted kind, so repeated
		// calls with the same flag do not rebuild the tabs.
		createFormFrame(show);
		installFormFrame();
		setValidationLanguages();
	}

	private void setValidationLanguages() {
		_view.setValidationLanguages(getLanguages());
	}

	private List<Language> getLanguages() {
		// With multiple languages all of them are validated; otherwise only the active one, as a
		// one-element list.
		if (_useMultipleLanguages) {
			return _languages;
		}
		return Collections.singletonList(_activeLanguage);
	}

	/**
	 * @return the root component of this dialog
	 */
	@Override
	public JComponent getComponent() {
		if (_panel == null) {
			_panel = FsPanel.create(new BorderLayout());
			// Creates the default single frame only when setShowTabs has not already chosen a
			// frame.
			if (_formFrame == null) {
				createFormFrame(false);
			}
			installFormFrame();
		}

		return _panel;
	}

	private void createFormFrame(final boolean show) {
		// Tabs are used only for more than one language; show set to true with a single language
		// still gives a SingleFormFrame.
		if (show && _languages.size() > 1) {
			if (!(_formFrame instanceof TabFormFrame)) {
				_formFrame = new TabFormFrame();
			}
		}
		else if (!(_formFrame instanceof SingleFormFrame)) {
			_formFrame = new SingleFormFrame();
		}
	}

	private void installFormFrame() {
		if (_panel != null) {
			// The swap is deferred to the event dispatch thread, and _formFrame is read when the
			// runnable runs, so the frame chosen last by then is the one installed.
			EventDispatchThreadHelper.invokeLater(new Runnable() {
				@Override
				public void run() {
					_panel.removeAll();
					_panel.add(_formFrame.getComponent());
					_panel.validate();
					// Re-applies the current validation states to the newly installed frame, so
					// its tabs show them at once.
					updateValidation(_view);
				}
			});
		}
	}

	public void addModificationListener(final MultiSourceModificationListener listener) {
		_view.addModificationListener(listener);
	}

	public boolean removeModificationListener(final MultiSourceModificationListener listener) {
		return _view.removeModificationListener(listener);
	}

	public void addValidationListener(MultiSourceValidationListener listener) {
		_view.addValidationListener(listener);
	}

	public boolean removeValidationListener(MultiSourceValidationListener listener) {
		return _view.removeValidationListener(listener);
	}

	@Override
	public void load(final FormData data, final boolean isRelease) {
		_view.load(data, isRelease);
	}

	/**
	 * Übernimmt die Werte der aktiven Sprache und ruft {@code onBeforeStore} für alle Sprachen auf.
	 *
	 * @throws PreconditionFailedException Wenn eine Vorbedingung für das Speichern fehlschlägt.
	 */
	@Override
	public void onBeforeStore() throws PreconditionFailedException {
		// The active language's values are adopted first, with true here as opposed to false on a
		// tab switch, so its latest edits are in place before each language's onBeforeStore runs.
		// A PreconditionFailedException from any language stops the loop.
		_view.adoptFromLanguage(_activeLanguage, true);

		for (final Language language : _languages) {
			_view.onBeforeStore(language);
		}
	}

	@Override
	public void store(final FormData data) {
		_view.store(data);
	}

	@Override
	public void resetModified() {
		_view.resetModified();
	}

	@Override
	public void setEditable(final boolean editable) {
		_view.setEditable(editable);
	}

	@Override
	public boolean isModified() {
		return _forcedModified || _view.isModified();
	}

	@Override
	public boolean isEditable() {
		return _view.isEditable();
	}

	@Override
	public MultiFormValidationReport validate() {
		return _view.validateForm();
	}

	@Override
	public void setDisplayLanguage(final Language displayLanguage) {
		_view.setDisplayLanguage(displayLanguage);
	}

	@Override
	public void addSibling(final SubFormView sibling) {
		// Only another TabbedFormView can become a sibling, and its inner view is linked as a
		// COMPARISON sibling; any other SubFormView is ignored, and removeSibling follows the same
		// rule.
		if (sibling instanceof TabbedFormView) {
			_view.addSibling(((TabbedFormView) sibling)._view, SiblingType.COMPARISON);
		}
	}

	@Override
	public void removeSibling(final SubFormView sibling) {
		if (sibling instanceof TabbedFormView) {
			_view.removeSibling(((TabbedFormView) sibling)._view);
		}
	}

	@Override
	public void adjustValidationStates(final ValueStateProvider provider) {
		_view.adjustValidationStates(provider);
		// After the view adjusts its states, the frame's tab states are refreshed from the same
		// provider.
		updateValidation(provider);
	}

	@Override
	public ValueState getValidationState(final Language language) {
		return _view.getValidationState(language);
	}

	@Override
	public ValueState getValidationState() {
		return _view.getValidationState();
	}

	@Override
	public void tearDown() {
		_view.tearDown();
	}

	@Override
	public Map<Language, ValueHoldingGadgetChangeSet> collectChanges() {
		return _view.collectChanges();
	}

	@Override
	public void applyChanges(final Map<Language, ValueHoldingGadgetChangeSet> changes) {
		_view.applyChanges(changes);
	}

	@Override
	public void onBeforeAbort() {
		for (final Language language : _languages) {
			_view.onBeforeAbort(language);
		}
	}

	@Override
	public <R extends SwingGadgetResponse> R handle(final SwingGadgetRequest<R> request) {
		return _view.handle(request);
	}

	public void beModified() {
		_view.beModified();
	}

	@Override
	public void onValidation(final MultiSourceValidationAware source) {
		// Adapts the source to a ValueStateProvider so the frame can query the state language by
		// language.
		updateValidation(new ValueStateProvider() {
			@Override
			public ValueState getState(Language language) {
				return source.getValidationState(language);
			}
		});
	}

	private void updateValidation(final ValueStateProvider stateProvider) {
		// Validation may arrive before any frame is chosen; it is then dropped, and
		// installFormFrame applies the states later.
		if (_formFrame != null) {
			_formFrame.onValidation(stateProvider);
		}
	}

	@Override
	public void revalidate() {
		// Revalidates every supported language, not only the current validation languages.
		for (Language language : _languages) {
			_view.revalidate(language);
		}
	}


	/**
	 * Anzeige mit einem Tab pro Sprache.
	 */
	private class TabFormFrame implements FormFrame
	{
		/**
		 * One panel per language, created on demand by getTab and kept, so each language keeps its
		 * view component and tab context.
		 */
		private final Map<Language, TabPanel> _tabPanels = new HashMap<Language, TabPanel>();
		private TabbedPaneFacade _tabs;

		/**
		 * Installiert bei Bedarf die Ansicht für {@code language} im zugehörigen Tab und selektiert diesen Tab.
		 *
		 * @param language die sichtbar zu machende Sprache.
		 */
		@Override
		public void showForm(final Language language) {
			// getTab may create the panel, and the view component is added only when a language is
			// first shown, so languages that are never shown build no component.
			final TabPanel tab = getTab(language);

			installViewIfNecessary(tab);

			for (int iTab = 0; iTab < _tabs.getTabCount(); iTab++) {
				final TabbedPaneFacade.TabContext tabContext = _tabs.getTab(iTab);
				if (tabContext.equals(tab.getContext())) {
					_tabs.setSelectedIndex(iTab);
					break;
				}
			}
		}

		@Override
		public JComponent getComponent() {
			// The pane is built once on the first request, and later calls return the same pane.
			if (_tabs == null) {
				_tabs = new TabbedPaneFacade(new FsTabbedPane(JTabbedPane.TOP));
				_tabs.getTabbedPane().setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

				for (final Language language : _languages) {
					final TabPanel tab = getTab(language);
					tab.setLayout(new BorderLayout());
					tab.setBorder(BorderFactory.createEmptyBorder());
					tab.setOpaque(false);

					final String name;
					// The fallback language's label is the localized message "global.language_"
					// plus its name; every other language uses UIAgent's display name.
					if (language.equals(EditorValue.FALLBACK_LANGUAGE)) {
						name = _specialistsBroker.requireSpecialist(LocalizationAgent.TYPE).getMessage("global.language_" + language.getName());
					} else {
						name = _specialistsBroker.requireSpecialist(UIAgent.TYPE).getDisplayName(language);
					}

					final TabbedPaneFacade.TabContext tabContext = _tabs.addTab(name, tab);
					tab.setContext(tabContext);
				}
				// Registered only after all tabs are added, so selection changes made while adding
				// them never reach tabChanged.
				_tabs.getTabbedPane().addChangeListener(new ChangeListener() {
					@Override
					public void stateChanged(final ChangeEvent e) {
						tabChanged((JTabbedPane) e.getSource());
					}
				});
				// Selects the active language's tab and fills it with that language's view.
				showForm(_activeLanguage);
			}

			return _tabs.getTabbedPane();
		}

		/**
		 * Setzt den Status jedes Tabs entsprechend dem Validierungszustand seiner Sprache.
		 *
		 * @param source liefert den Validierungszustand je Sprache
		 */
		@Override
		public void onValidation(final ValueStateProvider source) {
			// Before the pane exists there are no tab contexts to update.
			if (_tabs == null) {
				return;
			}

			for (final TabPanel tabPanel : _tabPanels.values()) {
				final ValueState valueState = source.getState(tabPanel.getLanguage());
				final TabbedPaneFacade.TabContext tabContext = tabPanel.getContext();
				// A panel created by getTab without going through getComponent has no context yet
				// and is skipped.
				if (tabContext != null) {
					tabContext.setState(FsTabbedPane.TabState.forValueState(valueState));
				}
			}
			_tabs.getTabbedPane().repaint();
		}

		private void tabChanged(final JTabbedPane tabs) {
			// Adopts the values of the language being left, with false unlike onBeforeStore,
			// before _activeLanguage changes.
			_view.adoptFromLanguage(_activeLanguage, false);

			final TabPanel tab = (TabPanel) tabs.getSelectedComponent();
			_activeLanguage = tab.getLanguage();
			// In single-language validation mode this moves validation over to the newly selected
			// language.
			setValidationLanguages();

			installViewIfNecessary(tab);
			// Refreshes all tab states from the view after the switch.
			onValidation(_view);
		}

		private void installViewIfNecessary(final TabPanel tab) {
			// An empty panel means this language's view component has not been added yet.
			if (tab.getComponentCount() == 0) {
				JComponent viewComponent = _view.getComponent(tab.getLanguage());
				tab.add(viewComponent);
			}
		}

		private TabPanel getTab(final Language language) {
			TabPanel tab = _tabPanels.get(language);
			if (tab == null) {
				tab = new TabPanel(language);
				tab.setName("tabContent");
				_tabPanels.put(language, tab);
			}
			return tab;
		}
	}

	/**
	 * Anzeige nur der aktiven Sprache, ohne Tabs.
	 */
	private class SingleFormFrame implements FormFrame {

		/**
		 * A single frame has no tabs to select.
		 */
		@Override
		public void showForm(final Language language) {
		}

		@Override
		public JComponent getComponent() {
			// Takes the active language at install time; a later change of _activeLanguage does
			// not swap this component.
			return _view.getComponent(_activeLanguage);
		}

		@Override
		public void onValidation(final ValueStateProvider stateProvider) {
		}
	}

	@SuppressWarnings("RefusedBequest")
	static final class TabPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		private final Language _language;
		private TabbedPaneFacade.TabContext _context;

		TabPanel(final Language language) {
			_language = language;
		}

		public Language getLanguage() {
			return _language;
		}

		public void setContext(final TabbedPaneFacade.TabContext tabContext) {
			_context = tabContext;
		}

		public TabbedPaneFacade.TabContext getContext() {
			return _context;
		}
	}

	public void addShowingListener(final ShowingListener listener) {
		// addIfAbsent keeps a listener from being registered twice, so it is notified only once
		// per event.
		_showingListeners.addIfAbsent(listener);
	}

	public boolean removeShowingListener(final ShowingListener listener) {
		return _showingListeners.remove(listener);
	}
}

package de.galbevo.firstspirit.client.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.HashedMultiMap;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.ApiDelegatesFactory;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.validation.ValidationResult;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Monoglot;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.FormValidationReport;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.MultiFormValidationReport;
import de.galbevo.firstspirit.agency.MultiFormValidationReportImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ComparisonMode;
import de.galbevo.firstspirit.client.gui.comparison.ComparisonInformationProvider;
import de.galbevo.firstspirit.client.gui.tree.store.Aspect;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.InappropriateValueException;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.forms.PreconditionFailedException;
import de.galbevo.firstspirit.forms.RemoteFormData;
import de.galbevo.firstspirit.forms.RemoteFormField;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.Rules;
import de.galbevo.firstspirit.forms.rules.Validation;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.access.contentstore.DatasetImpl;
import de.galbevo.firstspirit.ui.gadgets.GadgetFocusListener;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.messaging.SwingGadgetAdoptValueRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.SiblingType;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.ValueStateProvider;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequestHandler;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetResponse;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;

/**
 * This class holds several {@link de.galbevo.firstspirit.client.gui.SwingFormView}
 * instances, one for each language of the respective form.
 * <p/>
 * Clients should use a {@link de.galbevo.firstspirit.client.gui.SwingMultiFormView.Builder}
 * to create the view.
 */
@SuppressWarnings("JavaDoc")
public class SwingMultiFormView
		implements MultiSourceModificationAware, SwingGadgetRequestHandler, MultiSourceValidationAware, ValueStateProvider {
	private final SpecialistsBroker _specialistsBroker;

	private final Store.Type _storeType;

	private final IDProvider _element;
	private final GomEditorProvider _form;
	private final Collection<Rule> _ruleset;
	private final Monoglot _monoglot;
	private final ComparisonInformationProvider _comparisonInformation;
	private final Collection<Language> _languages;
	private final boolean _validate;
	private final boolean _withValidationBar;
	private final boolean _defaultMode;
	private final boolean _metaMode;
	private final boolean _modifiable;
	private final SwingMultiFormView.Context _context;
	private final boolean _isInApplicationWindow;

	private final LinkedHashMap<Language, FormViewFacade> _views;
	private final CopyOnWriteArrayList<MultiSourceModificationListener> _modificationListeners = new CopyOnWriteArrayList<MultiSourceModificationListener>();
	private final CopyOnWriteArrayList<MultiSourceValidationListener> _validationListeners = new CopyOnWriteArrayList<MultiSourceValidationListener>();
	private final CopyOnWriteArrayList<GadgetModificationListener> _gadgetModificationListeners =
			new CopyOnWriteArrayList<GadgetModificationListener>();
	private final CopyOnWriteArrayList<ShowingListener> _showingListeners = new CopyOnWriteArrayList<ShowingListener>();

	private final ContainerType _containerType;
	private FormData _data;
	private boolean _release;
	private Language _displayLanguage;
	private GadgetFocusListener _focusListener;
	private volatile boolean _editable;
	private boolean _forcedModified;
	private ConcurrentLinkedQueue<SwingMultiFormView> _siblings;
	private Collection<Language> _validationLanguages;
	private RemoteFormData _viewFormData;

	/**
	 * Every configuration value is copied once here and never changes. Only the runtime state
	 * (data, release flag, editable flag, siblings) changes after construction.
	 */
	private SwingMultiFormView(SwingMultiFormView.Builder configuration) {
		this._specialistsBroker = configuration.broker;
		this._form = configuration.form;
		this._storeType = configuration.storeType;
		this._element = configuration.element;
		this._monoglot = configuration.monoglot;
		this._comparisonInformation = configuration.comparisonInformation;
		this._validate = configuration.validate;
		this._withValidationBar = configuration.withValidationBar;
		this._isInApplicationWindow = configuration.isInApplicationWindow;
		this._ruleset = configuration.ruleset == null ? Collections.<Rule>emptyList() : configuration.ruleset;
		this._defaultMode = configuration.defaultMode;
		this._metaMode = configuration.metaMode;
		this._modifiable = configuration.modifiable;
		this._context = configuration.context;
		this._containerType = configuration.containerType;
		// A null language list falls back to the project languages. An empty project language map
		// makes construction fail in loadLanguages.
		this._languages = configuration.languages == null ? loadLanguages(this._specialistsBroker, this._defaultMode) : configuration.languages;
		// A LinkedHashMap keeps the language order of _languages. Every iteration over the views
		// (store, collectChanges, validate, handle) relies on that order being stable.
		this._views = new LinkedHashMap<Language, FormViewFacade>();
		for (Language language : this._languages) {
			// Only facades are created here. The real SwingFormView for a language is built lazily
			// by getView the first time that language is needed.
			this._views.put(language, this.new FormViewFacade(language));
		}
		this._forcedModified = false;
	}

	/**
	 * Loads the project's languages
	 * @param specialistsBroker       The specialists broker
	 * @param allLanguages            The flag passed on to the language agent
	 * @return a collection of languages
	 */
	private static Collection<Language> loadLanguages(SpecialistsBroker specialistsBroker, boolean allLanguages) {
		LanguageAgent languageAgent = specialistsBroker.requireSpecialist(LanguageAgent.TYPE);
		Map<String, Language> projectLanguages = languageAgent.getProjectLanguages(allLanguages);
		if (projectLanguages.isEmpty()) {
			throw new IllegalStateException("No languages defined in project!");
		}
		return projectLanguages.values();
	}

	void setValidationLanguages(Collection<Language> languages) {
		this._validationLanguages = languages;
	}

	private Collection<Language> getValidationLanguages() {
		if (this._validationLanguages == null) {
			return this._views.keySet();
		}
		return this._validationLanguages;
	}

	private void notifyFormModification() {
		for (Language validationLanguage : getValidationLanguages()) {
			this._views.get(validationLanguage).setValidationState(ValueState.UNKNOWN);
		}
		notifyModification();
	}

	/**
	 * Notifies this view's synchronization modificationListener, that this instance has been modified.
	 */
	private void notifyModification() {
		for (MultiSourceModificationListener modificationListener : _modificationListeners) {
			modificationListener.onModification(this);
		}
	}

	/**
	 * Notifies this view's synchronization focus listener of any focus gain or loss.
	 *
	 * @param identifier the gadget identifier
	 * @param gained a boolean indicating focus gain or loss.
	 */
	private void notifyOnFocus(GadgetIdentifier identifier, boolean gained) {
		GadgetFocusListener listener = _focusListener;
		if (listener != null) {
			listener.onFocus(identifier, gained);
		}
	}

	/**
	 * Returns the language used to render all form views, or {@code null} if each view uses its own language.
	 *
	 * @return the language used to render all form views or {@code null}.
	 */
	public Language getDisplayLanguage() {
		return this._displayLanguage;
	}

	/**
	 * Sets the language used to render the labels of all views. If {@code null}, each view uses its own language.
	 *
	 * @param displayLanguage
	 *            the display language
	 */
	public void setDisplayLanguage(Language displayLanguage) {
		this._displayLanguage = displayLanguage;
		for (Map.Entry<Language, FormViewFacade> entry : _views.entrySet()) {
			final Language language = displayLanguage == null ? entry.getKey() : displayLanguage;
			entry.getValue().setDisplayLanguage(language);
		}
	}

	/**
	 * Returns the languages used by this form view.
	 *
	 * @return an unmodifiable set of languages
	 */
	public Set<Language> getLanguages() {
		return Collections.unmodifiableSet(this._views.keySet());
	}

	/**
	 * Adds a {@link MultiSourceModificationListener} to this MultiFormView. The listener will be called backed if the managed views are modified.
	 * <p>This allows implementors to react to modifications.</p>
	 *
	 * @param modificationListener
	 *            the modificationListener callback to add
	 * @see MultiSourceModificationListener
	 */
	public void addModificationListener(MultiSourceModificationListener modificationListener) {
		this._modificationListeners.add(modificationListener);
	}

	/**
	 * Removes a {@link MultiSourceModificationListener} from this MultiFormView. The listener will no longer be called backed if the managed views
	 * are modified.
	 * <p>This allows implementors to react to modifications.</p>
	 *
	 * @param modificationListener
	 *            the modificationListener callback to remove
	 * @return whether or not the listener was successfully removed from this view
	 * @see MultiSourceModificationListener
	 */
	public boolean removeModificationListener(MultiSourceModificationListener modificationListener) {
		return this._modificationListeners.remove(modificationListener);
	}

	/**
	 * Adds a {@link de.galbevo.firstspirit.client.gui.GadgetModificationListener} to all underlying forms.
	 *
	 * @param modificationListener
	 *            the {@link de.galbevo.firstspirit.client.gui.GadgetModificationListener} attached to all fields and groups
	 * @see GadgetModificationListener
	 */
	public void addGadgetModificationListener(GadgetModificationListener modificationListener) {
		for (FormViewFacade view : this._views.values()) {
			view.addGadgetModificationListener(modificationListener);
		}
		this._gadgetModificationListeners.add(modificationListener);
	}

	/**
	 * Removes a {@link de.galbevo.firstspirit.client.gui.GadgetModificationListener} from the underlying forms.
	 *
	 * @param modificationListener
	 *            the {@link de.galbevo.firstspirit.client.gui.GadgetModificationListener} attached to all fields and groups
	 * @see GadgetModificationListener
	 */
	public void removeGadgetModificationListener(GadgetModificationListener modificationListener) {
		for (FormViewFacade view : this._views.values()) {
			view.removeGadgetModificationListener(modificationListener);
		}
		this._gadgetModificationListeners.remove(modificationListener);
	}

	public void setFocusListener(GadgetFocusListener listener) {
		_focusListener = listener;
	}

	public void removeFocusListener() {
		_focusListener = null;
	}

	/**
	 * Returns the view for the specified language.
	 *
	 * @param language
	 *            The language for which to render a view.
	 * @return The view.
	 */
	public JComponent getComponent(Language language) {
		return getView(language).getComponent();
	}

	/**
	 * Returns the view facade for the language, creating its {@link de.galbevo.firstspirit.client.gui.SwingFormView} if needed.
	 *
	 * @param language
	 *            the language to use.
	 * @return the form view.
	 */
	private FormViewFacade getView(Language language) throws IllegalArgumentException {
		// The facade is expected to exist, because every language in _languages gets one in the
		// constructor. A language outside that set gives a null facade and fails on the next line.
		final FormViewFacade view = this._views.get(language);
		if (!view.hasView()) {
			// The form data handed to the new view reads fields through ViewFormData. A lookup
			// from this view into another language therefore builds that language's view on
			// demand.
			final RemoteFormData elementFormData = ApiDelegatesFactory.createRemoteFormData(getViewFormData());
			final SwingFormView formView = SwingFormView.Builder
					.on(this._specialistsBroker, this._form, language, this._storeType)
					.element(this._element)
					.elementFormData(elementFormData)
					.containerType(_containerType)
					.release(this._release)
					.displayLanguage(this._displayLanguage)
					.editable(this._editable)
					.modifiable(this._modifiable)
					.comparisonInformation(this._comparisonInformation)
					.monoglot(this._monoglot)
					.ruleset(this._ruleset)
					.defaultMode(this._defaultMode)
					.metaMode(this._metaMode)
					.validate(this._validate)
					.withValidationBar(this._withValidationBar)
					.setInApplicationWindow(this._isInApplicationWindow)
					.toView();
			// The view is attached before load so that load reaches the SwingFormView. Passing
			// true to load re-applies changes that were queued while no view existed.
			view.setView(formView);
			view.load(this._data, true);
			for (GadgetModificationListener listener : this._gadgetModificationListeners) {
				view.addGadgetModificationListener(listener);
			}
			// The new view is linked only to views that already exist. addSibling on the facade
			// does nothing when either side has no view, so views created later link themselves in
			// turn.
			for (Map.Entry<Language, FormViewFacade> entry : this._views.entrySet()) {
				if (!language.equals(entry.getKey())) {
					entry.getValue().addSibling(view, SiblingType.LANGUAGE);
				}
			}
			// Comparison siblings are registered the same way, so a view created late still joins
			// every existing sibling view.
			ConcurrentLinkedQueue<SwingMultiFormView> siblings = this._siblings;
			if (siblings != null) {
				for (SwingMultiFormView sibling : siblings) {
					for (FormViewFacade siblingsFacade : sibling._views.values()) {
						view.addSibling(siblingsFacade, SiblingType.COMPARISON);
					}
				}
			}
			// A pending adopt request, recorded while the view did not exist, runs only now that
			// listeners and siblings are in place.
			view.synchronize();
			view.setEditable(this._editable);
		}
		return view;
	}

	/**
	 * Adds a sibling view.
	 *
	 * @param sibling           The sibling.
	 * @param siblingType       The sibling type.
	 */
	public void addSibling(SwingMultiFormView sibling, SiblingType siblingType) {
		// The two views add each other recursively. The contains check ends the recursion once
		// both sides know each other. Without it, the call to sibling.addSibling would loop
		// forever.
		if (getSiblings().contains(sibling)) {
			return;
		}
		if (getSiblings().add(sibling)) {
			for (FormViewFacade facade : this._views.values()) {
				for (FormViewFacade siblingFacade : sibling._views.values()) {
					facade.addSibling(siblingFacade, siblingType);
				}
			}
			// This makes the relation symmetric. The other view links its facades back with the
			// same sibling type.
			sibling.addSibling(SwingMultiFormView.this, siblingType);
		}
	}

	/**
	 * Removes a sibling view.
	 *
	 * @param sibling           The sibling.
	 */
	public void removeSibling(SwingMultiFormView sibling) {
		// The same guard as in addSibling ends the mutual recursion for removal.
		if (!getSiblings().contains(sibling)) {
			return;
		}
		if (getSiblings().remove(sibling)) {
			for (FormViewFacade facade : this._views.values()) {
				for (FormViewFacade siblingFacade : sibling._views.values()) {
					facade.removeSibling(siblingFacade);
				}
			}
			sibling.removeSibling(SwingMultiFormView.this);
		}
	}

	/**
	 * Created lazily, and without synchronization. _siblings stays null for views that never get a
	 * sibling, which getView and tearDown check for.
	 */
	private ConcurrentLinkedQueue<SwingMultiFormView> getSiblings() {
		if (this._siblings == null) {
			this._siblings = new ConcurrentLinkedQueue<SwingMultiFormView>();
		}
		return _siblings;
	}

	/**
	 * Uses the values from the given language within the form in all other languages. Languages without a view adopt the values
	 * once their view is created.
	 *
	 * @param language
	 *            the language to sync from.
	 * @param waitForRules
	 *            whether to wait for rules to be executed.
	 */
	public void adoptFromLanguage(Language language, boolean waitForRules) {
		// The source view stops reporting modifications while the other languages copy from it, so
		// adopting does not appear as a user edit in the source.
		final FormViewFacade sourceView = this._views.get(language);
		final boolean wasListening = sourceView.stopListeningToModification();
		try {
			for (Language targetLanguage : _languages) {
				final FormViewFacade targetView = this._views.get(targetLanguage);
				if (!language.equals(targetLanguage)) {
					targetView.adoptFromLanguage(language, waitForRules);
				} else {
					targetView.abortAdoptFromLanguage();
				}
			}
		} finally {
			if (wasListening) {
				sourceView.startListeningToModification();
			}
		}
	}

	/**
	 * Sets the editable / locked state of the view.
	 *
	 * @param editable
	 *            if {@code true} the view is editable, otherwise it is locked.
	 */
	public void setEditable(boolean editable) {
		// Validity is recomputed only on the change from locked to editable, and only once data
		// has been loaded. This is because computeValidityMapFromData depends on isEditable for
		// the translation comparison case.
		final boolean updateValidation = editable && !_editable && _data != null;
		// The field is assigned before the recompute because computeValidityMapFromData reads
		// isEditable().
		this._editable = editable;
		if (updateValidation) {
			computeValidityMapFromData();
		}
		for (FormViewFacade facade : this._views.values()) {
			facade.setEditable(editable);
		}
	}

	/**
	 * Returns whether this view is editable.
	 *
	 * @return {@code true} iff this view is editable.
	 */
	public boolean isEditable() {
		return this._editable;
	}

	/**
	 * Returns whether this view is modifiable at all.
	 *
	 * @return {@code true} iff this view is modifiable.
	 */
	public boolean isModifiable() {
		return this._modifiable;
	}

	/**
	 * Fills in the gadget values into the given FormData object.
	 *
	 * @param data
	 *            the <code>FormData</code> to store the values in.
	 */
	public void store(FormData data) {
		if (isModified()) {
			for (Map.Entry<Language, FormViewFacade> entry : this._views.entrySet()) {
				// Only modified languages are stored. The facade's store first builds the missing
				// view for a language that has pending changes, so those changes are not lost.
				if (isModified(entry.getKey())) {
					final FormViewFacade facade = entry.getValue();
					// Listening is paused so that writing into data does not report a modification
					// back. Listening resumes only if it was active before.
					final boolean wasListening = facade.stopListeningToModification();
					try {
						facade.store(data);
					} finally {
						if (wasListening) {
							facade.startListeningToModification();
						}
					}
				}
			}
		}
	}

	/**
	 * Resets the modification state of the contents.
	 */
	public void resetModified() {
		for (Map.Entry<Language, FormViewFacade> entry : this._views.entrySet()) {
			if (isModified(entry.getKey())) {
				final FormViewFacade facade = entry.getValue();
				facade.resetModified();
			}
		}
	}

	/**
	 * Collects form field changes. The language independent changes of the last modified language are also added for all
	 * languages without a view.
	 *
	 * @return A map of each view's changes.
	 * @exclude
	 */
	public Map<Language, ValueHoldingGadgetChangeSet> collectChanges() {
		final Map<Language, ValueHoldingGadgetChangeSet> changes = new HashMap<Language, ValueHoldingGadgetChangeSet>();
		// An unmodified form returns an empty map rather than null.
		if (isModified()) {
			Language origin = null;
			final HashSet<Language> unsynchronized = new HashSet<Language>();
			for (Language language : this._languages) {
				final FormViewFacade view = this._views.get(language);
				if (view.hasView()) {
					if (isModified(language)) {
						final boolean wasListening = view.stopListeningToModification();
						try {
							final ValueHoldingGadgetChangeSet changeSet = view.collectChanges(false);
							if (changeSet != null) {
								changes.put(language, changeSet);
								// The last language in _languages that produced a change set
								// becomes the origin. Its language-independent values are then
								// copied to every language without a view.
								origin = language;
							}
						} finally {
							if (wasListening) {
								view.startListeningToModification();
							}
						}
					}
				} else {
					unsynchronized.add(language);
				}
			}

			if (origin != null) {
				final ValueHoldingGadgetChangeSet changeSet = changes.get(origin);
				// Example: with languages DE, EN and FR, where only DE has a view and has changes,
				// EN and FR each receive the language-independent subset of DE's changes. Both
				// receive the same set instance.
				final ValueHoldingGadgetChangeSetImpl independentChanges = new ValueHoldingGadgetChangeSetImpl();
				for (GadgetIdentifier identifier : changeSet) {
					if (changeSet.isLanguageIndependent(identifier)) {
						independentChanges.add(identifier, changeSet.getValue(identifier), changeSet.isSet(identifier), true);
					}
				}
				for (Language unsynchronizedLanguage : unsynchronized) {
					changes.put(unsynchronizedLanguage, independentChanges);
				}
			}
		}
		return changes;
	}

	/**
	 * Loads form data into view.
	 *
	 * @param data
	 *            the <code>FormData</code> to load the view from
	 * @param isRelease
	 *            whether this is the release data or the draft data. Controls the behavior of the RuleEngine.
	 */
	public void load(FormData data, boolean isRelease) {
		// _data and _release must be set before the views load, because views created later by
		// getView take both values.
		this._data = data;
		this._release = isRelease;

		// Validity is computed from the raw data before the views load, so languages that never
		// get a view still have a validation state.
		computeValidityMapFromData();

		for (Map.Entry<Language, FormViewFacade> entry : this._views.entrySet()) {
			final FormViewFacade view = entry.getValue();
			final boolean wasListening = view.stopListeningToModification();
			try {
				// Passing false discards changes that were queued for languages without a view, so
				// freshly loaded data replaces them.
				view.load(data, false);
			} finally {
				if (wasListening) {
					view.startListeningToModification();
				}
			}
		}

		notifyModification();
		notifyValidation();
	}

	private void computeValidityMapFromData() {
		// Validate in memory unless there is a comparison other than the editable original of a translation.
		if (_comparisonInformation == null
				|| _comparisonInformation.getAspect() == Aspect.ORIGINAL
				&& isEditable()
				&& _comparisonInformation.getHost().getMode() == ComparisonMode.TRANSLATE) {
			// Everything starts as OK. RELEASE scope problems then raise a language to WARN, and
			// SAVE scope problems raise it to ERROR. ERROR is applied last, so it overrides WARN
			// for the same language.
			for (Language language : _languages) {
				this._views.get(language).setValidationState(ValueState.OK);
			}
			MultiFormValidationReport reports = Rules.validate(_data, _containerType, _element, _ruleset, _languages, Rule.Scope.RELEASE, _specialistsBroker);
			for (Language language : _languages) {
				setLanguageState(language, ValueState.WARN, reports);
			}
			reports = Rules.validate(_data, _containerType, _element, _ruleset, _languages, Rule.Scope.SAVE, _specialistsBroker);
			for (Language language : _languages) {
				setLanguageState(language, ValueState.ERROR, reports);
			}
		}
	}

	/**
	 * Applies the changes.
	 *
	 * @param changes
	 *            the changes to apply
	 */
	public void applyChanges(Map<Language, ValueHoldingGadgetChangeSet> changes) {
		for (Map.Entry<Language, FormViewFacade> entry : this._views.entrySet()) {
			final Language language = entry.getKey();
			final FormViewFacade view = entry.getValue();
			final ValueHoldingGadgetChangeSet changeSet = changes.get(language);
			if (changeSet != null) {
				view.applyChanges(changeSet);
			}
		}
		notifyModification();
	}

	/**
	 * Returns whether the form has been changed.
	 *
	 * @return <code>true</code> if and only if the form is modified.
	 */
	@Override
	public boolean isModified() {
		// A form forced by beModified stays modified. Nothing shown here clears this flag, and
		// resetModified does not clear it either.
		if (this._forcedModified) {
			return true;
		}
		for (FormViewFacade view : this._views.values()) {
			if (view.isModified()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isModified(Object sourceId) {
		// A sourceId that is a Language with no view in this form gives a null facade and throws
		// here.
		return sourceId instanceof Language && this._views.get(sourceId).isModified();
	}

	/**
	 * Returns the validation results concerning the given language.
	 *
	 * @param language
	 *            the language to validate
	 * @return a set of validation results applicable to the given language
	 * @see de.galbevo.firstspirit.access.editor.validation.ValidationResult
	 */
	public Set<ValidationResult> validate(Language language) {
		return this._views.get(language).validate();
	}

	/**
	 * Returns a set of all validation results, each for the corresponding language of this view.
	 *
	 * @return a set of validation results, sorted by language and descriptor
	 * @see de.galbevo.firstspirit.access.editor.validation.ValidationResult
	 */
	public Set<ValidationResult> validate() {
		// The TreeSet uses ValidationResultComparator, so two results with the same language and
		// descriptor count as one entry, even if they come from different views.
		final Set<ValidationResult> problems = new TreeSet<ValidationResult>(new ValidationResultComparator());
		for (FormViewFacade view : this._views.values()) {
			problems.addAll(view.validate());
		}
		return problems;
	}

	/**
	 * Execute all rules and form validations.
	 */
	public MultiFormValidationReport validateForm() {
		// A single ValueContainer is shared by all languages, so the collected changes and the
		// duplicated form data are computed at most once per call.
		final ValueContainer values = new ValueContainer();
		final Map<Language, HashedMultiMap<String, Validation>> problems = new HashMap<Language, HashedMultiMap<String, Validation>>();
		for (Language language : getValidationLanguages()) {
			final ValueState valueState = getState(language);
			// Only languages already in ERROR state are validated in detail. WARN and OK languages
			// add no entry to the report.
			if (valueState == ValueState.ERROR) {
				final FormViewFacade view = this._views.get(language);
				if (view != null && view.hasView()) {
					problems.put(language, view.validateForm());
				} else {
					// A language without a view is validated on the shared duplicate, with its
					// pending changes written in, using only the SAVE scope.
					final ValueHoldingGadgetChangeSet changeSet = values.getChanges().get(language);
					if (changeSet != null && !changeSet.isEmpty()) {
						final FormData formData = values.getFormData();
						for (GadgetIdentifier gadgetIdentifier : changeSet) {
							final FormField formField = formData.get(language, gadgetIdentifier.getName());
							@SuppressWarnings({"unchecked", "UnusedDeclaration"})
							final Object value = changeSet.getValue(gadgetIdentifier);
							//noinspection unchecked
							formField.set(value);
						}
						final MultiFormValidationReportImpl reports =
								Rules.validate(formData, _containerType, _element, _ruleset, Collections.singleton(language), Rule.Scope.SAVE, _specialistsBroker);
						final HashedMultiMap<String, Validation> problemsMap = reports.getProblemsMap(language);
						if (problemsMap != null) {
							problems.put(language, problemsMap);
						}
					}
				}
			}
		}
		return new MultiFormValidationReportImpl(problems);
	}

	/**
	 * Invalidates the view's layout.
	 *
	 * @param language
	 *            the view to invalidate
	 */
	public void invalidate(Language language) {
		this._views.get(language).invalidate();
	}

	/**
	 * Revalidates a single view's layout.
	 *
	 * @param language
	 *            the view to revalidate
	 */
	public void revalidate(Language language) {
		this._views.get(language).revalidate();
	}

	@Override
	public <R extends SwingGadgetResponse> R handle(SwingGadgetRequest<R> request) {
		R relevantResponse = null;
		for (FormViewFacade view : this._views.values()) {
			final R response = view.handle(request);
			// The first response is kept as a fallback. A later response replaces it only when it
			// answers the request's own identifier, so the last matching view wins.
			if (relevantResponse == null || response.getIdentifier().equals(request.getIdentifier())) {
				relevantResponse = response;
			}
		}
		// With no views at all the request is answered as not responsible.
		return relevantResponse == null ? request.notResponsible() : relevantResponse;
	}

	private void notifyValidation() {
		for (MultiSourceValidationListener listener : this._validationListeners) {
			listener.onValidation(this);
		}
	}

	/**
	 * Adds a validation listener to this form view.
	 *
	 * @param listener
	 *            the listener to be called back for this view
	 */
	public void addValidationListener(MultiSourceValidationListener listener) {
		// A listener that is newly added is called once right away, so it sees the current state
		// without waiting for the next validation.
		if (this._validationListeners.addIfAbsent(listener)) {
			listener.onValidation(this);
		}
	}

	/**
	 * Removes a validation listener from this form view.
	 *
	 * @param listener
	 *            the listener to be called back for this view
	 * @return {@code true} iff the listener was removed
	 */
	public boolean removeValidationListener(MultiSourceValidationListener listener) {
		return this._validationListeners.remove(listener);
	}

	@Override
	public ValueState getValidationState() {
		// Each language's state is collected, and the most important one stands for the whole
		// form. With no validation languages, the set passed on is empty.
		final Set<ValueState> states = EnumSet.noneOf(ValueState.class);
		final ValueContainer values = new ValueContainer();
		for (Language language : getValidationLanguages()) {
			final ValueState state = getState(language, values);
			states.add(state);
		}
		return ValueState.getMostImportant(states);
	}

	@Override
	public ValueState getState(Language language) {
		if (this._views.containsKey(language)) {
			return getState(language, new ValueContainer());
		}
		// A language that is not part of this form reports UNKNOWN rather than failing.
		return ValueState.UNKNOWN;
	}

	private ValueState getState(Language language, ValueContainer values) {
		final FormViewFacade view = this._views.get(language);
		// UNKNOWN means the state is stale. It is recomputed once and cached in the facade until
		// the next form modification resets it.
		if (view.getValidationState() == ValueState.UNKNOWN) {
			// The state is set to OK before validating because setLanguageState only ever raises
			// the state when problems exist. A clean language would otherwise stay UNKNOWN.
			view.setValidationState(ValueState.OK);
			// The duplicate is shared through values. Writing pending changes into it lets each
			// language validate its unsaved edits without touching _data.
			final FormData formData = values.getFormData();
			if (formData != null) {
				final ValueHoldingGadgetChangeSet changeSet = values.getChanges().get(language);
				if (changeSet != null && !changeSet.isEmpty()) {
					for (GadgetIdentifier gadgetIdentifier : changeSet) {
						final FormField formField = formData.get(language, gadgetIdentifier.getName());
						@SuppressWarnings({"unchecked", "UnusedDeclaration"})
						final Object value = changeSet.getValue(gadgetIdentifier);
						//noinspection unchecked
						formField.set(value);
					}
				}
				setLanguageState(language, ValueState.WARN,
						Rules.validate(formData, _containerType, _element, _ruleset, Collections.singleton(language), Rule.Scope.RELEASE,
								_specialistsBroker));
				// The SAVE scope runs after RELEASE, so ERROR overrides WARN.
				setLanguageState(language, ValueState.ERROR,
						Rules.validate(formData, _containerType, _element, _ruleset, Collections.singleton(language), Rule.Scope.SAVE,
								_specialistsBroker));
			}
		}
		return view.getValidationState();
	}

	private void setLanguageState(Language language, ValueState state, MultiFormValidationReport reports) {
		final FormValidationReport report = reports.getProblems(language);
		if (report != null) {
			final Set<String> gadgets = report.getGadgets();
			// A report with no affected gadgets leaves the current state unchanged. A state is
			// only ever raised here, never lowered.
			if (!gadgets.isEmpty()) {
				this._views.get(language).setValidationState(Objects.requireNonNull(state, "state must not be null"));
			}
		}
	}

	@Override
	public Set<?> getSources() {
		return Collections.unmodifiableSet(this._views.keySet());
	}

	@Override
	public ValueState getValidationState(Object sourceId) {
		if (sourceId instanceof Language) {
			return getState((Language)sourceId);
		}
		// Sources that are not languages always report OK.
		return ValueState.OK;
	}

	public Set<?> getSources(Language language) {
		if (this._views.containsKey(language)) {
			return this._views.get(language).getSources();
		}
		return Collections.emptySet();
	}

	public ValueState getValidationState(Language language, Object sourceId) {
		if (this._views.containsKey(language)) {
			return this._views.get(language).getValidationState(sourceId);
		}
		return ValueState.OK;
	}

	private void notifyShowing(IDProvider storeElement, String uid) throws IllegalStateException {
		for (ShowingListener listener : this._showingListeners) {
			listener.onShowing(storeElement, uid);
		}
	}

	public void addShowingListener(ShowingListener listener) {
		this._showingListeners.addIfAbsent(listener);
	}

	public boolean removeShowingListener(ShowingListener listener) {
		return this._showingListeners.remove(listener);
	}

	/**
	 * Marks this view as modified even if the content is unchanged.
	 */
	public void beModified() {
		this._forcedModified = true;
	}

	/**
	 * Synchronizes the validation states with this views languages.
	 *
	 * @param provider
	 *            the background validation state
	 */
	void adjustValidationStates(ValueStateProvider provider) {
		for (Map.Entry<Language, FormViewFacade> entry : this._views.entrySet()) {
			final ValueState state = provider.getState(entry.getKey());
			// UNKNOWN from the provider carries no information, so the facade keeps its own state
			// instead of being invalidated.
			if (state != ValueState.UNKNOWN) {
				entry.getValue().setValidationState(state);
			}
		}
		notifyValidation();
	}

	private RemoteFormData getViewFormData() {
		if (this._viewFormData == null) {
			this._viewFormData = new ViewFormData();
		}
		return _viewFormData;
	}

	public void tearDown() {
		for (FormViewFacade view : this._views.values()) {
			// Each view is unlinked from its language siblings and its comparison siblings before
			// resetView clears it. Otherwise other views would keep references to views that are
			// torn down.
			for (Map.Entry<Language, FormViewFacade> entry : this._views.entrySet()) {
				if (!view._language.equals(entry.getKey())) {
					entry.getValue().removeSibling(view);
				}
			}
			ConcurrentLinkedQueue<SwingMultiFormView> siblings = this._siblings;
			if (siblings != null) {
				for (SwingMultiFormView sibling : siblings) {
					for (FormViewFacade siblingsFacade : sibling._views.values()) {
						view.removeSibling(siblingsFacade);
					}
				}
			}
			view.resetView();
		}
	}

	/**
	 * Requests the validation for the view.
	 *
	 * @exclude
	 * @param language
	 *            the language of the view.
	 * @throws PreconditionFailedException
	 *            when the validation fails with ERROR severity
	 */
	public void onBeforeStore(Language language) throws PreconditionFailedException {
		final FormViewFacade view = this._views.get(language);
		view.onBeforeStore();
	}

	/**
	 * Performs some additional action after the data has been stored. (Only implemented for SwingFormViews.)
	 *
	 * @param language
	 *            the language of the view.
	 * @exclude
	 */
	public void onAfterStore(Language language) {
		final FormViewFacade view = this._views.get(language);
		view.onAfterStore();
	}

	/**
	 * Performs some additional action before editing is aborted. (Only implemented for SwingFormViews.)
	 *
	 * @param language
	 *            the language of the view.
	 * @exclude
	 */
	public void onBeforeAbort(Language language) {
		final FormViewFacade view = this._views.get(language);
		view.onBeforeAbort();
	}

	/**
	 * Interface which is used to expose Hostcontext functionality to this class.
	 */
	public interface Context {
		/**
		 * Returns the active language for this form's content page. This is needed to synchronize
		 * language independent gadgets.
		 *
		 * @return the active language for this form's content page
		 */
		Language getActiveLanguage();
	}

	/**
	 * Builder implementation the build {@link de.galbevo.firstspirit.client.gui.SwingMultiFormView} instances.
	 */
	public static class Builder {
		private final SpecialistsBroker broker;
		private final GomEditorProvider form;
		private final Store.Type storeType;

		private IDProvider element;
		private boolean editable;
		private boolean modifiable = true;
		private boolean defaultMode;
		private boolean metaMode;
		private Monoglot monoglot;
		private ComparisonInformationProvider comparisonInformation;
		private Collection<Rule> ruleset;
		private List<Language> languages;
		private Context context;
		private boolean validate = true;
		private boolean withValidationBar = true;
		private boolean isInApplicationWindow;
		private ContainerType containerType;

		private Builder(SpecialistsBroker broker, GomEditorProvider form, Store.Type storeType) {
			this.broker = broker;
			this.form = form;
			this.storeType = storeType;
			this.containerType = ContainerType.NONE;
		}

		public static SwingMultiFormView.Builder on(SpecialistsBroker broker, GomEditorProvider form, Store.Type storeType) {
			return new SwingMultiFormView.Builder(broker, form, storeType);
		}

		public SwingMultiFormView.Builder editable(boolean locked) {
			this.editable = locked;
			return this;
		}

		public SwingMultiFormView.Builder modifiable(boolean modifiable) {
			this.modifiable = modifiable;
			return this;
		}

		public SwingMultiFormView.Builder element(IDProvider element) {
			this.element = element;
			return this;
		}

		public SwingMultiFormView.Builder containerType(ContainerType containerType) {
			this.containerType = containerType;
			return this;
		}

		public SwingMultiFormView.Builder defaultMode(boolean defaultMode) {
			this.defaultMode = defaultMode;
			return this;
		}

		public SwingMultiFormView.Builder metaMode(boolean metaMode) {
			this.metaMode = metaMode;
			return this;
		}

		public SwingMultiFormView.Builder monoglot(Monoglot monoglot) {
			this.monoglot = monoglot;
			return this;
		}

		public SwingMultiFormView.Builder comparisonInformation(ComparisonInformationProvider comparisonInformation) {
			this.comparisonInformation = comparisonInformation;
			return this;
		}

		public SwingMultiFormView.Builder ruleset(Collection<Rule> ruleset) {
			this.ruleset = ruleset;
			return this;
		}

		public SwingMultiFormView.Builder validate(boolean validate) {
			this.validate = validate;
			return this;
		}

		public SwingMultiFormView.Builder languages(List<Language> languages) {
			this.languages = languages;
			return this;
		}

		public SwingMultiFormView.Builder context(Context context) {
			this.context = context;
			return this;
		}

		public SwingMultiFormView.Builder withValidationBar(boolean withValidationBar) {
			this.withValidationBar = withValidationBar;
			return this;
		}

		public SwingMultiFormView.Builder setInApplicationWindow(boolean isInApplicationWindow) {
			this.isInApplicationWindow = isInApplicationWindow;
			return this;
		}

		public SwingMultiFormView toView() {
			if (this.context == null) {
				// The default context has no active language. onGadgetModification compares its
				// facade's language with this value, so language-independent values are never
				// propagated through that path with this default.
				this.context = new SwingMultiFormView.Context() {
					@Override
					public Language getActiveLanguage() {
						return null;
					}
				};
			}
			final SwingMultiFormView view = new SwingMultiFormView(this);
			// Editable is applied after construction through setEditable, so validity is
			// recomputed on the change to editable. That recompute does nothing here because no
			// data has been loaded yet.
			if (this.editable) {
				view.setEditable(true);
			}
			return view;
		}
	}

	private static class ValidationResultComparator implements Comparator<ValidationResult>, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public int compare(ValidationResult a, ValidationResult b) {
			// Null results sort first, and null languages or descriptors are ordered by
			// NullSafe.compare. Results are sorted by language first, then by descriptor.
			if (a == b) {
				return 0;
			}
			if (a == null) {
				return -1;
			}
			if (b == null) {
				return 1;
			}
			int langCompare = NullSafe.compare(a.getLanguage(), b.getLanguage());
			if (langCompare != 0) {
				return langCompare;
			}
			return NullSafe.compare(a.getDescriptor(), b.getDescriptor());
		}
	}

	private class ViewFormData implements RemoteFormData {
		@Override
		public GomEditorProvider getForm() {
			return _form;
		}

		@Override
		public RemoteFormField<?> get(Language language, String fieldName) throws NoSuchFormFieldException, InaccessibleException {
			// A null language, or an IllegalArgumentException from getView, is reported as the
			// field being inaccessible.
			if (language == null) {
				throw new InaccessibleException();
			}
			try {
				// This builds the view for that language if it does not exist yet.
				return getView(language).getFormField(fieldName);
			} catch (IllegalArgumentException e) {
				throw new InaccessibleException();
			}
		}
	}

	/**
	 * A lazy per-call cache. The copy of _data covering all languages and the collected changes
	 * are each computed at most once, and only if needed.
	 */
	private class ValueContainer {
		private FormData _formData;
		private Map<Language, ValueHoldingGadgetChangeSet> _changes;

		public FormData getFormData() {
			if (this._formData == null) {
				this._formData = DataUtil.duplicate(_data, _languages);
			}
			return this._formData;
		}

		public Map<Language, ValueHoldingGadgetChangeSet> getChanges() {
			if (this._changes == null) {
				this._changes = SwingMultiFormView.this.collectChanges();
			}
			return this._changes;
		}
	}

	private class FormViewFacade implements ShowingListener, FormModificationListener, FormValidationListener, GadgetModificationListener, GadgetFocusListener {
		/**
		 * One facade per language. It holds validation state and queued changes for as long as the
		 * language has no real view, and forwards everything to the view once it exists.
		 */
		private final Language _language;

		private SwingFormView _view;

		private ValueState _validationState;

		private ValueHoldingGadgetChangeSet _changeSet;
		private final AtomicReference<Language> _synchronizationLanguage;

		private boolean _modifiedSinceLastUpdate;

		private final AtomicBoolean _adopting;

		FormViewFacade(Language language) {
			this._language = language;
			this._validationState = ValueState.UNKNOWN;
			this._synchronizationLanguage = new AtomicReference<Language>();
			this._adopting = new AtomicBoolean();
		}

		boolean hasView() {
			return this._view != null;
		}

		public void setView(SwingFormView view) {
			this._view = view;
			view.addShowingListener(this);
			this.startListeningToModification();
			this.startListeningToValidation();
			view.setFocusListener(this);
		}

		void resetView() {
			final SwingFormView view = this._view;
			if (view != null) {
				view.removeShowingListener(this);
				view.setFocusListener(null);
				this.stopListeningToModification();
				this.stopListeningToValidation();
			}
			this._view = null;
		}

		void startListeningToValidation() {
			if (this._view != null) {
				this._view.addValidationListener(this);
			}
		}

		private void stopListeningToValidation() {
			if (this._view != null) {
				this._view.removeValidationListener(this);
			}
		}

		void startListeningToModification() {
			if (this._view != null) {
				this._view.addModificationListener(this);
				this._view.addGadgetModificationListener(this);
			}
		}

		boolean stopListeningToModification() {
			if (this._view != null) {
				this._view.removeGadgetModificationListener(this);
				return this._view.removeModificationListener(this);
			}
			return false;
		}

		public ValueState getValidationState() {
			// UNKNOWN always wins, so a stale cached state is recomputed even when a view exists.
			// Otherwise the live view's state takes precedence over the cached one.
			if (this._validationState == ValueState.UNKNOWN) {
				return ValueState.UNKNOWN;
			}
			if (this._view != null) {
				return this._view.getValidationState();
			}
			return this._validationState;
		}

		public ValueState getValidationState(Object sourceId) {
			if (this._view != null) {
				return this._view.getValidationState(sourceId);
			}
			return this._validationState;
		}

		public Set<?> getSources() {
			if (this._view != null) {
				return this._view.getSources();
			}
			return Collections.emptySet();
		}

		@SuppressWarnings("unused")
		public void setValidationState(ValueState valueState) {
			this._validationState = valueState;
		}

		public void setDisplayLanguage(Language language) {
			if (this._view != null) {
				this._view.setDisplayLanguage(language);
			}
		}

		void addGadgetModificationListener(GadgetModificationListener listener) {
			if (this._view != null) {
				this._view.addGadgetModificationListener(listener);
			}
		}

		void removeGadgetModificationListener(GadgetModificationListener listener) {
			if (this._view != null) {
				this._view.removeGadgetModificationListener(listener);
			}
		}

		@Override
		public void onShowing(IDProvider element, String uid) throws IllegalStateException {
			notifyShowing(element, uid);
		}

		@Override
		@SuppressWarnings("unused")
		public void onGadgetModification(GadgetIdentifier identifier, boolean changed) {
			// Only a finished edit (changed is false) in the active language spreads a
			// language-independent value to the other languages. The compareAndSet on _adopting
			// guards against re-entry when those adopt requests cause gadget modifications in
			// turn.
			if (!changed && _language.equals(SwingMultiFormView.this._context.getActiveLanguage()) && this._adopting.compareAndSet(false, true)) {
				final GomFormElement element = SwingMultiFormView.this._form.findEditor(identifier.getName());
				if (element != null && !element.usesLanguages()) {
					for (Map.Entry<Language, FormViewFacade> entry : SwingMultiFormView.this._views.entrySet()) {
						final Language viewLanguage = entry.getKey();
						final FormViewFacade viewFacade = entry.getValue();
						if (!_language.equals(viewLanguage)) {
							final SwingGadgetAdoptValueRequest request = new SwingGadgetAdoptValueRequest(identifier.getName(), _language, viewLanguage);
							viewFacade.handle(request);
						}
					}
				}
				// The flag is reset only on the path that set it, so a running adoptFromLanguage
				// keeps the guard raised.
				this._adopting.set(false);
			}
		}

		@Override
		public void onFormModification(boolean changed) {
			this._modifiedSinceLastUpdate = changed;
			notifyFormModification();
		}

		@Override
		public void onFormValidation(SwingFormView view) {
			notifyValidation();
		}

		@Override
		public void onFocus(GadgetIdentifier identifier, boolean gained) {
			notifyOnFocus(identifier, gained);
		}

		public void adoptFromLanguage(Language language, boolean waitForRules) {
			if (this._view != null) {
				this._synchronizationLanguage.set(null);
				// _adopting is raised while the view copies values, so the gadget modifications
				// this causes do not start a propagation of their own.
				this._adopting.set(true);
				this._view.adoptFromLanguage(language, waitForRules);
				this._adopting.set(false);
			} else {
				// Without a view the request is only remembered. synchronize() carries it out once
				// getView creates the view.
				this._synchronizationLanguage.set(language);
			}
		}

		public void abortAdoptFromLanguage() {
			this._synchronizationLanguage.set(null);
		}

		public void applyChanges(ValueHoldingGadgetChangeSet changeSet) {
			if (this._view != null) {
				// Once a view exists, changes go straight to it and any queued set is dropped.
				this._changeSet = null;
				if (changeSet != null) {
					this._view.applyChanges(changeSet);
				}
			} else {
				this._changeSet = changeSet;
				if (this._changeSet != null && !this._changeSet.isEmpty()) {
					// Queued non-empty changes mark this language as modified, even though there
					// is no view to report it.
					onFormModification(true);
				}
			}
		}

		public void setEditable(boolean editable) {
			if (this._view != null) {
				this._view.setEditable(editable);
			}
		}

		public void load(FormData data, boolean applyPendingChanges) {
			this._modifiedSinceLastUpdate = false;
			if (this._view != null && data != null) {
				this._view.load(data);
			}
			// When applyPendingChanges is false, the queue is cleared by applying null.
			applyChanges(applyPendingChanges? this._changeSet : null);
		}

		public void synchronize() {
			// getAndSet consumes the pending request so that it runs only once.
			final Language language = this._synchronizationLanguage.getAndSet(null);
			if (language != null) {
				adoptFromLanguage(language, false);
			}
		}

		public void onBeforeStore() throws PreconditionFailedException {
			if (_view != null) {
				_view.onBeforeStore();
			}
			else if (_data != null && _ruleset != null) {
				final List<Language> languages = Collections.singletonList(_language);
				final FormData data = DataUtil.duplicate(_data, languages);

				// Apply changes to form data.
				applyValueChangesToData(data, this._changeSet);
				// Apply changes from synched language.
				final Language synchronizationLanguage = _synchronizationLanguage.get();
				if (synchronizationLanguage != null) {
					// This assumes the synchronization language has a view. Its universal-only
					// changes stand in for the adoption that has not happened yet.
					applyValueChangesToData(data, _views.get(synchronizationLanguage).collectChanges(true));
				}

				setValidationState(ValueState.OK);
				final MultiFormValidationReportImpl reports = Rules.validate(data, _containerType, _element, _ruleset, languages, Rule.Scope.SAVE, Rule.TimeOfExecution.ON_SAVE, _specialistsBroker);
				setLanguageState(_language, ValueState.ERROR, reports);
				// In default mode the ERROR state is recorded but never blocks the store.
				if (!_defaultMode && getValidationState() == ValueState.ERROR) {
					final LocalizationAgent localizationAgent = _specialistsBroker.requireSpecialist(LocalizationAgent.TYPE);
					final String message = localizationAgent.getMessage("fs-resource.fs.client.action.Action_OpenIssues");
					throw new PreconditionFailedException(message);
				}
			}
		}

		private void applyValueChangesToData(FormData data, ValueHoldingGadgetChangeSet changeSet) {
			if (changeSet != null && !changeSet.isEmpty()) {
				for (GadgetIdentifier identifier : changeSet) {
					try {
						final FormField formField = data.get(this._language, identifier.getName());
						//noinspection unchecked
						formField.set(changeSet.getValue(identifier));
					} catch (InappropriateValueException | UnsupportedOperationException | NoSuchFormFieldException e) {
						Logging.logDebug("Gadget structure mismatch: " + e.getMessage(), FormViewFacade.class);
					}
				}
			}
		}

		public void store(FormData data) {
			// Queued changes exist only in this facade. The view is created here, which applies
			// the changes, so that store can write them into data.
			if (this._view == null && this._changeSet != null && !this._changeSet.isEmpty()) {
				SwingMultiFormView.this.getView(this._language);
			}
			this._modifiedSinceLastUpdate = false;
			if (this._view != null) {
				this._view.store(data);
			}
		}

		public void onAfterStore() {
			if (this._view != null) {
				this._view.onAfterStore();
			}
		}

		public void onBeforeAbort() {
			if (this._view != null) {
				this._view.onBeforeAbort();
			}
		}

		public boolean isModified() {
			// Check for manually fired update.
			if (this._modifiedSinceLastUpdate) {
				return true;
			}
			// Unsaved datasets are always modified after creation.
			if ((SwingMultiFormView.this._element instanceof DatasetImpl) && ((DatasetImpl) SwingMultiFormView.this._element).isNew()) {
				return true;
			}
			// Check modification state of the view itself.
			return this._view != null && this._view.isModified();
		}

		public void resetModified() {
			this._modifiedSinceLastUpdate = false;
			if (this._view != null) {
				this._view.resetModified();
			}
		}

		public Set<ValidationResult> validate() {
			if (this._view != null) {
				return this._view.validate();
			}
			return Collections.emptySet();
		}

		public void invalidate() {
			if (this._view != null) {
				this._view.invalidate();
			}
		}

		public void revalidate() {
			if (this._view != null) {
				this._view.revalidate();
			}
		}

		public <R extends SwingGadgetResponse> R handle(SwingGadgetRequest<R> request) {
			if (this._view != null) {
				return this._view.handle(request);
			}
			return request.notResponsible();
		}

		public JComponent getComponent() {
			// getComponent is reached only through getView, which guarantees a view.
			// requireNonNull makes misuse fail at once.
			return Objects.requireNonNull(this._view).getComponent();
		}

		public void addSibling(FormViewFacade sibling, SiblingType siblingType) {
			SwingFormView siblingView = sibling._view;
			// Linking happens only when both sides have real views. getView adds the missing links
			// when a view is created later.
			if (this._view != null && siblingView != null) {
				this._view.addSibling(siblingView, siblingType);
			}
		}

		public void removeSibling(FormViewFacade sibling) {
			SwingFormView siblingView = sibling._view;
			if (this._view != null && siblingView != null) {
				this._view.removeSibling(siblingView);
			}
		}

		public ValueHoldingGadgetChangeSet collectChanges(boolean universalOnly) {
			// A language without a view returns null rather than an empty set. Callers treat null
			// as meaning there are no changes.
			if (this._view == null) {
				return null;
			}
			return this._view.collectChanges(universalOnly);
		}

		HashedMultiMap<String, Validation> validateForm() {
			return Objects.requireNonNull(this._view).validateForm();
		}

		RemoteFormField<?> getFormField(String fieldName) {
			return Objects.requireNonNull(this._view).getFormField(fieldName);
		}
	}
}

/*
 * Adapts one store element and its Data to a SwingMultiFormView, so the form view works on a
 * DataWrappingFormData holder rather than on the data directly. The constructor builds the view
 * from the holder's form and loads it. Edits flow back only when save() or saveAndCheck() adopts
 * the visible language and stores into the holder. undo() reloads the view from the holder,
 * dropping unsaved edits. setVisibleLanguage must be called before getComponent(). Modification
 * and validation events are forwarded to one listener each, but only after getComponent() has
 * first attached this object to the view.
 */
package de.galbevo.firstspirit.client.gui.tree.store.pagestore;

import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.validation.ValidationResult;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.SectionReference;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.MultiFormValidationReport;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.GuiEditorFocusListener;
import de.galbevo.firstspirit.client.access.editor.swing.GuiEditorIdentifier;
import de.galbevo.firstspirit.client.gui.MultiSourceModificationAware;
import de.galbevo.firstspirit.client.gui.MultiSourceModificationListener;
import de.galbevo.firstspirit.client.gui.MultiSourceValidationAware;
import de.galbevo.firstspirit.client.gui.MultiSourceValidationListener;
import de.galbevo.firstspirit.client.gui.ShowingListener;
import de.galbevo.firstspirit.client.gui.SwingMultiFormView;
import de.galbevo.firstspirit.client.gui.ValueHoldingGadgetChangeSet;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.ui.gadgets.GadgetFocusListener;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequestHandler;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetResponse;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

/**
 * @exclude
 * Adapter and controller class for an embedded view.
 * This class helps to separate the form view of a module
 * from the actual data.
 */
public final class GomModuleView implements MultiSourceModificationListener,
		SwingGadgetRequestHandler, MultiSourceValidationListener,
		MultiSourceValidationAware {
	
	private final IDProvider _element;
	private final GuiHost _host;
	/**
	 * Copy-on-write list, so listeners may be added while onShowing iterates over it.
	 */
	private final CopyOnWriteArrayList<ShowingListener> _showingListeners;
	
	private SwingMultiFormView _view;
	private Language _visibleLanguage;
	/**
	 * True when editing is allowed: the element was unlocked and is not a SectionReference.
	 */
	private boolean _lock;
	/**
	 * Resolved lazily by getGuiLanguage(); it stays null while the host does not use the GUI
	 * language and setGuiLanguage was never called.
	 */
	private Language _guiLanguage;
	/**
	 * The view loads from and stores into this holder; getData() exposes the wrapped Data.
	 */
	private DataWrappingFormData _data;
	/**
	 * Holds at most one listener; while it is null, validation events from the view are dropped.
	 */
	private MultiSourceValidationListener _validationListener;
	private MultiSourceModificationListener _modificationListener;
	
	public GomModuleView(final GuiHost guiHost,
						 final Store.Type storeType,
						 final StoreElement element,
						 final Data data,
						 final ContainerType containerType,
						 final Collection<Rule> rules,
						 final boolean unlocked,
						 final boolean metaEditable,
						 final List<Language> activeLanguages) {
		
		// The cast throws ClassCastException for an element that is not an IDProvider, before the
		// data check below.
		_element = (IDProvider) element;
		_host = guiHost;
		final SpecialistsBroker specialistsBroker = GuiHostDelegatingSpecialistsBroker.from(_host, _element);
		_showingListeners = new CopyOnWriteArrayList<>();
		
		if (data == null) {
			throw new IllegalStateException("Must provide data for a module view!");
		}
		
		// A SectionReference starts locked even when unlocked is true.
		_lock = unlocked && isSaveable(element);
		_data = new DataWrappingFormData(data);
		
		SwingMultiFormView.Builder builder = SwingMultiFormView.Builder.on(specialistsBroker, _data.getForm(), storeType);
		builder.containerType(containerType);
		builder.languages(activeLanguages);
		
		builder.element(_element)
				   .defaultMode(data.isDefault())
				   .metaMode(false)
				   .ruleset(rules)
				   .modifiable(metaEditable);
		
		// Reads _visibleLanguage at call time, so later setVisibleLanguage calls are seen by the
		// view.
		builder.context(new SwingMultiFormView.Context() {
			@Override
			public Language getActiveLanguage() {
				return _visibleLanguage;
			}
		});
		
		_view = builder.toView();
		_view.load(_data, data.isRelease());
		_view.setDisplayLanguage(getGuiLanguage());
		// One listener on the view fans each showing event out to every listener registered
		// through addShowingListener.
		_view.addShowingListener(new ShowingListener() {
			@Override
			public void onShowing(final IDProvider showingElement, final String uid) throws IllegalStateException {
				for (ShowingListener listener : _showingListeners) {
					listener.onShowing(showingElement, uid);
				}
			}
		});
		
		// set the data
		undo();
	}

	public <R extends SwingGadgetResponse> R handle(final SwingGadgetRequest<R> request) {
		return _view.handle(request);
	}

	/**
	 * When the host does not use the GUI language, this returns null and tries again on the next
	 * call.
	 */
	private Language getGuiLanguage() {
		if (_guiLanguage == null) {
			if (_host.useGUILanguage()) {
				setGuiLanguage(_host.getGuiLanguage());
			} 
		}
		return _guiLanguage;
	}

	/**
	 * FALLBACK_LANGUAGE and SOLE_LANGUAGE map to the project's master language, taken from the
	 * element's project if there is an element and from the host otherwise. If no project is
	 * found, _guiLanguage keeps its previous value.
	 */
	void setGuiLanguage(final Language guiLanguage) {
		if (EditorValue.FALLBACK_LANGUAGE.equals(guiLanguage)
         || EditorValue.SOLE_LANGUAGE.equals(guiLanguage)) {
			Project project = null;
			if (_element != null) {
				project = _element.getProject();
			} else {
				project = _host.getProject();
			}
			if (project != null) {
				_guiLanguage = project.getMasterLanguage();
			}
		} else {
			_guiLanguage = guiLanguage;
		}
	}

	StoreElement getElement() {
		return _element;
	}

	Data getData() {
		return _data.getData();
	}

	private static boolean isSaveable(final StoreElement element) {
		return !(element instanceof SectionReference);
	}

	/**
	 * Returns the UI component for the form view.
	 *
	 * getComponent() must not be called concurrently, as it
	 * temporarily detaches the modification and validation listeners.
	 */
	public JComponent getComponent() {
		// Building needs a visible language, so setVisibleLanguage must run first.
		if (_visibleLanguage == null) {
			// no visible language has been set yet
			throw new IllegalStateException();
		}
		// do NOT forward modification and validation events
		// while the component is being created
		_view.removeModificationListener(this);
		_view.removeValidationListener(this);
		try {
			return _view.getComponent(_visibleLanguage);
		} finally {
			_view.addModificationListener(this);
			_view.addValidationListener(this);
			_view.setDisplayLanguage(getGuiLanguage());
		}
	}

	public void setVisibleLanguage(final Language language) {
		// Two nulls count as equal, so the early return also covers clearing a language that was
		// never set.
		if (NullSafe.equal(language, _visibleLanguage)) {
			// language did not actually change
			return;
		}
		
		// synchronize state across multi-form
		adoptFromVisibleLanguage();
		_visibleLanguage = language;
	}

	public Language getVisibleLanguage() {
		return _visibleLanguage;
	}

	public void onDisplayLanguageChange(final Language language) {
		setGuiLanguage(language);
		// If setGuiLanguage found no project, this re-applies the previous GUI language.
		_view.setDisplayLanguage(_guiLanguage);
	}

	public void setGuiEditorFocusListener(final GuiEditorFocusListener editorFocusListener) {
		// Passing null removes the view's focus listener.
		if (editorFocusListener == null) {
			_view.removeFocusListener();
		} else {
			GadgetFocusListener listener = new GadgetFocusListener() {
				public void onFocus(final GadgetIdentifier identifier, final boolean focus) {
					// The gadget key is cast to String and throws ClassCastException for any other
					// type.
					GuiEditorIdentifier gmId = new GuiEditorIdentifier(identifier.getName(), (String) identifier.getKey());
					editorFocusListener.editorFocusChanged(gmId, identifier.getLanguage(), focus, true);
				}
			};
			_view.setFocusListener(listener);
		}
	}

	/**
	 * Validates the view and throws an {@link InvalidValueException} on the first item not complying with its ruleset.
	 *
	 * @throws InvalidValueException If an item is not matching its ruleset.
	 */
	public void validate() throws InvalidValueException {
		// validate
		final Set<ValidationResult> results = _view.validate();
		// Only the first result in the set's iteration order is reported. Context values become
		// strings via toString(), and null values stay null.
		if (!results.isEmpty()) {
			final ValidationResult firstResult = results.iterator().next();
			final InvalidValueException exception = new InvalidValueException(firstResult.getForm(), firstResult.getDescriptor());
			final Map<String, Object> context = firstResult.getContext();
			if (context != null) {
				for (final Map.Entry<String, Object> entry : context.entrySet()) {
					final Object value = entry.getValue();
					final String key = entry.getKey();
					exception.addParameter(key, value == null ? null : value.toString());
				}
			}
			throw exception;
		}
	}

	public void saveAndCheck() {
		// trigger validation check
		final MultiFormValidationReport report = _view.validateForm();
		// An invalid form shows a dialog and throws AbortException, so neither save() nor the
		// reload below runs.
		if (!report.isValid()) {
			reportOpenIssues();
		}
		
		// now actually save changes
		save();
		
		// reload the view after save
		undo();
	}

	private void reportOpenIssues() throws AbortException {
		// load localized error message
		String bundleKey = "fs-resource.fs.client.gui.tree.store.pagestore.GomModuleView_OpenIssues";
		// Looks up the localized text for this key in the host's resource bundle.
		String message = _host.getResourceBundle().getString(bundleKey);
		
		// abort with a user message!
		CMSDialog.showErrorDialog(_host.getMasterFrame(), message);
		throw new AbortException();
	}

	public void save() {
		// update holder
		adoptFromVisibleLanguage();
		// Adopting first makes the visible language's pending edits part of what is stored.
		_view.store(_data);
	}

	private void adoptFromVisibleLanguage() {
		// Without a visible language, nothing is adopted.
		if (_visibleLanguage != null) {
			_view.adoptFromLanguage(_visibleLanguage, false);
		}
	}

	public Map<Language, ValueHoldingGadgetChangeSet> collectChanges() {
		return _view.collectChanges();
	}

	public void applyChanges(final Map<Language, ValueHoldingGadgetChangeSet> changes) {
		_view.applyChanges(changes);
	}

	public final void undo() {
		// Reloads from the holder, discarding view edits not yet stored; resetChangeFlag() relies
		// on this.
		_view.load(_data, getData().isRelease());
	}

	public void setLockStatus(final boolean unlocked) {
		// For a SectionReference, both the lock state and the view's editability stay unchanged.
		if (isSaveable(getElement())) {
			_lock = unlocked;
			_view.setEditable(_lock);
		}
	}

	public void resetChangeFlag() {
		undo();
	}

	public void onModification(final MultiSourceModificationAware source) {
		if (_modificationListener != null) {
			_modificationListener.onModification(source);
		}
	}

	public void setModificationListener(final MultiSourceModificationListener listener) {
		_modificationListener = listener;
	}
	
	public boolean unsetModificationListener(final MultiSourceModificationListener listener) {
		// Clears the listener only if it matches the one passed in. Passing null while none is set
		// also returns true.
		if (NullSafe.equal(_modificationListener, listener)) {
			_modificationListener = null;
			return true;
		}
		return false;
	}

	public void adopt(final Data sourceData, final List<Language> languages) {
		// copy data into target
		DataUtil.copy(sourceData, getData(), sourceData.getGomProvider(), languages);
		// reload the view from the copied data
		undo();
	}

	public boolean isLocked() {
		return _lock;
	}

	public void onValidation(final MultiSourceValidationAware source) {
		if (_validationListener != null) {
			_validationListener.onValidation(source);
		}
	}

	public void setValidationListener(final MultiSourceValidationListener listener) {
		// There is no unset method; passing null stops forwarding.
		_validationListener = listener;
	}

	public ValueState getValidationState() {
		return _view.getValidationState();
	}

	public ValueState getValidationState(final Object source) {
		return _view.getValidationState(source);
	}

	public Set<?> getSources() {
		return _view.getSources();
	}

	public void materializeView(final Language language) {
		// Builds the component for the given language without detaching listeners and without
		// checking the visible language, unlike getComponent().
		_view.getComponent(language);
	}
	
	public void addShowingListener(final ShowingListener newElementScrollListener) {
		// A listener that is already registered is not added again.
		_showingListeners.addIfAbsent(newElementScrollListener);
	}
}

/*
 * Collects form-dialog options through setters and then, in perform, builds a tabbed form view
 * from the form's model, places it in a FormFrame, shows it and returns the edited data, or null
 * if the user did not confirm. Setters only store fields, so they must be called before perform;
 * the fields stay set between calls, and perform fills in _owner itself when it is missing. Input
 * data and defaults are copied into newly built data objects, always including the fallback
 * language. FormHandleImpl ties frame and view together: tearDown records whether the user
 * confirmed and hides the frame, and getConfirmed shows the frame and returns that recorded flag.
 */
package de.galbevo.firstspirit.ui.operations;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.Localizer;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserAndGroups;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.MultiSourceModificationAware;
import de.galbevo.firstspirit.client.gui.MultiSourceModificationListener;
import de.galbevo.firstspirit.client.gui.MultiSourceValidationAware;
import de.galbevo.firstspirit.client.gui.MultiSourceValidationListener;
import de.galbevo.firstspirit.client.gui.ShowingListener;
import de.galbevo.firstspirit.client.gui.TabbedFormView;
import de.galbevo.firstspirit.client.gui.ValueHoldingGadgetChangeSet;
import de.galbevo.firstspirit.forms.Form;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.PreconditionFailedException;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.Rules;
import de.galbevo.firstspirit.forms.rules.RulesDoNotTerminateException;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.FormHandle;
import de.galbevo.firstspirit.ui.gadgets.swing.FormFrame;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.ValueStateProvider;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetResponse;

import java.awt.Window;
import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JComponent;

public class ShowFormDialogOperationImpl implements ShowFormDialogOperation {

    /**
     * Name given to the view component in getConfirmed so GUI tests can locate it.
     */
    public static final String GUI_TEST_IDENTIFIER_SUBFORMVIEW = "SubFormView";

    private final SpecialistsBroker _broker;
    private String _title;
    /**
     * Only controls whether language tabs are shown; the languages themselves come from the list
     * passed to perform.
     */
    private boolean _multiLanguage;
    /**
     * Inverted into the frame's allow-errors flag: with validation off the frame accepts an
     * invalid form.
     */
    private boolean _validate;
    /**
     * Disabled means the view is built read-only, edit listeners are not added and the frame is
     * created not editable.
     */
    private boolean _disabled;
    private boolean _modified;
    private FormData _data;
    private IDProvider _element;
    private String _rulesetDefinition;
    private FormData _defaults;
    /**
     * Filled by perform with the application window when unset, and kept for later calls.
     */
    private Window _owner;
    private Store.Type _storeType;
    private String _okText;
    /**
     * Passed both to the view and to the DataBuilder that creates the form's working data.
     */
    private boolean _defaultMode;
    /**
     * Honoured only if it appears in the language list given to perform; otherwise no language is
     * preselected.
     */
    private Language _preselectedLanguage;

    public ShowFormDialogOperationImpl(final SpecialistsBroker broker) {
        this._broker = broker;
    }

    @Override
    public void setTitle(final String title) {
        _title = title;
    }

    @Override
    public void setOkText(final String okText) {
        _okText = okText;
    }

    @Override
    public void setMultiLanguage(final boolean active) {
        _multiLanguage = active;
    }

    @Override
    public void setValidation(final boolean active) {
        _validate = active;
    }

    @Override
    public void setDisabled(final boolean disabled) {
        _disabled = disabled;
    }

    @Override
    public void setModified(final boolean modified) {
        _modified = modified;
    }

    public void setDefaultMode(final boolean defaultMode) {
        _defaultMode = defaultMode;
    }

    @Override
    public void setFormData(final FormData data) {
        _data = data;
    }

    @Override
    public void setDefaults(final FormData defaults) {
        _defaults = defaults;
    }

    @Override
    public void setUiStyle(final Store.Type storeType) {
        this._storeType = storeType;
    }

    @Override
    public void setContextElement(final IDProvider element) {
        this._element = element;
    }

    @Override
    public void setRuleset(final String rulesetDefinition) {
        this._rulesetDefinition = rulesetDefinition;
    }

    public void setPreselectedLanguage(final Language language) {
        _preselectedLanguage = language;
    }

    /**
     * Returns an empty rule list for an empty or null definition; otherwise the definition is
     * parsed for the current user and groups. Any RuntimeException from parsing is logged, with
     * its stack trace only when trace logging is on, and rethrown as InvalidRulesetDefinition with
     * the same message.
     */
    private Collection<Rule> parseRules() throws InvalidRulesetDefinition {
        if (StringUtil.isEmpty(_rulesetDefinition)) {
            return Collections.emptyList();
        } else {
            try {
                final UserAndGroups userAndGroups = UserAndGroups.from(_broker);
                return Rules.on(_rulesetDefinition, userAndGroups.user, userAndGroups.groups);
            } catch (final RuntimeException e) {
                if (Logging.isTraceEnabled(ShowFormDialogOperationImpl.class)) {
                    Logging.logTrace(e.getMessage(), e, ShowFormDialogOperationImpl.class);
                } else {
                    Logging.logDebug(e.getMessage(), ShowFormDialogOperationImpl.class);
                }

                throw new InvalidRulesetDefinition(e.getMessage());
            }
        }
    }

    @Override
    public FormData perform(final Form form, final List<Language> languages) throws InvalidRulesetDefinition, IllegalArgumentException {
        // All arguments are checked before any UI is built; an empty language list passes, but a
        // null entry is rejected.
        Objects.requireNonNull(form);
        Objects.requireNonNull(languages);
        for (final Language language : languages) {
            if (language == null) {
                throw new IllegalArgumentException("list of languages must not contain null");
            }
        }

        final GomEditorProvider formModel = form.getModel();

        // set defaults in model
        if (_defaults != null) {
            // Defaults are copied into a separate data object built in default mode and set on the
            // model, so the form model itself carries them.
            final DataImpl defaults = new DataBuilder(_broker)
                                                              .basedOn(formModel)
                                                              .forDefault(true)
                                                              .toData();

            DataUtil.copy(_defaults, defaults, formModel, includeFallback(languages));
            formModel.setDefaults(defaults);
        }

        // Rules are parsed after the model defaults have been set, so an InvalidRulesetDefinition
        // leaves those defaults already applied.
        final Collection<Rule> ruleset = parseRules();
        // A missing store type falls back to GLOBALSTORE, and the view is editable exactly when
        // the dialog is not disabled.
        final TabbedFormView view = new TabbedFormView(_broker, formModel,
                                                       ContainerType.NONE,
                                                       ruleset,
                                                       languages,
                                                       languages.contains(_preselectedLanguage) ? _preselectedLanguage : null,
                                                       _storeType == null ? Store.Type.GLOBALSTORE : _storeType,
                                                       _element,
                                                       !_disabled,
                                                       _defaultMode, false);

        view.setShowTabs(_multiLanguage);
        try {
            // If no display language is available, the view keeps its own default.
            view.setDisplayLanguage(_broker.requireSpecialist(UIAgent.TYPE).getDisplayLanguage());
        } catch (final IllegalStateException ignored) {
            /* no display language available - keep default */
        }

        final FormHandleImpl formHandle = new FormHandleImpl(view, _broker);
        if (_owner == null) {
            /* try to find the parent window */
            _owner = _broker.requireSpecialist(UIAgent.TYPE).getApplicationWindow();
        }

        // The frame receives the modified flag and the editability up front, so it can start in
        // the right state before any listener fires.
        final FormFrame formFrame = new FormFrame(_owner, null, formHandle, _title, _okText, _modified, !_disabled, false, (Localizer) _broker.requireSpecialist(LocalizationAgent.TYPE));
        formFrame.setAllowErrors(!_validate);
        // Must happen before getConfirmed or tearDown runs, because both work through the handle's
        // frame reference.
        formHandle.setFrame(formFrame);
        final DataImpl data = new DataBuilder(_broker)
                                                      .basedOn(formModel)
                                                      .forDefault(_defaultMode)
                                                      .toData();
        // Without input data the form loads the newly built, still empty data object.
        if (_data != null) {
            // As with the defaults, the fallback language is copied along with the requested
            // languages, so language-independent values are not lost.
            DataUtil.copy(_data, data, formModel, includeFallback(languages));
        }
        final DataWrappingFormData formData = new DataWrappingFormData(data);
        // Loaded as non-release data.
        formHandle.load(formData, false);
        if (_modified) {
            // Marking the handle modified after loading keeps the load itself from resetting the
            // state requested through setModified.
            formHandle.beModified();
        }

        // Only editable forms forward modification and validation changes to the frame; a disabled
        // form never updates these frame states.
        if (!_disabled) {
            formHandle.setEditable(true);

            view.addModificationListener(new MultiSourceModificationListener() {
                @Override
                public void onModification(final MultiSourceModificationAware source) {
                    formFrame.onModification(source.isModified());
                }
            });
            view.addValidationListener(new MultiSourceValidationListener() {
                @Override
                public void onValidation(final MultiSourceValidationAware source) {
                    formFrame.onValidation(source.getValidationState());
                }
            });
        }

        view.addShowingListener(new ShowingListener() {
            @Override
            public void onShowing(final IDProvider element, final String uid) throws IllegalStateException {
                // Refuses to show a form for the dialog's own context element with the same form
                // uid, by throwing; a null context element never matches.
                if (element.equals(ShowFormDialogOperationImpl.this._element) &&
                    uid.equals(formModel.getUid())) {
                    throw new IllegalStateException();
                }
            }
        });

        // getConfirmed shows the frame; only when the user confirmed are the view's values written
        // into formData and returned, otherwise null. This runs with this code's own privileges.
        return AccessController.doPrivileged((PrivilegedAction<FormData>) () -> {
            if (formHandle.getConfirmed()) {
                formHandle.store(formData);
                return formData;
            }
            return null;
        });
    }

    private List<Language> includeFallback(final List<Language> languages) {
        // Already containing the fallback language, the list is returned unchanged.
        if (languages.contains(EditorValue.FALLBACK_LANGUAGE)) {
            return languages;
        }

        // Otherwise a new list is built and the caller's list is not modified, e.g. [DE, EN]
        // becomes [FALLBACK, DE, EN].
        final LinkedList<Language> allLanguages = new LinkedList<>();
        allLanguages.add(EditorValue.FALLBACK_LANGUAGE);
        allLanguages.addAll(languages);
        return allLanguages;
    }

    /**
     * Adapter that forwards most FormHandle calls to the view and additionally tracks the frame
     * and the user's confirmation.
     */
    private static class FormHandleImpl implements FormHandle {
        private final TabbedFormView _view;
        private final SpecialistsBroker _broker;
        private boolean _confirmed;
        private FormFrame _frame;

        private FormHandleImpl(final TabbedFormView view, final SpecialistsBroker broker) {
            _view = view;
            _broker = broker;
        }

        public void setFrame(final FormFrame frame) {
            this._frame = frame;
        }

        @Override
        public void load(final FormData data, final boolean isRelease) {
            _view.load(data, isRelease);
        }

        @Override
        public void onBeforeStore() throws PreconditionFailedException {
            _view.onBeforeStore();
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
        public Map<Language, ValueHoldingGadgetChangeSet> collectChanges() {
            return Collections.emptyMap();
        }

        @Override
        public void applyChanges(final Map<Language, ValueHoldingGadgetChangeSet> changes) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void onIdentifierModification(final Serializable newSubFormIdentifier) {
            /* we ignore changes of our identifier */
        }

        @Override
        public void setShowLanguageSelector(final boolean show) {
            _view.setShowTabs(show);
        }

        /**
         * The flag is recorded first. On confirm the view's pre-store hook runs: a
         * RulesDoNotTerminateException is ignored and the frame closes, but a failed precondition
         * shows an error and returns early, leaving the frame visible and its reference set. Once
         * the frame is closed the reference is cleared, so later calls only update the flag.
         */
        @Override
        public void tearDown(final boolean isConfirmed) {
            this._confirmed = isConfirmed;

            if (_frame != null) {
                if (_confirmed) {

                    try {
                        /* notify view about close */
                        _view.onBeforeStore();
                    } catch (final RulesDoNotTerminateException ignored) {
                        /* ignore */
                    } catch (final PreconditionFailedException e) {
                        /* handle exception */
                        handleInvalidStateException(e.getMessage());
                        return;
                    }
                }

                _frame.setVisible(false);
                _frame = null;
            }
        }

        private void handleInvalidStateException(final String message) {
            // Shown as an ERROR with a single OK button, carrying the precondition's message.
            final RequestOperation operation = Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE)
                                  .getOperation(RequestOperation.TYPE));
            operation.setKind(RequestOperation.Kind.ERROR);
            operation.addOk();
            operation.perform(message);
        }

        @Override
        public void setEditable(final boolean editable) {
            _view.setEditable(editable);
        }

        @Override
        public void beModified() {
            _view.beModified();
        }

        @Override
        public void adjustStates(final ValueStateProvider provider) {
            _view.adjustValidationStates(provider);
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
        public void revalidate() {
            _view.revalidate();
        }

        @Override
        public <R extends SwingGadgetResponse> R handle(final SwingGadgetRequest<R> request) {
            return _view.handle(request);
        }


        /**
         * Needs setFrame to have been called. Names the view for tests, puts it into the frame and
         * makes the frame visible, then returns whatever tearDown has recorded by then.
         */
        public boolean getConfirmed() {
            // name the view component before showing it in the frame
            final JComponent viewComponent = _view.getComponent();
            GuiUtil.setGuiTestName(viewComponent, ShowFormDialogOperationImpl.GUI_TEST_IDENTIFIER_SUBFORMVIEW);
            _frame.setView(null, null, viewComponent);

            _frame.setVisible(true);

            return _confirmed;
        }

    }
}

/*
 * Wraps a delegate SpecialistsBroker and intercepts only the dialog-showing operation. A
 * ShowFormDialogOperation obtained here does not open a dialog: it builds an EmulatedSubForm,
 * publishes it through the sub-form setter, runs the ShowSubFormOperation and then clears the
 * setter again. Every other specialist and operation is resolved through the delegate. The
 * emulated sub form tracks modification and confirmation through its callbacks and writes edits
 * back into its form data on a confirmed tear-down; perform returns that data only when both flags
 * are set.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserAndGroups;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.agency.AbstractSpecialistsBroker;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.forms.Form;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.Rules;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ShowSubFormOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.FormHandle;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.Viewport;
import de.galbevo.firstspirit.ui.operations.ShowFormDialogOperation;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class SubFormWrappingBroker extends AbstractSpecialistsBroker {

    private final SpecialistsBroker _delegate;

    private final ContainerType _containerType;

    private final Store.Type _storeType;

    private final UnaryProcedure<SubForm> _subFormSetter;

    /**
     * Created lazily on the first OperationAgent request, then reused for every later request.
     */
    private OperationAgent _operationAgent;

    public SubFormWrappingBroker(SpecialistsBroker delegate, ContainerType containerType, Store.Type storeType, UnaryProcedure<SubForm> subFormSetter) {
        _delegate = delegate;
        _containerType = containerType;
        _storeType = storeType;
        _subFormSetter = subFormSetter;
    }

    @Override
    public <S> S requestSpecialist(SpecialistType<S> type) {
        // Only the operation agent is replaced; all other specialist types are answered by the
        // delegate.
        if (OperationAgent.TYPE.equals(type)) {
            if (_operationAgent == null) {
                _operationAgent = createOperationAgent();
            }
            return type.cast(_operationAgent);
        }

        return _delegate.requestSpecialist(type);
    }

    private OperationAgent createOperationAgent() {
        return new OperationAgent() {
            @Override
            public <P> P getOperation(OperationType<P> type) {
                // Each request yields a new SubFormDialogOperation, so settings made for one
                // dialog never leak into the next.
                if (ShowFormDialogOperation.TYPE.equals(type)) {
                    return type.cast(new SubFormDialogOperation());
                } else {
                    // Other operations come from the delegate's agent, not from this broker, so
                    // only the dialog operation is altered.
                    return _delegate.requireSpecialist(OperationAgent.TYPE).getOperation(type);
                }
            }
        };
    }

    /**
     * Callers configure the operation through the setters first, then call perform, which reads
     * the collected fields.
     */
    private class SubFormDialogOperation implements ShowFormDialogOperation {
        private String title;
        private boolean multiLanguage;
        private boolean isModified;
        private FormData formData;
        private FormData _defaults;
        private Store.Type _uiStyle;
        private String _rulesetDefinition;
        private Language _preselectedLanguage;

        @Override
        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public void setOkText(String okText) {
        }

        @Override
        public void setMultiLanguage(boolean active) {
            multiLanguage = active;
        }

        @Override
        public void setValidation(boolean active) {
        }

        @Override
        public void setDisabled(boolean disabled) {
        }

        @Override
        public void setModified(boolean modified) {
            isModified = modified;
        }

        @Override
        public void setFormData(FormData data) {
            formData = data;
        }

        @Override
        public void setDefaults(FormData defaults) {
            _defaults = defaults;
        }

        @Override
        public void setUiStyle(Store.Type storeType) {
            _uiStyle = storeType;
        }

        @Override
        public void setContextElement(IDProvider element) {
        }

        @Override
        public void setRuleset(String rulesetDefinition) throws IllegalArgumentException {
            _rulesetDefinition = rulesetDefinition;
        }

        public void setPreselectedLanguage(Language preselectedLanguage) {
            _preselectedLanguage = preselectedLanguage;
        }

        @Override
        public FormData perform(Form form, List<Language> languages) throws InvalidRulesetDefinition {
            // Without explicitly set form data, a fresh instance is created from the given form.
            final FormData data = formData != null ? formData : form.createFormData();

            GomEditorProvider formModel = data.getForm();
            // When defaults were supplied, a default-data instance is built on the form model,
            // filled from them for the requested languages plus the fallback language, and
            // installed as the model's defaults.
            if (_defaults != null) {
                DataImpl defaults = new DataBuilder(SubFormWrappingBroker.this).basedOn(formModel).forDefault(true).toData();
                DataUtil.copy(_defaults, defaults, formModel, includeFallback(languages));
                formModel.setDefaults(defaults);
            }

            // Rules are parsed before the sub form is built or published, so an invalid ruleset
            // aborts before the setter is touched.
            final Collection<Rule> rules = parseRules();

            // An explicitly set UI style overrides the store type given to the broker.
            final EmulatedSubForm subForm = new EmulatedSubForm(data, _containerType, rules, multiLanguage, _uiStyle == null ? _storeType : _uiStyle, isModified);

            // The sub form must be published before the ShowSubFormOperation runs, so that
            // operation can pick it up; it is reset to null once perform returns.
            _subFormSetter.invoke(subForm);
            // Resolved through this broker: its own agent does not intercept ShowSubFormOperation
            // and forwards it to the delegate's agent.
            final ShowSubFormOperation operation = requireSpecialist(OperationAgent.TYPE).getOperation(ShowSubFormOperation.TYPE);
            assert operation != null;

            operation.setPreselectedLanguage(_preselectedLanguage);
            operation.setTitle(title);
            operation.setModified(isModified);
            operation.setLanguages(languages);

            operation.perform(1);
            _subFormSetter.invoke(null);

            // Data is returned only if the form was both modified and confirmed; for example,
            // confirming without changes (and without an initial modified flag) yields null, as
            // does cancelling.
            return subForm.isModified() && subForm.isConfirmed()
                   ? subForm.getFormData()
                   : null;

        }

        /**
         * Any exception, whether from resolving the user and groups or from parsing, is rethrown
         * as InvalidRulesetDefinition carrying only the message.
         */
        private Collection<Rule> parseRules() throws InvalidRulesetDefinition {
            try {
                final UserAndGroups userAndGroups = UserAndGroups.from(SubFormWrappingBroker.this);
                return Rules.on(_rulesetDefinition, userAndGroups.user, userAndGroups.groups);
            } catch (Exception e) {
                throw new InvalidRulesetDefinition(e.getMessage());
            }
        }
    }

    /**
     * Ensures the fallback language is included: [DE, EN] becomes [FALLBACK, DE, EN]. If it is
     * already present, the same list is returned unchanged.
     */
    private List<Language> includeFallback(final List<Language> languages) {
        if (languages.contains(EditorValue.FALLBACK_LANGUAGE)) {
            return languages;
        } else {
            LinkedList<Language> allLanguages = new LinkedList<>();
            allLanguages.add(EditorValue.FALLBACK_LANGUAGE);
            allLanguages.addAll(languages);
            return allLanguages;
        }
    }

    /**
     * SubForm implementation whose state is read by perform after the sub-form operation has
     * finished.
     */
    private static class EmulatedSubForm implements SubForm {

        private final FormData _formData;

        /**
         * Set by the sub-form machinery and dropped again on tear-down.
         */
        private FormHandle _handle;

        /**
         * Starts from the modified flag passed to the dialog operation and is overwritten by each
         * onModification callback.
         */
        private boolean _modified;

        private boolean _confirmed;

        private final ContainerType _containerType;

        private final Collection<Rule> _rules;

        private final Store.Type _storeType;

        private final boolean _showLanguageSelector;

        EmulatedSubForm(FormData formData, ContainerType containerType, Collection<Rule> rules, boolean showLanguageSelector, Store.Type storeType, boolean isModified) {
            _formData = formData;
            _containerType = containerType;
            _rules = rules;
            _showLanguageSelector = showLanguageSelector;
            _storeType = storeType;
            _modified = isModified;
        }

        @Override
        public FormData getFormData() {
            return _formData;
        }

        @Override
        public ContainerType getContainerType() {
            return _containerType;
        }

        @Override
        public Collection<Rule> getRuleset() {
            return _rules;
        }

        @Override
        public Store.Type getStoreType() {
            return _storeType;
        }

        @Override
        public Viewport getViewport() {
            return null;
        }

        @Override
        public void setHandle(FormHandle handle) {
            // The language selector visibility is pushed to the handle as soon as it is attached.
            _handle = handle;
            _handle.setShowLanguageSelector(_showLanguageSelector);
        }

        @Override
        public FormHandle getFormHandle() {
            return _handle;
        }

        @Override
        public void onModification(boolean isModified) {
            _modified = isModified;
        }

        public boolean isModified() {
            return _modified;
        }

        @Override
        public void onTearDown(boolean isConfirmed) {
            _confirmed = isConfirmed;
            // Edits are written back into the form data only on confirmation and only while a
            // handle is attached; afterwards the handle is released, so getFormHandle returns
            // null.
            if (_confirmed && _handle != null) {
                _handle.store(_formData);
            }
            _handle = null;
        }

        @Override
        public void onValidation(ValueState state) {
        }

        public boolean isConfirmed() {
            return _confirmed;
        }
    }
}

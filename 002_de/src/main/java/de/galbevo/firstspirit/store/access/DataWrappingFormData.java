/*
 * Exposes a Data as FormData: each field lookup returns a fresh wrapper around the DataValue's
 * editor for one language, so reads and writes go straight to the Data. Writes through those
 * wrappers set the shared modified flag of the enclosing object. It also carries an optional
 * template and a settable id, and runs the Data's save hooks on save.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.IndexingEditorValue;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.editor.validation.FormValidatingType;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.SaveHook;
import de.galbevo.firstspirit.access.store.SaveHooks;
import de.galbevo.firstspirit.access.store.pagestore.gom.list.IdModifiable;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.client.access.editor.Difference;
import de.galbevo.firstspirit.forms.Contrastable;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.FormValidator;
import de.galbevo.firstspirit.forms.InappropriateValueException;
import de.galbevo.firstspirit.forms.IntegrityValidatable;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.forms.rules.Validation;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Uses a Data to deliver the form values. If the {@code Data} is changed, this instance is also changed and vice versa.
 * The save hooks of the data are called by the {@link #onSave()} method.
 *
 */
public class DataWrappingFormData implements IdProvidingFormData, IdModifiable, SaveHook {

    private final Data _data;
    private final Template _template;
    /**
     * Holds only what setId stores; it is not derived from the Data.
     */
    private Long _longId;
    /**
     * Set to true by every successful set or setToDefault of a field returned by get; never reset
     * here except through setModified.
     */
    private boolean _modified;

    public DataWrappingFormData(final Data data) {
        this(data, null);
    }

    public DataWrappingFormData(final Data data, final Template template) {
        _data = Objects.requireNonNull(data);
        _template = template;
    }

    @Override
    public GomEditorProvider getForm() {
        // Data without a form definition gets an empty GomModule, so callers always get a provider
        // to iterate.
        final GomEditorProvider gomProvider = _data.getGomProvider();
        if (gomProvider != null) {
            return gomProvider;
        }

        return new GomModule();
    }

    public Data getData() {
        return _data;
    }

    @SuppressWarnings("unchecked")
    @Override
    public FormField<?> get(final Language language, final String fieldName) throws NoSuchFormFieldException {
        // Fields that are absent, or that have no editor, are both reported as
        // NoSuchFormFieldException.
        final DataValue dataValue = _data.get(fieldName);

        if (dataValue == null) {
            throw new NoSuchFormFieldException(fieldName);
        }

        final EditorValue<?> editor = dataValue.getEditor();
        if (editor == null) {
            throw new NoSuchFormFieldException(fieldName);
        } 
        
        // A null language is mapped to the sole language, which lets language-independent callers
        // pass null.
        Language localLanguage = language;
        if (localLanguage == null) {
            localLanguage = EditorValue.SOLE_LANGUAGE;
        }

        return createFormField(fieldName, editor, localLanguage);
    }

    public <T> FormField<T> createFormField(final String fieldName, final EditorValue<T> editor, final Language language) {
        return new EditorValueWrappingFormField<>(fieldName, editor, language);
    }

    @Override
    public Template getTemplate() {
        return _template;
    }

    @Override
    public void setId(final Long id) {
        _longId = id;
    }

    @Override
    public Long getId() {
        return _longId;
    }

    @Override
    public void onSave() {
        SaveHooks.callSaveHooks(_data);
    }

    public boolean isModified() {
        return _modified;
    }

    public void setModified(boolean modified) {
        _modified = modified;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DataWrappingFormData)) return false;
        DataWrappingFormData that = (DataWrappingFormData) o;
        // Equality and hash code depend only on the wrapped Data, not on template, id or modified
        // flag.
        return de.galbevo.common.util.Objects.equal(_data, that._data);
    }

    @Override
    public int hashCode() {
        return _data != null ? _data.hashCode() : 0;
    }

    public boolean isRelease() {
        return _data != null && _data.isRelease();
    }

    /**
     * A field view bound to one editor and language; it holds no value itself, so every read
     * reflects the current content of the Data.
     */
    private class EditorValueWrappingFormField<T> implements FormField<T>, Contrastable,
            ConversionSupporting<T>, ValueValidationSupporting<T>, FormValidatingType,
            IntegrityValidatable<T>, IndexingFormField<T>, EmptyEvaluating<T> {

        private final String _name;
        private final EditorValue<T> _editor;
        private final Language _language;

        private EditorValueWrappingFormField(final String name, final EditorValue<T> editor, final Language language) {
            _name = name;
            _editor = editor;
            _language = language;
        }

        @Override
        public String getName() {
            return _name;
        }

        @Override
        public Class<T> getType() {
            return _editor.getValueType();
        }

        @Override
        public boolean isSet() {
            return _editor.isSet(_language);
        }

        @Override
        public boolean isEmpty() {
            return _editor.isEmpty(get());
        }

        @Override
        public boolean isDefault() {
            // Asks the editor as a whole, so the result does not depend on this field's language.
            return _editor.isDefault();
        }

        @Override
        public T get() {
            return _editor.get(_language);
        }

        @Override
        public void set(final Object value) throws InappropriateValueException, UnsupportedOperationException {
            try {
                // Passing isSet true means a null value is written as null rather than clearing
                // the language; both error types are turned into InappropriateValueException, and
                // the modified flag is set only when the write succeeds.
                DataUtil.setValueToEditor(_editor, _language, value, true);
                _modified = true;
            } catch (IllegalArgumentException e) {
                final InvalidValueException exception = new InvalidValueException(_editor);
                throw new InappropriateValueException(exception.getForm(), _language, value, exception);
            } catch (InvalidValueException e) {
                throw new InappropriateValueException(e.getForm(), _language, value, e);
            }
        }

        @Override
        public void setToDefault() throws UnsupportedOperationException {
            // Clears only this field's language in the editor, which also counts as a
            // modification.
            _editor.clear(_language);
            _modified = true;
        }

        @Override
        public void validate(final T value) throws InappropriateValueException {
            // Languages that ignore validation accept any value without asking the editor.
            if (!_language.ignoreValidation()) {
                try {
                    _editor.validate(_language, value);
                } catch (final InvalidValueException ive) {
                    throw new InappropriateValueException(ive.getForm(), _language, value, ive);
                }
            }
        }

        @Override
        public List<Difference> contrastWith(final Object o) {
            // Only editors that support contrasting can report differences; all others report
            // none.
            if (_editor instanceof de.galbevo.firstspirit.client.access.editor.Contrastable) {
                return ((de.galbevo.firstspirit.client.access.editor.Contrastable) _editor).contrastWith(_language, o);
            }
            return Collections.emptyList();
        }

        @Override
        public Set<Validation> validateIntegrity(final T value) {
            final ValueValidating<T> valueValidating = ValueValidations.fromField(_editor);
            final Set<Validation> validations = valueValidating.validateIntegrity(value, _language);
            // A null result from the validator becomes an empty set, so callers need no null
            // check.
            return NullSafe.nvl(validations, Collections.<Validation>emptySet());
        }

        @Override
        public void validateForm(final FormValidator formValidator, final Language language) {
            if (_editor instanceof FormValidatingType) {
                ((FormValidatingType) _editor).validateForm(formValidator, language);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void appendIndexData(final ValueIndexer indexer, final boolean forFulltextSearch) {
            if (_editor instanceof IndexingEditorValue) {
                ((IndexingEditorValue) _editor).appendIndexData(indexer, _language, forFulltextSearch);
            } else {
                // Editors without their own indexing add their searchable text under an empty key.
                indexer.append("", _editor.getSearchableString(_language));
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public ValueConverter<T> getValueConverter() {
            // Editors supplying a converter are used directly; otherwise values pass through
            // unchanged for the editor's value type.
            if (_editor instanceof ConversionSupporting) {
                return ((ConversionSupporting) _editor).getValueConverter();
            }
            return IdentityValueConverter.on(getType());
        }

        @Override
        public ValueValidating<T> getValueValidating() {
            return ValueValidations.fromField(_editor);
        }

        @Override
        public boolean isEmpty(final T value) {
            return _editor.isEmpty(value);
        }
    }
}

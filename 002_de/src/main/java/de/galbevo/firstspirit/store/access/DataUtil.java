/*
 * Copies form values between Data instances, FormData instances and the data or meta-data of store
 * elements, field by field under the control of a form definition, and converts FormData to and
 * from XML. Each inject and extract method reads the target Data, fills it through one of the copy
 * overloads and, for injections, writes it back through setData or setMeta. Every copy ends in
 * setValueToEditor, which either assimilates a value or clears the language, so an unset source
 * field always clears the target field. duplicate builds a detached per-language snapshot held in
 * the private SimpleFormData and SimpleFormField classes.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.ApiDelegatesFactory;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.InappropriateValueException;
import de.galbevo.firstspirit.forms.IntegrityValidatable;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.Validation;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataUtil {

    /**
     * Sets the values of a {@link Data}-instance to the {@link Data} of a {@link DataProvider}.
     * <p/>
     * Only those values which have the same name are copied.
     *
     * @param source the source data
     * @param target the provider of the target data
     */
    public static void injectData(final Data source, final DataProvider target) {
        // The target Data is filled in place and then handed back through setData, so the provider
        // receives the modified instance.
        final Data targetData = target.getData();
        // The field list comes from the source's form definition, so only fields declared there
        // are visited; target fields missing from it stay untouched.
        copy(source, targetData, source.getGomProvider(), target.getProject().getLanguages());
        target.setData(targetData);
    }

    /**
     * Sets the values of a {@link de.galbevo.firstspirit.forms.FormData}-instance to another {@link Data}-instance.
     *
     * <p/>
     * If the source is a {@link DataWrappingFormData} the target is updated with the source {@link Data}.
     *
     * @param source the source formdata
     * @param target the target data
     */
    public static void injectFormData(final FormData source, final DataProvider target) {
        // A wrapping form data already holds a complete Data, so that Data is set on the target
        // directly instead of being copied field by field.
        if(source instanceof DataWrappingFormData) {
            target.setData(((DataWrappingFormData) source).getData());
        } else {
            final Data targetData = target.getData();
            copy(source, targetData, source.getForm(), target.getProject().getLanguages());
            target.setData(targetData);
        }
    }

    /**
     * Sets the values of a {@link de.galbevo.firstspirit.forms.FormData}-instance to another {@link Data}-instance
     * represented by the {@link DataTargetProvider}.
     *
     * <p/>
     * If the source is a {@link DataWrappingFormData} the target is updated with the source {@link Data}.
     *
     * @param source the source formdata
     * @param target the target data
     */
    public static void injectFormData(final FormData source, final DataTargetProvider target) {
        if(source instanceof DataWrappingFormData) {
            target.setData(((DataWrappingFormData) source).getData());
        } else {
            final Data targetData = target.getData();
            copy(source, targetData, source.getForm(), target.getLanguages());
            target.setData(targetData);
        }
    }

    /**
     * Same flow as injectFormData, but for the meta data of the element; a null source resets the
     * meta data to null instead of copying.
     */
    public static void injectMetaFormData(final FormData source, final IDProvider target) {
        if(source instanceof DataWrappingFormData) {
            target.setMeta(((DataWrappingFormData) source).getData());
        } else if(source != null) {
            final Data meta = target.getMeta();
            copy(source, meta, source.getForm(), target.getProject().getLanguages());
            target.setMeta(meta);
        } else {
            // Only reached for a null source, which removes the meta data rather than leaving the
            // old values in place.
            target.setMeta(null);
        }
    }

    /**
     * Sets the values of a {@link de.galbevo.firstspirit.access.store.Data}-instance to a meta-data {@link Data}-instance.
     * Only equal attributes and text with the same name will be copied.
     * This method uses only the sole language.
     *
     * @param source the source data
     * @param target the target data
     */
    public static void injectMeta(final Data source, final IDProvider target) {
        final Data metaData = target.getMeta();
        copy(source, metaData, source.getGomProvider(), Arrays.asList(EditorValue.SOLE_LANGUAGE));
        target.setMeta(metaData);
    }

    /**
     * Reverse direction of injectData: the provider's own form definition drives the copy, and the
     * caller's Data is filled without being written back anywhere.
     */
    public static void extractData(final DataProvider source, final Data target) {
        final Data sourceData = source.getData();
        copy(sourceData, target, sourceData.getGomProvider(), source.getProject().getLanguages());
    }

    /**
     * Like extractData but reads the element's meta data; it uses all project languages, unlike
     * injectMeta, which writes only the sole language.
     */
    public static void extractMeta(final IDProvider source, final Data target) {
        final Data sourceMetaData = source.getMeta();
        copy(sourceMetaData, target, sourceMetaData.getGomProvider(), source.getProject().getLanguages());
    }

    /**
     * Field order and field set come from gomProvider, not from source or target; target fields
     * that cannot be looked up or do not exist are skipped, and source fields that are missing
     * clear the whole target value. For language-independent editors only languages.get(0) is
     * used, so the list must not be empty when such an editor is present.
     */
    public static void copy(final Data source, final Data target,
                             final GomEditorProvider gomProvider, final List<Language> languages) {
        // Copying a Data onto itself would clear and reassign the same editors, so identical
        // instances are treated as a no-op just like null ones.
        if (source == null || target == null || source == target) {
            return;
        }

        for (final GomFormElement gomEditor : gomProvider.forms()) {
            final String editorName = gomEditor.name();

            DataValue targetDataValue;

            try {
                targetDataValue = target.get(editorName);
            } catch (final IllegalArgumentException iae) { // editorName might contain invalid characters...
                Logging.logDebug(iae.getMessage(), LOGGER);
                // A lookup failure is treated exactly like a missing field, so the loop moves on
                // to the next editor.
                targetDataValue = null;
            }

            if (targetDataValue == null) {
                continue;
            }

            final EditorValue<?> targetEditorValue = targetDataValue.getEditor();

            final DataValue sourceDataValue = source.get(editorName);

            // This clears every language of the target editor, not just the languages passed in.
            if (sourceDataValue == null) { // no source value: clear the target
                targetEditorValue.clear();
                continue;
            }

            final EditorValue<?> sourceEditorValue = sourceDataValue.getEditor();

            // The form definition decides whether to iterate all languages; copy(FormData, ...)
            // instead asks the target editor itself.
            if (gomEditor.usesLanguages()) {
                for (final Language language : languages) {
                    copyEditorValue(sourceEditorValue, targetEditorValue, language);
                }
            } else {
                copyEditorValue(sourceEditorValue, targetEditorValue, languages.get(0));
            }
        }
    }

    /**
     * Failures for one language are only logged, so a single invalid value does not stop the
     * remaining languages or fields.
     */
    private static void copyEditorValue(final EditorValue<?> sourceEditorValue, final EditorValue<?> targetEditorValue, final Language language) {
        try {
            // Passing the source's isSet flag makes an unset source clear the target language
            // rather than writing its value.
            setValueToEditor(targetEditorValue, language, sourceEditorValue.get(language), sourceEditorValue.isSet(language));
        } catch (final InvalidValueException ive) {
            Logging.logDebug(ive.getMessage(), ive, LOGGER);
        }
    }

    /**
     * The first language, or null for an empty collection, is used for language-independent target
     * editors; a DataWrappingFormData source turns a null language into the sole language. Target
     * editors that are missing are skipped, and source fields that are missing leave the target
     * unchanged.
     */
    public static void copy(final FormData source, final Data target, final GomEditorProvider gomProvider,
                             final Collection<Language> languages) {
        if(source == null || target == null) {
            return;
        }
        final Iterator<Language> localIter = languages.iterator();
        final Language firstLanguage = localIter.hasNext() ? localIter.next() : null;
        for (final GomFormElement gomEditor : gomProvider.forms()) {
            final String editorName = gomEditor.name();
            final DataValue targetDataValue = target.get(editorName);
            if(targetDataValue == null) {
                continue;
            }
            final EditorValue<?> targetEditorValue = targetDataValue.getEditor();
            if(targetEditorValue.isLanguageDependent()) {
                for(final Language language : languages) {
                    copyEditorValue(source, targetEditorValue, editorName, language);
                }
            } else {
                copyEditorValue(source, targetEditorValue, editorName, firstLanguage);
            }
        }
    }

    /**
     * Copies the values of sourceData into the targetData.
     * @param sourceData the source values
     * @param targetData the target
     * @param languages  the languages to use in the copy-process.
     * @return <code>targetData</code> with the values of <code>sourceData</code>
     */
    public static FormData copy(final FormData sourceData, final FormData targetData,
            final Collection<Language> languages) {
        if (sourceData != null && targetData != null) {
            // Fields are taken from the target's form, so source-only fields are ignored, and
            // every field is copied once per language in the collection.
            for (final GomFormElement field : targetData.getForm().forms()) {
                for (final Language language : languages) {
                    try {
                        final String fieldName = field.name();
                        final FormField<?> source = sourceData.get(language, fieldName);
                        final FormField<?> target = targetData.get(language, fieldName);

                        // An unset source resets the target to its default instead of copying the
                        // source's possibly inherited value.
                        if(!source.isSet()) {
                            target.setToDefault();
                        } else {
                            target.set(source.get());
                        }
                    } catch (InappropriateValueException | NoSuchFormFieldException ex) {
                        // skip fields that cannot be copied
                    }
                }
            }
        }
        return targetData;
    }

    /**
     * Reads the source field for one language and writes it to the target editor; a missing source
     * field leaves the target value as it is.
     */
    private static void copyEditorValue(final FormData source, final EditorValue<?> targetEditorValue, final String editorName, final Language language) {
        try {
            final FormField<?> field = source.get(language, editorName);
            setValueToEditor(targetEditorValue, language, field.get(), field.isSet());
        } catch (final InvalidValueException ive) {
            Logging.logDebug(ive.getMessage(), ive, LOGGER);
        } catch (final NoSuchFormFieldException ignored) {
            // ignore: source has no such field
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> void setValueToEditor(final EditorValue<T> targetEditorValue, final Language language, final Object value, final boolean isSet) throws InvalidValueException {
        // isSet false clears only the given language; when isSet is true, null is written with set
        // because assimilate is not used for nulls.
        if (isSet) {
            try {
                if (value == null) { // Prevent NPE
                    targetEditorValue.set(language, null);
                } else {
                    // The cast is unchecked, so a value of the wrong type surfaces inside the
                    // editor, typically as the IllegalArgumentException handled below.
                    targetEditorValue.assimilate(language, (T) value);
                }
            } catch (final IllegalArgumentException ex) {
                // Rewraps argument errors as InvalidValueException bound to the editor's form
                // element, keeping the original as cause, so callers only handle that one checked
                // type.
                final InvalidValueException ivex = new InvalidValueException(targetEditorValue.getForm(), null);
                ivex.initCause(ex);
                throw ivex;
            }
        } else {
            targetEditorValue.clear(language);
        }
    }

    /**
     * Produces a SimpleFormData that holds a copy of each field per language and stays independent
     * of later changes to the source's field set; a null source yields null. For two fields and
     * languages DE and EN, four SimpleFormField entries are created.
     */
    public static FormData duplicate(final FormData source, final Collection<Language> languages) {
        if (source == null) {
            return null;
        }

        final GomEditorProvider gomProvider = source.getForm();

        final SimpleFormData target = new SimpleFormData(gomProvider);

        for (final GomFormElement formElement : gomProvider.forms()) {
            final String name = formElement.name();
            for (final Language language : languages) {
                copyValueTo(source.get(language, name), language, target);
            }
        }
        return target;
    }

    /**
     * Creating the target field registers it in the target under its name for that language before
     * the value is filled in.
     */
    private static <T> void copyValueTo(final FormField<T> sourceField, final Language language, final SimpleFormData target) {
        final SimpleFormField<T> targetField = target.create(language, sourceField);
        if(sourceField.isSet()) {
            // internalSet stores the value without conversion, because it already has the field's
            // type.
            targetField.internalSet(sourceField.get());
        } else {
            // Unset source fields are not left empty; the target takes the form element's default,
            // which setToDefault resolves per language.
            targetField.setToDefault();
        }
    }

    private DataUtil() {
        // no instantiation
    }

    /**
     * Passed to Logging.logDebug to tag the debug messages written by this class.
     */
    private final static Class<DataUtil> LOGGER = DataUtil.class;

    /**
     * Serializes the {@link FormData} into its xml representation.
     *
     * @param formData the form data to serialize
     * @param isDefault <code>true</code> in case of default (language independent) meta data, <code>false</code> for language dependent data
     * @param brokerDelegate the broker delegate to create internal gom structures
     * @return the xml string
     */
    public static String toXml(FormData formData, boolean isDefault, SpecialistsBroker brokerDelegate) {
        // unwrap potential delegate objects
        formData = ApiDelegatesFactory.extract(formData);
        final Data data;
        if(formData instanceof DataWrappingFormData) {
            data = ((DataWrappingFormData) formData).getData();
        } else {
            final LanguageAgent languageAgent = brokerDelegate.requireSpecialist(LanguageAgent.TYPE);
            // isDefault selects which project languages are used, so the XML holds only those
            // languages.
            final Collection<Language> languages = languageAgent.getProjectLanguages(isDefault).values();
            final GomEditorProvider editorProvider = formData.getForm();
            final DataBuilder dataBuilder = new DataBuilder(brokerDelegate);
            data = dataBuilder.basedOn(editorProvider).toData();
            copy(formData, data, editorProvider, languages);
        }
        // A null Data yields null instead of an XML string.
        return data == null ? null : data.toXml();

    }

    /**
     * Creates a new form data based on the given gom and data xml
     *
     * @param dataXml the xml data string
     * @param provider the gom for this form
     * @param isDefault create default or language dependent fields
     * @param isMeta whether the xml is full data or just meta data
     * @param brokerDelegate the brokerDelegate
     * @return a new created form data
     */
    public static FormData toFormData(final String dataXml, final GomEditorProvider provider, final boolean isDefault, final boolean isMeta, final SpecialistsBroker brokerDelegate) {
        // The XML is parsed against the given form definition, and the flags select default or
        // language-dependent fields and meta or full data; the result is wrapped, so edits to the
        // returned form data go straight into the parsed Data.
        final DataBuilder dataBuilder = new DataBuilder(brokerDelegate);
        final DataImpl data = dataBuilder.basedOn(provider)
                .from(dataXml)
                .forDefault(isDefault)
                .forMeta(isMeta)
                .toData();
        return new DataWrappingFormData(data);
    }

    /**
     * Interface for a provider which encapsulates different types of {@link Data}
     */
    public interface DataTargetProvider {
        Data getData();
        void setData(final Data data);
        List<Language> getLanguages();
    }

    /**
     * A form-data implementation holding copied field values per language.
     */
    private static class SimpleFormData implements FormData {

        /**
         * Fields per language, then per name; the per-language maps are created on first access.
         */
        private final Map<Language, Map<String, SimpleFormField<?>>> _fields;
        private final GomEditorProvider _form;

        /**
         * Starts without fields; they are added only through create.
         */
        private SimpleFormData(final GomEditorProvider form) {
            _form = form;
            _fields = new HashMap<>();
        }

        @Override
        public GomEditorProvider getForm() {
            return _form;
        }

        @SuppressWarnings("unchecked")
        @Override
        public FormField<?> get(final Language language, final String fieldName) throws NoSuchFormFieldException {
            final Map<String, SimpleFormField<?>> fields = getFields(language);
            final SimpleFormField<?> field = fields.get(fieldName);
            if (field == null) {
                throw new NoSuchFormFieldException(fieldName);
            }
            return field;
        }

        private Map<String, SimpleFormField<?>> getFields(final Language language) {
            if (!_fields.containsKey(language)) {
                _fields.put(language, new HashMap<String, SimpleFormField<?>>());
            }

            return _fields.get(language);
        }

        @SuppressWarnings("unchecked")
        public <T> SimpleFormField<T> create(final Language language, final FormField<T> sourceField) {
            final Map<String, SimpleFormField<?>> fields = getFields(language);
            final SimpleFormField<T> field = SimpleFormField.from(sourceField, language, _form);
            fields.put(field.getName(), field);
            return field;

        }
    }

    /**
     * Holds a detached value and set flag for one field and language, while type, name, validation
     * and conversion are delegated to the wrapped source field.
     */
    private static class SimpleFormField<T> implements FormField<T>, ConversionSupporting<T>, ValueValidationSupporting<T>, EmptyEvaluating<T>, IntegrityValidatable<T> {

        private final FormField<T> _sourceField;
        private final Language _language;
        private final GomFormElement _form;
        private T _value;
        private boolean _isSet;
        private ValueConverter<T> _valueConverter;
        private ValueValidating<T> _valueValidating;

        SimpleFormField(final FormField<T> sourceField, final Language language, final GomFormElement element) {
            _sourceField = sourceField;
            _language = language;
            _form = element;
        }

        /**
         * Unwraps chains of SimpleFormField down to the underlying field, so duplicating a
         * duplicate does not stack wrappers, and looks up the element by name in the given form
         * for default values.
         */
        static <T> SimpleFormField<T> from(FormField<T> sourceField, final Language language, final GomEditorProvider form) {
            while(sourceField instanceof SimpleFormField<?>) {
                sourceField = ((SimpleFormField<T>) sourceField).getSourceField();
            }
            final GomFormElement element = form.findEditor(sourceField.getName());
            return new SimpleFormField<>(sourceField, language, element);
        }

        public FormField<T> getSourceField() {
            return _sourceField;
        }

        @Override
        public String getName() {
            return _sourceField.getName();
        }

        @Override
        public Class<T> getType() {
            return _sourceField.getType();
        }

        @Override
        public boolean isSet() {
            return _isSet;
        }

        @Override
        public boolean isEmpty() {
            return isEmpty(_value);
        }

        @Override
        public boolean isDefault() {
            // A field counts as default exactly while it has not been set.
            return !_isSet;
        }

        @Override
        public T get() {
            return _value;
        }

        private void internalSet(final T value) {
            _isSet = true;
            _value = value;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void set(final Object value) throws InappropriateValueException, UnsupportedOperationException {
            // The raw value is converted for this field's language with the source field's
            // converter, and conversion failures are reported as InappropriateValueException.
            _isSet = true;
            final ValueConverter<T> valueConverter = getValueConverter();
            try {
                _value = valueConverter.convert(_language, value);
            } catch (IllegalArgumentException ignored) {
                throw new InappropriateValueException(_form, _language, value, new InvalidValueException(_form, null));
            }
        }

        @Override
        public void setToDefault() throws UnsupportedOperationException {
            // The default comes from the form element: its value for this language if set;
            // otherwise, for language-dependent defaults, the fallback language value; otherwise
            // null.
            _isSet = false;
            final EditorValue<?> defaultEditorValue = _form.getDefaultValue();
            if (defaultEditorValue == null) {
                _value = null;
            } else if (defaultEditorValue.isSet(_language)) {
                _value = getType().cast(defaultEditorValue.get(_language));
            } else if (defaultEditorValue.isLanguageDependent()) {
                _value = getType().cast(defaultEditorValue.get(EditorValue.FALLBACK_LANGUAGE));
            } else {
                _value = null;
            }
        }

        @Override
        public void validate(final T value) throws InappropriateValueException {
            _sourceField.validate(value);
        }

        @Override
        public Set<Validation> validateIntegrity(final T value) {
            // Uses the source field's own integrity check when it has one; otherwise a failed
            // validate becomes a single failing SAVE rule with the message under the key "*".
            if(_sourceField instanceof IntegrityValidatable) {
                return ((IntegrityValidatable<T>) _sourceField).validateIntegrity(value);
            }
            final Set<Validation> validations = new HashSet<>();
            try {
                validate(value);
            } catch (InappropriateValueException e) {
                final Map<String, String>  messages = new LinkedHashMap<>();
                messages.put("*", e.getMessage());
                validations.add(new Validation(false, Rule.Scope.SAVE, messages));
            }

            return validations;
        }

        @Override
        public ValueConverter<T> getValueConverter() {
            // Converter and validator are created on first use and then cached for this field.
            if(_valueConverter == null) {
                _valueConverter = ValueConverters.fromField(_sourceField);
            }
            return _valueConverter;
        }

        @Override
        public ValueValidating<T> getValueValidating() {
            if(_valueValidating == null) {
                _valueValidating = ValueValidations.fromField(_sourceField);
            }
            return _valueValidating;
        }

        @Override
        public boolean isEmpty(final T value) {
            // Without a source-specific rule, only null counts as empty.
            if(_sourceField instanceof EmptyEvaluating<?>) {
                return ((EmptyEvaluating<T>) _sourceField).isEmpty(value);
            }
            return value == null;
        }
    }
}

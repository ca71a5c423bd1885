/*
 * Wraps a link's data as form data and, when the link template names an external URL editor of
 * text or textarea kind, rebuilds that data so the URL field uses a wrapper whose findReferences
 * calls back into this object. The constructor runs the replacement once. copyData builds a new
 * DataImpl in which the URL field gets the wrapper and other fields keep their original editors,
 * copies the values for the URL editor's languages and swaps the delegate. findReferences reports
 * an external reference for a set URL plus a store element reference to the link template. onSave
 * runs the save hooks on whatever data is current.
 */
package de.galbevo.firstspirit.client.access.link;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.reference.AbstractReference;
import de.galbevo.firstspirit.access.editor.reference.ExternalReference;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.reference.StoreElementReference;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.SaveHook;
import de.galbevo.firstspirit.access.store.SaveHooks;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomText;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTextarea;
import de.galbevo.firstspirit.client.access.editor.ReferenceChangeSupport;
import de.galbevo.firstspirit.client.access.editor.TextAreaEditorValueImpl;
import de.galbevo.firstspirit.client.access.editor.TextEditorValueImpl;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.access.DataValueImpl;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.templatestore.ExtendedGomSourceProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A form data implementation for a link. It wraps the link's data like {@link DataWrappingFormData}, but
 * replaces the external url editor value by one that knows the link's language and template.
 */
public class LinkFormData implements FormData, SaveHook {
    /**
     * Not final because copyData swaps in a wrapper around rebuilt data; getData, getForm and get
     * all read the current delegate, so they see the rebuilt data once construction ends.
     */
    private DataWrappingFormData _delegate;
    private final LinkTemplate _template;

    /**
     * Create link form data instance.
     *
     * @param data     the data
     * @param template the template
     * @param language the links language
     */
    public LinkFormData(final Data data, final LinkTemplate template, final Language language) {
        _delegate = new DataWrappingFormData(data);
        _template = template;
        // Must come after _template is assigned, since the replacement returns early on a null
        // template and copyData reads the template's store and kind.
        replaceExternalUrlField(language);
    }

    /**
     * Returns the actual data instance.
     *
     * @return the data instance
     */
    public Data getData() {
        return _delegate.getData();
    }

    @Override
    public void onSave() {
        // Hands over the data current at save time, which after a replacement is the rebuilt
        // DataImpl and not the data given to the constructor.
        SaveHooks.callSaveHooks(getData());
    }

    private void replaceExternalUrlField(final Language language) {
        // LinkFactory's defect link passes its null template here, so its data is wrapped without
        // any replacement.
        if (_template == null) {
            return;
        }
        final String externalUrlFieldName = _template.getExternalUrlEditorName();
        if (externalUrlFieldName != null) {
            // replace external url with custom EditorValue implementation that knows about language and link template
            final GomFormElement formElement = _delegate.getForm().findEditor(externalUrlFieldName);
            // If the form has no editor with that name, the delegate is left untouched.
            if (formElement != null) {
                final EditorValue<String> newEditorValue;
                if (formElement instanceof GomTextarea) {
                    newEditorValue = new LinkTextAreaEditorValueWrapper(this, language);
                    copyData(externalUrlFieldName, formElement, newEditorValue);
                } else if (formElement instanceof GomText) {
                    newEditorValue = new LinkTextEditorValueWrapper(this, language);
                    copyData(externalUrlFieldName, formElement, newEditorValue);
                } else {
                    // Any other editor kind keeps its original editor value; only an error is
                    // logged, under LinkImpl's class.
                    Logging.logError("Unknown external url editor. Expected one of 'CMS_INPUT_TEXTAREA, CMS_INPUT_TEXT'.",
                            LinkImpl.class);
                }
            }
        }

    }

    private void copyData(final String externalUrlFieldName, final GomFormElement formElement, final EditorValue<String> newEditorValue) {
        final Data origData = _delegate.getData();
        final GomEditorProvider gomProvider;
        // A generic link template supplies the form itself for the data's release state; any other
        // template uses the form of the original data.
        if (LinkImpl.isGenericLinkTemplate(_template)) {
            gomProvider = ((ExtendedGomSourceProvider) _template).getGomProvider(origData.isRelease());
        } else {
            gomProvider = origData.getGomProvider();
        }
        final DataValue dataValue = origData.get(externalUrlFieldName);
        // With no stored value for the URL field, the delegate stays as it was and the new editor
        // value is never initialized.
        if (dataValue != null) {
            // initialize the replacement editor value with the original data value and form element
            newEditorValue.initialize(_template.getStore().getUserService(), dataValue, null, formElement);

            // The new data takes the chosen form provider, but the loop walks editor names from
            // the original data's provider, so those are the names that get editors wired.
            Data newData = new DataImpl(gomProvider, origData.isRelease());
            for (final String editorName : origData.getGomProvider().appendEditorNames(null)) {
                final DataValue newDataDataValue = newData.createDataValue(editorName);
                final DataValue origDataValue = origData.get(editorName);
                // An editor name with no original value still gets a data value created in the new
                // data, but no editor is assigned to it.
                if (origDataValue != null) {
                    // The URL field gets the wrapper, and every other field reuses the original
                    // editor object, so both data instances share those editors.
                    final EditorValue<?> editorValue = editorName.equals(externalUrlFieldName) ? newEditorValue : origDataValue.getEditor();
                    ((DataValueImpl) newDataDataValue).setEditor(editorValue);
                }
            }
            // Runs after the editors are wired, so copied URL values land in the wrapper. Only the
            // languages the original URL editor reports are copied: an editor mapping DE and EN
            // copies both.
            DataUtil.copy(origData, newData, gomProvider, getLanguages(dataValue.getEditor()));

            _delegate = new DataWrappingFormData(newData);
        }
    }

    /**
     * Collects the language map's values in its iteration order; a language mapped under two keys
     * appears twice.
     */
    private static List<Language> getLanguages(final EditorValue<?> editorValue) {
        final Map<String, Language> editorLanguages = editorValue.getEditorLanguages();
        final List<Language> result = new ArrayList<>(editorLanguages.size() + 1);
        for (final Map.Entry<String, Language> entry : editorLanguages.entrySet()) {
            result.add(entry.getValue());
        }
        return result;
    }


    @Override
    public GomEditorProvider getForm() {
        return _delegate.getForm();
    }

    @Override
    public FormField<?> get(final Language language, final String fieldName) throws NoSuchFormFieldException {
        return _delegate.get(language, fieldName);
    }

    /**
     * Get the link template.
     *
     * @return the template for this link
     */
    public LinkTemplate getTemplate() {
        return _template;
    }

    /**
     * Utility method for   Link.findReferences().
     *
     * @param language the language for which to find the links
     * @return a list of links or the empty list if there are none
     */
    public List<Reference> findReferences(final Language language) {
        // Needs a non-null template, because its methods are called below without a check.
        final List<Reference> result = new ArrayList<>();

        final LinkTemplate template = getTemplate();
        final Data data = getData();

        // first: look for external link
        final String fieldNameExternalUrl = template.getExternalUrlEditorName();
        if (fieldNameExternalUrl != null) {
            final DataValue value = data.get(fieldNameExternalUrl);
            if (value != null) {
                // The URL is read with a null language argument, and a null result adds no
                // external reference.
                final String url = Objects.toStringOrNull(value.getEditor().get(null));
                if (url != null) {
                    result.add(new ExternalReference(null, language, url,
                            template.getReferenceCategory()));
                }
            }
        }
        // At this point result holds at most the single external reference, so only that reference
        // gets the change support.
        if (!result.isEmpty()) {
            final ReferenceChangeSupport referenceChangeSupport = new ReferenceChangeSupport() {
                @Override
                public void changeReference(final Reference reference, final IDProvider idProvider) {
                    // On a change, the form field of the URL editor for this language is set to
                    // the data value currently stored; the reference and idProvider arguments are
                    // not read.
                    LinkFormData.this.get(language, fieldNameExternalUrl).set(data.get(fieldNameExternalUrl));
                }
            };
            for (final Reference reference : result) {
                ((AbstractReference) reference).addChangeSupport(referenceChangeSupport);
            }
        }

        // second: look for link to template
        String templateName = template.getName();
        // A non-null stored 'linktemplate' value overrides the template's own name: a stored value
        // of oldLink gives the string linktemplate:oldLink.
        final DataValue dataValue = data.get("linktemplate");
        if (dataValue != null) {
            final String oldName = Objects.toStringOrNull(dataValue.getEditor().get(null));
            if (oldName != null) {
                templateName = oldName;
            }
        }
        final String templateReferenceString = "linktemplate:" + templateName;
        // The cast requires the template to be a DefaultStoreElement; any other implementation
        // throws ClassCastException here.
        result.add(createStoreElementReference(null, templateReferenceString, (DefaultStoreElement) template, language, "linktemplate"));

        result.remove(null);

        return result;
    }

    /**
     * Builds a reference of category internalLink bound to the given element. A remote
     * configuration name is set only for a non-empty remote, and findReferences passes null, so
     * none is set there.
     */
    private static Reference createStoreElementReference(final String remote, final String referenceString, final DefaultStoreElement storeElement, final Language language, final String attributeName) {
        final StoreElementReference reference = new StoreElementReference(referenceString, language, "internalLink");
        reference.setStoreElement(storeElement);
        if (!StringUtil.isEmpty(remote)) {
            reference.setRemoteConfigurationName(remote);
        }
        return reference;
    }

    /**
     * Wrapper for TextEditorValue with linkfield editor.
     * Needed for `findReferences` implementation.
     */
    private static class LinkTextEditorValueWrapper extends TextEditorValueImpl {
        /**
         * Holds the owning form data and the language given at construction, so the URL field
         * answers reference queries for the whole link.
         */
        private final LinkFormData _linkFormData;
        private final Language _language;

        private LinkTextEditorValueWrapper(final LinkFormData linkFormData, final Language language) {
            _linkFormData = linkFormData;
            _language = language;
        }

        /**
         * Replaces the text editor's own reference search with the link-level one, which also
         * includes the template reference.
         */
        @Override
        public List<Reference> findReferences() {
            return _linkFormData.findReferences(_language);
        }
    }

    /**
     * Wrapper for TextAreaEditorValue with linkfield editor.
     * Needed for `findReferences` implementation.
     */
    private static class LinkTextAreaEditorValueWrapper extends TextAreaEditorValueImpl {
        /**
         * Same role as the text wrapper, for a URL editor of textarea kind.
         */
        private final LinkFormData _linkFormData;
        private final Language _language;

        private LinkTextAreaEditorValueWrapper(final LinkFormData linkFormData, final Language language) {
            _linkFormData = linkFormData;
            _language = language;
        }

        /**
         * Delegates in the same way as the text wrapper, so both editor kinds report identical
         * references.
         */
        @Override
        public List<Reference> findReferences() {
            return _linkFormData.findReferences(_language);
        }
    }
}

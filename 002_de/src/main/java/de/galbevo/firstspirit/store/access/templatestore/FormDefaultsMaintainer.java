/*
 * Keeps a store element's form default values in two cached forms, held as external attributes of
 * the owner: a Data object and its XML. Both are kept consistent with the form definition that a
 * FormProvider supplies. getDefinition resolves the XML from the XML cache, then the cached Data,
 * then the repository at the owner's revision, then a fallback generator, and finally an empty
 * TEMPLATECONTENT element. update turns that XML, or Data passed in, into Data rebuilt against the
 * current form whenever diverges reports a mismatch, caches it, and drops the XML cache.
 * Attributes written sticky are the ones save later writes to the repository, and zip export and
 * import move the same XML.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.function.Generator;
import de.galbevo.firstspirit.ApiDelegatesFactory;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AbstractAttributesMaintainer;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Keeps track of a store element's form default values and their persistent representation
 */
class FormDefaultsMaintainer extends AbstractAttributesMaintainer implements DefaultsMaintainer {

    static final String EXTERNAL_ATTRIBUTE_GUI_DEFAULTS = "guiDefaults";
    private static final String EXTERNAL_ATTRIBUTE_GUI_DEFAULTS_XML = "guiDefaultsXml";
    /**
     * Key of an attribute that every update removes, except when update returns early with the
     * unchanged cached defaults.
     */
    private static final String HAS_MULTI_PAGE_PARAMS_PROVIDER_EDITOR = "HMPPE";
    private static final String EXPORT_FILE_DEFAULTS_XML = "/defaults.xml";

    /**The database filetype containing the form defaults XML*/
    private final Type _defaultXmlType;

    /**A provider for the form from which the defaults are derived*/
    private final FormProvider _formProvider;

    /**
     * Non-final, package-visible copies of the keys and the export path; the methods below read
     * these fields, so reassigning one changes where values are cached or exported.
     */
    String externalAttributeGuiDefaultsXml = EXTERNAL_ATTRIBUTE_GUI_DEFAULTS_XML;
    String externalAttributeGuiDefaults = EXTERNAL_ATTRIBUTE_GUI_DEFAULTS;
    String exportFileDefaultsXml = EXPORT_FILE_DEFAULTS_XML;

    /**
     * Optional XML source, consulted by getDefinition only when neither the caches nor the
     * repository yield any XML.
     */
    private Generator<String> _fallbackProvider;

    FormDefaultsMaintainer(DefaultStoreElement owner, Type defaultXmlType, FormProvider formProvider) {
        super(owner);
        _defaultXmlType = defaultXmlType;
        _formProvider = formProvider;
    }

    public void setFallbackProvider(Generator<String> fallbackProvider) {
        _fallbackProvider = fallbackProvider;
    }

    /**
     * The persistent representation of this module's default values
     * (XML)
     */
    public String getDefinition() {
        // A cached XML string wins and is returned directly, without touching the Data, the
        // repository or the fallback.
        String xml = (String) getExternalAttribute(externalAttributeGuiDefaultsXml, false);
        if (xml == null) {
            Data defaults = (Data) getExternalAttribute(externalAttributeGuiDefaults, false);
            if (defaults == null) {
                RepositoryManager repositoryManager = getRepositoryManager();
                // Without a revision the repository is skipped and xml stays null, so control
                // falls through to the fallback.
                Revision revision = getOwner().getRevision();

                if (revision != null) {
                    try {
                        // Reads the nearest stored content for the owner's id and the defaults
                        // file type at this revision; an IOException is rethrown unchecked as
                        // DataAccessException.
                        xml = repositoryManager.getNearestContentString(getProjectId(), revision.getId(),
                            _defaultXmlType, (getOwner().getLongID()));
                    } catch (IOException e) {
                        throw new DataAccessException(e);
                    }
                }
            } else {
                xml = defaults.toXml();
            }

            if (xml == null && _fallbackProvider != null) {
                xml = _fallbackProvider.invoke();
            }

            if (xml == null) {
                // Last resort, so callers never receive null from this method.
                xml = "<TEMPLATECONTENT></TEMPLATECONTENT>";
            }

            // Cached non-sticky, so resolving the XML does not by itself mark anything for save.
            putExternalAttribute(externalAttributeGuiDefaultsXml, xml, false);
        }

        return xml;
    }

    /**
     * The representation of this module's current default values
     * (Data)
     */
    public Data get() {
        // Non-sticky update with no data or XML: reuses the cached Data if it still matches the
        // form and the release state, otherwise builds new Data.
        return update(_formProvider.getForm(), null, null, false, isRelease());
    }

    /**
     * Sets the module's current default values
     *
     * @param data Default values
     */
    public void set(Data data) {
        // Sticky, so save will persist the result; the release flag comes from the data, or is
        // false for null, in which case update falls back to the cached or stored defaults.
        update(_formProvider.getForm(), data, null, true,
            (data != null ? data.isRelease() : false));
    }

    /**
     * The representation of this module's current default's values
     * as API form data.
     */
    public FormData getFormData() {
        Data defaults = get();
        return ApiDelegatesFactory.createFormData(new DataWrappingFormData(defaults));
    }

    /**
     * Sets the module's current default values
     *
     * @param formData Default values
     */
    public void setFormData(FormData formData) {
        // After unwrapping, Data-backed form data is set as is; other form data has its values
        // copied, per project language, into the Data returned by get() before that Data is set.
        formData = ApiDelegatesFactory.extract(formData);
        if (formData instanceof DataWrappingFormData) {
            set(((DataWrappingFormData) formData).getData());
        } else {
            // Create a tmp Data object, fill in into the provider-defaults and
            // set it (this instance of FormData may have been created from form-xml)
            final Data data = get();
            DataUtil.copy(formData, data, _formProvider.getForm(), getOwner().getProject().getLanguages());
            set(data);
        }
    }

    /**
     * Ensures that this module's default values are preserved
     * if the form-definition was changed.
     */
    public void touch() {
        // A sticky run of update with the current form keeps the existing defaults, rebuilds them
        // if they diverge, and marks them for save.
        onFormChange(_formProvider.getForm(), true, isRelease());
    }

    @Override
    public void onFormChange(GomEditorProvider provider, boolean sticky, boolean isRelease) {
        update(provider, null, null, sticky, isRelease);
    }

    @Override
    public boolean isRelease() {
        Data data = (Data) getExternalAttribute(externalAttributeGuiDefaults, false);
        // With no cached Data, only the owner's store decides the result.
        return ((data != null && data.isRelease()) || getOwner().getStore().isRelease());
    }

    /**
     * Passed xml is used as is. With no xml and no data: an empty cache reads getDefinition;
     * sticky reuses the cache; a release-flag mismatch or a divergence rebuilds from the cache's
     * XML; otherwise the cache is installed on the provider and returned. Given data that is not
     * the cached instance is rebuilt from its XML, while the cached instance itself is rebuilt
     * only if it diverges.
     */
    protected Data update(GomEditorProvider provider, Data data, String xml, boolean sticky, boolean isRelease) {
        if (xml == null) {
            Data defaults = (Data) getExternalAttribute(externalAttributeGuiDefaults, false);

            if (data == null) {
                if (defaults == null) {
                    xml = getDefinition();
                } else {
                    if (sticky) {
                        data = defaults;
                    } else if ((defaults.isRelease() ^ isRelease) || diverges(defaults, provider)) {
                        // release state differs or form has changed: rebuild from XML
                        xml = defaults.toXml();

                    } else {
                        // use the current defaults
                        provider.setDefaults(defaults);
                        // Early exit leaves the HAS_MULTI_PAGE_PARAMS_PROVIDER_EDITOR attribute
                        // and the XML cache as they are.
                        return defaults;
                    }
                }
            } else if (data != defaults) {
                xml = data.toXml();
            }
        }

        removeExternalAttribute(HAS_MULTI_PAGE_PARAMS_PROVIDER_EDITOR);

        if (xml != null) {
            // Builds fresh default Data from the XML against the given form, owned by the element,
            // not meta, marked as defaults, and for the requested release state.
            data = new DataBuilder(getOwner().getSpecialistsBroker())
                .ownedBy(getOwner())
                .basedOn(provider)
                .from(xml)
                .forRelease(isRelease)
                .forMeta(false)
                .forDefault(true)
                .toData();
        } else if (diverges(data, provider)) {
            // Data kept so far (the reused sticky cache or the cached instance passed back in) is
            // re-serialized and rebuilt when its values no longer match the form.
            data = new DataBuilder(getOwner().getSpecialistsBroker())
                .ownedBy(getOwner())
                .basedOn(provider)
                .from(data.toXml())
                .forRelease(isRelease)
                .forMeta(false)
                .forDefault(true)
                .toData();
        }

        provider.setDefaults(data);
        // Stores the Data with the caller's stickiness and drops the XML cache, so that
        // getDefinition later re-serializes from this Data.
        putExternalAttribute(externalAttributeGuiDefaults, data, sticky);
        removeExternalAttribute(externalAttributeGuiDefaultsXml);

        return data;
    }

    /**
     * True when a form element has no value of the same name, a value has no editor or editor
     * form, an editor form's class differs from the element's, or a value is left over that no
     * element names. Example: values a and b against form element a alone, with matching classes,
     * leave b in the map, so the result is true. Values sharing a name keep only the last one in
     * the map.
     */
    private boolean diverges(Data data, GomEditorProvider provider) {
        Map<String, DataValue> values = new HashMap<String, DataValue>();
        for (DataValue dataValue : data) {
            values.put(dataValue.getName(), dataValue);
        }
        Iterator<GomFormElement> elementIterator = provider.forms().iterator();
        while (elementIterator.hasNext()) {
            GomFormElement formElement = elementIterator.next();
            DataValue dataValue = values.remove(formElement.name());
            if (dataValue == null) {
                return true;
            }
            EditorValue<?> editor = dataValue.getEditor();
            if (editor == null) {
                return true;
            }
            Class<? extends GomFormElement> formClass;
            GomFormElement form = editor.getForm();
            if (form == null) {
                return true;
            }

            formClass =  (Class<? extends GomFormElement>) form.getClass();
            if (formClass != formElement.getClass()) {
                return true;
            }
        }
        Logging.logTrace("Data being set diverges from GOM definition.",FormDefaultsMaintainer.class);
        return !values.isEmpty();
    }

    public void stripNonSerializableAttributes(Map<?, ?> attributeMap) {
        // Only the Data entry is removed; the XML entry stays in the map.
        attributeMap.remove(externalAttributeGuiDefaults);
    }

    @SuppressWarnings("RefusedBequest")
    public void save(Revision revision) throws IOException {
        // Writes only when one of the two attributes is sticky; otherwise nothing is stored.
        if (isExternalAttributeSticky(externalAttributeGuiDefaults) || isExternalAttributeSticky(externalAttributeGuiDefaultsXml)) {
            try {
                getOwner().setRevision(revision);
                // Data is preferred over the XML attribute when both exist.
                Data defaults = (Data) getExternalAttribute(externalAttributeGuiDefaults, true);
                String defaultsXml;
                if (defaults == null) {
                    defaultsXml = (String) getExternalAttribute(externalAttributeGuiDefaultsXml, true);
                } else {
                    defaultsXml = defaults.toXml();
                }
                de.galbevo.storage.File file = getRepositoryManager().getCreateFile(getProjectId(), revision.getId(), _defaultXmlType, getOwner().getLongID());
                getRepositoryManager().setContent(getProjectId(), file, defaultsXml);
            } catch (IOException e) {
                // IOExceptions pass through unchanged; any other failure becomes an
                // AccessIOException carrying the original message.
                throw e;
            } catch (Exception e) {
                throw new AccessIOException("Unable to save form defaults: " + e.getMessage(), e);
            }
        }
    }

    @SuppressWarnings("RefusedBequest")
    public void exportTo(ZipOutputStream zipOut, String directory) throws IOException {
        // Exports the current Data, obtained through get(), as UTF-8 XML under the directory plus
        // exportFileDefaultsXml.
        final Data defaults = get();
        ZipEntry childEntry = new ZipEntry(directory + exportFileDefaultsXml);
        zipOut.putNextEntry(childEntry);
        zipOut.write(defaults.toXml().getBytes("UTF-8"));
        zipOut.closeEntry();
        zipOut.flush();
    }

    public void exportToExternalAttributes() {
        // Copies the resolved XML into a sticky attribute and discards the Data, so that the next
        // save writes this XML.
        importFrom(getDefinition());
    }

    @SuppressWarnings("RefusedBequest")
    public void importFrom(ZipFile zipFile, String directory) throws IOException {
        ZipEntry childEntry = zipFile.getEntry(directory + "/defaults.xml");
        // A missing entry leaves the defaults untouched.
        if (childEntry != null) {
            InputStream in = zipFile.getInputStream(childEntry);
            String xml = StringUtil.readString(in, "UTF-8");
            importFrom(xml);
        }
    }

    public void importFrom(String defaultsXml) {
        // Once the Data is removed, the next get() finds no cached Data, reads this XML through
        // getDefinition, and builds from it.
        putExternalAttribute(externalAttributeGuiDefaultsXml, defaultsXml, true);
        removeExternalAttribute(externalAttributeGuiDefaults);
    }
}

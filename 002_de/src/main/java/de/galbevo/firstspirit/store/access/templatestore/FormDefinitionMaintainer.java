package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.StringUtil;
import de.galbevo.common.function.Generator;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.store.templatestore.gom.DefaultValidationContext;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomParser;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTransformer;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AbstractAttributesMaintainer;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Provides lazy unmarshalling of the XML representation of the module's form-definition as well as
 * export/import capabilities
 */
class FormDefinitionMaintainer extends AbstractAttributesMaintainer implements FormProvider {

    private static final String EXTERNAL_ATTRIBUTE_GUI_PROVIDER = "guiProvider";
    private static final String EXTERNAL_ATTRIBUTE_GUI_XML = "guiXml";
    private static final String EXPORT_FILE_GUI_XML = "/gui.xml";

    /**The database filetype containing the GOM-XML*/
    private final Type _gomXmlType;

    /**An object holding the gom-defaults, which is needed to propagate changes to the gom*/
    private DefaultsMaintainer _defaultsMaintainer;

    private Generator<String> _fallbackProvider;

    private GomParser _parser;

    String externalAttributeGuiXml = EXTERNAL_ATTRIBUTE_GUI_XML;
    String externalAttributeGuiProvider = EXTERNAL_ATTRIBUTE_GUI_PROVIDER;
    String exportFileGuiXml = EXPORT_FILE_GUI_XML;

    private UnaryProcedure<GomEditorProvider> _formModifier;

    /**
     * Creates a FormDefinitionMaintainer
     *
     * @param owner The object, whose Form-Definition is being maintained
     * @param gomXmlType The type of the database object containing the GOM
     */
    FormDefinitionMaintainer(DefaultStoreElement owner, Type gomXmlType) {
        super(owner);
        _gomXmlType = gomXmlType;
    }

    public void setFallbackProvider(Generator<String> fallbackProvider) {
        _fallbackProvider = fallbackProvider;
    }

    public void setFormModifier(UnaryProcedure<GomEditorProvider> formModifier) {
        _formModifier = formModifier;
    }

    public void setDefaultsMaintainer(DefaultsMaintainer defaultsMaintainer) {
        _defaultsMaintainer = defaultsMaintainer;
    }

    private boolean projectIsOlderThanRelease4() {
        return Integer.parseInt(getOwner().getProject().getMajorVersion()) < 4;
    }

    /**
     * A parser to unmarshall the database's XML to a GomEditorProvider
     */
    private GomParser getParser() {
        if (_parser == null) {
            _parser = GomParser.on(getOwner().getSpecialistsBroker());
        }
        return _parser;
    }

    /**
     * Returns the form definition as XML - either from the external attributes, from the current
     * form provider or from the database
     */
    public String getDefinition() {
        // The XML cache is checked first, then a GOM transform of the cached provider, then the
        // repository, then the fallback. Empty or malformed input becomes an empty CMS_MODULE,
        // cached non-sticky.
        String guiXml = (String) getExternalAttribute(externalAttributeGuiXml, false);
        if (guiXml == null) {
            GomEditorProvider guiProvider = (GomEditorProvider) getExternalAttribute(externalAttributeGuiProvider, false);
            if (guiProvider == null) {
                RepositoryManager repositoryManager = getRepositoryManager();
                Revision revision = getOwner().getRevision();

                if (revision != null) {
                    try {
                        guiXml = repositoryManager.getNearestContentString(getProjectId(), revision.getId(), _gomXmlType, (getOwner().getLongID()));
                    } catch (IOException e) {
                        throw new DataAccessException(e);
                    }
                }
            } else {
                guiXml = new GomTransformer(getOwner().getSpecialistsBroker(), true).transformGomElement(guiProvider);
            }

            if (guiXml == null && _fallbackProvider != null) {
                guiXml = _fallbackProvider.invoke();
            }

            // Accepted only if the whole trimmed text is wrapped in CMS_MODULE or CMS_INPUTLIST,
            // with tag case ignored. Anything else, including null, is replaced.
            if (emptyOrIllegalDefinition(guiXml)) {
                guiXml = "<CMS_MODULE>\n</CMS_MODULE>";
            }

            putExternalAttribute(externalAttributeGuiXml, guiXml, false);
        }

        return guiXml;
    }

    private boolean emptyOrIllegalDefinition(String guiXml) {
        if (guiXml != null) {
            guiXml = guiXml.trim();
            if (isOuterTag("CMS_MODULE", guiXml)) {
                return false;
            }
            return (!isOuterTag("CMS_INPUTLIST", guiXml));
        }
        return true;
    }

    private static boolean isOuterTag(String tagname, String xml) {
        final String startTag = '<' + tagname + '>';
        final String endTag = "</" + tagname + '>';
        // Text no longer than the bare start and end tags counts as not wrapped. Example:
        // "<CMS_MODULE></CMS_MODULE>" is 25 characters and is rejected, so an empty module tag
        // pair falls back to the default.
        if (xml.length() <= (startTag + endTag).length()) {
            return false;
        }
        final String start = xml.substring(0, startTag.length());
        if (startTag.equalsIgnoreCase(start)) {
            final String end = xml.substring(xml.length() - endTag.length(), xml.length());
            return endTag.equalsIgnoreCase(end);
        }
        return false;
    }

    /**
     * Sets the form definition as XML. The XML is parsed and the resulting form provider is stored
     * in the external attributes.
     */
    public void setDefinition(String xml, boolean validateAndUpdateDefaults) {
        update(null, xml, true, validateAndUpdateDefaults, validateAndUpdateDefaults, isRelease());
    }

    /**
     * Returns the form definition as GomEditorProvider, parsing it if necessary.
     *
     * @return The GomEditorProvider representing this module's form definition
     */
    @Override
    public GomEditorProvider getForm() throws ParsingError, GomValidationError {
        return get(false, false, isRelease());
    }

    /**
     * Returns the form definition as GomEditorProvider, parsing it if necessary.
     *
     * @param validate True, if the form definition should be validated
     * @param updateDefaults True, if the form's defaults need to be refreshed
     *
     * @return The GomEditorProvider representing this module's form definition
     */
    public GomEditorProvider get(boolean validate, boolean updateDefaults, boolean isRelease) throws ParsingError, GomValidationError {
        return getForm(false, validate, updateDefaults, isRelease);
    }

    /**
     * Sets the form definition as GomEditorProvider
     *
     * @param provider The new form definition
     * @param validateAndUpdateDefaults True, if the form's defaults should be updated
     */
    public void set(GomEditorProvider provider, boolean validateAndUpdateDefaults) {
        update(provider, null, true, validateAndUpdateDefaults, validateAndUpdateDefaults, isRelease());
    }

    /**
     * Ensures that the module's defaults are synchronized with the form definition by forcing
     * an update and storing this state as the new external attributes
     *
     * @param validateAndUpdateDefaults True, if the form definition should be validated and the
     * form's defaults updated
     */
    public void touch(final boolean validateAndUpdateDefaults) {
        getForm(true, validateAndUpdateDefaults, validateAndUpdateDefaults, isRelease());
    }

    private boolean isRelease() {
        return ((_defaultsMaintainer != null && _defaultsMaintainer.isRelease()) || getOwner().getStore().isRelease());
    }

    private GomEditorProvider getForm(boolean sticky, boolean validate, boolean updateDefaults, boolean isRelease) {
        GomEditorProvider guiProvider = (GomEditorProvider) getExternalAttribute(externalAttributeGuiProvider, false);
        if (guiProvider == null) {
            return update(null, getDefinition(), sticky, validate, updateDefaults, isRelease);
        } else if (sticky || isRelease ^ isRelease()) {
            // forced update (touch), or does not have the same 'isRelease' flag!
            return update(guiProvider, null, sticky, validate, updateDefaults, isRelease);
        }
        return guiProvider;
    }

    /**
     * Returns <code>true</code> if the guiProvider external attribute was written but has not
     * yet been saved
     */
    public boolean isUnsaved() {
        return isExternalAttributeSticky(externalAttributeGuiProvider);
    }

    private GomEditorProvider update(GomEditorProvider provider, String xml, boolean sticky, boolean validate, boolean updateDefaults, boolean isRelease) throws ParsingError, GomValidationError {
        // Any cached XML is dropped first so it cannot go stale; the provider becomes the source
        // of truth.
        removeExternalAttribute(externalAttributeGuiXml);
        if (provider == null) {
            if (xml == null) {
                throw new IllegalArgumentException("Must provide either provider or XML!");
            }
            // Only for these projects is the raw XML kept as sticky, so save stores it verbatim
            // instead of transforming the provider again.
            if (projectIsOlderThanRelease4()) {
                // older projects keep the XML definition as well
                putExternalAttribute(externalAttributeGuiXml, xml, true);
            }
            try {
                GomModule module = getParser().parseModule(xml);
                module.setUid(getOwner().getUid());
                if (validate) {
                    module.validate(DefaultValidationContext.create(module, getOwner().getSpecialistsBroker()).with(getOwner()));
                }
                provider = module;
            } catch (final GomValidationError gomValidationError) {
                final Map<String, Object> context = gomValidationError.getContext();
                // Tags the error with the owner unless an element is already set, so callers can
                // tell which element failed.
                if (context.get ("element") == null) {
                    context.put("element", getOwner());
                }
                throw gomValidationError;
            }
        }

        // The modifier runs before caching, so the cached and saved provider always includes its
        // changes.
        if (_formModifier != null) {
            _formModifier.invoke(provider);
        }

        putExternalAttribute(externalAttributeGuiProvider, provider, sticky);

        // The defaults see a form change only when asked, and only after the provider is cached,
        // so a getForm call made during that update returns the new form.
        if (updateDefaults && _defaultsMaintainer != null) {
            _defaultsMaintainer.onFormChange(provider, sticky, isRelease);
        }

        return provider;
    }

    public void stripNonSerializableAttributes(Map<?, ?> attributeMap) {
        attributeMap.remove(externalAttributeGuiProvider);
    }

    @SuppressWarnings("RefusedBequest")
    public void save(Revision revision) throws IOException {
        if (isExternalAttributeSticky(externalAttributeGuiProvider) || isExternalAttributeSticky(externalAttributeGuiXml)) {
            try {
                getOwner().setRevision(revision);
                GomEditorProvider form = (GomEditorProvider) getExternalAttribute(externalAttributeGuiProvider, true);
                String xml = (String) getExternalAttribute(externalAttributeGuiXml, true);
                // The verbatim XML is preferred over a transform of the provider.
                if (xml == null && form != null) {
                    xml = new GomTransformer(getOwner().getSpecialistsBroker(), true).transformGomElement(form);
                }
                de.galbevo.storage.File file = getRepositoryManager().getCreateFile(getProjectId(), revision.getId(), _gomXmlType, getOwner().getLongID());
                getRepositoryManager().setContent(getProjectId(), file, xml);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new AccessIOException("Unable to save form definition: " + e.getMessage(), e);
            }
        }
    }

    @SuppressWarnings("RefusedBequest")
    public void exportTo(ZipOutputStream zipOut, String directory) throws IOException {
        final String gomSource = getDefinition();
        if (gomSource != null) {
            ZipEntry childEntry = new ZipEntry(directory + exportFileGuiXml);
            zipOut.putNextEntry(childEntry);
            zipOut.write(gomSource.getBytes("UTF-8"));
            zipOut.closeEntry();
            zipOut.flush();
        }
    }

    public void exportToExternalAttributes() {
        final String gomSource = getDefinition();
        if (gomSource != null) {
            putExternalAttribute(externalAttributeGuiXml, gomSource, true);
        }
    }

    @SuppressWarnings("RefusedBequest")
    public void importFrom(ZipFile zipFile, String directory) throws IOException {
        // Importing never validates and never updates the defaults.
        ZipEntry childEntry = zipFile.getEntry(directory + exportFileGuiXml);
        if (childEntry != null) {
            InputStream in = zipFile.getInputStream(childEntry);
            String xml = StringUtil.readString(in, "UTF-8");
            setDefinition(xml, false);
        }
    }
}

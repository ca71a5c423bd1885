package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.common.event.ValueChangeEvent;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.editor.value.BinaryMedium;
import de.galbevo.firstspirit.access.editor.value.DomElement;
import de.galbevo.firstspirit.access.editor.value.ElementReference;
import de.galbevo.firstspirit.access.editor.value.FsListDataModel;
import de.galbevo.firstspirit.access.editor.value.TargetReference;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.ElementNotFoundRuntimeException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.ContentDataFactory;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormData;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormDataAccessor;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.templatestore.GomSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFile;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterEntry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLabelExpressions;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLayout;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomMediaModeInfos;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomPicture;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomProjectProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomReference;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomUtil;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.AbstractConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.CommonConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomActionEntries;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomDataSource;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.LabelGenerator;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.TemplateDataFactory;
import de.galbevo.firstspirit.agency.GomAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ProjectRestriction;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.client.access.editor.FormDataImpl;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.Message;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Util methods for accessing the fsList functionality.
 *
 */
public final class FsListUtil {
    /**
     * Cached lazily on the first call to getNoAccessLabel and never reset, so the text comes from
     * whichever LocalizationAgent was passed first; later agents are ignored.
     */
    private static String NO_ACCESS_LABEL = null;

    /**
     * maximum length for strings that build shown labels.
     */
    public static final int MAX_TEXT_LEN = 250;

    /**
     * String used as empty value.
     */
    public static final String EMPTY_VALUE = "...";

    /**
     * prevent instantiation of FsListUtil.
     */
    private FsListUtil() {
    }

    /**
     * Truncates to maxLength characters and appends EMPTY_VALUE, so the result can be up to
     * maxLength + 3 long. For example, with maxLength 250 a 260 character label becomes 250
     * characters plus "...", which is 253. maxLength must not be negative, otherwise substring
     * throws.
     */
    public static String getShortedDisplayString(GomFsList form, FormData formData,
                                                 Language language, int maxLength) {
        String s = getDisplayString(form, formData, language);
        if (s.length() > maxLength) {
            // The capacity covers the kept prefix plus the three characters of EMPTY_VALUE.
            StringBuilder result = new StringBuilder(maxLength + 3);
            result.append(s.substring(0, maxLength));
            result.append(EMPTY_VALUE);
            return result.toString();
        }

        return s;
    }

    /**
     * Returns "" for null formData. Otherwise the data factory's item text is used, and toText is
     * the fallback.
     */
    public static String getDisplayString(GomFsList form, FormData formData, Language language) {
        if (formData == null) {
            return "";
        }

        final GomLabelExpressions list = form.getDataSource().getLabels();

        // With no label expressions configured, the field-by-field text is built. The labels
        // object counts as having no label definition in toText, so the form fields are listed.
        if (list.isEmpty()) {
            return toText(form.getDataSource().getLabels(), formData, language);
        }

        final String item = form.getDataSource().getDataFactory()
                .getItem(language, formData, LabelGenerator.from(formData, language, form));

        // A label generator result that is empty or a single blank counts as no label, and the
        // field-based text is used instead.
        if (StringUtil.isEmpty(item) || " ".equals(item)) {
            return toText(form, formData, language);
        }
        return item;
    }

    /**
     * This method will get the name of the element that can be shown in GUI.
     * Attempts to return the {@link IDProvider#getDisplayName(de.galbevo.firstspirit.access.Language) displayname} of the element,
     * if this is <code>null</code> or hasn't set for the specified language, the uid or {@link IDProvider#getName() name} is returned.
     * If access to this element isn't allowed, the message 'no access' is returned, marked e.g. as <tt>**No access**</tt>.
     *
     * @param agent   the specialist for localization
     * @param guiLang to get the display name in.
     * @param element to get the name from.
     * @return the name of the element to be shown in GUI
     * @see de.galbevo.firstspirit.agency.LocalizationAgent#getMessage(de.galbevo.firstspirit.access.Language, String)
     */
    public static String getDisplayName(LocalizationAgent agent, Language guiLang, IDProvider element) {
        // Elements the user may not see never reveal their display name, uid or name; only the
        // shared no-access label is returned.
        if (element.getPermission().canSee()) {
            String label = null;
            if (guiLang != null) {
                label = element.getDisplayName(guiLang);
            }
            // A whitespace-only display name counts as missing. The fallback prefers the uid and
            // uses the name only for elements without one.
            if (label == null || label.trim().length() == 0) {
                label = element.hasUid() ? element.getUid() : element.getName();
            }
            return label;
        } else {
            return getNoAccessLabel(agent);
        }
    }

    /**
     * Returns the 'no access' label from messages.properties with additional * at beginning and end.
     *
     * @param agent the specialist for localization
     * @return the 'no access' label
     */
    public static String getNoAccessLabel(LocalizationAgent agent) {
        // Checks for null without synchronization, so concurrent first calls may each build the
        // label. They all store an equal string.
        if (NO_ACCESS_LABEL == null) {
            NO_ACCESS_LABEL = "**" + agent.getMessage("fs-resource.global_NoAccess") + "**";
        }
        return NO_ACCESS_LABEL;
    }

    /**
     * String representation of the given field with it's label.
     *
     * @param gomEditorProvider the provider for editors or null if not supported
     * @param field the form field
     * @param language the language
     *
     * @return the display value of the field
     */
    public static String toText(GomEditorProvider gomEditorProvider, FormField<?> field, Language language) {
        // An empty field or a null provider yields "". The bracketed label and trailing blank are
        // only added when both are present.
        StringBuilder buffer = new StringBuilder();
        if (!field.isEmpty() && gomEditorProvider != null) {
            Object fieldValue = field.get();
            // The "[label] " prefix is written only for a non-null value. Value types other than
            // the ones handled below contribute just that prefix.
            if (fieldValue != null) {
                final String label = GomUtil.getLabel(language, field.getName(), gomEditorProvider);
                buffer.append('[');
                buffer.append(label);
                buffer.append("] ");
            }

            if (fieldValue instanceof ElementReference) {
                buffer.append(((ElementReference) fieldValue).getReferenceName());
            } else if (fieldValue instanceof BinaryMedium) {
                Media media = ((BinaryMedium) fieldValue).getMedium();
                if (media != null) {
                    buffer.append(media.getDisplayName(language));
                }
            } else if (fieldValue instanceof DomElement) {
                // Rich text is flattened by GomUtil.traverse, with MAX_TEXT_LEN passed as its
                // length bound.
                GomUtil.traverse(((DomElement) fieldValue).getRoot(), buffer, MAX_TEXT_LEN);
            } else if (fieldValue instanceof String) {
                buffer.append(fieldValue);
            } else if (fieldValue instanceof TargetReference) {
                IDProvider idProvider = ((TargetReference) fieldValue).get();
                if (idProvider != null) {
                    buffer.append(idProvider.getDisplayName(language));
                }
            }

            // The text is not cut. Once it is longer than MAX_TEXT_LEN, "..." is appended to mark
            // it as overlong, so 260 characters become 263 plus the trailing blank.
            if (buffer.length() > MAX_TEXT_LEN) {
                buffer.append(EMPTY_VALUE);
            }

            // The trailing blank separates this field's text from the next one when
            // toText(GomElement, ...) concatenates several fields.
            buffer.append(' ');
        }

        return buffer.toString();
    }

    /**
     * Converts the specified FormData object into it's String representation
     * for the specified language. Thereby the FormData may be edited by the
     * corresponding Template to create a most natural description of the object.
     *
     * @param gom        the GomElement like fsList
     * @param data     the instance to be converted
     * @param language the language the String description shall occur in
     * @return textual description of the FormData
     */
    public static String toText(GomElement gom, FormData data, Language language) {
        // Builds text from every visible, non-empty editor of the form in editor order. Only when
        // that yields nothing does it fall back to the id or template name of IdProvidingFormData.
        // Hidden editors and editors not found in the form are skipped.
        StringBuilder buffer = new StringBuilder();
        GomEditorProvider form = data.getForm();
        // If the GOM element defines label expressions, field text is not listed, because the
        // label expressions are meant to describe the entry.
        boolean hasLabelDefinition = gom instanceof GomLabelExpressions && !((GomLabelExpressions)gom).isEmpty();
        if (form != null && !hasLabelDefinition) {
            final List<String> fieldNames = form.appendEditorNames(null);
            for (String fieldName : fieldNames) {
                FormField<?> field = data.get(language, fieldName);
                final GomFormElement formElement = form.findEditor(field.getName());
                if (!field.isEmpty() && formElement != null && !formElement.isHidden()) {
                    buffer.append(toText(form, field, language));
                }
            }
        }
        if (buffer.length() == 0 && data instanceof IdProvidingFormData) {
            IdProvidingFormData formData = (IdProvidingFormData) data;
            Template template = formData.getTemplate();
            // With label expressions the buffer starts with a blank. This makes the result
            // non-empty, so getDisplayString does not treat it as a missing label.
            if (hasLabelDefinition) {
                buffer.append(' ');
            }
            if (formData instanceof EntityFormData) {
                try {
                    // Entities are described by their "#id" field value, or by the template name
                    // when the id is null. Data without an id field leaves the buffer as it is.
                    FormField<?> field = formData.get(language, "#id");
                    Object fieldData = field.get();
                    if (fieldData != null) {
                        buffer.append(fieldData);
                    } else if (template != null) {
                        buffer.append(template.getDisplayName(language));
                    }
                } catch (NoSuchFormFieldException e) {
                    // okay, no id field available
                }
            } else if (template != null && !StringUtil.isEmpty(template.getName()) && !hasLabelDefinition) {
                buffer.append(template.getDisplayName(language));
            } else if (template == null && formData instanceof FormDataImpl) {
                buffer.append(((FormDataImpl)formData).getTemplateUid());
            }
        }
        return buffer.toString();
    }

    public static ValueChangeEvent createValueChangeEvent(Object source, int index, FormData oldValue, FormData newValue) {
        return new ValueChangeEvent(source, index, oldValue, newValue);
    }

    /**
     * This method returns if the given gom fsList is configured for a database list.
     *
     * @param form the configured fs list
     * @return true if it is configured for database otherwise it returns false.
     */
    public static boolean isDataBaseType(GomFsList form) {
        final CommonConfiguration<?> configuration = form.getConfiguration();
        // Counts as a database list only for content data in non-tabbed view. Tabbed content lists
        // are treated like other lists by every caller of this check.
        return GomDataSource.DataSourceType.DATABASE == form.getDataSource().getType()
                && configuration instanceof ContentDataFactory.ContentDataConfiguration
                && !((ContentDataFactory.ContentDataConfiguration)configuration).isTabbedViewMode();
    }

    /**
     * This method returns if the given gom fsList is configured for page source.
     *
     * @param form the configured fs list
     * @return true if it is configured for page source otherwise it returns false.
     */
    public static boolean isPageType(GomFsList form) {
        return GomDataSource.DataSourceType.PAGE == form.getDataSource().getType();
    }

    public static float getToolbarAlignment(GomFsList form) {
        // 1.0 aligns the toolbar at the end, and database lists get 0.0, the start.
        float toolbarAlignment = 1.0f;

        if (isDataBaseType(form)) {
            toolbarAlignment = 0.0f;
        }

        return toolbarAlignment;
    }

    public static List<ProjectRestriction> getProjectRestrictions(final SpecialistsBroker broker, GomProjectProvider gom)  {
        // Only projects that use remote media are offered as project restrictions.
        Filter<RemoteProjectConfiguration> remoteCondition = new RemoteProjectConfigurationFilter();
        GomAgent gomAgent = broker.requireSpecialist(GomAgent.TYPE);
        return gomAgent.getProjectRestrictions(gom, remoteCondition);
    }

    /**
     * Returns the template for the given id and given attribute name.
     *
     * @param dataEntry the dataentry
     * @param templateAttributeName the name of the attribute
     * @param broker the broker
     * @param form the form
     * @return                       the template
     * @throws ElementNotFoundRuntimeException if the template could not be found in the template store
     */
    public static Template loadTemplateByUid(final Element dataEntry, final String templateAttributeName, final SpecialistsBroker broker, final GomFsList form) {
        // A missing attribute gives "" from the DOM, which is then looked up like any other uid.
        final String templateIdentifier = dataEntry.getAttribute(templateAttributeName);
        final Store templateStore = broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE, false);
        assert form != null;
        final GomDataSource source = form.getDataSource();
        Template template = (Template) templateStore.getStoreElement(templateIdentifier, form.getConfiguration().getTemplateUidType());
        if (template == null) {
            // For "linktemplate" only, an identifier such as "abc.def" is retried with the part
            // before the first dot, "abc". Any other miss throws.
            if ("linktemplate".equals(templateAttributeName)) {
                int indexDot = templateIdentifier.indexOf('.');
                if (indexDot > -1) {
                    template = (Template) templateStore.getStoreElement(templateIdentifier.substring(0, indexDot), form.getConfiguration().getTemplateUidType());
                    if (template != null) {
                        return template;
                    }
                }
            }
            // The exception carries the data source type name so the failing list can be
            // identified.
            throw new ElementNotFoundRuntimeException(Store.Type.TEMPLATESTORE, templateIdentifier, source.getType().name());
        }
        return template;
    }

    /**
     * Reads the data from the xml entry and creates a data object from the given template.
     *
     * @param dataEntry the data entry
     * @param template the template
     * @param broker the broker
     * @param release indicating whether to create a release version
     * @param meta indicating whether to enable meta access
     * @param difault indicating whether to create a default version
     * @return the DataBuilder with initialized data
     */
    public static DataBuilder createData(final Node dataEntry, final GomSourceProvider template, final SpecialistsBroker broker, boolean release, boolean meta, boolean difault) {
        // The builder is both based on and owned by the same template. The flags select release,
        // meta and default variants.
        final DataBuilder builder = new DataBuilder(broker).basedOn(template).ownedBy(template).forRelease(release).forMeta(meta).forDefault(difault);
        // Only the first child node is read as content. An entry without children starts from an
        // empty TEMPLATECONTENT element, so the builder always has a source.
        if (dataEntry.getFirstChild() != null) {
            builder.from(dataEntry.getFirstChild());
        } else {
            builder.from("<TEMPLATECONTENT/>");
        }
        return builder;
    }

    /**
     * Returns null when the layout has no entry for the identifier or no such property. The
     * identifier's declared default is used only when the property exists but has a null value.
     */
    static String determineLayoutPropertyValue(GomFsList _form, AbstractConfiguration.LayoutIdentifier identifier, String propertyValueKey) {
        GomLayout gomLayout = _form.getConfiguration().getLayout();
        GomLayout.GomLayoutEntry disabledEntry = gomLayout.getLayoutEntryProperty(identifier.name());
        String value = null;
        if (disabledEntry != null) {
            GomLayout.GomLayoutProperty property = disabledEntry.getProperty(propertyValueKey);
            if (property != null) {
                value = property.getValue();
                if (value == null) {
                    final AbstractConfiguration.LayoutIdentifier layoutIdentifier = gomLayout.getComponentIdentifier().get(identifier.name());
                    if (layoutIdentifier != null) {
                        // The property key is assumed to be declared by the identifier. An
                        // undeclared key makes propertyValue null here.
                        final GomActionEntries.PropertyValue propertyValue = layoutIdentifier.availableProperties().get(propertyValueKey);
                        value = propertyValue.defaultValue();
                    }
                }
            }
        }
        return value;
    }

    public static boolean hasActionForKey(GomFsList gom, String actionCommandKey) {
        return hasActionForKey(gom.getConfiguration(), actionCommandKey);
    }

    public static boolean hasActionForKey(CommonConfiguration<?> configuration, String actionCommandKey) {
        return configuration.getActionEntry(actionCommandKey) != null;
    }

    /**
     * Database lists always work on the content store, whatever store the UI context reports.
     * Every other source type uses the context's store.
     */
    public static Store.Type getStoreTypeForDataSource(GadgetActionEvent.GadgetUIContext gadgetUIContext) {
        final GomFsList form = gadgetUIContext.getForm();
        final GomDataSource source = form.getDataSource();
        final GomDataSource.DataSourceType type = source.getType();
        switch (type) {
            case DATABASE:
                return Store.Type.CONTENTSTORE;
            default:
                return gadgetUIContext.getStoreType();
        }
    }

    /**
     * Returns the list of allowed templates this form references depending of the data factory (TemplatesDataFactory, ContentCreatorsDataFactory and so on)
     *
     * @param gom    the current form
     * @param broker the broker
     * @return list of allowed templates based on the configuration of this gom element.
     */
    public static List<Template> getAllowedTemplates(GomFsList gom, SpecialistsBroker broker) {
        List<Template> allowedTemplates = new ArrayList<>();
        CommonConfiguration<?> configuration = gom.getConfiguration();
        // Content data lists allow exactly their table template, which may be null if it cannot be
        // resolved. Configurations that are neither content nor template data yield an empty list.
        if (configuration instanceof ContentDataFactory.ContentDataConfiguration) {
            final Template tableTemplate = ((ContentDataFactory.ContentDataConfiguration)configuration).getTableTemplate(broker, gom);
            return Collections.singletonList(tableTemplate);
        } else if (configuration instanceof TemplateDataFactory.TemplateDataConfiguration) {
            return getAllowedTemplates((TemplateDataFactory.TemplateDataConfiguration)configuration, broker);
        }
        return allowedTemplates;
    }

    /**
     * Returns the allowed templates of the given configuration.
     *
     * @param configuration the gom element configuration
     * @param broker the {@link SpecialistsBroker}
     * @param <T> type of the allowed Templates
     * @return an unmodifiable list of the allowed templates of the given configuration; if no template ids were configured, all templates of the given type.
     */
    public static <T extends Template> List<T> getAllowedTemplates(TemplateDataFactory.TemplateDataConfiguration configuration, SpecialistsBroker broker) {
        List<T> allowedTemplates = new ArrayList<>();
        final TemplateDataFactory.GomTemplateUidList uidList = configuration.getTemplates();
        final Store templateStore = broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE);
        // No configured uids means every template of the source's type in the whole template
        // store, searched recursively.
        if (uidList.isEmpty()) {
            final Class<? extends Template> templateType = uidList.getSource().getType();
            allowedTemplates = (List<T>)templateStore.getChildren(new TemplateTypedFilter<>(templateType), true).toList();
        } else {
            for (TemplateDataFactory.GomUidEntry uidEntry : uidList) {
                final T template = (T)templateStore.getStoreElement(uidEntry.name(), uidList.getSource().getTemplateUidType());
                // Uids that resolve to nothing or to deleted templates are dropped silently, so
                // the result can be shorter than the uid list or empty.
                if (template != null && !template.isDeleted()) {
                    allowedTemplates.add(template);
                }
            }
        }
        // Callers get a read-only view and cannot add to the list.
        return Collections.unmodifiableList(allowedTemplates);
    }

    /**
     * Returns the {@link GomMediaModeInfos} of the given GomFsList, if <code>GomFsList</code> is not a Database typed <code>null</code> will be returned.
     *
     * @param gomFsList the GomFsList
     * @return the {@link GomMediaModeInfos} of the given GomFsList or <code>null</code>
     */
    public static GomMediaModeInfos getMediaModeInfos(GomFsList gomFsList) {
        // Non-database lists, including tabbed content lists, never have a media mode.
        if (isDataBaseType(gomFsList)) {
            final ContentDataFactory.ContentDataConfiguration contentDataConfiguration = (ContentDataFactory.ContentDataConfiguration)gomFsList.getConfiguration();
            final GomMediaModeInfos mediaMode = contentDataConfiguration.getMediaMode();
            if (mediaMode != null) {
                return mediaMode;
            }
        }
        return null;
    }

    /**
     * Returns the allowed {@link TransferType}'s of for the media mode of the given form.
     *
     * @param gomFsList the GomFsList
     * @param broker the {@link SpecialistsBroker}
     * @return the allowed {@link TransferType}'s of for the media mode of the given form, or an empty Set if no media mode was configured or {@link #isDataBaseType(GomFsList)} returns <code>false</code>
     */
    public static Set<TransferType<?>> getMediaModeTransferTypes(GomFsList gomFsList, SpecialistsBroker broker) {
        final Set<TransferType<?>> result = new HashSet<>();
        if(isDataBaseType(gomFsList)) {
            final TransferAgent transferAgent = broker.requireSpecialist(TransferAgent.TYPE);
            final ContentDataFactory.ContentDataConfiguration contentDataConfiguration = (ContentDataFactory.ContentDataConfiguration)gomFsList.getConfiguration();
            final GomMediaModeInfos mediaMode = getMediaModeInfos(gomFsList);
            if(mediaMode != null) {
                final TableTemplate tableTemplate = contentDataConfiguration.getTableTemplate(broker, gomFsList);
                // A media mode without a resolvable table template is a configuration error and
                // throws instead of returning an empty set.
                if (tableTemplate == null) {
                    final String tableName = contentDataConfiguration.getTable().getText();
                    throw new ElementNotFoundRuntimeException(Store.Type.TEMPLATESTORE, -1L, tableName, tableName);
                }
                final GomFormElement mediaEditorForm = tableTemplate.getGomProvider().findEditor(mediaMode.getMediaEditor());
                if (mediaEditorForm == null) {
                    throw new ElementNotFoundRuntimeException(Store.Type.TEMPLATESTORE, mediaMode.getMediaEditor(), "fs-resource.fs.client.fslist.MediaEditor_NotFound");
                }
                // isAssignableFrom tests whether the editor's runtime class equals GomFile or
                // GomReference, or is a supertype of them.
                boolean allowFiles = mediaEditorForm.getClass().isAssignableFrom(GomFile.class) || mediaEditorForm.getClass().isAssignableFrom(GomReference.class);
                boolean allowPictures = mediaEditorForm.getClass().isAssignableFrom(GomPicture.class) || mediaEditorForm.getClass().isAssignableFrom(GomReference.class);
                boolean allowFolders = mediaMode.allowFolders();
                // For reference editors the filter decides. An empty filter allows both pictures
                // and files, overriding the values set above.
                if (mediaEditorForm.getClass().isAssignableFrom(GomReference.class)) {
                    final GomReference gomReference = (GomReference)mediaEditorForm;
                    final GomFilterList filter = gomReference.getFilter();
                    if(filter.isEmpty()) {
                        allowPictures = true;
                        allowFiles = true;
                    } else {
                        allowPictures = filter.allows(GomFilterEntry.FilterType.PICTURE);
                        allowFiles = filter.allows(GomFilterEntry.FilterType.FILE);
                    }
                }

                if (allowPictures) {
                    result.add(transferAgent.getMediaType(Picture.class));
                }
                if (allowFiles) {
                    result.add(transferAgent.getMediaType(File.class));
                }
                // Folders depend only on the media mode setting, not on the editor type.
                if (allowFolders) {
                    result.add(transferAgent.getType(MediaFolder.class));
                }
            }
        }
        return result;
    }

    /**
     * @param form the corresponding {@link GomFsList}
     * @return <code>true</code> if the corresponding {@link GomFsList} works on a single language only
     */
    public static boolean operateOnSingleLanguage(GomFsList form) {
        return form.getDataFactory().operateOnSingleLanguage();
    }

    /**
     * Shows a fsList message instance in case the maxEntries limit will be exceeded with new entries.
     *
     * @param listModel       the current {@link FsListDataModel} model instance
     * @param uiContext       the configured {@link GadgetActionEvent.GadgetUIContext}
     * @param broker          the corresponding {@link SpecialistsBroker}
     * @param maxEntries      the max entries limit
     * @param newEntriesSize the number of new entries
     */
    public static void showMaxEntriesExceededMessage(FsListDataModel listModel, GadgetActionEvent.GadgetUIContext uiContext, SpecialistsBroker broker, int maxEntries, int newEntriesSize) {
        // A maxEntries of zero or less means unlimited and shows nothing. For example, 8 entries
        // plus 3 new ones exceed a limit of 10, so the info message names 10 and 3.
        if (0 < maxEntries && listModel.size() + newEntriesSize > maxEntries) {
            final String i18n = broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.access.editor.swing.ContentListGuiEditor.maxEntriesExceeded", String.valueOf(maxEntries), String.valueOf(newEntriesSize));
            final Message message = new Message(i18n);
            message.info();
            uiContext.handle(message);
        }
    }

    /**
     * Returns true if an additional entry could be registered by the limitation of the max entries property.
     *
     * @param listModel  the {@link FsListDataModel} model instance to look at
     * @param maxEntries the limit of maximum entries
     * @return <code>true</code> if it is allowed to add an additional entry
     */
    public static boolean newEntryAllowed(FsListDataModel listModel, int maxEntries) {
        // Zero or less means unlimited. Otherwise one more entry is allowed while size + 1 stays
        // within the limit, so 9 of 10 allows one more and 10 of 10 does not.
        return 0 >= maxEntries || listModel.size() + 1 <= maxEntries;
    }

    /**
     * Non-entity data is always changeable here. Entities whose dataset lacks lock support never
     * are. Otherwise the parent's change permission decides when it supports permissions.
     */
    public static boolean canChange(final FormData formData) {
        if (formData instanceof EntityFormData) {
            final Dataset dataset = EntityFormDataAccessor.getDataset((EntityFormData)formData);
            if (!dataset.isLockSupported()) {
                return false;
            }
            final IDProvider parent = dataset.getParent();
            if (parent != null && parent.isPermissionSupported()) {
                return parent.getPermission().canChange();
            }
        }
        return true;
    }

    public static boolean canCreate(GomFsList form, SpecialistsBroker broker) {
        if (isDataBaseType(form)) {
            final ContentDataFactory.ContentDataConfiguration configuration = (ContentDataFactory.ContentDataConfiguration)form.getConfiguration();
            final TableTemplate tableTemplate = configuration.getTableTemplate(broker, form);
            if (tableTemplate != null) {
                // A read-only schema forbids creating entries. An unresolved table template does
                // not block creation.
                return !tableTemplate.getSchema().isReadOnly();
            }
        }
        return true;
    }

    /**
     * Null data never exists. Entities exist until their dataset is deleted. Other data exists if
     * its form has editors or a uid.
     */
    public static boolean exists(final FormData formData) {
        if (formData instanceof EntityFormData) {
            final Dataset dataset = EntityFormDataAccessor.getDataset((EntityFormData)formData);
            return !dataset.isDeleted();
        } else if (formData != null) {
            final GomEditorProvider form = formData.getForm();
            return !form.isEmpty() || form.getUid() != null;
        }
        return false;
    }

    /**
     * Filter that returns <code>true</code> if the project is configured to manage the media remotely.
     */
    private static class RemoteProjectConfigurationFilter implements Filter<RemoteProjectConfiguration> {

        private static final long serialVersionUID = -1L;

        @Override
        public boolean accept(RemoteProjectConfiguration configuration) {
            return configuration.useRemoteMedia();
        }
    }

    /**
     * Filters matching templates according to the given type.
     */
    private static class TemplateTypedFilter<T extends Template> extends de.galbevo.common.TypedFilter<T> {
        private static final long serialVersionUID = 1L;

        private final Class<? extends Template> _templateType;

        private TemplateTypedFilter(final Class<T> templateType) {
            super(templateType);
            _templateType = templateType;
        }

        @Override
        public boolean accept(final Template element) {
            final Class<? extends Template> clazz = element.getClass();
            // Subclasses of the configured template type match as well, not only exact classes.
            return _templateType.isAssignableFrom(clazz);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("TemplateTypedFilter");
            sb.append("{_templateType=").append(_templateType);
            sb.append('}');
            return sb.toString();
        }
    }
}

/*
 * Translates list editor values whose entries come either from page sections (PAGE data source) or
 * from template-based inline entries (INLINE). Export and import both branch on the data source
 * type. Page lists map to "SECTION" elements carrying a section name and text. Inline lists map to
 * "ENTRY" elements keyed by the entry id and naming their template, whose data goes through
 * LinkTranslationHelper for link templates and through DataTranslationHandler otherwise. Import
 * rebuilds the target-language list by matching existing entries, creating missing ones through
 * the form's data factory and dropping entries absent from the document, then stores the list with
 * set.
 */
package de.galbevo.firstspirit.client.access.editor.translation.handler.value;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.FsListEditorValue;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.LinkFormsProducer;
import de.galbevo.firstspirit.access.editor.value.SectionFormsProducer;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.pagestore.gom.list.PageDataFactory;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.CommonConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomDataSource;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ListDataFactory;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.TemplateDataFactory;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.access.editor.FormDataImpl;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationExportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationHelper;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationImportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.Attribute;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.ElementType;
import de.galbevo.firstspirit.client.access.editor.translation.handler.element.DataTranslationHandler;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.forms.FormDataList;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.store.localization.ExportContext;
import de.galbevo.firstspirit.store.localization.ImportContext;
import de.galbevo.firstspirit.store.localization.LocalizationContext;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * {@link de.galbevo.firstspirit.client.access.editor.translation.handler.value.EditorValueTranslationHandler} for handling {@link FsListEditorValue}s.
 */
public class FsListEditorValueTranslationHandler implements EditorValueTranslationHandler<FsListEditorValue> {

	private static final String TAG_NAME_PAGE = "SECTION";
	private static final String TAG_NAME_INLINE = "ENTRY";
	private static final String ID_ATTRIBUTE = "id";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String TEMPLATE_ID_ATTRIBUTE = "templateid";
	private static final String TEMPLATE_UID_ATTRIBUTE = "templateuid";
	private static final String UID_TYPE_ATTRIBUTE = "uidType";

	@Override
	public void extendDTD(final ElementType parentElementType) {
		// One handler element may repeat; SECTION holds text plus a name, ENTRY requires an id and
		// may name its template by numeric id or by uid and uid type.
		parentElementType.setQuantifier(ElementType.Quantifier.AT_LEAST_ONCE);

		final ElementType pageType = parentElementType.getElementType(TAG_NAME_PAGE);
		pageType.allowContentElementTypes("#PCDATA");
		pageType.addAttribute(NAME_ATTRIBUTE, Attribute.Type.CDATA);

		final ElementType inlineType = parentElementType.getElementType(TAG_NAME_INLINE);
		inlineType.allowContentElementTypes("CMS_VALUE", "#PCDATA");
		inlineType.addAttribute(ID_ATTRIBUTE, Attribute.Type.NMTOKEN, true);
		inlineType.addAttribute(TEMPLATE_ID_ATTRIBUTE, Attribute.Type.NMTOKEN);
		inlineType.addAttribute(TEMPLATE_UID_ATTRIBUTE, Attribute.Type.CDATA);
		inlineType.addAttribute(UID_TYPE_ATTRIBUTE, Attribute.Type.NMTOKEN);
	}

	@Override
	public boolean hasToBeExported(final FsListEditorValue editorValue, final ExportContext<TranslationExportConfiguration> context) {
		final GomFsList fsList = editorValue.getForm();
		if (fsList == null) {
			return false;
		}
		// The link-template check applies only to lists without language support; for INLINE lists
		// the configuration is cast to TemplateDataConfiguration, so a list of link templates is
		// never exported.
		if (!fsList.usesLanguages()) {
			final GomDataSource dataSource = fsList.getDataSource();
			final GomDataSource.DataSourceType dataSourceType = dataSource.getType();
			if (dataSourceType == GomDataSource.DataSourceType.INLINE) {
				final TemplateDataFactory.TemplateDataConfiguration templateDataConfiguration = (TemplateDataFactory.TemplateDataConfiguration) fsList.getConfiguration();
				final IDProvider.UidType templateUidType = templateDataConfiguration.getTemplateUidType();
				if (templateUidType == LinkTemplate.UID_TYPE) {
					// we just pass the templates of LinkElements through
					return false;
				}
			}
		}
		// Otherwise export depends only on whether the value is set, in the source language or in
		// the sole language.
		return editorValue.isSet(editorValue.isLanguageDependent() ? context.getSourceLanguage() : FsListEditorValue.SOLE_LANGUAGE);
	}

	@Override
	public void exportTranslatable(final FsListEditorValue fsList, final Element node,
								   final ExportContext<TranslationExportConfiguration> context) {
		final GomFsList gomFsList = fsList.getForm();
		if (gomFsList == null) {
			context.logError("FsList form not defined");
			return;
		}
		final GomDataSource dataSource = gomFsList.getDataSource();
		final GomDataSource.DataSourceType dataSourceType = dataSource.getType();
		// Data source types other than PAGE and INLINE export nothing.
		if (dataSourceType == GomDataSource.DataSourceType.PAGE) {
			exportSectionList(fsList, node, context);
		} else if (dataSourceType == GomDataSource.DataSourceType.INLINE) {
			exportSections(fsList, node, context);
		}
	}

    private static void exportSectionList(final FsListEditorValue fsList, final Element node,
										  final ExportContext<TranslationExportConfiguration> context) {
        final GomFsList form = fsList.getForm();
        assert form != null;
        // The language is chosen by form.usesLanguages() rather than by the editor value's own
        // language dependence.
        final FormDataList formDataList = fsList.get(form.usesLanguages() ? context.getSourceLanguage() : FsListEditorValue.SOLE_LANGUAGE);
		for (final IdProvidingFormData formData : formDataList) {
			// Every entry of a PAGE-sourced list must be SectionListFormData; any other type makes
			// this cast throw ClassCastException.
			final PageDataFactory.SectionListFormData sectionListFormData = (PageDataFactory.SectionListFormData) formData;
			final Element section = node.getOwnerDocument().createElement(TAG_NAME_PAGE);
			section.setAttribute(NAME_ATTRIBUTE, sectionListFormData.getSectionName());
			// The text becomes element content; importSectionList reads it back as the entry
			// label.
			section.setTextContent(sectionListFormData.getText());
			node.appendChild(section);
		}
	}

    private static void exportSections(final FsListEditorValue fsList, final Element node,
									   final ExportContext<TranslationExportConfiguration> context) {
        final GomFsList form = fsList.getForm();
        assert form != null;
        final FormDataList formDataList = fsList.get(form.usesLanguages() ? context.getSourceLanguage() : FsListEditorValue.SOLE_LANGUAGE);
		for (final IdProvidingFormData formData : formDataList) {
			final Template template = formData.getTemplate();
			final Element entry = node.getOwnerDocument().createElement(TAG_NAME_INLINE);
			// The id is the key importSections uses to match entries, so it has to parse as a long
			// there.
			entry.setAttribute(ID_ATTRIBUTE, String.valueOf(formData.getId()));
			// Master templates are named by numeric template id, other templates by uid plus uid
			// type name; a template without uid gets neither, so import can then only update an
			// entry that already exists.
			if (template instanceof MasterTemplate) {
				entry.setAttribute(TEMPLATE_ID_ATTRIBUTE, String.valueOf(((MasterTemplate) template).getTemplateId()));
			} else if (template != null && template.hasUid()) {
				entry.setAttribute(TEMPLATE_UID_ATTRIBUTE, template.getUid());
				entry.setAttribute(UID_TYPE_ATTRIBUTE, template.getUidType().name());
			}

			Data data = null;
			if (formData instanceof DataWrappingFormData) {
				data = ((DataWrappingFormData) formData).getData();
			} else if (formData instanceof FormDataImpl) {
				data = ((FormDataImpl) formData).getData();
			} else {
				context.logDebug("No form data handler for " + formData);
			}

			if (data != null) {
				// The flag passed to derive is true only when the export as a whole is language
				// dependent but this list does not use languages.
				final ExportContext<TranslationExportConfiguration> childContext = context.derive(context.isLanguageDependent() && !form.usesLanguages());
				if (template instanceof LinkTemplate) {
					LinkTranslationHelper.exportTranslatable(data, entry, childContext);
				} else {
					DataTranslationHandler.exportTranslatable(data, entry, childContext);
				}
			}
			// The entry element is appended even when no data was found, so its id still reaches
			// the import.
			node.appendChild(entry);
		}
	}

	@Override
	public void adoptUntranslatable(final FsListEditorValue editorValue,
									final ImportContext<TranslationImportConfiguration> context) {
		// The source entries are not set to the target directly but copied
		// with the deepCopy method of the list data factory.
		final FormDataList target = editorValue.get(context.getTargetLanguage());
		final FormDataList source = editorValue.get(context.getSourceLanguage());
		// When source and target compare equal, the method returns before the target is cleared.
		if (Objects.equal(source, target)) {
			return;
		}

		target.clear();

		final GomFsList form = editorValue.getForm();
        if (form == null) {
			return;
		}
		final ListDataFactory<?, ? extends CommonConfiguration<?>> dataFactory = form.getDataFactory();
		// deepCopy receives every language known to the LanguageAgent and fills the cleared target
		// with copies of the source entries.
		final List<Language> languages = context.requireSpecialist(LanguageAgent.TYPE).getLanguages();
		dataFactory.deepCopy(context, languages, source, target);

		try {
			editorValue.set(context.getTargetLanguage(), target);
		} catch (final InvalidValueException e) {
			context.logError("Invalid value", e);
		}
	}

	@Override
	public void importTranslation(final FsListEditorValue fsList, final Element node, final ImportContext<TranslationImportConfiguration> context) {
		final GomFsList form = fsList.getForm();
		if (form == null) {
			context.logError("FsList form not defined");
			return;
		}

		final GomDataSource source = form.getDataSource();
		final GomDataSource.DataSourceType type = source.getType();
		if (type == GomDataSource.DataSourceType.PAGE) {
			importSectionList(fsList, node, context);
		} else if (type == GomDataSource.DataSourceType.INLINE) {
			importSections(fsList, node, context);
		}
	}

    private static void importSectionList(final FsListEditorValue fsList, final Element node,
										  final ImportContext<TranslationImportConfiguration> context) {
        final GomFsList form = fsList.getForm();
        assert form != null;
        final GomDataSource source = form.getDataSource();
        final PageDataFactory dataFactory = (PageDataFactory) source.getDataFactory();
        // The target list is cleared and rebuilt from the SECTION elements, so sections missing
        // from the document disappear.
        final FormDataList formDataList = fsList.get(form.usesLanguages() ? context.getTargetLanguage() : FsListEditorValue.SOLE_LANGUAGE);
		formDataList.clear();

		final List<Element> sections = TranslationHelper.getElementsByTagName(node, TAG_NAME_PAGE, false);
		for (final Element section : sections) {
			final String name = section.getAttribute(NAME_ATTRIBUTE);

			// Find existing entry for that section or create a new one
			PageDataFactory.SectionListFormData sectionListFormData = null;
			// Because the list was cleared, this search only finds entries added earlier in this
			// loop; two SECTION elements named "a" yield one entry labelled with the second
			// element's text.
			for (final IdProvidingFormData formData : formDataList) {
				final PageDataFactory.SectionListFormData aSectionListFormData = (PageDataFactory.SectionListFormData) formData;
				if (name.equals(aSectionListFormData.getSectionName())) {
					sectionListFormData = aSectionListFormData;
					break;
				}
			}
			if (sectionListFormData == null) {
				// A null result from the factory is logged and that section is skipped.
				sectionListFormData = (PageDataFactory.SectionListFormData) dataFactory.create(null, context);
				if (sectionListFormData == null) {
					context.logError("Failed to create section list form data");
					continue;
				}
				// The section name is stored as the entry uid, and the element text as its label.
				sectionListFormData.setUid(name);
				formDataList.add(sectionListFormData);
			}

			sectionListFormData.setLabel(section.getTextContent());
		}

		try {
			fsList.set(form.usesLanguages() ? context.getTargetLanguage() : FsListEditorValue.SOLE_LANGUAGE, formDataList);
		} catch (final InvalidValueException e) {
			context.logError("Invalid value", e);
		}
	}

    private static void importSections(final FsListEditorValue fsList, final Element node,
									   final ImportContext<TranslationImportConfiguration> context) {
        final GomFsList form = fsList.getForm();
        final TemplateDataFactory dataFactory = (TemplateDataFactory) form.getDataFactory();
        // The template source decides which producer creates missing entries, and which template
        // kinds it accepts.
        final TemplateDataFactory.GomTemplateUidList.TemplateSource templateSource = dataFactory.getConfiguration().getTemplates().getSource();
        final FormDataList formDataList = fsList.get(form.usesLanguages() ? context.getTargetLanguage() : FsListEditorValue.SOLE_LANGUAGE);

		// Ids of the imported entries; all other entries are removed afterwards.
		final HashSet<Long> importIds = new HashSet<Long>();

		final List<Element> sections = TranslationHelper.getElementsByTagName(node, TAG_NAME_INLINE, false);
		for (final Element section : sections) {
			// No exception is caught here, so a missing or non-numeric id attribute aborts the
			// whole import with NumberFormatException.
			final Long id = Long.parseLong(section.getAttribute(ID_ATTRIBUTE));

			IdProvidingFormData entryFormData = null;
			int matches = 0;
			// Every entry with this id is counted; for example, two entries with id 7 make this
			// element skipped.
			for (final IdProvidingFormData formData : formDataList) {
				if (formData.getId().equals(id)) {
					entryFormData = formData;
					matches++;
				}
			}

			// A skipped id is never recorded in importIds, so all entries sharing it are removed
			// in the final pass.
			if (matches > 1) {
				context.logError("Found " + matches + " entries having id '" + id + "', skipping import");
				continue;
			}

			// The template is resolved even for existing entries, because it decides between link
			// import and data import below.
			final Template template = findTemplate(context, section);
			if (entryFormData == null) {
				// A new entry is created only when the template kind matches the template source;
				// for example, a LinkTemplate under SECTIONTEMPLATES logs an error and no entry is
				// created.
				if (templateSource == TemplateDataFactory.GomTemplateUidList.TemplateSource.SECTIONTEMPLATES && template instanceof SectionTemplate) {
					final SectionFormsProducer producer = (SectionFormsProducer) dataFactory.getProducer(context, form);
					entryFormData = producer.create((SectionTemplate) template);
					if (entryFormData != null) {
						formDataList.add(entryFormData);
					}
				} else if (templateSource == TemplateDataFactory.GomTemplateUidList.TemplateSource.LINKTEMPLATES && template instanceof LinkTemplate) {
					final LinkFormsProducer producer = (LinkFormsProducer) dataFactory.getProducer(context, form);
					// Link entries are created for the target language.
					entryFormData = producer.create((LinkTemplate) template, context.getTargetLanguage());
					if (entryFormData != null) {
						formDataList.add(entryFormData);
					}
				} else {
					// Template not found
					context.logError("Template with template id '" + section.getAttribute(TEMPLATE_ID_ATTRIBUTE) + "' (uid:"
						+ section.getAttribute(TEMPLATE_UID_ATTRIBUTE) + ") not found, skipping import");
				}
			}

			Data data = null;
			if (entryFormData instanceof DataWrappingFormData) {
				// Only entries of these two kinds are recorded as imported; any other kind is
				// removed afterwards.
				importIds.add(entryFormData.getId());
				data = ((DataWrappingFormData) entryFormData).getData();
			} else if (entryFormData instanceof FormDataImpl) {
				importIds.add(entryFormData.getId());
				data = ((FormDataImpl) entryFormData).getData();
			} else {
				context.logError("Section with id " + id + " can't be imported, skipping import");
			}

			if (data != null) {
				// Import the translatable attributes of the entry
				if (template instanceof LinkTemplate) {
					LinkTranslationHelper.importTranslation(data, section, context);
				} else {
					DataTranslationHandler.importTranslation(data, section, context);
				}
			}
		}

		// Entries whose id was not imported are removed; with entries 1, 2 and 3 and ENTRY
		// elements for 1 and 3, entry 2 is dropped.
		final Iterator<IdProvidingFormData> iterator = formDataList.iterator();
		while (iterator.hasNext()) {
			final IdProvidingFormData formData = iterator.next();
			if (!importIds.contains(formData.getId())) {
				iterator.remove();
			}
		}

		try {
			// The cleaned list is stored for the target language, or for the sole language when
			// the list does not use languages.
			fsList.set(form.usesLanguages() ? context.getTargetLanguage() : FsListEditorValue.SOLE_LANGUAGE, formDataList);
		} catch (final InvalidValueException e) {
			context.logError("Invalid value", e);
		}
	}

    /**
     * Looks the template up by numeric template id first, then by uid and uid type, and returns
     * null when neither attribute leads to a template.
     */
    private static Template findTemplate(final LocalizationContext<?> context, final Element section) {
        final TemplateStoreRoot templateStore = (TemplateStoreRoot)
                context.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE, false);
        // A non-numeric template id is ignored, and an unknown one falls through to the uid
        // lookup.
        if (!StringUtil.isEmpty(section.getAttribute(TEMPLATE_ID_ATTRIBUTE))) {
            try {
                final long templateId = Long.parseLong(section.getAttribute(TEMPLATE_ID_ATTRIBUTE));
                final MasterTemplate template = templateStore.getTemplateById(templateId);
                if (template != null) {
                    return template;
                }
            } catch (final NumberFormatException nfe) {
                // ignore
            }
        }
		if (!StringUtil.isEmpty(section.getAttribute(TEMPLATE_UID_ATTRIBUTE))) {
			try {
				// A uid type that names no UidType constant throws IllegalArgumentException, which
				// is logged and turned into null.
				final IDProvider.UidType uidType = IDProvider.UidType.valueOf(section.getAttribute(UID_TYPE_ATTRIBUTE));

				final StoreAgent storeAgent = context.requireSpecialist(StoreAgent.TYPE);
                // The uid type selects the store that is searched, so uids are only resolved
                // within that store.
                final Store store = storeAgent.getStore(uidType.getStoreType(), false);

				final IDProvider template = store.getStoreElement(section.getAttribute(TEMPLATE_UID_ATTRIBUTE), uidType);
				// An element found under the uid that is not a Template counts as not found.
				if (!(template instanceof Template)) {
					return null;
				}
				return (Template) template;
			} catch (final IllegalArgumentException e) {
				context.logError("Invalid UidType '" + section.getAttribute(UID_TYPE_ATTRIBUTE));
				return null;
			}
		} else {
			return null;
		}
	}
}

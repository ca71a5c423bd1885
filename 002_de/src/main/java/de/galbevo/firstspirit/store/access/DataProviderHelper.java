/*
 * Keeps a store element's form data cached in its external attribute map in two forms, a parsed
 * Data object and its XML string, and converts between them. getData parses the stored XML on
 * demand. The setters replace one form and drop the other. save writes whichever sticky form is
 * present to the repository for a revision. The validate methods run the form rules on an
 * element's data and metadata, and optionally on its children. The merge methods copy translated
 * values from one FormData into another for chosen target languages, walking nested editors
 * (section lists, fs lists, catalogs, links) and matching their entries by id.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.AbstractList;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.editor.value.SectionList;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.ElementUnavailableException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.SaveHooks;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.pagestore.SectionReference;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateProvider;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomContentAreaList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLink;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.CommonConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.TemplateDataFactory;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomCatalog;
import de.galbevo.firstspirit.agency.MultiFormValidationReportImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog.Card;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormDataList;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.InappropriateValueException;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.Rules;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.service.ppool.PPoolLogger;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.StoreElementContentMetaData;
import de.galbevo.firstspirit.store.access.templatestore.ExtendedGomSourceProvider;
import de.galbevo.firstspirit.store.access.templatestore.FormDefinitionProvider;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds no state of its own; every method acts on the element it is given, through that element's
 * attribute map or repository.
 */
public final class DataProviderHelper {
	/**
	 * Attribute-map key under which a DataWrapper is cached, holding the parsed Data and the
	 * template revision it was parsed against.
	 */
	private static final String KEY_DATA_OBJECT = "dp.o";
	/**
	 * Attribute-map key for the data XML string; save prefers this entry over the Data object when
	 * both are sticky.
	 */
	private static final String KEY_DATA_XML = "dp.x";
	/**
	 * Passed as the source class to Logging whenever no PPoolLogger is supplied.
	 */
	private static final Class<?> LOGGER = DataProviderHelper.class;

	private DataProviderHelper() {}

	/**
	 * Casts without a check, so e must be a MutableDataContainer; the returned type selects which
	 * repository content holds the data XML.
	 */
	private static Type getDataXmlType(final DefaultStoreElement e) {
		return ((MutableDataContainer)e).getDataXmlStorageType();
	}

	/**
	 * Returns null for elements that carry no template; getRevision turns that null into revision
	 * 0.
	 */
	private static Template getTemplate(final DefaultStoreElement e) {
		if(e instanceof TemplateProvider) {
			return ((TemplateProvider)e).getTemplate();
		}
		return null;
	}

	private static SpecialistsBroker getSpecialistsBroker(final DefaultStoreElement e) {
		return e.getSpecialistsBroker();
	}

	/**
	 * A null template yields 0, which makes the cache check in getData accept any cached
	 * DataWrapper.
	 */
	private static long getRevision(final Template template) {
		return template == null ? 0 : StoreElements.getRevisionId(template);
	}

	/**
	 * Returns the cached XML if present. Otherwise, for a MutableDataContainer that has a stored
	 * revision, it loads the XML from the repository and caches it non-sticky, because save writes
	 * only sticky entries.
	 */
	public static String getDataXml(final DefaultStoreElement e) {
		final ExternalAttributeMap externalAttributeMap = e.getExternalAttributeMap();
		String dataXML = (String)externalAttributeMap.get(KEY_DATA_XML, false);
		if(dataXML == null && e instanceof MutableDataContainer) {
			final long revision = e.getRevisionId();
			// A revision of -1 means nothing is stored yet, so null is returned and parseData
			// later receives null XML.
			if(revision != -1) {
				dataXML = loadDataXml(e, revision);
				externalAttributeMap.put(KEY_DATA_XML, dataXML, false);
			}
		}
		return dataXML;
	}

	/**
	 * Reads the content string nearest to the given revision for this element's id and data type;
	 * an IOException is rethrown as DataAccessException.
	 */
	public static String loadDataXml(final DefaultStoreElement e, final long revision) {
		try {
			final RepositoryManager repositoryMgr = e.getManager(RepositoryManager.class);
			return repositoryMgr.getNearestContentString(e.getProject().getId(), revision, getDataXmlType(e), e.getLongID());
		} catch (IOException ex) {
			throw new DataAccessException("couldn't load section data!", ex);
		}
	}

	/**
	 * Requires read permission. Returns the cached Data unless the template has moved on. Example:
	 * with a cached template revision of 12, a current template revision of 12 or lower reuses the
	 * cache, while 15 forces a reparse of the XML.
	 */
	public static Data getData(final DefaultStoreElement e) {
		e.checkAccess(Permission.CAN_READ);
		final ExternalAttributeMap externalAttributeMap = e.getExternalAttributeMap();
		final DataWrapper dataWrapper = (DataWrapper)externalAttributeMap.get(KEY_DATA_OBJECT, false);
		final Template template = getTemplate(e);

		if(dataWrapper != null && getRevision(template) <= dataWrapper.templateRevision) {
			return dataWrapper.data;
		}

		final String dataXML = getDataXml(e);
		final Data data = parseData(e, template, dataXML);
		// The freshly parsed object is cached non-sticky, since it only mirrors what is already
		// stored.
		putData(e, data, false/*sticky*/);
		if(dataXML == null) { // If there is no data xml string, store the created xml string
			// Making this XML sticky means the next save persists data for an element that had
			// none stored.
			externalAttributeMap.put(KEY_DATA_XML, data.toXml(), true/*sticky*/);
		}

		return data;
	}

	/**
	 * Reads through getData, so read permission applies; wraps the Data with the element's
	 * template and tags it with the element's long id.
	 */
	public static FormData getFormData(final DefaultStoreElement e) {
		final Data data = getData(e);
		final DataWrappingFormData formData = new DataWrappingFormData(data, getTemplate(e));
		formData.setId(e.getLongID());
		return formData;
	}

	/**
	 * Casts e to DataProvider, so only DataProvider elements can be passed here.
	 */
	public static void setFormData(final DefaultStoreElement e, final FormData formData) {
		DataUtil.injectFormData(formData, (DataProvider)e);
	}

	/**
	 * Builds Data from the XML using the template's form definition; without a template the
	 * builder is given a null provider.
	 */
	private static Data parseData(final DefaultStoreElement e, final Template template, final String dataXML) {
		final boolean isRelease = e.getStore().isRelease();
		GomEditorProvider gomProvider = null;
		if(template != null) {
			// Privileged access covers only the form-definition lookup and is always returned in
			// finally, even when the lookup throws.
			e.requestPrivilegedAccess();
			try {
				if(template instanceof FormDefinitionProvider) {
					// UPDATE is always requested; RELEASE is added for release stores so the
					// definition matches the store being read.
					final EnumSet<FormDefinitionProvider.Option> options = EnumSet.of(FormDefinitionProvider.Option.UPDATE);
					if(isRelease) {
						options.add(FormDefinitionProvider.Option.RELEASE);
					}
					gomProvider = ((FormDefinitionProvider)template).getFormDefinition(options);
				} else {
					// Templates that are not FormDefinitionProviders are cast to
					// ExtendedGomSourceProvider, with the release flag passed through.
					gomProvider = ((ExtendedGomSourceProvider)template).getGomProvider(isRelease);
				}
			} finally {
				e.returnPrivilegedAccess();
			}
		}
		return new DataBuilder(getSpecialistsBroker(e)).basedOn(gomProvider).from(dataXML).ownedBy(e).forRelease(isRelease).toData();
	}

	/**
	 * Requires change permission. A non-null Data is cached sticky so save serializes it, and null
	 * drops the cached object. The XML entry is always removed, because save checks for sticky XML
	 * first and would otherwise write the old string.
	 */
	public static void setData(final DefaultStoreElement e, final Data data) {
		e.checkAccess(Permission.CAN_CHANGE);
		final ExternalAttributeMap externalAttributeMap = e.getExternalAttributeMap();
		if(data != null) {
			putData(e, data, true/*sticky*/);
		} else {
			externalAttributeMap.remove(KEY_DATA_OBJECT);
		}
		externalAttributeMap.remove(KEY_DATA_XML);
	}

	/**
	 * Requires change permission. Dropping the Data object makes the next getData parse the new
	 * XML. Non-null XML is stored sticky for save, and null removes it.
	 */
	public static void setDataXml(final DefaultStoreElement e, final String dataXml) {
		e.checkAccess(Permission.CAN_CHANGE);
		final ExternalAttributeMap externalAttributeMap = e.getExternalAttributeMap();
		externalAttributeMap.remove(KEY_DATA_OBJECT);
		if(dataXml != null) {
			externalAttributeMap.put(KEY_DATA_XML, dataXml, true/*sticky*/);
		} else {
			externalAttributeMap.remove(KEY_DATA_XML);
		}
	}

	/**
	 * Drops both cached forms without any permission check, so the next getData reloads from the
	 * repository.
	 */
	public static void clearCachedData(final DefaultStoreElement e) {
		final ExternalAttributeMap externalAttributeMap = e.getExternalAttributeMap();
		externalAttributeMap.remove(KEY_DATA_OBJECT);
		externalAttributeMap.remove(KEY_DATA_XML);
	}

	/**
	 * Records the template revision current at caching time; getData compares against it to detect
	 * template changes.
	 */
	private static void putData(final DefaultStoreElement e, final Data data, final boolean sticky) {
		final ExternalAttributeMap externalAttributeMap = e.getExternalAttributeMap();
		final long templateRevision = getRevision(getTemplate(e));
		externalAttributeMap.put(KEY_DATA_OBJECT, new DataWrapper(data, templateRevision), sticky);
	}

	/**
	 * Serializes the current Data and stores it as sticky XML, which the next save then writes.
	 * Because it goes through getData, read permission applies and a parse may happen.
	 */
	public static void load(final DefaultStoreElement e) {
		e.getExternalAttributeMap().put(KEY_DATA_XML, getData(e).toXml(), true/*sticky*/);
	}

	/**
	 * Validates the element itself and, when recursive, each child from getChildren. With
	 * validateChildrenOnlyWhenLocked set, a child is skipped only if it supports locking and is
	 * not locked.
	 */
	public static void validate(final ElementsValidationCollector validationCollector, final DefaultStoreElement element,
					   final Rule.Scope scope, final boolean recursive, final boolean validateEmptyData, final boolean validateChildrenOnlyWhenLocked) {
		validate(validationCollector, element, scope, validateEmptyData);

		if(recursive) {
			for(DefaultStoreElement child : element.getChildren(DefaultStoreElement.class, true)) {
				if ((!validateChildrenOnlyWhenLocked) || (!child.isLockSupported()) || (child.isLocked())) {
					validate(validationCollector, child, scope, validateEmptyData);
				}
			}
		}
	}

	/**
	 * Section references and Content2Section elements are never validated. Data rules run only for
	 * DataProviders and metadata rules only when hasMeta is true. When both run, metadata problems
	 * are copied into the data report only if the metadata report is invalid.
	 */
	private static void validate(final ElementsValidationCollector validationCollector, final DefaultStoreElement element,
					    final Rule.Scope scope, final boolean validateEmptyData) {

		if(!((element instanceof SectionReference) || (element instanceof Content2Section))){
			MultiFormValidationReportImpl report = null;
			if(element instanceof DataProvider) {
				report = validateData(element, scope, validateEmptyData);
			}
			if(element.hasMeta()) {
				// CAN_META_SEE is granted for the duration of the metadata check and returned in
				// finally.
				element.requestPrivilegedAccess(Permission.CAN_META_SEE);
				try {
					final MultiFormValidationReportImpl metaReport = validateMeta(element, scope);
					if(report == null) {
						report = metaReport;
					} else if(!metaReport.isValid()) {
						report.setProblemsForMetaData(metaReport.getMetaProblems());
					}
				} finally {
					element.returnPrivilegedAccess(Permission.CAN_META_SEE);
				}
			}
			if(report != null) {
				validationCollector.addReportsIfInvalid(element, scope, report);
			}
		}
	}

	/**
	 * Checks the metadata against the project's metadata template, taken from the template store
	 * that matches the element's release state, for the sole language only. With no metadata
	 * template id, or a template that cannot be found, it returns an empty report.
	 */
	private static MultiFormValidationReportImpl validateMeta(final DefaultStoreElement element, final Rule.Scope scope) {
		final Data meta = element.getMeta();
		final long metadataTemplateId = element.getProject().getMetadataTemplate();
		if(metadataTemplateId > -1) {
			final MasterTemplate template = ((TemplateStoreRoot)element.getProject().getUserService().getStore(Store.Type.TEMPLATESTORE, element.getStore().isRelease())).getTemplateById(metadataTemplateId);
			if(template != null) {
				return Rules.validate(element, element.getStore().getType(), Rules.from(template), meta, ContainerType.from(element), false, scope, Collections.singletonList(EditorValue.SOLE_LANGUAGE), element.getSpecialistsBroker());
			}
		}
		return new MultiFormValidationReportImpl(Collections.emptyMap());
	}

	/**
	 * Validates the element's current Data, cached or parsed, in every project language, passing
	 * validateEmptyData through to the rules.
	 */
	private static MultiFormValidationReportImpl validateData(final DefaultStoreElement e, final Rule.Scope scope, final boolean validateEmptyData) {
		return Rules.validate(e, getData(e), ContainerType.from(e), scope, e.getProject().getLanguages(), validateEmptyData, e.getSpecialistsBroker());
	}

	/**
	 * Only sticky entries are written. A sticky XML string takes precedence; otherwise a sticky
	 * Data object has its save hooks run and is serialized. After a plain getData of stored
	 * content, neither entry is sticky and nothing is written.
	 */
	public static void save(final DefaultStoreElement e, final Revision revision) throws IOException {
		final ExternalAttributeMap externalAttributeMap = e.getExternalAttributeMap();
		if(externalAttributeMap.isSticky(KEY_DATA_XML)) {
			final String dataXml = (String)externalAttributeMap.get(KEY_DATA_XML, true/*sticky*/);
			if(dataXml != null) {
				saveDataXml(e, revision, dataXml);
			}
		} else if(externalAttributeMap.isSticky(KEY_DATA_OBJECT)) {
			final DataWrapper dataWrapper = (DataWrapper)externalAttributeMap.get(KEY_DATA_OBJECT, true/*sticky*/);
			if(dataWrapper != null) {
				final Data data = dataWrapper.data;
				// Save hooks run before serialization so any changes they make end up in the saved
				// XML.
				SaveHooks.callSaveHooks(data);
				final String dataXml = data.toXml();
				saveDataXml(e, revision, dataXml);
			}
		}
	}

	/**
	 * Creates or fetches the repository file for this element's data type in the given revision.
	 * It stores the XML with metadata naming the element's store type, tag, id, name and revision.
	 */
	private static void saveDataXml(final DefaultStoreElement e, final Revision revision, final String dataXml) throws IOException {
		final RepositoryManager repositoryManager = e.getConnection().getManager(RepositoryManager.class);
		final long projectId = e.getProject().getId();
		final File file = repositoryManager.getCreateFile(projectId, revision.getId(), getDataXmlType(e), e.getLongID());
		final StoreElementContentMetaData contentMeta = new StoreElementContentMetaData(new BasicElementInfoImpl(
						e.getStore().getType(), e.getTagName(), e.getId(), e.getName(), revision.getId()));
		repositoryManager.setContent(projectId, contentMeta, file, dataXml);
	}

	/**
	 * Merges the translated formData into the form data of the target data provider. Section references are skipped.
	 * @param sourceLanguages The source languages.
	 * @param targetLanguages The languages of the target formData to write.
	 * @param formData The formData to read data from.
	 * @param targetDataProvider The dataProvider (e.g. {@link Section}) to read the targetFormData from and write it back to when finished.
	 * @param logger The logger - may be <tt>null</tt>
	 */
	public static void mergeTranslatedFormData(List<Language> sourceLanguages, List<Language> targetLanguages, DataProvider targetDataProvider, FormData formData, PPoolLogger logger) {
		if (targetDataProvider instanceof SectionReference)
			return;
		final FormData targetFormData = targetDataProvider.getFormData();
		final FormData mergedFormData = mergeFormData(sourceLanguages, targetLanguages, formData, targetFormData, logger);
        // mergeFormData returns targetFormData itself, so this writes the modified target back to
        // the provider.
        targetDataProvider.setFormData(mergedFormData);
	}

    /**
     * Merges the values of the translated formData into the given formData for the target languages.
     * @param sourceLanguages The source languages.
     * @param targetLanguages The target languages.
     * @param previouslyTranslatedFormData The translated mainData
     * @param formData The formData to write to.
     * @param logger The logger.
     * @return the given formData
     */
	private static FormData  mergeFormData(List<Language> sourceLanguages, List<Language> targetLanguages, FormData previouslyTranslatedFormData, FormData formData, PPoolLogger logger) {
        // Iterates the form elements of the translated form only; elements that exist only in the
        // target form are left untouched.
        final GomEditorProvider form = previouslyTranslatedFormData.getForm();
        if (form == null) {
            Logging.logWarning("form is null, source=" + previouslyTranslatedFormData, DataProviderHelper.class);
        } else {
            for (GomFormElement gomElement : form.forms()) {
                final String componentName = gomElement.name();
                for (Language language : targetLanguages) {
                    // A false result means the element is language-independent while the
                    // TsFeatures flag is on. Such an element is merged once, for the first target
                    // language, and the remaining languages are skipped.
                    final boolean toTheNextForElement = !mergeFormDataForLanguage(sourceLanguages, targetLanguages, componentName, language, previouslyTranslatedFormData, formData, logger);
                    if (toTheNextForElement) {
                        break;
                    }
                }
            }
        }
		
		return formData;
	}

	/**
	 * @return whether to continue with the next language
	 */
	private static boolean mergeFormDataForLanguage(List<Language> sourceLanguages, List<Language> targetLanguages, String componentName, Language language, final FormData previouslyTranslatedFormData, final FormData formData, PPoolLogger logger) {
		final GomFormElement previousFormElement = previouslyTranslatedFormData.getForm().findEditor(componentName);
		final GomFormElement currentFormElement = formData.getForm().findEditor(componentName);

		// Elements missing on either side are not merged, nor are translated elements that are
		// neither language-dependent nor hierarchical. With the flag off, the caller always moves
		// on to the next language; with it on, it does so only if the target element exists and
		// uses languages.
		if (previousFormElement == null || currentFormElement == null
				|| !(previousFormElement.usesLanguages() || isHierarchicalEditor(previousFormElement))) {
			if(TsFeatures.TS_208414.isEnabled()) {
				return currentFormElement != null && currentFormElement.usesLanguages();
			} else {
				return true; // Go to next language
			}
		}

		final FormField<?> previousFormField = previouslyTranslatedFormData.get(language, componentName);
		final FormField<?> currentFormField = formData.get(language, componentName);

		/**
		 * Synchronize hierarchical components
		 */
		if (isHierarchicalEditor(previousFormElement) && isHierarchicalEditor(currentFormElement)) {
			// Both sides must be the same kind of hierarchical editor; any mismatch falls through
			// to the logging branch below.
			if (previousFormElement instanceof GomContentAreaList && currentFormElement instanceof GomContentAreaList) {
				final SectionList previousSectionList = (SectionList)previousFormField.get();
				final SectionList currentSectionList = (SectionList)currentFormField.get();
				if (previousSectionList != null && currentSectionList != null) {
					// mergeContentAreaList changes sections in place and returns the current list,
					// so the field is set to the list it already holds.
					currentFormField.set(mergeContentAreaList(sourceLanguages, targetLanguages, previousSectionList, currentSectionList, logger));
				}
            } else if (previousFormElement instanceof GomFsList && currentFormElement instanceof GomFsList) {
				final FormDataList previousIdProvidingFormDataList = (FormDataList)previousFormField.get();
				final FormDataList currentIdProvidingFormDataList = (FormDataList)currentFormField.get();
				if (previousIdProvidingFormDataList != null && currentIdProvidingFormDataList != null) {
					// Both lists are wrapped so entries are matched by a UUID built from each
					// entry's long id. The result's original is the current FormDataList, possibly
					// with entries appended.
					final IdentifiableFormDataWrappingList<IdProvidingFormData> result = mergeHierachicalComponents(sourceLanguages, targetLanguages, language, previousFormElement,
                            new IdentifiableFormDataWrappingFormDataList(previousIdProvidingFormDataList),
                            new IdentifiableFormDataWrappingFormDataList(currentIdProvidingFormDataList), logger
                    );
                    currentFormField.set(result.getOriginal());
                }
            } else if (previousFormElement instanceof GomCatalog && currentFormElement instanceof GomCatalog) {
                final Catalog previousCatalog = (Catalog)previousFormField.get();
                final Catalog currentCatalog = (Catalog)currentFormField.get();
                if (previousCatalog != null && currentCatalog != null) {
                    // Cards are matched by their own UUIDs; any appended cards go into the current
                    // catalog, which is then set back on the field.
                    final IdentifiableFormDataWrappingList<Catalog.Card> result = mergeHierachicalComponents(sourceLanguages, targetLanguages, language, previousFormElement,
                            new IdentifiableFormDataWrappingCatalogList(previousCatalog),
                            new IdentifiableFormDataWrappingCatalogList(currentCatalog), logger
                    );
                    currentFormField.set(result.getOriginal());
                }
            } else if (previousFormElement instanceof GomLink && currentFormElement instanceof GomLink) {
				final Link previouslink = (Link)previousFormField.get();
				final Link currentLink = (Link)currentFormField.get();
				if (previouslink != null && currentLink != null) {
					// When both links exist, only the link's own form data is merged recursively,
					// and the current link object is kept.
					mergeFormData(sourceLanguages, targetLanguages, previouslink.getFormData(), currentLink.getFormData(), logger);
				}
				else if (previouslink != null) {
	                if(TsFeatures.TS_208414.isEnabled()) {
	                    if(sourceLanguages.contains(language)) {
	                        currentFormField.set(null);
	                    } else {
	                        currentFormField.set(previouslink);
	                    }
	                } else {
	                    currentFormField.set(previouslink);
	                }
				}
			} else {
				// Reached when both editors are hierarchical but of different kinds; the value
				// stays unchanged and an error is logged.
				final String message = "type mismatch: could not merge editor=" + previousFormElement.getClass().getName() + " to target editor=" + currentFormElement.getClass().getName();
				if (logger != null)
					logger.logError(message);
				else
					Logging.logError(message, LOGGER);
			}
		}
		/*
		 * Copy the previous value if the language is no source language or the current form field is not set,
		 * and the current form element is allowed to be empty or the previous form field is set and language dependent,
		 * and the value of the previous formField differs from the current formField.
		 */
		else if (!sourceLanguages.contains(language) || !currentFormField.isSet()) {
			// Example: a language-dependent text field in a non-source language, holding one value
			// in the translated data and another in the target, takes the translated value. In a
			// source language, it is overwritten only when the target field is unset.
			if ((currentFormElement.allowsEmpty() || (previousFormField.isSet() && previousFormElement.usesLanguages()))
					&& !Objects.equal(previousFormField.get(), currentFormField.get())) {
				currentFormField.set(previousFormField.get());
			}
		}
		// With the flag off, every target language is processed; with it on, language-independent
		// elements stop after one pass.
		return !TsFeatures.TS_208414.isEnabled() || currentFormElement.usesLanguages();
	}

	/**
	 * Sections are matched by id, and a match is merged only when both sides use the same
	 * template. Sections found only in the translated list are not added, and none are removed.
	 */
	private static SectionList mergeContentAreaList(List<Language> sourceLanguages, List<Language> targetLanguages, SectionList previousSectionList, SectionList currentSectionList, PPoolLogger logger) {
        /**
         * Merge section forms
         **/
        final Map<Long, Section<? extends SectionTemplate>> id2PreviousSection = new HashMap<Long, Section<? extends SectionTemplate>>();
        for (Section<? extends SectionTemplate> previousSection : previousSectionList) {
            id2PreviousSection.put(previousSection.getId(), previousSection);
        }

        final Iterator<Section> currentSectionIterator = currentSectionList.iterator();
        while (currentSectionIterator.hasNext()) {
            final Section<? extends SectionTemplate> currentSection = currentSectionIterator.next();
            final Section<? extends SectionTemplate> previousSection = id2PreviousSection.get(currentSection.getId());
            if (previousSection != null && Objects.equal(previousSection.getTemplate(), currentSection.getTemplate())) {
                mergeFormData(sourceLanguages, targetLanguages, previousSection.getFormData(), currentSection.getFormData(), logger);
            }
        }

        return currentSectionList;
    }

    /**
     * For a language-dependent editor, each translated entry missing from the current list is
     * appended for non-source languages, and entries present on both sides are merged recursively
     * without a template check. Example: translated ids {A, B}, current {A}, non-source language:
     * A is merged and B appended, giving {A, B}. For a source language, B is not added.
     */
    private static <T> IdentifiableFormDataWrappingList<T> mergeHierachicalComponents(List<Language> sourceLanguages, List<Language> targetLanguages, Language language, GomFormElement previousFormElement,
                                                                                     IdentifiableFormDataWrappingList<T> previousFormDatas, IdentifiableFormDataWrappingList<T> currentFormDatas, PPoolLogger logger) {
        if (previousFormElement.usesLanguages()) {
            final Map<UUID, IdentifiableFormData<T>> id2CurrentData = new HashMap<UUID, IdentifiableFormData<T>>();
            for (IdentifiableFormData<T> formData : currentFormDatas) {
                id2CurrentData.put(formData.getIdentifier(), formData);
            }
            for (IdentifiableFormData<T> translatedIdProvidingFormData : previousFormDatas) {
                final IdentifiableFormData<T> currentIdProvidingFormData = id2CurrentData.get(translatedIdProvidingFormData.getIdentifier());
                if (currentIdProvidingFormData == null) {
                    // currently not included in this language of current data
                    if (!sourceLanguages.contains(language)) {
                        currentFormDatas.add(translatedIdProvidingFormData);
                        // Recording the appended entry keeps the map in step with the list, so a
                        // repeated id later in the translated list is merged rather than appended
                        // twice.
                        id2CurrentData.put(translatedIdProvidingFormData.getIdentifier(), translatedIdProvidingFormData);
                    }
                } else {
                    // currently included in this language of current data
                    mergeFormData(sourceLanguages, targetLanguages, translatedIdProvidingFormData.getFormData(), currentIdProvidingFormData.getFormData(), logger);
                }
            }
        } else {
            // A language-independent list keeps its structure; only entries with the same id and
            // template on both sides are merged.
            final Map<UUID, IdentifiableFormData<T>> id2OldFormData = new HashMap<UUID, IdentifiableFormData<T>>();
            for (IdentifiableFormData<T> formData : previousFormDatas) {
                id2OldFormData.put(formData.getIdentifier(), formData);
            }
            for (IdentifiableFormData<T> currentFormData : currentFormDatas) {
                final IdentifiableFormData<T> previousFormData = id2OldFormData.get(currentFormData.getIdentifier());
                if (previousFormData != null && Objects.equal(previousFormData.getTemplate(), currentFormData.getTemplate())) {
                    mergeFormData(sourceLanguages, targetLanguages, previousFormData.getFormData(), currentFormData.getFormData(), logger);
                }
            }
        }

        // Returns the same wrapper it was given; callers then take getOriginal from it.
        return currentFormDatas;
    }

    /**
     * Old entries are indexed by long id, and for duplicate ids the later entry wins. A null new
     * list leaves nothing to merge. Each new entry whose id and template match an old entry gets
     * its language values copied by mergeLanguages.
     */
    private static void mergeFormData(List<Language> sourceLanguages, List<Language> targetLanguages, List<IdProvidingFormData> oldDataList, List<IdProvidingFormData> newDataList, DataProvider targetDataProvider, PPoolLogger logger) {
        final Map<Long, IdProvidingFormData> id2OldData = new HashMap<Long, IdProvidingFormData>();
        for (IdProvidingFormData formData : oldDataList) {
            id2OldData.put(formData.getId(), formData);
        }

        if (newDataList != null) {
            for (IdProvidingFormData formData : newDataList) {
                final IdProvidingFormData sourceData = id2OldData.get(formData.getId());
                if (sourceData != null && Objects.equal(sourceData.getTemplate(), formData.getTemplate())) {
                    mergeLanguages(sourceLanguages, targetLanguages, formData, sourceData, targetDataProvider, logger);
                }
            }
        }
    }

    /**
     * Copies the set values of <code>oldFormData</code> to <code>newFormData</code> for the target languages
     * which are not source languages.
     * @param sourceLanguages The source languages which should NOT be copied.
     * @param targetLanguages The target languages of <code>newFormData</code> which should be modified.
     */
    public static void mergeLanguages(List<Language> sourceLanguages,
                                       List<Language> targetLanguages,
                                       IdProvidingFormData newFormData,
                                       IdProvidingFormData oldFormData,
                                       DataProvider targetDataProvider,
                                       PPoolLogger logger) {
        /**
         * Nothing to merge without old data.
         **/
        if (oldFormData == null) {
            return;
        }

        // The old form decides which elements are visited, so fields that exist only on the new
        // form are not touched.
        final Iterable<GomFormElement> forms = oldFormData.getForm().forms();

        /**
         * Merge only given target languages.
         **/
        for (Language language : targetLanguages) {
            if (sourceLanguages.contains(language)) {
                continue;
            }

            for (GomFormElement formElement : forms) {
                // Template-based fs lists are visited even when language-independent, because
                // their entries hold their own language-dependent form data.
                final boolean processLanguageMerge = formElement.usesLanguages() || isTemplateBasedFsList(formElement);
                if (processLanguageMerge) {
                    /**
                     * If there is a data on the old form, copy it into the new form.
                     **/
                    final FormField<?> oldField = oldFormData.get(language, formElement.getName().toString());
                    if (oldField == null || !oldField.isSet()) {
                        // No value set on the old form field, so nothing to do.
                        continue;
                    }

                    final FormField<?> newField = newFormData.get(language, formElement.getName().toString());

                    /**
                     * Template based fslists contains their own form datas, therefore merge the lists simultaneously.
                     */
                    if (formElement instanceof GomFsList && isTemplateBasedFsList((GomFsList)formElement)) {
                        // The nested lists go through the list overload, which calls back into
                        // mergeLanguages, so every level of nesting is merged recursively.
                        final List<IdProvidingFormData> oldDataList = (List<IdProvidingFormData>)oldField.get();
                        final List<IdProvidingFormData> newDataList = (List<IdProvidingFormData>)newField.get();
                        mergeFormData(sourceLanguages, targetLanguages, oldDataList, newDataList, targetDataProvider, logger);
                    } else {
                        try {
                            // If the new field rejects the value, the error is logged with the
                            // target provider's id and the merge moves on to the next element.
                            newField.set(oldField.get());
                        } catch (InappropriateValueException e) {
                            final String message = "error merging variable '" + formElement.getName().toString() + " in fs list data of '" + targetDataProvider.getId() + '\'';
                            if(logger != null) {
                                logger.logError(message);
                            } else {
                                Logging.logError(message, LOGGER);
                            }
                            continue;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hierarchical editors hold nested form data rather than a plain value; an fs list counts only
     * when it is template-based.
     */
    private static boolean isHierarchicalEditor(GomFormElement element) {
        return (element instanceof GomLink) || (element instanceof GomCatalog) || (element instanceof GomFsList && isTemplateBasedFsList(element))
            || (element instanceof GomContentAreaList);
    }

    private static boolean isTemplateBasedFsList(GomFormElement gomFormElement) {
        if (gomFormElement instanceof GomFsList) {
            return isTemplateBasedFsList((GomFsList)gomFormElement);
        } else {
            return false;
        }
    }

    /**
     * An fs list is template-based when its configuration is a TemplateDataConfiguration whose
     * template list takes its templates from section templates; any other configuration gives
     * false.
     */
    private static boolean isTemplateBasedFsList(GomFsList gomFsList) {
        final CommonConfiguration<?> configuration = gomFsList.getConfiguration();
        if (configuration instanceof TemplateDataFactory.TemplateDataConfiguration) {
            final TemplateDataFactory.TemplateDataConfiguration config = (TemplateDataFactory.TemplateDataConfiguration)configuration;
            final TemplateDataFactory.GomTemplateUidList uidList = config.getTemplates();
            final TemplateDataFactory.GomTemplateUidList.TemplateSource templateSource = uidList.getSource();
            return TemplateDataFactory.GomTemplateUidList.TemplateSource.SECTIONTEMPLATES.equals(templateSource);
        }
        return false;
    }

    /**
     * Common view of a list entry for mergeHierachicalComponents. It offers a UUID for matching,
     * the form data to merge, the template to compare, and the wrapped original for adding to
     * another list.
     */
    private static interface IdentifiableFormData<T> {
        UUID getIdentifier();

        FormData getFormData();

        T getOriginal();

        Template getTemplate();
    }

    /**
     * Presents a list of raw entries as IdentifiableFormData. get creates a new wrapper on each
     * call, so entries are matched by identifier, not by wrapper object. add unwraps its argument
     * and appends the original to the underlying list.
     */
    private abstract static class IdentifiableFormDataWrappingList<T> extends AbstractList<IdentifiableFormData<T>> {
        private final List<T> _values;

        IdentifiableFormDataWrappingList(final List<T> values) {
            _values = values;
        }

        @Override
        public final int size() {
            return _values.size();
        }

        public Collection<T> getOriginal() {
            return _values;
        }

        @Override
        public boolean add(IdentifiableFormData<T> identifiableFormData) {
            return _values.add(identifiableFormData.getOriginal());
        }

        @Override
        public final IdentifiableFormData get(final int index) {
            final T card = _values.get(index);
            return wrap(card);
        }

        abstract IdentifiableFormData<T> wrap(T value);
    }

    private static class IdentifiableFormDataWrappingFormDataList extends IdentifiableFormDataWrappingList<IdProvidingFormData> {

        IdentifiableFormDataWrappingFormDataList(FormDataList values) {
            super(values);
        }

        @Override
        public IdentifiableFormData<IdProvidingFormData> wrap(final IdProvidingFormData idProvidingFormData) {
            // Packs the long id into the high 64 bits with zero low bits (id 42 gives
            // most-significant bits 42 and least-significant bits 0), so distinct ids give
            // distinct UUIDs.
            final UUID uuid = new UUID(idProvidingFormData.getId(), 0);
            return new IdentifiableFormData<IdProvidingFormData>() {

                @Override
                public UUID getIdentifier() {
                    return uuid;
                }

                @Override
                public FormData getFormData() {
                    return idProvidingFormData;
                }

                @Override
                public Template getTemplate() {
                    return idProvidingFormData.getTemplate();
                }

                @Override
                public IdProvidingFormData getOriginal() {
                    return idProvidingFormData;
                }
            };
        }
    }

    /**
     * Reads from a snapshot ArrayList of the catalog's cards but adds to the catalog itself, so
     * cards added during a merge are not seen by size or get. mergeHierachicalComponents adds only
     * to the list it is not iterating.
     */
    private static class IdentifiableFormDataWrappingCatalogList extends IdentifiableFormDataWrappingList<Catalog.Card> {

        private final Catalog _catalog;

        IdentifiableFormDataWrappingCatalogList(Catalog catalog) {
            super(new ArrayList<Card>(catalog));
            _catalog = catalog;
        }

        /**
         * Returns the catalog itself so callers can set it back on the form field.
         */
        @Override
        public Collection<Card> getOriginal() {
            return _catalog;
        }

        @Override
        public boolean add(IdentifiableFormData<Card> identifiableFormData) {
            return _catalog.add(identifiableFormData.getOriginal());
        }

        @Override
        public IdentifiableFormData<Card> wrap(final Card card) {
            return new IdentifiableFormData<Card>() {

                @Override
                public UUID getIdentifier() {
                    return card.getId();
                }

                @Override
                public FormData getFormData() {
                    return card.getItem();
                }

                @Override
                public Template getTemplate() {
                    // A template that is unavailable is reported as null, and template comparisons
                    // then see null for that card.
                    try {
                        return card.getTemplate();
                    } catch (ElementUnavailableException e) {
                        return null;
                    }
                }

                @Override
                public Card getOriginal() {
                    return card;
                }
            };
        }
    }

	/**
	 * Cache entry stored under KEY_DATA_OBJECT: the Data and the template revision it was built
	 * against, or 0 when the element has no template.
	 */
	private static class DataWrapper {
		final Data data;
		final long templateRevision;

		DataWrapper(final Data data, final long templateRevision) {
			this.data = data;
			this.templateRevision = templateRevision;
		}
	}
}

package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import de.galbevo.common.function.Generator;
import de.galbevo.common.util.FactoryException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.FormDataProducer;
import de.galbevo.firstspirit.access.editor.FsListEditorValue;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.editor.reference.AbstractReference;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormDataList;
import de.galbevo.firstspirit.forms.FormValidator;
import de.galbevo.firstspirit.forms.IdentifiedFormData;
import de.galbevo.or.schema.Entity;

import java.util.List;

import org.w3c.dom.Element;

/**
 * T is the element type this factory handles and C is its configuration type; one factory serves
 * one data source type of a list.
 */
public interface ListDataFactory<T, C extends CommonConfiguration<?>> {

	/**
	 * @param formData  the object that shall be used to configure the new factory
	 * @param spa       the SpecialistsBroker that gets passed in
	 * @return A new List Data object.
	 * @throws FactoryException in case of an occurring exception.
	 */
	IdProvidingFormData create(Object formData, SpecialistsBroker spa) throws FactoryException;

	/**
	 * @param formData  the object that shall be used to configure the new factory
	 * @param template  the template that shall provide the configuration values.
	 * @return A new List Data object.
	 * @throws FactoryException in case of an occurring exception.
	 */
	IdProvidingFormData create(Object formData, Template template) throws FactoryException;

	/**
	 * @param formData     the object that shall be used to configure the new factory
	 * @param template     the dependency to provide configuration
	 * @param gomData      the GOM container for reading value and its configuration
	 * @param language     the language the factory is for
	 * @return A new List Data object.
	 * @throws FactoryException in case of an occurring exception.
	 */
	IdProvidingFormData create(Object formData, Template template, GomFsList gomData, Language language) throws FactoryException;

	/**
	 * make use of the dependent store element type to also create an object based the old layer elements (templates, links)
	 *
	 * @param formData     the object that shall be used to configure the new factory
	 * @param linkTemplate the dependency to provide configuration
	 * @param language     the language the factory is for
	 * @param headerUid    the header uid
	 * @return A new List Data object.
	 * @throws FactoryException in case of an occurring exception.
	 */
	IdProvidingFormData create(Object formData, LinkTemplate linkTemplate, Language language, Long headerUid) throws FactoryException;

	/**
	 * Variant keyed by layer id, used instead of a link template and header uid.
	 */
	IdProvidingFormData create(Object headerData, Template template, Long layerId) throws FactoryException;

	/**
	 * Creates an empty instance of the form data type provided by this factory. Hereby tries to create a
	 * sensible initialization. Please be aware that the empty value usually isn't expected by the compiled
	 * templates. Whenever feasible, use the type schema constructor instead.
	 *
	 * @param spa           the SpecialistsBroker that may be needed to identify a foreign entity type
	 * @param gomData       gombean of the list form element
	 * @param createDefault tells whether to create default entries for not yet defined input values.
	 * @return an empty list data object.
	 */
	IdProvidingFormData createEmpty(SpecialistsBroker spa, GomFsList gomData, boolean createDefault) throws FactoryException;

	/**
	 * @return the array class type which fits best to the elements this list data object is responsible for.
	 * e.g. T[].class
	 */
	Class<T> getDataType();

	/**
	 * @return the config object instance which determines the untyped behavior of this list data implementation.
	 */
	C getConfiguration();

	/**
	 * how to create data and configuration forms and where to access the content data of the corresponding tableTemplate store element
	 *
	 * @param spa   the SpecialistsBroker
	 * @param gomData   the value
	 * @return The form data producer instance.
	 */
	FormDataProducer getProducer(SpecialistsBroker spa, GomFsList gomData);

	/**
	 * @return a new action handler.
	 */
	ActionHandler createActionHandler();

	/**
	 * Builds the display label for a single form data entry in the given language; labelsGenerator
	 * supplies the fallback text.
	 */
	String getItem(Language language, FormData formData, final Generator<String> labelsGenerator);

	/**
	 * Entity-based variant; LabelGenerator calls it once per entity with a singleton list and
	 * drops any empty result.
	 */
	String getItem(Language saveLanguage, List<Entity> entries, Generator<String> labelsGenerator);

	/**
	 * Reads list data from its XML element; the flags tell whether this is initial loading, nested
	 * deeper, or read for a reference.
	 */
	IdProvidingFormData load(Element listeneXml, Language saveLanguage, GomFsList gomFsList, SpecialistsBroker spa, boolean init, boolean deeperNesting, boolean forReference);

	void sort(FormDataList sortMe, Language language, SpecialistsBroker spa);

	/**
	 * copy all elements from one FormDataList to another
	 */
	void deepCopy(SpecialistsBroker spa, List<Language> languages, final FormDataList fromList, final FormDataList toList);

	IdProvidingFormData copy(SpecialistsBroker spa, List<Language> languages, IdProvidingFormData element, boolean copyLinkedEntities);

	/**
	 * Produces the persisted form of the data for one language; the meaning of modifier is defined
	 * by the implementations.
	 */
	CharSequence save(final FormData data, final int modifier, final GomFsList gomFsList, final Language saveLanguage, final SpecialistsBroker spa);

	void refresh(final SpecialistsBroker spa, final IdProvidingFormData formData, final boolean loading);

	void stopEditing(final SpecialistsBroker spa, final IdProvidingFormData formData);

	void appendIndexData(final ValueIndexer indexer, final Language language, final FormDataList list, final boolean fullSchema, final String indexKey,
				final SpecialistsBroker spa);

	String getQuerySegment(final FormDataList value, final Language searchLanguage);

	List<? extends Match> getMatches(final List<IdProvidingFormData> value, final GomFsList listContainer, final Language searchLang,
				final Request request);

	List<Reference> findReferences(final List<IdProvidingFormData> fromList, final FsListEditorValue target, final Language referenceLanguage,
				final SpecialistsBroker spV);

	Iterable<? extends Reference> collectModelReferences(final List<IdProvidingFormData> value, final GomFsList gomFsList, final SpecialistsBroker spa,
				final boolean withRelations);

	void changeReference(final AbstractReference reference, final Object target);

	boolean isValid(final FormData data);

	/**
	 * Call the FormValidator for each element of this data set
	 */
	void validateForms(final FormValidator validator, final Language validationLanguage, final FormDataList value);

	/**
	 * @return <code>true</code> iff this factory is for use within a single-language context.
	 */
	boolean operateOnSingleLanguage();

	/**
	 * Returns form data that is guaranteed to carry an id; the returned object should be used from
	 * then on.
	 */
	FormData ensureId(FormData formData);

	/**
	 * Keeps the auto-increment seed ahead of the ids already present, so that new entries do not
	 * reuse an existing id.
	 */
	void syncAutoIncrementSeed(IdentifiedFormData formData);

    FormDataList getValue(IDProvider storeElement, SpecialistsBroker spa, GomFsList gomFsList, FormDataList value);

	/**
	 * The store element is passed in, so emptiness may depend on context and not only on the list
	 * size.
	 */
	boolean isEmpty(FormDataList list, StoreElement storeElement);
}

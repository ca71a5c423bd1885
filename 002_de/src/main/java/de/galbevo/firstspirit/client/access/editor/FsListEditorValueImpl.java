/*
 * Holds an editable list of form data entries for each language and stores it as an XML element
 * whose child elements are the entries. Almost all data-specific work is passed to the list data
 * factory taken from the form's data source: loading, saving, deep copying, sorting, reference and
 * match search, and validation. Parsing reads a legacy element from the attribute map if one is
 * present and the DATA element otherwise, but formatting always writes DATA. On save,
 * content-backed lists renumber their entities' index attribute before committing, and
 * template-backed lists pass the save on to nested editor values. It can also compute per-entry
 * differences against another list, pairing entries by ID.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.ContextAwareValue;
import de.galbevo.firstspirit.access.editor.FsListEditorValue;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.editor.reference.ModelReferencingType;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.validation.FormValidatingType;
import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.ElementNotFoundRuntimeException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.IllegalStateRuntimeException;
import de.galbevo.firstspirit.access.store.SaveHook;
import de.galbevo.firstspirit.access.store.SaveHooks;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.ContentDataFactory;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormData;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormDataAccessor;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomDataSource;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ListDataFactory;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.TemplateDataFactory;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormDataList;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.FormValidator;
import de.galbevo.firstspirit.store.access.ValueValidationSupporting;
import de.galbevo.firstspirit.ui.gadgets.GadgetProperty;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.ContentModeHelper;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListUtil;
import de.galbevo.or.schema.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * A {@code FsListEditorValue} wraps list data stored in a {@code DATA} element; legacy {@code SECTIONS}, {@code LINKS} or {@code LIST} elements are read as well.
 */
public class FsListEditorValueImpl extends AbstractEditorValue<FormDataList> implements FsListEditorValue, ModelReferencingType, FormValidatingType, ContextAwareValue<FormDataList>, SaveHook {
	/**
	 * Passed as the logging category for the debug message that convert writes when it skips a
	 * null element.
	 */
	private static final Class<?> LOGGER = FsListEditorValueImpl.class;

	/**
	 * Has the same text as the first key findLegacyElement looks up, so an element under this key
	 * is parsed but never written back under it.
	 */
	public static final String FS_LIST_KEY = "SECTIONS";
	public static final String SECTION_KEY = "SECTION";
	public static final String CAL_DISPLAY_NAME_ATTRIBUTE = "displayName";
	/**
	 * The key set in the constructor, and the only element name formatValue writes.
	 */
	public static final String DATA_KEY = "DATA";
	public static final String DATA_ENTRY_KEY = "ENTRY";
	public static final String TEMPLATE_UID_ATTRIBUTE = "template";

	public FsListEditorValueImpl() {
		this.setKey(DATA_KEY);
	}

	@Override
	public GomFsList getForm() {
		return (GomFsList) super.getForm();
	}

	@Override
	protected FormDataList getEmpty(final Language language) {
		final GomFsList form = getForm();
		// The assertion only runs with assertions enabled; without them a null form goes straight
		// into the FormDataListImpl constructor. The language argument is not used.
		assert form != null : "form not initialized";
		return new FormDataListImpl(getBroker(), form);
	}

	@Override
	public Class<?> getContentType() {
		return IdProvidingFormData.class;
	}

	@Override
	public boolean isEmpty(final FormDataList value) {
		return isEmpty(value, null);
	}

	@Override
	protected boolean isEmpty(final FormDataList value, final StoreElement contextualElement) {
		// A value counts as empty if the superclass sees it as empty or the factory judges its
		// entries empty; the one-argument overload passes a null context element.
		return super.isEmpty(value) || getDataFactory().isEmpty(value, contextualElement);
	}

	@Override
	public boolean providesLanguageDependency() {
		final GomFsList form = getForm();
		assert form != null;
		return form.providesLanguageDependency();
	}

	@Override
	protected FormDataList adopt(final Language language, final FormDataList value) throws IllegalArgumentException {
		if (value == null) {
			return null;
		}
		FormDataList entries = internalGet(language);
		// Copying a list onto itself would clear it in copy before the factory reads it, so the
		// identical instance is returned unchanged.
		if (entries == value) {
			return value;
		}
		// If no list is stored for this language yet, a fresh empty list becomes the copy target,
		// so the result is always a list this value owns.
		if (entries == null) {
			entries = getEmpty(language);
		}
		return copy(value, entries);
	}

	@Override
	public FormDataList get(final Language language, final IDProvider owner) {
		// The result comes from the data factory, which receives the owner element, the form and
		// the list stored for the language.
		return getDataFactory().getValue(owner, getBroker(), getForm(), get(language));
	}

	private GomDataSource getDataSource() {
		final GomFsList form = getForm();
		assert form != null : "Should never happen!";
		return form.getDataSource();
	}

	@Override
	protected FormDataList copy(final FormDataList from, FormDataList to) {
		if (from == null) {
			return to;
		}
		if (to == null) {
			// A null target gets a fresh list; the language passed does not matter, because
			// getEmpty ignores it.
			to = getEmpty(SOLE_LANGUAGE);
		}
		// The target is cleared before the deep copy, so its old entries are replaced rather than
		// added to, and the copy covers every editor language.
		to.clear();
		getDataFactory().deepCopy(getBroker(), new ArrayList<>(getEditorLanguages().values()), from, to);
		return to;
	}

	@Override
	public FormDataList get(final Language language) {
		return super.get(language);
	}

	@Override
	public Class<FormDataList> getValueType() {
		return FormDataList.class;
	}

	@Override
	protected FormDataList convertIfPossible(final Language language, final Object value) throws IllegalArgumentException {
		// Any List, whether it holds entries or custom values, is rebuilt through convert into a
		// new list; other types go to the superclass.
		if (value instanceof List) {
			final List<?> list = (List<?>) value;
			return convert(list, language);
		}
		return super.convertIfPossible(language, value);
	}

	@Override
	public void onSave() {
		// Two factory kinds are handled: content factories renumber and commit entity changes, and
		// template factories call nested save hooks. Any other factory makes this method do
		// nothing.
		final ListDataFactory<?, ?> dataFactory = getDataFactory();
		if (dataFactory instanceof ContentDataFactory) {
			final GomFsList form = Objects.requireNonNull(getForm());
			final ContentDataFactory.ContentDataConfiguration contentDataConfiguration = (ContentDataFactory.ContentDataConfiguration) getDataFactory().getConfiguration();
			final List<FormDataList> lists = new ArrayList<>();
			// Walks the broker's languages, renumbering and collecting non-empty lists. If the
			// form does not use languages, the break at the end of the loop body stops it after
			// the first language.
			for (final Language language : getBroker().requireSpecialist(LanguageAgent.TYPE).getLanguages()) {
				final FormDataList list = internalGet(language);
				if ((list != null) && !list.isEmpty()) {
					applySortIndex(list, language);
					lists.add(list);
				}
				if (!form.usesLanguages()) {
					break;
				}
			}
			// The commit runs even when no list was collected, and then receives an empty list.
			contentDataConfiguration.commitContentChanges(getBroker(), form, lists);
		}
		else if (dataFactory instanceof TemplateDataFactory) {
			// While feature TS_215207 is disabled, save hooks of nested editor values are not
			// called.
			if (TsFeatures.TS_215207.isDisabled()) {
				return;
			}
			// Calling the save hooks of all nested editor values
			EditorValues.internalGetAll(this).values().forEach(SaveHooks::callSaveHooks);
		}
	}

	/**
	 * Update entity's index attribute values in case there is an index attribute configured.
	 *
	 * @param list the current list of {@link EntityFormData}
	 * @param language the language to work with
	 */
	private void applySortIndex(final FormDataList list, final Language language) {
		final boolean hasSortIndexAttribute = hasSortIndexAttribute();

		// Positions are one-based, so the first entry gets 1 and the third gets 3. Every element
		// is cast to EntityFormData, so the list must hold only entity entries.
		if (hasSortIndexAttribute) {
			// The mapping may be null; setIndexField then updates only the entity.
			final TableTemplate.Mapping mapping = getIndexFieldMapping(language);
			int index = 0;
			for (final FormData element : list) {
				final EntityFormData formData = (EntityFormData) element;
				index++;
				setIndexField(formData, language, mapping, index);
			}
		}
	}

	/**
	 * Return {@code true} if the content data configuration has an index attribute definition.
	 *
	 * @return {@code true} if this value has an index attribute defined
	 */
	private boolean hasSortIndexAttribute() {
		// Only a content data configuration can carry an index attribute; any other configuration
		// yields false.
		Object configuration = getDataFactory().getConfiguration();
		if (configuration instanceof ContentDataFactory.ContentDataConfiguration) {
			final ContentDataFactory.ContentDataConfiguration contentDataConfiguration = (ContentDataFactory.ContentDataConfiguration) configuration;
			return contentDataConfiguration.indexAttributeName() != null;
		}
		return false;
	}

	/**
	 * Updates the entity's index attribute with the given index and, if a mapping is given, the mapped form field as well.
	 *
	 * @param formData the current data to work with
	 * @param language the language used (variable attribute/mapping support)
	 * @param mapping the index attribute mapping by name
	 * @param index the entities new index
	 */
	private void setIndexField(final EntityFormData formData,
							   final Language language,
							   final TableTemplate.Mapping mapping, final int index) {
		// The cast and the requireNonNull check depend on hasSortIndexAttribute having returned
		// true, which applySortIndex checks before calling this.
		final ContentDataFactory.ContentDataConfiguration contentDataConfiguration =
				(ContentDataFactory.ContentDataConfiguration) getDataFactory().getConfiguration();
		final String indexAttributeName = Objects.requireNonNull(contentDataConfiguration
				.indexAttributeName());

		final Entity entity = EntityFormDataAccessor.getEntity(formData);

		// The stored attribute value must be an Integer or null, or this cast fails.
		final Integer storedIndex =  (Integer) entity.getValue(indexAttributeName);

		// Entities of read-only sessions and entities not yet persisted are skipped
		if (!entity.getSession().isReadOnly()
				&& (storedIndex == null || storedIndex != index)
				&& (entity.getState() != Entity.PersistentState.NOT_EXISTS)) {
			// The value is written only when it differs. For example, stored 2 at position 3 is
			// rewritten to 3, while stored 3 at position 3 is left alone. The comparison unboxes,
			// so it compares numbers, not references.
			entity.setValue(indexAttributeName, index);
			if (mapping != null) {
				// Keeps the entry's form field for the mapped name equal to the new entity value.
				final FormField<?> field = formData.get(language, mapping.getName());
				field.set(index);
			}
		}
	}

	/**
	 * Convert the given list of values ({@link IdProvidingFormData} OR custom values), to a proper {@link FormDataList} instance.
	 *
	 * @param list the list of values to replace the list contents with
	 * @param language the language to work with
	 * @return a form data list instance, never {@code null}
	 */
	private FormDataList convert(final List<?> list, final Language language) {
		// Builds a new list and leaves the stored one untouched; null elements are skipped rather
		// than added.
		final FormDataList formDataList = getEmpty(language);
		if (!list.isEmpty()) {
			for (final Object element : list) {
				if (element == null) {
					Logging.logDebug("Ignoring empty FormData", LOGGER);
					continue;
				}
				final IdProvidingFormData formData;
				if (element instanceof IdProvidingFormData) {
					formData = (IdProvidingFormData) element;
				} else {
					// Elements that are not already entries are turned into entries by the
					// factory, which decides which custom values it accepts.
					formData = getDataFactory().create(element, getBroker());
				}
				// For a language-dependent value, an entity entry is limited to the single
				// language being converted for.
				if ((formData instanceof EntityFormData) && isLanguageDependent()) {
					((EntityFormData) formData).setLanguages(Collections.singletonList(language));
				}
				formDataList.add(formData);
				// Each added entry, whether passed in or created, goes to the factory's
				// syncAutoIncrementSeed right after it is added, in list order.
				getDataFactory().syncAutoIncrementSeed(formData);
			}
		}
		return formDataList;
	}

	/**
	 * Get the mapping corresponding to the index attribute defined in this value's content data configuration.
	 *
	 * @param language the language to use in case of variable attributes/mappings
	 * @return the {@link TableTemplate.Mapping mapping} for the index, or {@code null} if no index attribute is defined
	 */
	private TableTemplate.Mapping getIndexFieldMapping(final Language language) {
		Object configuration = getDataFactory().getConfiguration();
		if (configuration instanceof ContentDataFactory.ContentDataConfiguration) {
			final ContentDataFactory.ContentDataConfiguration contentDataConfiguration = (ContentDataFactory.ContentDataConfiguration) configuration;
			final String indexAttributeName = contentDataConfiguration.indexAttributeName();
			if (indexAttributeName != null) {
				final TableTemplate tableTemplate = contentDataConfiguration.getTableTemplate(getBroker(), getForm());
				// A configured index attribute with no resolvable table template is an error,
				// reported as a missing template store element named after the configured table.
				if (tableTemplate == null) {
					throw new ElementNotFoundRuntimeException(Store.Type.TEMPLATESTORE, contentDataConfiguration.getTable().getText());
				}
				return ContentModeHelper.findMapping(getBroker(), tableTemplate, indexAttributeName, language);
			}
		}
		return null;
	}

	@Override
	protected FormDataList parseValue(final Language language, final HashMap<String, Element> attributes) {
		// If there is a legacy entry associated with this value, parse it using the
		// corresponding data provider, but don't save the value in that format.
		Element element = findLegacyElement(attributes);
		// A legacy element takes priority over DATA when both are present. Because formatValue
		// writes only DATA, the next format stores the value in the current form.
		if (element == null) {
			element = attributes.get(DATA_KEY);
			log_if_deprecated_fs31_data_format(Logger.LogLevel.ERROR, element);
		}
		return parseEntries(language, element);
	}

	private static Element findLegacyElement(final HashMap<String, Element> attributes) {
		// Keys are tried in a fixed order and the first non-null element wins.
		if (attributes.get(FS_LIST_KEY) != null) {
			return attributes.get(FS_LIST_KEY);
		}
		else if (attributes.get("LINKS") != null) {
			return attributes.get("LINKS");
		}
		else if (attributes.get("SECTIONS") != null) {
			return attributes.get("SECTIONS");
		}
		else if (attributes.get("LIST") != null) {
			return attributes.get("LIST");
		}
		else if (attributes.get("SEL") != null) {
			return attributes.get("SEL");
		}
		return null;
	}

	private FormDataList parseEntries(final Language language, final org.w3c.dom.Node element) {
		if (element != null) {
			org.w3c.dom.Node child = element.getFirstChild();
			// An element without children gives an empty list, just as a null element does.
			if (child == null) {
				return getEmpty(language);
			}
			final FormDataList entries = getEmpty(language);
			while (child != null) {
				// Text, comment and other non-element nodes between entries are skipped.
				if (child.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
					try {
						final IdProvidingFormData formData = getDataFactory().load((Element) child, language, getForm(), getBroker(), isRelease(), isMeta(), isDefault());
						if (formData != null) {
							entries.add(formData);
						}
					} catch (RuntimeException e) {
						// A failing entry is logged and dropped, so the remaining entries still
						// load. A null result from the factory is dropped silently.
						Logging.logError("Failed parsing data entry.", new IllegalStateRuntimeException(e.getMessage(), e), getClass(), false);
					}
				}
				child = child.getNextSibling();
			}
			// Sorting after all entries are loaded makes the final order follow the factory's rule
			// instead of document order.
			getDataFactory().sort(entries, language, getBroker());
			return entries;
		}
		else {
			return getEmpty(language);
		}
	}

	private ListDataFactory<?, ?> getDataFactory() {
		final GomDataSource source = getDataSource();
		return source.getDataFactory();
	}

	@Override
	protected String formatValue(final Language language) {
		// The raw cast treats the stored FormDataList as a list of IdProvidingFormData; a null
		// result is handled below.
		final List<IdProvidingFormData> dataList = (List) internalGet(language);
		final StringBuilder buffer = new StringBuilder();
		buffer.append('<').append(DATA_KEY);
		// A null or empty list gives a self-closing DATA element; otherwise each entry's
		// serialized text is nested inside DATA.
		if ((dataList == null) || dataList.isEmpty()) {
			buffer.append("/>");
		}
		else {
			buffer.append('>');
			appendDataEntries(buffer, dataList, language);
			buffer.append("</").append(DATA_KEY).append('>');
		}
		return buffer.toString();
	}

	private void appendDataEntries(final StringBuilder builder, final List<IdProvidingFormData> values,
	                               final Language language) {
		for (final IdProvidingFormData formData : values) {
			// Each entry is serialized by the form's factory, given its position as found by
			// indexOf, and appended in list order.
			final CharSequence content = getForm().getDataFactory().save(formData, values.indexOf(formData),
									  getForm(), language, getBroker());
			builder.append(content);
		}
	}

	@Override
	public void appendIndexData(final ValueIndexer indexer, final Language language, final boolean recursive) {
		final GomFsList form = getForm();
		assert form != null;
		final FormDataList formDatas = internalGet(language);
		// Nothing is indexed for a missing or empty list; otherwise the form's name is passed to
		// the factory with the entries.
		if ((formDatas != null && !formDatas.isEmpty())) {
			form.getDataFactory().appendIndexData(indexer, language, formDatas, recursive, form.name(), getBroker());
		}
	}

	/**
	 * Returns the matches of the given request within this value's entries, as determined by the data factory.
	 *
	 * @param language the language to use in case of a language enabled value
	 * @param request the matching request
	 */
	@Override
	public List<? extends Match> getMatches(final Language language, final Request request) {
		final GomFsList form = getForm();
		assert form != null;
		// The stored list is passed to the factory as is, even when it is null.
		return form.getDataFactory().getMatches((List) internalGet(language), form, language, request);
	}

	@Override
	public Object getValue(final Language language) {
		// Returns the serialized XML text, the same text produced for storage, not the list
		// object.
		return formatValue(language);
	}

	@Override
	protected List<Reference> findReferences(final FormDataList entries, final Language language) {
		// The superclass search is used only when the factory finds no references.
		List<Reference> references = getDataFactory().findReferences(entries, this, language, getBroker());
		if (references.isEmpty()) {
			references = super.findReferences(entries, language);
		}
		return references;
	}

	@Override
	public List<Reference> findReferences() {
		// Database-backed forms use the superclass search unchanged.
		if(FsListUtil.isDataBaseType(getForm())) {
			return super.findReferences();
		}
		if (isLanguageDependent()) {
			final List<Reference> result = new ArrayList<>();
			for (final Language language : getUsedLanguages().values()) {
				// Languages without a set value count as null and are skipped, just like empty
				// lists.
				final FormDataList element = isSet(language) ? internalGet(language) : null;
				if (element == null || isEmpty(element)) {
					continue;
				}
				result.addAll(findReferences(element, language));
			}
			return result;

		} else {
			final FormDataList element = isSet(SOLE_LANGUAGE) ? internalGet(SOLE_LANGUAGE) : null;
			if (element != null && !isEmpty(element)) {
				return findReferences(element, SOLE_LANGUAGE);
			} else {
				// A missing or empty list returns the shared empty constant instead of a new list.
				return Reference.EMPTY_REFERENCE_LIST;
			}
		}
	}


	@Override
	public Iterable<? extends Reference> collectModelReferences() {
		// Model references are collected only from the SOLE_LANGUAGE list.
		return getDataFactory().collectModelReferences((List) internalGet(SOLE_LANGUAGE), getForm(), getBroker(), isRelease());
	}

	@Override
	public void validateForm(FormValidator validator, Language language) {
		// Validation runs on the list returned by get(language), not on the internal value.
		getDataFactory().validateForms(validator, language, get(language));
	}

	/**
	 * Besides the known properties, the size property is available as well.
	 */
	@Override
	protected Object getProperty(final FormDataList list, final String name, final Language language) throws ValueValidationSupporting.UnsupportedPropertyException, ValueValidationSupporting.PropertiesNotSupportedException {
		if (GadgetProperty.SIZE.hasName(name)) {
			// A null list reports size 0; any other property name goes to the superclass.
			return (list == null) ? 0 : list.size();
		}

		return super.getProperty(list, name, language);
	}

	@Override
	public List<Difference> contrastWith(final Language language, final Object other) throws IllegalArgumentException {
		// Differences are built in two passes: first each entry of this list in order, then
		// entries found only in the other list, inserted at their position there. For example,
		// this list [A,B] against other [B,C] gives A DELETED, then B CHANGED because its index
		// moved from 1 to 0, then C INSERTED at 1, producing [A, C, B].
		final FormDataList formDataList = get(language);
		final Map<Long, FormData> otherSections = new HashMap<>();
		final Map<Long, Integer> otherIndexes = new HashMap<>();
		// Non-list values and elements that are not entries add nothing, and indexes count entries
		// only. With no matching entries, every entry of this list ends up DELETED.
		if (other instanceof List) {
			int index = 0;
			for (Object element : ((List<?>) other)) {
				if (element instanceof IdProvidingFormData) {
					IdProvidingFormData formData = (IdProvidingFormData) element;
					otherSections.put(formData.getId(), formData);
					otherIndexes.put(formData.getId(), index++);
				}
			}
		}
		final List<Difference> differences = new ArrayList<>();
		final Collection<Long> ids = new HashSet<>();
		int index = 0;
		for (FormData formData : formDataList) {
			IdProvidingFormData idProvidingFormData = (IdProvidingFormData) formData;
			Long id = idProvidingFormData.getId();
			ids.add(id);
			final FormData otherFormData = otherSections.get(id);
			final Modification modification;
			if (otherFormData != null) {
				final int otherIndex = otherIndexes.get(id);
				boolean hasEqualData = true;
				// Fields are compared by the editor names of this entry's form, in the given
				// language. Values that are both null count as equal; a null on one side only does
				// not.
				final List<String> editorNamesList = idProvidingFormData.getForm().appendEditorNames(null);
				for (String editorName : editorNamesList) {
					Object o1 = idProvidingFormData.get(language, editorName).get();
					Object o2 = otherFormData.get(language, editorName).get();
					if ((o1 == null && o2 != null) || (o1 != null && !o1.equals(o2))) {
						hasEqualData = false;
						break;
					}
				}
				// An entry is NONE only if it keeps its position and all fields are equal; a moved
				// entry counts as CHANGED even when its data matches.
				if (index == otherIndex && hasEqualData) {
					modification = Modification.NONE;
				}
				else {
					modification = Modification.CHANGED;
				}
			}
			else {
				modification = Modification.DELETED;
			}
			differences.add(new Difference(formData, modification));
			index++;
		}
		if (other instanceof List) {
			for (Object section : (List<?>) other) {
				if (section instanceof IdProvidingFormData) {
					IdProvidingFormData idProvidingFormData = (IdProvidingFormData) section;
					Long id = idProvidingFormData.getId();
					if (!ids.contains(id)) {
						final int position = otherIndexes.get(id);
						Difference difference = new Difference(section, Modification.INSERTED);
						// A position past the current end is appended instead of inserted, because
						// List.add with an index beyond the size would throw.
						if (differences.size() < position) {
							differences.add(difference);
						}
						else {
							differences.add(position, difference);
						}
					}
				}
			}
		}
		return differences;
	}

	/**
	 * {@link Match Matches} for values in lists, referencing contained {@link FormData} objects by means of indices.
	 */
	public static class HierarchicalMatch extends Match {
		private static final long serialVersionUID = -1L;

		/**
		 * The child {@link Match matches} per child {@link de.galbevo.firstspirit.access.search.PatternClause PatternClause}'s name.
		 */
		private final transient Map<String, List<? extends Match>> _childMatches;

		/**
		 * The index of the {@code FormData} in the list associated with this {@link Match} instance.
		 */
		private final Integer _index;

		/**
		 * Forwards the child clauses to the superclass and stores index and child matches.
		 */
		public HierarchicalMatch(final Integer index, final Set<PatternClause> childClauses, final Map<String, List<? extends Match>> childMatches) {
			super(childClauses);
			this._index = index;
			// The child matches are kept by reference. Because the field is transient, they are
			// dropped when the match is serialized, while the index is kept.
			this._childMatches = childMatches;
		}

		/**
		 * Returns the index of the matched entry in the corresponding list.
		 */
		public Integer getIndex() {
			return _index;
		}
	}
}

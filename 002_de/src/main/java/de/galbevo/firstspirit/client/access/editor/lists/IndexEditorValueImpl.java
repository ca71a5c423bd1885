package de.galbevo.firstspirit.client.access.editor.lists;

import static de.galbevo.common.base.Logging.logWarning;
import static java.util.Objects.requireNonNull;

import de.galbevo.common.tools.XmlDocuments;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.reference.ContentReference;
import de.galbevo.firstspirit.access.editor.reference.ExternalReference;
import de.galbevo.firstspirit.access.editor.reference.ModelElementReference;
import de.galbevo.firstspirit.access.editor.reference.ModelReferencingType;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.reference.StoreElementReference;
import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomIndexImpl;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomIndexSourceImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.access.editor.AbstractEditorValue;
import de.galbevo.firstspirit.client.access.editor.Difference;
import de.galbevo.firstspirit.client.access.editor.EntityMappingProvider;
import de.galbevo.firstspirit.client.access.editor.IndexEditorValue;
import de.galbevo.firstspirit.client.access.editor.MetadataProcessorProvider;
import de.galbevo.firstspirit.client.access.editor.ValueProcessor;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataValidating;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.EntityMapping;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.Identifying;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.JournalWrappingCollector;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ModelReferencesJournal;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ModelReferencing;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.OrderProcessing;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.PersistencyConverting;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ReferencesReporting;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.RequestMatching;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.SessionAspectType;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ValueIndexing;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ValueReferencesJournal;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ValueReferencing;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.Validation;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.access.ValueValidationSupporting;
import de.galbevo.firstspirit.store.access.contentstore.metadata.Array;
import de.galbevo.firstspirit.store.access.contentstore.metadata.Folder;
import de.galbevo.firstspirit.ui.gadgets.GadgetProperty;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.KeyValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IndexEditorValueImpl
		extends AbstractEditorValue<Index>
		implements IndexEditorValue, ModelReferencingType, EntityMappingProvider, MetadataProcessorProvider
{
	static final String INDEX_KEY = "INDEX";
	static final String RECORD_KEY = "RECORD";
	private static final String ORDER_KEY = "order";

	private AtomicReference<DataAccessSession<?>> _dataSession;
	private AtomicReference<EntityMapping> _entityMapping;

	public IndexEditorValueImpl()
	{
		super();
		setKey(INDEX_KEY);
	}

	@Override
	public GomIndexImpl getForm()
	{
		return (GomIndexImpl) super.getForm();
	}

	@Override
	protected void updateForm()
	{
		super.updateForm();
		// The session and entity mapping depend on the form's source, so both caches are dropped
		// and rebuilt lazily on next access.
		_dataSession = null;
		_entityMapping = null;
	}

	@Override
	public Class<Index> getValueType()
	{
		return Index.class;
	}

	@Override
	public Class<?> getContentType()
	{
		return Index.Record.class;
	}

	public DataAccessSession<?> getDataSession()
	{
		// Null means not yet resolved, while an AtomicReference holding null records that
		// resolution already ran and found no form, so it is not retried until updateForm resets
		// both caches.
		if (_dataSession == null)
		{
			_dataSession = new AtomicReference<>();
			final GomIndexImpl form = getForm();
			if (form != null)
			{
				final GomIndexSourceImpl source = form.getSource();
				_dataSession.set(createDataSession(source));
			}
		}
		return _dataSession.get();
	}

	@SuppressWarnings("unchecked")
	private <D> DataAccessSession<D> createDataSession(GomIndexSourceImpl source)
	{
		return (DataAccessSession<D>) source.createSession(getBroker(), isRelease());
	}

	@Override
	protected IndexImpl getEmpty(Language language)
	{
		return new IndexImpl(getForm().source(), language, isRelease(), isDefault(), isMeta());
	}

	@Override
	public boolean isEmpty(Index value)
	{
		return (value == null) || value.isEmpty();
	}

	@Override
	protected Index adopt(Language language, Index from) throws IllegalArgumentException
	{
		if (from == null)
		{
			return null;
		}

		final Index to = internalGet(language);
		// Adopting the instance already stored returns it as is; copying it would clear the
		// destination before reading from it.
		if (to == from)
		{
			return to;
		}

		return copy(from, getEmpty(language));
	}

	@Override
	protected Index copy(final Index from, Index to)
	{
		if (from == null)
		{
			// nothing to copy, return the destination unchanged
			return to;
		}

		if (to == null)
		{
			to = getEmpty(SOLE_LANGUAGE);
		}
		else
		{
			// The destination is cleared first so the copy replaces its records rather than
			// appending to them.
			to.clear();
		}

		assert to instanceof IndexImpl;
		((IndexImpl) to).copyFrom(from);

		return to;
	}

	private IndexImpl _internalGet(Language language)
	{
		final Index index = internalGet(language);
		assert index == null || index instanceof IndexImpl;
		return (IndexImpl) index;
	}

	/**
	 * Method will be called to transform stored xml to user data.
	 *
	 * @param language
	 * 		Field language, useful for multi language.
	 * @param attributes
	 * 		All XML elements assigned by wanted value by key.
	 *
	 * @return transformed value object.
	 */
	@Override
	protected Index parseValue(Language language, HashMap<String, Element> attributes)
	{
		final IndexImpl index = getEmpty(language);
		final Element rootElement = attributes.get(INDEX_KEY);
		if (rootElement != null)
		{
			for (Node n = rootElement.getFirstChild(); n != null; n = n.getNextSibling())
			{
				// Only element children become records; whitespace text and comments between them
				// are skipped.
				if (n.getNodeType() == Node.ELEMENT_NODE)
				{
					addRecord(index, (Element) n);
				}
			}
		}
		else if (!attributes.isEmpty())
		{
			// at least one attribute was present at this stage, although none of type `INDEX_KEY`
			// => assume xml was saved for a standard dataset (since the user could have changed the
			// underlying GOM at some point, and since values in the XML remain unchanged until saving the dataset,
			// it may very well be that an Index-value is stored as a standard dataset)
			final PersistencyConverting aspect = getSessionAspect(PersistencyConverting.TYPE);
			if (aspect != null)
			{
				final List<String> identifiers = aspect.fetchIdentifiers(attributes);
				for (final String identifier : identifiers)
				{
					index.add(index.create(identifier));
				}
			}
		}
		return index;
	}

	private void addRecord(IndexImpl indexValue, Element recordElement)
	{
		String identifier = recordElement.getTextContent();
		// With the feature off, null or blank identifiers are still added as records.
		if (TsFeatures.CORE_9962.isEnabled())
		{
			if (identifier == null)
			{
				return; // an element without identifier. We ignore that.
			}
			identifier = identifier.trim();
			if (identifier.isEmpty())
			{
				return; // a blank identifier. Not valid. Skipping.
			}
		}
		indexValue.add(indexValue.create(identifier));
	}

	/**
	 * Method will be called to format a user data object to string used for saving.
	 *
	 * @param language
	 * 		Current editor language. may be null for non multi language fields.
	 *
	 * @return Method has to return a xml conform string used for dataset saving.
	 */
	@Override
	protected String formatValue(Language language)
	{
		final IndexImpl index = _internalGet(language);
		final StringBuilder result = new StringBuilder();
		result.append('<').append(INDEX_KEY);
		// A null or empty index is written as a self-closing INDEX element, so parsing it back
		// gives an empty index rather than falling into the dataset branch.
		if ((index != null) && !index.isEmpty())
		{
			result.append('>');
			appendRecords(result, index);
		}
		else
		{
			result.append("/>");
			return result.toString();
		}
		result.append("</").append(INDEX_KEY).append('>');

		return result.toString();
	}

	private void appendRecords(StringBuilder result, IndexImpl index)
	{
		for (Index.Record record : index)
		{
			// The identifier is normalized for XML before being written between RECORD tags; with
			// the feature on, blank identifiers are skipped so they never reach stored XML.
			String identifier = XmlDocuments.normalizeText(record.getIdentifier());
			if (TsFeatures.CORE_9962.isEnabled())
			{
				identifier = identifier.trim();
				if (identifier.isEmpty())
				{
					// do not store records without a valid identifier in the xml
					continue;
				}
			}
			result.append('<').append(RECORD_KEY).append('>').
					append(identifier).
					append('<').append('/').append(RECORD_KEY).append('>');
		}
	}

	@Override
	public Index get(Language language)
	{
		// Callers always receive a fresh copy, so changes to the returned index never reach the
		// stored value; a null stored value yields an empty index in SOLE_LANGUAGE.
		return (copy(super.get(language), null));
	}

	private <T> T getSessionAspect(final SessionAspectType<T> aspectType)
	{
		final DataAccessSession<?> dataAccess = getDataSession();
		return dataAccess == null ? null : dataAccess.getAspect(aspectType);
	}

	@Override
	public EntityMapping getEntityMapping()
	{
		// The mapping is computed once and cached even when it is null, so a missing EntityMapping
		// aspect is not queried again until updateForm.
		if (_entityMapping == null)
		{
			_entityMapping = new AtomicReference<>(createEntityMapping());
		}
		return _entityMapping.get();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Index convertIfPossible(final Language language, final Object in) throws IllegalArgumentException
	{
		// A plain list of data objects is wrapped lazily via the Identifying aspect, so
		// identifiers are resolved only on access; without that aspect the superclass conversion
		// is used.
		if (in instanceof List)
		{
			final Identifying identifying = getSessionAspect(Identifying.TYPE);
			if (identifying != null)
			{
				final IndexImpl index = getEmpty(language);
				index.initLazy(new IdentifyingLazyList(identifying, (List<Object>) in));
				return index;
			}
		}
		return super.convertIfPossible(language, in);
	}

	@Override
	public List<? extends Match> getMatches(Language language, Request request)
	{
		final Index index = internalGet(language);
		if (index != null)
		{
			final RequestMatching aspect = getSessionAspect(RequestMatching.TYPE);
			if (aspect != null)
			{
				final Request recordsRequest = new Request();
				// Records are queried with OR so that each record can satisfy a different clause;
				// the AND requirement is checked across all records below.
				recordsRequest.setJunction(Request.Junction.OR);
				recordsRequest.setCaseSensitive(request.isCaseSensitive());
				for (final PatternClause clause : request.getClauses())
				{
					final String variableName = clause.getVariable();
					// Only clauses without a variable or naming this form are passed on; clauses
					// aimed at other fields are dropped.
					if ((variableName == null) || variableName.equals(getForm().name()))
					{
						recordsRequest.addClause(new PatternClause(clause.getPattern(), clause.getModifier()));
					}
				}
				// Under an AND junction, every clause must be hit by at least one record; each
				// match removes the clauses it satisfied, and any left over means no matches are
				// returned at all.
				Collection<PatternClause> requiredClauses = new HashSet<>();
				if (request.getJunction() == Request.Junction.AND)
				{
					requiredClauses.addAll(recordsRequest.getClauses());
				}
				List<Match> matches = new ArrayList<>();
				for (Index.Record r : index)
				{
					Match match = aspect.getMatch(r.getIdentifier(), recordsRequest, language);
					if (match != null)
					{
						matches.add(match);
						requiredClauses.removeAll(match.getClauses());
					}
				}
				if (requiredClauses.isEmpty())
				{
					return matches;
				}
			}
		}
		return Collections.emptyList();
	}

	@Override
	public void appendIndexData(final ValueIndexer indexer, final Language language, final boolean recursive)
	{
		final ValueIndexing aspect = getSessionAspect(ValueIndexing.TYPE);
		if (aspect != null)
		{
			final Index index = _internalGet(language);
			if (index != null)
			{
				for (final Index.Record referenced : index)
				{
					aspect.appendIndexData(referenced.getIdentifier(), language, recursive, indexer);
				}
			}
		}
	}

	@Override
	protected List<Reference> findReferences(Index index, Language language)
	{
		// A null language is replaced by SOLE_LANGUAGE so each reference carries a language.
		if (language == null)
		{
			language = EditorValue.SOLE_LANGUAGE;
		}
		final ReferencesReporting referencesReporting = getSessionAspect(ReferencesReporting.TYPE);
		final ValueReferencing valueReferencing = getSessionAspect(ValueReferencing.TYPE);
		if (referencesReporting == null && valueReferencing == null)
		{
			return Collections.emptyList();
		}
		final ValueReferencesJournalImpl referencesJournal = new ValueReferencesJournalImpl(language);
		try
		{
			// ReferencesReporting takes precedence and receives all identifiers at once as a set,
			// so duplicates are reported once; ValueReferencing is called per record, duplicates
			// included.
			if (referencesReporting != null)
			{
				final Set<String> identifiers = index.stream().map(Index.Record::getIdentifier).collect(Collectors.toSet());
				referencesReporting.reportValueReferences(referencesJournal, identifiers);
			}
			else
			{
				final ValueReferencing.ValueReferencesCollector referencesCollector = JournalWrappingCollector.on(referencesJournal);
				for (final Index.Record identfier : index)
				{
					valueReferencing.appendValueReferences(referencesCollector, identfier.getIdentifier(), language);
				}
			}
		}
		catch (Exception e)
		{
			logWarning("Plugin failed to report references.", e, IndexEditorValueImpl.class);
		}
		return referencesJournal.getReferences();
	}

	@Override
	public List<Difference> contrastWith(Language language, Object oldValue) throws IllegalArgumentException
	{
		IndexImpl me = _internalGet(language);
		if (me == null)
		{
			// With no current value, a non-null old value is reported as a single INSERTED
			// difference with no record attached; null against null is NONE.
			Modification modification = oldValue == null ? Modification.NONE : Modification.INSERTED;
			return Collections.singletonList(new Difference(null, modification));
		}
		// An old value of any other type, including null, makes the whole current value count as
		// one DELETED difference.
		if (!(oldValue instanceof Index))
		{
			return Collections.singletonList(new Difference(me, Modification.DELETED));
		}
		final Index oldIndex = (Index) oldValue;

		// create maps to easily access the old index records
		final HashMap<String, Index.Record> oldRecords = new HashMap<>();
		final HashMap<String, Integer> oldIndices = new HashMap<>();
		int index = 0;
		for (final Index.Record record : oldIndex)
		{
			oldRecords.put(record.getIdentifier(), record);
			oldIndices.put(record.getIdentifier(), index++);
		}

		// compare new index with old
		final ArrayList<Difference> result = new ArrayList<>();
		final HashSet<String> handledRecords = new HashSet<>();
		index = 0;
		for (final Index.Record record : me)
		{
			final String identifier = record.getIdentifier();
			handledRecords.add(identifier);
			final Index.Record oldRecord = oldRecords.get(identifier);
			final Modification modification;
			if (oldRecord == null)
			{
				// A record present now but not in the old value is reported as DELETED, and one
				// only in the old value as INSERTED; the direction is from the old value's point
				// of view, matching the null checks above.
				modification = Modification.DELETED;
			}
			else
			{
				// An identifier present in the old value but at a different position counts as
				// CHANGED, so a pure reorder yields one CHANGED entry per moved record rather than
				// inserts and deletes.
				if (index == oldIndices.get(identifier))
				{
					modification = Modification.NONE;
				}
				else
				{
					modification = Modification.CHANGED;
				}
			}
			result.add(new Difference(record, modification));
			index++;
		}
		// scan for records that were added
		for (final Index.Record oldRecord : oldRecords.values())
		{
			final String identifier = oldRecord.getIdentifier();
			if (!handledRecords.contains(identifier))
			{
				final Integer oldIndex1 = oldIndices.get(identifier);
				final Difference difference = new Difference(oldRecord, Modification.INSERTED);
				// Old entries are re-inserted at their former position so the combined list reads
				// in the old order; when that position lies past the current end (e.g. old index 5
				// with only 3 results), they are appended instead.
				if (result.isEmpty() || result.size() < oldIndex1)
				{
					// the old position lies beyond the current end, so append
					result.add(difference);
				}
				else
				{
					// adding here will make it back into old order
					result.add(oldIndex1, difference);
				}
			}
		}
		return result;
	}

	@Override
	public Iterable<? extends Reference> collectModelReferences()
	{
		final ReferencesReporting referencesReporting = getSessionAspect(ReferencesReporting.TYPE);
		final ModelReferencing modelReferencing = getSessionAspect(ModelReferencing.TYPE);
		if (referencesReporting == null && modelReferencing == null)
		{
			return Collections.emptyList();
		}
		final ModelReferencesJournalImpl referencesJournal = new ModelReferencesJournalImpl(getBroker());
		// ReferencesReporting takes precedence over ModelReferencing when both aspects exist.
		if (referencesReporting != null)
		{
			referencesReporting.reportModelReferences(referencesJournal);
		}
		else
		{
			modelReferencing.appendModelReferences(JournalWrappingCollector.on(referencesJournal));
		}
		return referencesJournal.getReferences();
	}

	@Override
	protected Object getProperty(
			Index value, String name, Language forLanguage)
			throws ValueValidationSupporting.UnsupportedPropertyException,
			ValueValidationSupporting.PropertiesNotSupportedException
	{
		if (GadgetProperty.SIZE.hasName(name))
		{
			// A null value has size 0 and an empty entry set; entries are a set, so duplicate
			// identifiers count once.
			return value == null ? 0 : value.size();
		}
		if (GadgetProperty.ENTRIES.hasName(name))
		{
			final HashSet<String> identifiers = new HashSet<>();
			if (value != null)
			{
				for (final Index.Record record : value)
				{
					identifiers.add(record.getIdentifier());
				}
			}
			return identifiers;
		}
		return super.getProperty(value, name, forLanguage);
	}

	@Override
	protected Set<Validation> validateReferences(final Index index, final Language forLanguage)
	{
		final DataValidating aspect = getSessionAspect(DataValidating.TYPE);
		if (aspect == null)
		{
			return Collections.emptySet();
		}
		final Set<String> identifiers = new HashSet<>();
		// The index must not be null here once a DataValidating aspect exists.
		for (final Index.Record record : index)
		{
			identifiers.add(record.getIdentifier());
		}
		final IssuesCollectorImpl journal = new IssuesCollectorImpl();
		aspect.appendIssues(journal, identifiers);
		return journal.getValidations();
	}

	private EntityMapping createEntityMapping()
	{
		final EntityMapping sessionEntityMapping = getSessionAspect(EntityMapping.TYPE);
		if (sessionEntityMapping == null)
		{
			return null;
		}
		return new IndexEntityMapping(sessionEntityMapping);
	}

	@SuppressWarnings("rawtypes")
	private class IndexEntityMapping implements EntityMapping
	{
		private final EntityMapping _delegate;

		IndexEntityMapping(EntityMapping delegate)
		{
			_delegate = delegate;
		}

		@Override
		public Entity getAsEntity(Object value)
		{
			// Index records are resolved to session data by identifier before delegating; other
			// values go to the delegate unchanged.
			if (value instanceof Index.Record)
			{
				// Fails with NullPointerException when no data session exists.
				final DataAccessSession<?> session = requireNonNull(getDataSession());
				value = session.getData(((Index.Record) value).getIdentifier());
			}
			return _delegate.getAsEntity(value);
		}

		@Override
		public Index.Record getAsValue(Entity entity)
		{
			final DataAccessSession<?> session = requireNonNull(getDataSession());
			final Object object = _delegate.getAsValue(entity);
			final String identifier = getIdentifier(object, session);
			// The identifier returned by the session for the mapped object becomes a bound record.
			return new IndexImpl.BoundRecord(identifier);
		}

		@SuppressWarnings("unchecked")
		private <D> String getIdentifier(Object object, DataAccessSession<D> session)
		{
			return session.getIdentifier((D) object);
		}
	}

	@Override
	public ValueProcessor getMetadataProcessor(Folder metadata)
	{
		final OrderProcessing aspect = getSessionAspect(OrderProcessing.TYPE);
		if (aspect == null)
		{
			return null;
		}
		final Array<?> orderMetaInfo = metadata.getArray(ORDER_KEY);

		return new IndexValueProcessor(aspect, orderMetaInfo);
	}

	/**
	 * Processor class that orders the values of the index-value as defined in the meta info-data.
	 */
	private static class IndexValueProcessor implements ValueProcessor
	{
		private final OrderProcessing _orderProcessing;
		private final Array<?> _order;

		/**
		 * Creates the index-value-processor.
		 *
		 * @param orderProcessing - the {@link OrderProcessing}, used to reorder elements.
		 * @param order           - the array object that contains the order that should be applied.
		 */
		IndexValueProcessor(OrderProcessing orderProcessing, Array<?> order)
		{
			_orderProcessing = orderProcessing;
			_order = order;
		}

		/**
		 * takes the order read from the meta info-data as defined in the
		 * {@link #_order} and applies it to the values that were read from the dataset.
		 *
		 * @param language - the {@link Language} that is currently processed.
		 * @param value    - the raw value that was read from the dataset.
		 *
		 * @return - the new order of the values.
		 *
		 * @see de.galbevo.firstspirit.client.access.editor.ValueProcessor#onAfterRead(de.galbevo.firstspirit.access.Language, java.lang.Object)
		 */
		@SuppressWarnings("unchecked")
		@Override
		public Object onAfterRead(final Language language, final Object value)
		{
			if ((value instanceof List))
			{
				final List<?> entities = (List<?>) value;
				// Ordering applies only to non-empty lists whose first element is an Entity;
				// anything else passes through unchanged.
				if (!entities.isEmpty() && entities.get(0) instanceof Entity)
				{
					return _orderProcessing.onBeforeLoad((List<Entity>) value, _order);
				}
			}
			return value;
		}

		/**
		 * Stores the current order of the value, given by the array
		 * {@link #_order}
		 *
		 * @param language - the {@link Language} that is currently processed.
		 * @param value    - the value that is about to be saved.
		 *
		 * @see de.galbevo.firstspirit.client.access.editor.ValueProcessor#onAfterWrite(de.galbevo.firstspirit.access.Language, java.lang.Object)
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void onAfterWrite(final Language language, final Object value)
		{
			if ((value instanceof List))
			{
				// The stored order is cleared for every list, including an empty one, before the
				// new order is written.
				_order.clear();
				final List<?> entities = (List<?>) value;
				if (!entities.isEmpty() && entities.get(0) instanceof Entity)
				{
					_orderProcessing.onAfterStore((List<Entity>) value, _order);
				}
			}
		}
	}

	@Override
	public Object getValue(final Language language)
	{
		return get(language);
	}

	private class ValueReferencesJournalImpl implements ValueReferencesJournal
	{
		private final List<Reference> _references;
		private final Language _language;

		private ValueReferencesJournalImpl(Language language)
		{
			_language = language;
			_references = new LinkedList<>();
		}

		/**
		 * Report a reference to the given element of the using {@link ValueReferencing}-plugin instance.
		 *
		 * @param referenced - the element referenced.
		 */
		@Override
		public void addReferenceToElement(final IDProvider referenced)
		{
			requireNonNull(referenced, "Cannot reference to null.");
			if (referenced instanceof Dataset)
			{
				final Dataset dataset = (Dataset) referenced;
				// Datasets are recorded as content references through their schema and entity; all
				// other elements as store element references.
				_references.add(new ContentReference(dataset.getTableTemplate().getSchema(), dataset.getEntity(), _language));
			}
			else
			{
				final String refUid = referenced.getUid();
				IDProvider.UidType refUidType = referenced.getUidType();
				final StoreElementReference storeElementReference = new StoreElementReference(refUid, refUidType, _language);
				storeElementReference.setStoreElement(referenced);
				// A remote element must have a remote project configuration name, otherwise a
				// NullPointerException is raised.
				if (StoreElements.isRemote(referenced))
				{
					final String remoteConfig = requireNonNull(
							StoreElements.getRemoteProjectConfigurationName(referenced),
							"Found remote element with no remote project configuration."
					);
					storeElementReference.setRemoteConfigurationName(remoteConfig);
				}
				_references.add(storeElementReference);
			}
		}

		/**
		 * Report an external reference to the given resource of the using {@link ValueReferencing}-plugin instance.
		 *
		 * @param category  - the category of the external resource - so resources may be sorted afterwards.
		 * @param externUrl - the identifier or url of the external resource.
		 */
		@Override
		public void addReferenceToExternal(final String category, final String externUrl)
		{
			requireNonNull(category, "A category is required for an external reference.");
			requireNonNull(externUrl, "Cannot reference to null.");
			_references.add(new ExternalReference(IndexEditorValueImpl.this, _language, externUrl, category));
		}

		/**
		 * Reports a broken reference to the given element of the using {@link ValueReferencing}-plugin instance.
		 * <p>
		 * Broken means that only the uid and uid type that the reference is stored as are known. So no further
		 * details of the actual element is stored.
		 *
		 * @param refUid     - the uid by which the reference is stored in xml.
		 * @param refUidType - the uid type that the reference is stored as.
		 * @param remoteName - the configuration name of the remote-configuration, if a remote element is referenced.
		 */
		@Override
		public void addBrokenReferenceToElement(final String refUid, final IDProvider.UidType refUidType, final String remoteName)
		{
			requireNonNull(refUid, "An element's UID is required to report it broken.");
			requireNonNull(refUidType, "An element's UID type is required to report it broken.");
			final StoreElementReference storeElementReference = new StoreElementReference(refUid, refUidType, _language);
			if (remoteName != null)
			{
				storeElementReference.setRemoteConfigurationName(remoteName);
			}
			_references.add(storeElementReference);
		}

		/**
		 * Reports a broken reference to the given dataset of the using {@link ValueReferencing}-plugin instance.
		 * <p>
		 * Broken means that only the gid that the reference is stored as is known. So no further details of the actual element is stored.
		 *
		 * @param schema         - the schema of the unknown dataset that is referenced.
		 * @param entityTypeName - the entityType of the unknown dataset that is referenced.
		 * @param datasetGid     - the gid of the unknown dataset that is referenced.
		 */
		@Override
		public void addBrokenReferenceToDataset(final Schema schema, final String entityTypeName, final UUID datasetGid)
		{
			requireNonNull(schema, "A dataset's schema is required to report it broken.");
			requireNonNull(entityTypeName, "A dataset's entity type name is required to report it broken.");
			requireNonNull(datasetGid, "A dataset's global id is required to report it broken.");
			_references.add(new ContentReference(schema, entityTypeName, datasetGid, _language));
		}

		/**
		 * Reports a reference to the dataset with the given global id.
		 */
		@Override
		public void addReferenceToDataset(final Schema schema, final String entityTypeName, final UUID datasetGid)
		{
			requireNonNull(schema, "A dataset's schema is required.");
			requireNonNull(entityTypeName, "A dataset's entity type name is required.");
			requireNonNull(datasetGid, "Cannot reference to null.");
			_references.add(new ContentReference(schema, entityTypeName, datasetGid, _language));
		}

		/**
		 * Reports a reference to the dataset with the given key.
		 */
		@Override
		public void addReferenceToDataset(final Schema schema, final String entityTypeName, final KeyValue key)
		{
			requireNonNull(schema, "A dataset's schema is required.");
			requireNonNull(entityTypeName, "A dataset's entity type name is required.");
			requireNonNull(key, "Cannot reference to null.");
			_references.add(new ContentReference(schema, entityTypeName, key.getValues().toArray(), _language));
		}

		public List<Reference> getReferences()
		{
			return _references;
		}
	}

	private static class ModelReferencesJournalImpl implements ModelReferencesJournal
	{
		private final LinkedList<Reference> _references = new LinkedList<>();
		private final StoreAgent _storeAgent;

		private ModelReferencesJournalImpl(SpecialistsBroker broker)
		{
			_storeAgent = broker.requireSpecialist(StoreAgent.TYPE);
		}

		/**
		 * Reports a reference to the given model element, typed by the kind of template it is.
		 *
		 * @param element - the {@link IDProvider} the plugin wants to report.
		 */
		@Override
		public void addModelElement(IDProvider element)
		{
			requireNonNull(element, "Cannot reference to null.");
			ModelElementReference modelReference = new ModelElementReference(
					element.getUid(), element.getUidType(),
					determineReferenceType(element), _storeAgent
			);

			if (StoreElements.isRemote(element))
			{
				final String remote = StoreElements.getRemoteProjectConfigurationName(element);
				// Unlike value references, a missing remote configuration is only logged and the
				// reference is still added with a null name.
				if (remote == null)
				{
					logWarning("Found remote element with no remote project configuration:" + element.getUid(), IndexEditorValueImpl.class);
				}
				modelReference.setRemoteConfigurationName(remote);
			}
			_references.add(modelReference);
		}

		private String determineReferenceType(IDProvider element)
		{
			if (element instanceof TableTemplate)
			{
				return "tabletemplate";
			}
			else if (element instanceof SectionTemplate)
			{
				return "sectiontemplate";
			}
			else if (element instanceof PageTemplate)
			{
				return "pagetemplate";
			}
			else if (element instanceof LinkTemplate)
			{
				return "linktemplate";
			}
			else if (element instanceof FormatTemplate)
			{
				return "rendertemplate";
			}
			else if (element instanceof Query)
			{
				return "query";
			}
			return "internalLink";
		}

		public List<Reference> getReferences()
		{
			return _references;
		}
	}

	private static class IssuesCollectorImpl implements DataValidating.IssuesCollector
	{
		private final Set<Validation> _validations = new HashSet<>();

		IssuesCollectorImpl()
		{
			// empty constructor
		}

		@Override
		public void addError(final String identifier)
		{
			// Each missing identifier becomes a non-blocking SAVE-scope validation with a message
			// under the "*" key; the set keeps equal validations once.
			_validations.add(new Validation(
					false,
					Rule.Scope.SAVE,
					Collections.singletonMap("*", "Referenced element '" + identifier + "' does not exist.")
			));
		}

		public Set<Validation> getValidations()
		{
			return _validations;
		}
	}
}

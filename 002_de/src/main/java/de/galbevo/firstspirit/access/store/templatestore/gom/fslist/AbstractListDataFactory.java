/*
 * Supplies the shared behaviour of list data factories: it holds the configuration, passes item
 * label evaluation to a DefaultItemEvaluator built around this factory, and hands out entry ids
 * from a per-instance counter. Ids enter the counter through parseId and syncAutoIncrementSeed,
 * which only ever raise it. New ids leave it through computeId, used by ensureId and by
 * EmptyIdProvidingFormData, so ids already read are not handed out again. Most interface methods
 * have permissive defaults: no references, always valid, and values passed through unchanged.
 * Subclasses supply changeReference and the two-argument create that the other create overloads
 * delegate to.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import de.galbevo.common.function.Generator;
import de.galbevo.common.util.FactoryException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.FsListEditorValue;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.editor.reference.AbstractReference;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.gom.list.IdModifiable;
import de.galbevo.firstspirit.access.store.templatestore.GomSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.DefaultItemEvaluator;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.FormDataImpl;
import de.galbevo.firstspirit.client.access.editor.SimpleFormField;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormDataList;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.IdentifiedFormData;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.store.access.DataXMLParser;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.SubFormOperation;
import de.galbevo.or.schema.Entity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Element;

public abstract class AbstractListDataFactory<T,C extends CommonConfiguration<C>> implements ListDataFactory<T,C> {

	/**
	 * Highest id seen or handed out so far. It starts at 0, so the first computeId returns 1, and
	 * it changes only through incrementAndGet or a raising updateLatestId.
	 */
	private final AtomicLong _latestId;
	/**
	 * Name of the XML attribute that parseId reads an entry's id from.
	 */
	protected static final String uniqueIdAttribute = "id";
	private final C _configuration;
	protected final DefaultItemEvaluator _itemEvaluator;

	protected AbstractListDataFactory(C configuration, Map<String,String> itemLabels) {
		_configuration = configuration;
		// The evaluator receives this factory while the constructor is still running, and both
		// getItem overloads delegate to it.
		_itemEvaluator = new DefaultItemEvaluator(itemLabels, this);
		_latestId = new AtomicLong();
	}

	@Override
	public IdProvidingFormData create(Object value, LinkTemplate relationTemplate, Language language, Long id) throws FactoryException {
		// Always throws, so callers of this factory must use one of the other create overloads.
		throw new UnsupportedOperationException("Only valid for TemplateFormsProducer.");
	}

	@Override
	public C getConfiguration() {
		return _configuration;
	}

	@Override
	public String getItem(final Language lang, final FormData value, final Generator<String> language) {
		return _itemEvaluator.evaluate(lang, value, language);
	}

	@Override
	public String getItem(final Language lang, final List<Entity> value, final Generator<String> valueGenerator) {
		return _itemEvaluator.evaluate(lang, value, valueGenerator);
	}

	@Override
	public List<Reference> findReferences(final List<IdProvidingFormData> dataList, final FsListEditorValue editorValue, final Language masterLanguage, final SpecialistsBroker broker) {
		// default implementation finds no references
		return Reference.EMPTY_REFERENCE_LIST;
	}

	@Override
	public Iterable<? extends Reference> collectModelReferences(final List<IdProvidingFormData> dataList, final GomFsList gomFsList, final SpecialistsBroker broker, final boolean isRelease) {
		// default implementation collects no references
		return Reference.EMPTY_REFERENCE_LIST;
	}

	@Override
	public abstract void changeReference(AbstractReference reference, Object newValue);

	@Override
	public boolean isValid(final FormData formData) {
		return true;
	}

	@Override
	public boolean operateOnSingleLanguage() {
		return false;
	}

	@Override
	public ActionHandler createActionHandler() {
		// Each call returns a new handler; the handler creates and caches its actions from this
		// factory's configuration on first use.
		return new DefaultActionHandler<T>(this);
	}

	@Override
	public IdProvidingFormData createEmpty(final SpecialistsBroker broker, final GomFsList gom, final boolean isRelease) throws FactoryException {
		// The empty entry takes no id here; it draws one from this factory's counter on its first
		// getId call.
		return new EmptyIdProvidingFormData(broker, isRelease);
	}

	public Data createData(final SpecialistsBroker broker, final GomSourceProvider template) {
		// Builds the Data from an empty TEMPLATECONTENT element on the template's GOM provider,
		// taking the release and meta flags from the template's defaults and always setting
		// default to false.
		return new DataBuilder(broker).
								   from("<TEMPLATECONTENT/>").
								   basedOn(template.getGomProvider()).
								   forRelease(template.getDefaults().isRelease()).
								   forMeta(template.getDefaults().isMeta()).
								   forDefault(false).
								   toData();
	}

	@Override
	public IdProvidingFormData create(final Object value, final Template relationTemplate, final GomFsList gom, final Language language) throws FactoryException {
		// The gom and language arguments are ignored; only the value and template reach the
		// two-argument create.
		return create(value, relationTemplate);
	}

	@Override
	public IdProvidingFormData create(final Object value, final Template relationTemplate, final Long id) throws FactoryException {
		IdProvidingFormData data = create(value, relationTemplate);
		// The given id is applied only to IdModifiable data; other data keeps its own id and the
		// argument is dropped. Passing null to an EmptyIdProvidingFormData clears its id, so its
		// next getId draws a fresh one.
		if (data instanceof IdModifiable) {
			((IdModifiable)data).setId(id);
		}
		return data;
	}

	protected long computeId() {
		// Pre-increments atomically: with the counter at 5, this returns 6 and leaves the counter
		// at 6.
		return _latestId.incrementAndGet();
	}

	/**
	 * Returns null when the element is null, has no id attribute, or holds a negative id.
	 * Otherwise it raises the counter. For example, id="42" with the counter at 10 returns 42 and
	 * sets the counter to 42, while id="-1" returns null and leaves the counter at 10.
	 */
	protected Long parseId(final Element dataEntry) {
		// reads the id attribute and parses it
		if (dataEntry == null || !dataEntry.hasAttribute(uniqueIdAttribute)) {
			return null;
		}
		// An empty or non-numeric attribute value makes Long.parseLong throw
		// NumberFormatException, which reaches the caller.
		final long id = Long.parseLong(dataEntry.getAttribute(uniqueIdAttribute));
		if (id < 0) {
			return null;
		}
		updateLatestId(id);
		return id;
	}

	@Override
	public void syncAutoIncrementSeed(final IdentifiedFormData formData) {
		// read from given formData and sync internal seeds
		if(formData!=null) {
			// Calling ensureId first gives an id-less entry a fresh id from the counter, so the
			// updateLatestId that follows finds nothing higher. The argument must be an
			// IdProvidingFormData, because ensureId casts it.
			ensureId(formData);
			updateLatestId(formData.getId());
		}
	}

	@Override
	public FormDataList getValue(final IDProvider owner, final SpecialistsBroker broker, final GomFsList gomFsList, final FormDataList value) {
		// default implementation has nothing to do
		return value;
	}

	@Override
	public boolean isEmpty(final FormDataList formDatas, final StoreElement element) {
		// default implementation uses emptyness of formDatas as indicator
		return formDatas.isEmpty();
	}

	private void updateLatestId(final Long longId) {
		// Only raises the counter; a null id or a lower id is ignored. For example, with the
		// counter at 7, an id of 3 leaves it at 7.
		if(longId!=null && _latestId.get() < longId) {
			_latestId.set(longId);
		}
	}

	@Override
	public FormData ensureId(final FormData formData) {
		// Throws ClassCastException for FormData that is not an IdProvidingFormData. An id is
		// assigned only when it is missing and the data is IdModifiable; existing ids are kept and
		// not fed into the counter here.
		final IdProvidingFormData idProvidingFormData = (IdProvidingFormData) formData;
		if(idProvidingFormData.getId()==null && idProvidingFormData instanceof IdModifiable) {
			((IdModifiable) idProvidingFormData).setId(computeId());
		}
		return formData;
	}

	@Override
	public void refresh(final SpecialistsBroker broker, final IdProvidingFormData formData, final boolean isRelease) {
		// The form data must be a FormDataImpl, because only that type lets its Data be swapped
		// below.
		final FormDataImpl formDataImpl = (FormDataImpl) formData;
		final Data data = formDataImpl.getData();
		final Template template = formData.getTemplate();
		// Entries without a template are left untouched; EmptyIdProvidingFormData always returns
		// null here.
		if(template!=null) {
			// recreate data from its xml
			final DataImpl dataImpl = DataXMLParser.parseDataXML(data.toXml(),broker,template.getGomProvider(),isRelease, data.isMeta(), data.isDefault());
			final OperationAgent operationAgent = broker.requireSpecialist(OperationAgent.TYPE);
			final SubFormOperation operation = operationAgent.getOperation(SubFormOperation.TYPE);
			// Without a SubFormOperation the reparsed data is discarded, so the form data is only
			// replaced when the sub-form can also be reloaded by its id.
			if(operation != null) {
				formDataImpl.refresh(dataImpl);
				operation.reload(formData.getId(), isRelease);
			}
		}
	}

	@Override
	public void stopEditing(final SpecialistsBroker broker, final IdProvidingFormData formData) {
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("AbstractListDataFactory");
		sb.append("{_latestId=").append(_latestId);
		sb.append(", _configuration=").append(_configuration);
		sb.append(", _itemEvaluator=").append(_itemEvaluator);
		sb.append('}');
		return sb.toString();
	}

	/**
	 * A non-static inner class, so that getId can draw from the enclosing factory's counter.
	 */
	private class EmptyIdProvidingFormData implements IdProvidingFormData, IdModifiable {

		/**
		 * Stays null until the first getId or setId; setting it to null makes the next getId draw
		 * a new id.
		 */
		public Long _id;

		private final SpecialistsBroker _broker;
		private final boolean _release;

		EmptyIdProvidingFormData(final SpecialistsBroker broker, final boolean release) {
			_broker = broker;
			_release = release;
		}

		@Override
		public GomEditorProvider getForm() {
			// Builds a new Data on every call from an empty TEMPLATECONTENT element based on a
			// CMS_MODULE form, and returns that Data's GOM provider.
			final DataImpl data = new DataBuilder(_broker).from("<TEMPLATECONTENT/>").forRelease(_release).basedOn("<CMS_MODULE/>").toData();
			return data.getGomProvider();
		}

		@Override
		public FormField<?> get(final Language language, final String fieldName) throws NoSuchFormFieldException {
			// Every field name yields the same kind of placeholder: an empty name, type Void and a
			// null value. NoSuchFormFieldException is never thrown.
			return new SimpleFormField<>("", Void.class, null);
		}

		@Override
		public Long getId() {
			// Until an id is set, the first call takes a fresh id from the counter and stores it,
			// so later calls return the same id.
			if (_id == null) {
				_id = computeId();
			}
			return _id;
		}

		@Override
		public void setId(final Long id) {
			_id = id;
		}

		@Override
		public Template getTemplate() {
			// A null template makes refresh skip these entries.
			return null;
		}
	}


}

/*
 * Keeps a section's data in a map keyed by revision, and the current base revision picks the entry
 * that getData, setData, hashCode and equals use. Project, store and template lookups go through
 * the user service supplied by the broker's legacy agent. The template is found by the "template"
 * uid attribute if present, otherwise by parsing the "templateid" attribute. Saving hands the
 * revision to a procedure set through defineSave, and replacing the data through setData(Data)
 * notifies registered listeners under the property name "data".
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.base.Logging;
import de.galbevo.common.event.SimpleValueChangeNotifier;
import de.galbevo.common.event.ValueChangeListener;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.EmbeddedElement;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.agency.LegacyAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.server.reference.IdRefDTO;
import de.galbevo.firstspirit.server.reference.IdReferenceEntry;
import de.galbevo.firstspirit.server.reference.NameReferenceEntry;
import de.galbevo.firstspirit.storage.DummyRevision;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.pagestore.SectionImpl;
import de.galbevo.firstspirit.store.access.templatestore.SectionTemplateImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Implementation of classic sections used inside editors. The data is kept per {@link Revision}.
 */
public class EditorSectionImpl extends SectionImpl implements EmbeddedElement<SectionTemplate> {

	public static final String TEMPLATE_ID_ATTRIBUTE_NAME = "templateid";
	public static final String TEMPLATE_IDENTIFIER_ATTRIBUTE_NAME = "template";

	private final SpecialistsBroker _specialistsBroker;
	/**
	 * Fixed from the initial data, and false when that data is null; it chooses between release
	 * and non-release stores in getStore and getCachedSectionTemplate.
	 */
	private final boolean _release;
	/**
	 * Stays null until setStoreType is called, and getStore fails while it is null.
	 */
	private Store.Type _storeType;
	/**
	 * Maps each revision to its data; getData and setData(Data) always go through the entry for
	 * _baseRevision.
	 */
	private final HashMap<Revision, Data> _history;
	/**
	 * Changing this through setRevision changes which history entry getData returns, so it may be
	 * null until setData(Revision, Data) fills that key.
	 */
	private Revision _baseRevision;
	private SimpleValueChangeNotifier _notifier = new SimpleValueChangeNotifier(this);
	/**
	 * When null, both save methods do nothing.
	 */
	private UnaryProcedure<Revision> _save;

	public EditorSectionImpl(final SpecialistsBroker specialistsBroker, final Data data, final String name, final Template sectionTemplate,
							 final Map<String, String> attributes) {
		super(null, null, name, sectionTemplate, attributes);

		_specialistsBroker = specialistsBroker;
		// Must be assigned before setData below, because the initial data is stored under this
		// dummy revision with id -1.
		_baseRevision = new DummyRevision(-1L, "system", "internal");
		_history = new HashMap<Revision, Data>();

		if (data == null) {
			_release = false;
		} else {
			_release = data.isRelease();
		}

		setData(data);
		// The id stays -1, and getFormData copies it into the form data.
		setId(-1L);
	}

	@Override
	public UserService getUserService() {
		return _specialistsBroker.requireSpecialist(LegacyAgent.TYPE).getUserService();
	}

	@Override
	public SpecialistsBroker getSpecialistsBroker() {
		return _specialistsBroker;
	}

	@Override
	public Project getProject() {
		return getUserService().getProject();
	}

	@Override
	public DefaultStoreRoot getStore() {
		if (_storeType == null) {
			throw new IllegalStateException();
		}

		return (DefaultStoreRoot) getUserService().getStore(_storeType, _release);
	}

	@Override
	public Revision getRevision() {
		return _baseRevision;
	}

	@Override
	public void setRevision(final Revision revision) {
		_baseRevision = revision;
	}

	@Override
	public IDProvider getInRevision(final Revision revision) {
		Objects.requireNonNull(revision);

		// The base revision answers with this instance itself, not a copy.
		if (_baseRevision.equals(revision)) {
			return this;
		}

		// A revision with no stored data yields null instead of a clone.
		if (_history.get(revision) == null) {
			return null;
		}

		// The parent is null here, so the returned clone never has a store type and its getStore
		// will throw until one is set.
		return clone(revision, null);
	}

	@Override
	@Deprecated
	public Data getData(final Revision revision) {
		// Falls back to the base revision's data when the given revision has none, so it never
		// reports that a revision is missing.
		final Data data = _history.get(revision);
		if (data != null) {
			return data;
		}

		return getData();
	}

	@Override
	public Data getData() {
		return _history.get(_baseRevision);
	}

	@Override
	public void setData(final Data data) {
		// Ownership is set before storing so that a DataImpl refers back to this section.
		if (data instanceof DataImpl) {
			((DataImpl) data).setOwner(this);
		}
		setData(_baseRevision, data);
		// The old value is always passed as null, even when data is being replaced.
		_notifier.notifyListeners("data", null, data);
	}

	/**
	 * Unlike setData(Data), this neither sets the owner nor notifies listeners.
	 */
	public void setData(final Revision revision, final Data data) {
		_history.put(revision, data);
	}

	@Override
	public FormData getFormData() {
		final DataWrappingFormData formData = new DataWrappingFormData(getData(), getTemplate());
		formData.setId(getLongID());
		return formData;
	}

	@Override
	public void setFormData(final FormData formData) {
		DataUtil.injectFormData(formData, this);
	}

	@Override
	protected SectionTemplateImpl findSectionTemplate() {
		final TemplateStoreRoot ts = (TemplateStoreRoot) getUserService().getStore(Store.Type.TEMPLATESTORE, false);

		final SectionTemplateImpl result;
		// The uid attribute takes precedence over the numeric id attribute when both are present.
		if (getAttribute(TEMPLATE_IDENTIFIER_ATTRIBUTE_NAME) != null) {
			final String templateName = getAttribute(TEMPLATE_IDENTIFIER_ATTRIBUTE_NAME);
			result = (SectionTemplateImpl) ts.getSectionTemplates().getTemplate(templateName);
			if (result == null) {
				// The error is only logged, and null is returned to the caller.
				Logging.logError("findSectionTemplate(): Unable to find template '" + getAttribute(TEMPLATE_IDENTIFIER_ATTRIBUTE_NAME), EditorSectionImpl.class);
			}
		} else {
			// Long.parseLong throws NumberFormatException if the id attribute is missing or not
			// numeric.
			final long templateId = Long.parseLong(getAttribute(TEMPLATE_ID_ATTRIBUTE_NAME));
			result = (SectionTemplateImpl) ts.getTemplateById(templateId);
			if (result == null) {
				Logging.logError("findSectionTemplate(): Unable to find template '" + getAttribute(TEMPLATE_ID_ATTRIBUTE_NAME), EditorSectionImpl.class);
			}
		}

		return result;
	}

	/**
	 * Returns the uid if present, else the id as text, or null if neither attribute is set.
	 */
	public String getTemplateName() {
		final String name = getAttribute(TEMPLATE_IDENTIFIER_ATTRIBUTE_NAME);
		if (name == null) {
			return getAttribute(TEMPLATE_ID_ATTRIBUTE_NAME);
		}

		return name;
	}

	@Override
	public void setTemplate(final SectionTemplate sectionTemplate) {
		// Writing the uid attribute makes later lookups use the name branch, whatever "templateid"
		// holds.
		setAttribute(TEMPLATE_IDENTIFIER_ATTRIBUTE_NAME, sectionTemplate.getUid());
		setCachedSectionTemplate(sectionTemplate);
	}

	@Override
	public void save(final String comment, final boolean saveChilds, final boolean checkRules) {
		// The comment is dropped, and the base revision is saved with updateReleaseAttributes set
		// to true.
		save(_baseRevision, saveChilds, true, checkRules);
	}

	@Override
	public void save(final Revision revision, final boolean saveChilds, final boolean updateReleaseAttributes, final boolean checkRules) {
		if (_save != null) {
			_save.invoke(revision);
		}
	}

	public void defineSave(UnaryProcedure<Revision> save) {
		_save = save;
	}

	private EditorSectionImpl clone(final Revision oldRevision, final IDProvider parent) {
		// The data is rebuilt from its XML, so the clone never shares a data object with this
		// section.
		final Data data = _history.get(oldRevision);
		final DataImpl clonedData = new DataBuilder(getSpecialistsBroker())
			.basedOn(data.getGomProvider())
			.from(data.toXml())
			.forRelease(data.isRelease())
			.forMeta(data.isMeta())
			.toData();
		// The constructor first stores clonedData under the clone's dummy revision; after
		// setRevision and setData below, the same object is also stored under oldRevision, giving
		// two history entries.
		final EditorSectionImpl clone = new EditorSectionImpl(_specialistsBroker, clonedData, getName(), getTemplate(), new HashMap<String, String>());
		clone.setRevision(oldRevision);
		clone.setData(oldRevision, clonedData);

		final Store store = parent == null ? null : parent.getStore();
		if (store != null) {
			clone.setStoreType(store.getType());
		}

		// The empty attribute map passed to the constructor is filled here from this section's
		// attributes.
		clone.updateAttributes(this);

		return clone;
	}

	@Override
	public int hashCode() {
		// Uses the same three values as equals, namely id, name and current data, so equal
		// sections hash alike; replacing the data changes the hash.
		int h = HashCodeBuilder.hash(519, getLongID());
		h = HashCodeBuilder.hash(h, getName());
		h = HashCodeBuilder.hash(h, getData());
		return h;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (o instanceof Section) {
			final Section<?> other = (Section<?>) o;
			// Any Section with the same id, name and data counts as equal, not only another
			// EditorSectionImpl.
			return de.galbevo.common.util.Objects.equal(getLongID(), other.getLongID()) &&
				de.galbevo.common.util.Objects.equal(getName(), other.getName()) &&
				de.galbevo.common.util.Objects.equal(getData(), other.getData());
		}

		return false;
	}

	@Override
	public void loadExternalAttributes() {
	}

	public void saveExternalAttributes() {
	}

	@Override
	protected ReferenceEntry getTemplateReference() {
		if (getAttribute(TEMPLATE_IDENTIFIER_ATTRIBUTE_NAME) != null) {
			final String templateName = getAttribute(TEMPLATE_IDENTIFIER_ATTRIBUTE_NAME);
			// getStore throws IllegalStateException here if no store type has been set.
			return new NameReferenceEntry(getUserService(), templateName, getStore().isRelease(), SectionTemplate.UID_TYPE);
		}

		// The constructor of Long throws NumberFormatException when the id attribute is missing or
		// not numeric.
		final Long templateId = new Long(getAttribute(TEMPLATE_ID_ATTRIBUTE_NAME));
		return new IdReferenceEntry(getUserService(), templateId.longValue(), IdRefDTO.IdType.TEMPLATE_ID, Store.Type.TEMPLATESTORE, getStore().isRelease());
	}

	@Override
	public Permission getPermission() {
		// None of the permission queries is supported, and each overload throws.
		throw new UnsupportedOperationException(getClass() + ": Method not supported!");
	}

	@Override
	public Permission getPermission(final User user) {
		throw new UnsupportedOperationException(getClass() + ": Method not supported!");
	}

	public Permission getPermission(final User[] users) {
		throw new UnsupportedOperationException(getClass() + ": Method not supported!");
	}

	@Override
	public Permission getPermission(final Group group) {
		throw new UnsupportedOperationException(getClass() + ": Method not supported!");
	}

	@Override
	public Store.Type getStoreType() {
		return _storeType;
	}

	@Override
	public void setStoreType(final Store.Type storeType) {
		_storeType = storeType;
	}

	public void addChangeListener(final ValueChangeListener listener) {
		_notifier.addChangeListener(listener);
	}

	public void removeChangeListener(final ValueChangeListener listener) {
		_notifier.removeChangeListener(listener);
	}

	@Override
	public boolean isInOutputIncluded(Language language) {
		// Always reports the section as included, whatever the language.
		return true;
	}

	@Override
	protected SectionTemplateImpl getCachedSectionTemplate() {
		// The cached template is identified by a Long held under the external attribute "to", and
		// null means nothing is cached.
		final Long id = (Long) getExternalAttributeMap().get("to");

		if (id == null) {
			return null;
		}

		// The template store is chosen by _release, unlike findSectionTemplate, which always asks
		// for the non-release template store.
		return (SectionTemplateImpl) getUserService().getStore(Store.Type.TEMPLATESTORE, _release).getStoreElement(id);
	}
}

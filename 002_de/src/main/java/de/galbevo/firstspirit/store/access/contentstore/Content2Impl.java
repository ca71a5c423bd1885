/*
 * Represents a content-store node that is bound to a table template and exposes the rows of that
 * template's schema as datasets. The template is resolved lazily from one of two attributes: a
 * store element id under the deprecated "template" key, or a template id under "tabletemplate".
 * The resolved template is cached in the external attribute map under "to", and the schema, entity
 * type, session and dataset access all derive from it. An optional Content2ParamsImpl child may
 * hold a query; when it does, the node counts as filtered and its selects come from that query.
 * During zip import, adjustAttributes remaps the template ids and clears the cached template so
 * that the next getTemplate resolves it again.
 */
package de.galbevo.firstspirit.store.access.contentstore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.AbstractLazyList;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.Workflowable;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Previewable;
import de.galbevo.firstspirit.access.store.PreviewableProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.QueryReferenceUtil;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.server.reference.IdRefDTO;
import de.galbevo.firstspirit.server.reference.IdReferenceEntry;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.sitestore.Content2ParamsImpl;
import de.galbevo.firstspirit.store.access.templatestore.SchemaImpl;
import de.galbevo.firstspirit.store.access.templatestore.TableTemplateImpl;
import de.galbevo.or.Session;
import de.galbevo.or.query.Order;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.KeyValue;
import de.galbevo.or.schema.SimpleAttribute;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Content2Impl extends DefaultStoreElement implements Content2, ZipExportHook, PreviewableProvider {

	/**
	 * Holds a template store element id, which is parsed as a long and looked up with
	 * getStoreElement; when present it takes precedence over ATTRIBUTE_TABLE_TEMPLATE.
	 */
	@Deprecated
	static final String ATTRIBUTE_TEMPLATE              = "template";

	/**
	 * Holds a template id that is resolved with getTemplateById rather than as a store element id.
	 */
	public static final String ATTRIBUTE_TABLE_TEMPLATE = "tabletemplate";

	public static final String ATTRIBUTE_UID            = "name";

	/**
	 * Key in the external attribute map under which the resolved template is cached.
	 */
	private final static String KEY_TEMPLATE = "to";

	protected EntityType _entityType;

	Content2Impl(final Store store, final StoreElement parent, final Map<String, String> attributes) {
		super(store, (DefaultStoreElement) parent, attributes);
	}
	
	@Override 
	public final String getTagName() {
		return "CONTENT2";
	}
	
	@Override
	public String getName() {
		return getUid();
	}
	
	@Override
	public IDProvider.UidType getUidType() {
		return UID_TYPE;
	}
	
	@Override
	public String getUidAttribute() {
		return ATTRIBUTE_UID;
	}

	@Override
	public boolean hasUid() {
		return true;
	}

	/**
	 * Checks read permission, then uses the cached template if there is one. Otherwise it looks
	 * the template up under privileged access, tries the deprecated attribute before the table
	 * template attribute, and throws when neither attribute is present.
	 */
	@Override
	public TableTemplateImpl getTemplate() {
		checkAccess(Permission.CAN_READ);
		TableTemplateImpl template = (TableTemplateImpl) this.getExternalAttributeMap().get(KEY_TEMPLATE);
		if (template == null) {
			requestPrivilegedAccess();
			try {
				final TemplateStoreRoot store = getUserService().getTemplateStore();

				// try to retrieve the template via id:
				if (this.hasAttribute(ATTRIBUTE_TEMPLATE)) {
					long id = Long.parseLong(this.getAttribute(ATTRIBUTE_TEMPLATE));
					template = (TableTemplateImpl) store.getStoreElement(id);
					if (template == null) {
						throw new IllegalStateException("template with id " + id + " not found");
					}
				}
				else if (this.hasAttribute(ATTRIBUTE_TABLE_TEMPLATE)) {
					final String templateId = this.getAttribute(ATTRIBUTE_TABLE_TEMPLATE);
					assert templateId != null;
					final MasterTemplate masterTemplate = store.getTemplateById(Long.parseLong(templateId));
					if (masterTemplate == null) {
						throw new ReferenceNotFoundException("template with template id " + templateId + " not found", this,
									Long.parseLong(templateId));
					}
					// Rejects master templates of any other type, so that the cast below cannot
					// fail.
					if (!(TableTemplateImpl.class.isAssignableFrom(masterTemplate.getClass()))) {
						throw new IllegalStateException("invalid template for content2 node " +
									AccessImplUtil.getElementLogString(this) + " - template id '" + templateId + "' is mapped to a template of type '" + masterTemplate.getClass() + "' instead of a tabletemplate");
					}
					template = (TableTemplateImpl) masterTemplate;
				}
				else {
					throw new IllegalStateException("Missing template attribute!");
				}
			} finally {
				returnPrivilegedAccess();
			}

			// Reached only after a successful lookup, so a failed resolution leaves the cache
			// empty and is retried on the next call.
			this.getExternalAttributeMap().put(KEY_TEMPLATE, template, false);
		}
		// Applies to cached templates too: a template whose parent is null is reported as not
		// found even after it was cached.
		if (template.getParent() == null) {
			throw new IllegalStateException("template with id " + template.getTemplateId() + " not found");
		}
		return template;
	}

	@Override
	public Previewable getPreviewable() {
		// Only ReferenceNotFoundException is turned into null; IllegalStateException from
		// getTemplate propagates to the caller.
		try {
			return getTemplate().getPreviewPageRef();
		} catch (ReferenceNotFoundException e) {
			return null;
		}
	}

	@Override
	public SchemaImpl getSchema() {
		return getTemplate().getSchema();
	}

	/**
	 * Verifies the caller's read permission first, then performs the template and entity type
	 * lookup with privileged access.
	 */
	@Override
	public EntityType getEntityType() {
		checkAccess(Permission.CAN_READ);
		requestPrivilegedAccess();
		try {
			return getTemplate().getEntityType();
		} finally {
			returnPrivilegedAccess();
		}
	}

	@Override
	public Entity getEntity(final Object keyValue) {
		return getEntity(keyValue, getSession());
	}

	/**
	 * Dispatches on the key type: a KeyValue is looked up directly, an Object[] is treated as a
	 * composite key, and any other value is used as a single key under the entity type name.
	 */
	private Entity getEntity(final Object keyValue, final Session session) {
		if (keyValue instanceof KeyValue) {
			return session.find((KeyValue) keyValue);
		}
		else if (keyValue instanceof Object[]) {
			return session.find(getEntityType().getName(), (Object[]) keyValue);
		}
		else {
			return session.find(getEntityType().getName(), keyValue);
		}
	}

	@Override
	public Dataset getDataset(final Entity entity) {
		return new DatasetImpl(this, Objects.requireNonNull(entity));
	}

	@Override
	public Dataset createDataset() {
		final Entity entity = this.getSession().createEntity(getEntityType().getName());
		return this.getDataset(entity);
	}

	/**
	 * Reuses the node's own session when the requested revision is the node's current revision;
	 * otherwise it opens a schema session for that revision in the same release mode. Only the key
	 * of the given entity is used, and the method returns null if no row with that key exists in
	 * that revision.
	 */
	@Override
	public Dataset getDataset(final Entity entity, final Revision revision) {
		Objects.requireNonNull(entity);
		Objects.requireNonNull(revision);
		final Session session;
		if (getRevisionId() == revision.getId()) {
			session = getSession();
		}
		else {
			session = getSchema().createSession(this.getStore().isRelease(), revision);
		}
		final Entity historicEntity = getEntity(entity.getKeyValue(), session);
		return historicEntity == null ? null : getDataset(historicEntity);
	}

	@Override
	@Deprecated
	public List<? extends Entity> getData() {
		return getData(this.getProject().getMasterLanguage());
	}

	@Override
	@Deprecated
	public List<? extends Entity> getData(final Language language) {
		// When the select defines no ordering, one Order is added per key attribute, in key order;
		// entity types without a key are left unordered.
		final Select select = createSelect(Objects.requireNonNull(language));
		if (select.getOrders().isEmpty()) {
			final EntityType entityType = getEntityType();
			if (entityType.getKey() != null) {
				for (final SimpleAttribute<?> keyAttribute : entityType.getKey().getAttributes()) {
					select.add(new Order(keyAttribute.getName(), false));
				}
			}
		}
		return this.getSession().executeQuery(select);
	}

	@Override
	public List<Dataset> getDatasets() {
		return getDatasets(this.getProject().getMasterLanguage());
	}

	@Override
	public List<Dataset> getDatasets(final Language language) {
		// AbstractLazyList receives the entity list and calls fetch to wrap entities as datasets;
		// getId maps a dataset back to its entity.
		final List<Entity> data = (List<Entity>) getData(language);
		return new AbstractLazyList<Entity, Dataset>(data) {
			@Override
			protected Dataset[] fetch(final List<Entity> entities) {
				final Dataset[] datasets = new Dataset[entities.size()];
				for (int i = 0; i < entities.size(); i++) {
					datasets[i] = getDataset(entities.get(i));
				}
				return datasets;
			}

			@Override
			protected Entity getId(final Dataset dataset) {
				return dataset.getEntity();
			}
		};
	}

	/**
	 * A filtered node takes its select from the params child's query. isFiltered guarantees that
	 * the child exists, so getContent2Params does not create one here.
	 */
	private Select createSelect(final Language language) {
		if (isFiltered()) {
			return getContent2Params().getSelect(language);
		}
		else {
			final EntityType entityType = getEntityType();
			return getSession().createSelect(entityType.getName());
		}
	}

	@Override
	public void lock(final Entity entity) throws LockException {
		setEntityLock(entity, true);
	}

	@Override
	public void unlock(final Entity entity) throws LockException {
		setEntityLock(entity, false);
	}

	/**
	 * A null entity is ignored. An ElementDeletedException is logged and swallowed, while a
	 * LockException propagates to the caller.
	 */
	private void setEntityLock(final Entity entity, final boolean lock) throws LockException {
		if (entity != null) {
			final Dataset dataset = this.getDataset(entity);
			try {
				dataset.setLock(lock);
			} catch (ElementDeletedException e) {
				Logging.logError(e.toString(), e, Content2Impl.class);
			}
		}
	}

	@Override
	public boolean isLocked(final Entity entity) {
		return entity != null && this.getDataset(entity).isLocked();
	}

	@Override
	public boolean isLockedOnServer(final Entity entity, final boolean allSessions) {
		return entity != null && this.getDataset(entity).isLockedOnServer(allSessions);
	}

	@Override
	public void release(final Entity entity) throws LockException {
		release(entity, null);
	}

	@Override
	public void release(final Entity entity, final String comment) throws LockException {
		if (entity != null) {
			this.getDataset(entity).release();
		}
	}

	@Override
	public void delete(final Entity entity) throws LockException {
		if (entity != null) {
			this.getDataset(entity).delete();
		}
	}

	/**
	 * A read-only schema yields null before the entity is inspected, so no dataset is built for
	 * it.
	 */
	@Override
	public Workflowable getWorkflowable(final Entity entity) {
		if (getSchema().isReadOnly()) {
			return null;
		}
		if (entity == null) {
			return null;
		}
		return this.getDataset(entity);
	}

	/**
	 * Content nodes sort after folders; ContentFolderImpl.compareTo returns the opposite sign for
	 * this pair.
	 */
	@Override
	public int compareTo(final StoreElement o) {
		if (o instanceof ContentFolderImpl) {
			return 1;
		}
		return super.compareTo(o);
	}

	/**
	 * Adds the template reference by template id when the template resolves. If resolution throws
	 * IllegalStateException, it falls back to the raw attributes, checking the table template
	 * attribute before the deprecated store element id. Filtered nodes also get a reference to
	 * their query and its entity references.
	 */
	@Override
	public Set<ReferenceEntry> getReferences() {
		final Set<ReferenceEntry> refs = super.getReferences();

		try {
			final long templateId = getTemplate().getTemplateId();
			refs.add(new IdReferenceEntry(getUserService(), templateId, IdRefDTO.IdType.TEMPLATE_ID,
						Store.Type.TEMPLATESTORE, this.getStore().isRelease()));
		} catch (final IllegalStateException templateNotFound) {
			if (this.hasAttribute(ATTRIBUTE_TABLE_TEMPLATE)) {
				final long templateId = Long.parseLong(this.getAttribute(ATTRIBUTE_TABLE_TEMPLATE));
				refs.add(new IdReferenceEntry(getUserService(), templateId, IdRefDTO.IdType.TEMPLATE_ID,
							Store.Type.TEMPLATESTORE, this.getStore().isRelease()));
			}
			else if (this.hasAttribute(ATTRIBUTE_TEMPLATE)) {
				final long id = Long.parseLong(this.getAttribute(ATTRIBUTE_TEMPLATE));
				refs.add(new IdReferenceEntry(getUserService(), id, IdRefDTO.IdType.STORE_ELEMENT_ID,
							Store.Type.TEMPLATESTORE,  this.getStore().isRelease()));
			}
		}

		final Content2ParamsImpl content2Params = this._getContent2Params();
		if (content2Params != null && content2Params.hasQuery()) {
			refs.add(new IdReferenceEntry(getUserService(), content2Params.getQueryId(), IdRefDTO.IdType.STORE_ELEMENT_ID,
						Store.Type.TEMPLATESTORE, this.getStore().isRelease()));

			refs.addAll(QueryReferenceUtil.createEntityReferences(content2Params, false));
		}
		return refs;
	}

	/**
	 * Picks the schema session for the release or the current state, depending on the store this
	 * node lives in.
	 */
	public Session getSession() {
		return getSchema().getSession(getStore().isRelease());
	}

	/**
	 * Has a side effect when no params child exists: it creates one and appends it as a child.
	 */
	@Override
	public Content2ParamsImpl getContent2Params() {
		final Content2ParamsImpl content2Params = _getContent2Params();
		return content2Params == null ? _createContent2Params(null) : content2Params;
	}

	private Content2ParamsImpl _getContent2Params() {
		final Content2ParamsImpl content2Params = getChildren(Content2ParamsImpl.class).getFirst();
		return content2Params;
	}

	private Content2ParamsImpl _createContent2Params(final Content2ParamsImpl existingContentParams) {
		final TableTemplate tableTemplate = this.getTemplate();
		if (existingContentParams != null) {
			if (!tableTemplate.equals(existingContentParams.getTableTemplate())) {
				return existingContentParams;
			}
			else {
				this.removeChild(existingContentParams);
			}
		}
		final Map<String, String> params = new HashMap<String, String>();
		// The new params element records the template id of the current table template, and it is
		// appended under privileged access.
		params.put("templateid", String.valueOf(tableTemplate.getTemplateId()));
		requestPrivilegedAccess();
		try {
			final Content2ParamsImpl newContent2Params = new Content2ParamsImpl(getStore(), this, params);
			this.appendChild(newContent2Params);
			return newContent2Params;
		} finally {
			returnPrivilegedAccess();
		}
	}

	/**
	 * Export writes only this element's entry into the info map; the import hooks below do
	 * nothing.
	 */
	@Override
	public void exportData(ZipExportFileEntry entry, ZipOutputStream zipOut) throws IOException {
		ExportUtil.exportStoreElement(entry.getInfoMap(), this);
	}

	@Override
	public void importData(ZipExportFileEntry entry, ZipFile zipFile) throws IOException {
		// not needed
	}

	@Override
	public void afterImport(ZipExportFileEntry entry, ZipFile zipFile) throws IOException {
		// not needed
	}

	/**
	 * Remaps the template reference after an import. The deprecated attribute is looked up among
	 * store element ids, and the table template attribute among project ids. If neither mapping
	 * applies, the template name is read from the info map. For example, an unmapped old id 42 is
	 * looked up as "TemplateName_42" and resolved by schema uid; on success the node switches to
	 * the table template attribute.
	 */
	public void adjustAttributes(ImportIdMap idMap, Map<String, String> infoMap) throws IOException {
		boolean mapped = false;
		// -1 means that neither template attribute is present, which skips the name-based
		// fallback.
		long oldTemplateId = -1;
		if(this.hasAttribute(ATTRIBUTE_TEMPLATE)) {
			oldTemplateId = Long.parseLong(this.getAttribute(ATTRIBUTE_TEMPLATE));
			if(idMap.containsOldId(oldTemplateId)) {
				long newId = idMap.getNewId(oldTemplateId);
				this.setAttribute(ATTRIBUTE_TEMPLATE, Long.toString(newId));
				mapped = true;
			}

		} else if (this.hasAttribute(ATTRIBUTE_TABLE_TEMPLATE)) {
			oldTemplateId = Long.parseLong(this.getAttribute(ATTRIBUTE_TABLE_TEMPLATE));
			if(idMap.containsOldProjectId(oldTemplateId)) {
				long newTemplateId = idMap.getNewProjectId(oldTemplateId);
				this.setAttribute(ATTRIBUTE_TABLE_TEMPLATE, Long.toString(newTemplateId));
				mapped = true;
			}

		}
		if(!mapped && oldTemplateId != -1) {
			// last resort: look up the template by the name stored in the export info
			String templateName = infoMap.get("TemplateName_" + oldTemplateId);

			if (templateName != null) {
				TableTemplate template = (TableTemplate) getUserService().getTemplateStore()
							.getStoreElement(templateName, IDProvider.UidType.TEMPLATESTORE_SCHEMA);

				if (template != null) {
					this.removeAttribute(ATTRIBUTE_TEMPLATE);
					this.setAttribute(ATTRIBUTE_TABLE_TEMPLATE, String.valueOf(template.getTemplateId()));
				}
			}
		}

		// The params child carries its own template and query ids, so it is remapped with the same
		// maps.
		final Content2ParamsImpl content2Params = this._getContent2Params();
		if (content2Params != null) {
			content2Params.adjustAttributes(idMap, infoMap);
		}
		// Attributes have changed: old template is invalid, reset cache:
		this.getExternalAttributeMap().remove(KEY_TEMPLATE);
	}

	/**
	 * Unlike getContent2Params, this never creates a params child; a child without a query does
	 * not make the node filtered.
	 */
	@Override
	public boolean isFiltered() {
		final Content2ParamsImpl content2Params = this._getContent2Params();
		return content2Params != null && content2Params.hasQuery();
	}
}

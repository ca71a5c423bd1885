/*
 * Represents a table template in the template store. It ties a template to one entity type of its
 * parent schema and keeps, for each editor of its form definition, a field mapping that says how
 * that field is shown in record tables. getMappings looks in a soft-reference cache first, then in
 * the external attribute map, then in the repository, then in legacy attributes, and then
 * reconciles the result with the current editors. setMappings, setGomSource and
 * clearCachedAttributes drop the caches. saveExternalAttributes, exportData and importData move
 * the mappings to and from the repository or zip archives as XML, and other methods wrap entities
 * of the entity type in Dataset objects.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.DataCorruptException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.database.EntityTypeNotFoundException;
import de.galbevo.firstspirit.access.database.SchemaNotFoundException;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.sitestore.Content2Params;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.templatestore.FieldMapping;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplateMapping;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.TransferEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.common.ClassMapper;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.contentstore.DatasetImpl;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.KeyValue;
import de.galbevo.storage.File;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The TableTemplate defines how the values of the fields of a content record are
 * presented in a table (list, selection list).
 *
 * <br>XML tag name: <tt>TABLE</tt>
 */
public class TableTemplateImpl extends SectionTemplateImpl implements TableTemplate, ZipExportHook, TransferEditorProvider {

	//~ Constants ------------------------------------------------------------------------------------------------------

	/**
	 * Key of the external attribute holding the mappings.
	 */
	private static final String EXTERNAL_ATTRIBUTES_MAPPING = "MAPPING";

	/**
	 * Entry name under the element's data directory prefix; exportData and importData both use it
	 * to find the serialized mapping array.
	 */
	private static final String MAPPING_FILE_NAME = "mapping.xml";

	/**
	 * Holds the row count as a decimal string; when absent, the height is 1.
	 */
	private static final String ATTRIBUTE_ROW_HEIGHT = "height";

	/**
	 * Set to "0" only when copying is disabled; when absent, isCopyAllowed reads it as "1".
	 */
	private static final String ATTRIBUTE_COPY_ALLOWED = "copy";

	/**
	 * Set to "1" only when web editing is supported; absent means unsupported.
	 */
	private static final String ATTRIBUTE_WEBEDIT_SUPPORTED = "webeditSupported";

	/**
	 * Holds the name of an editor in the form definition; setTransferEditorName stores it only
	 * when that editor exists.
	 */
	private static final String ATTRIBUTE_TRANSFER_EDITOR = "transferEditor";

	//~ Instance fields ------------------------------------------------------------------------------------------------

	/**
	 * cache of current mapping
	 */
	private Reference<Mapping[]> _currentMapping;

	/**
	 * cache of release mapping
	 */
	private Reference<Mapping[]> _releaseMapping;

	/**
	 * Created lazily by getMappingClassLoader and reused for every deserialization of mappings in
	 * loadMappings and importData.
	 */
	private MappingClassLoader _mappingClassLoader;

	//~ Constructors ---------------------------------------------------------------------------------------------------

	/**
	 * @param store      the store of this element
	 * @param parent     the parent store element
	 * @param attributes attributes of this store element
	 */
	TableTemplateImpl(final Store store, final StoreElement parent, final Map<String, String> attributes) {
		super(store, parent, attributes);
	}

	@Override
	public String getTagName() {
		return "TABLE";
	}

	@Override
	public EntityType getEntityType() throws EntityTypeNotFoundException {
		// _getEntityType yields null when the schema has no type of that name, and this turns it
		// into a checked exception carrying the attribute value.
		EntityType entityType = _getEntityType();
		if (entityType == null)
			throw new EntityTypeNotFoundException(getEntityTypeNameAttribute());

		return entityType;
	}

	private EntityType _getEntityType() {
		final String entityTypeName = getEntityTypeNameAttribute();
		// getSchema throws SchemaNotFoundException when no schema is found, so a null result here
		// only means the entity type is missing.
		return getSchema().getOrSchema().getEntityType(entityTypeName);
	}

	@Override
	public String getRefKey() {
		// The reference key is the element id in decimal, so id 4711 gives "4711".
		return Long.toString(getId());
	}

	@Override
	public SchemaImpl getSchema() {
		final SchemaImpl schema = SchemaLeafHelper.getSchema(this);
		if (schema == null) {
			throw new SchemaNotFoundException(getName());
		}
		return schema;
	}

	@Override
	public Mapping[] getMappings() {
		return getMappings(false);
	}

	@Override
	public Mapping[] getMappings(final boolean release) {
		return getMappings(release, getGomProvider());
	}

	/**
	 * Separate caches serve release and current mappings, and a cache hit returns the cached array
	 * instance itself. A miss goes through several fallbacks and then reconciles the mappings
	 * against the editors of gomProvider.
	 */
	public Mapping[] getMappings(final boolean release, final GomEditorProvider gomProvider) {
		Mapping[] mappings;
		// check for cached mapping array
		if (release) {
			mappings = _releaseMapping == null ? null : _releaseMapping.get();
		} else {
			mappings = _currentMapping == null ? null : _currentMapping.get();
		}

		if (mappings != null) {
			return mappings;
		}

		// During an import, the repository load is skipped, so only mappings already set (for
		// example by importData) or legacy ones are used.
		final boolean notImporting = !isImportingData();
		// else check for already set attribute
		mappings = (Mapping[]) getExternalAttributeMap().get(EXTERNAL_ATTRIBUTES_MAPPING, notImporting);
		// else load mapping from repository
		if (notImporting && mappings == null) {
			mappings = loadMappings();
		}
		// else try to load mapping from legacy attribute key
		if (mappings == null) {
			// Removing the legacy value means it is adopted only once; after
			// externalAttributeChanged below, later calls find it in the external attribute map.
			mappings = (Mapping[]) getLegacyAttributes().remove(EXTERNAL_ATTRIBUTES_MAPPING);
			// else set empty
			if (mappings == null) {
				mappings = EMPTY_MAPPINGS;
			}
		}

		boolean initialized = false;
		try {
			// generate mapping if input of gom snippet has changed. keep configuration of mapping.
			mappings = getMappings(mappings, gomProvider, release);
			initialized = true;
		} catch (final ParsingError e) {
			// A parsing error is tolerated only for projects older than release 4; the mappings
			// then stay unreconciled and are still stored as the external attribute.
			if (!projectIsOlderThanRelease4()) {
				throw e;
			}
			Logging.logWarning("TableTemplate (ID=" + getId() + ") mappings not migrated, project version is " + getProject().getMajorVersion() + " - " + e, getClass());
		}
		
		// store mapping as external attribute
		externalAttributeChanged(EXTERNAL_ATTRIBUTES_MAPPING, mappings);

		// cache mapping array
		if (initialized) {
			// Only reconciled mappings are cached, so after a tolerated parsing error every call
			// retries the lookup and reconciliation.
			if (release) {
				_releaseMapping = new SoftReference<Mapping[]>(mappings);
			} else {
				_currentMapping = new SoftReference<Mapping[]>(mappings);
			}
		}

		return mappings;
	}

	@Override
	public Mapping[] getMappings(final Mapping[] oldMappings, final GomEditorProvider gomProvider) {
		return getMappings(oldMappings, gomProvider, false);
	}

	@Override
	public Mapping[] getMappings(final Mapping[] oldMappings, final GomEditorProvider gomProvider, final boolean release) {
		// A missing entity type yields a fresh empty array and an error log entry, and the old
		// mappings are ignored.
		if (_getEntityType() == null) {
			// entity type is missing in the schema
			Logging.logError("table '" + getEntityTypeNameAttribute() + "' not found - schema not saved?", TableTemplateImpl.class);
			return new Mapping[0];
		}
		// Old mappings are indexed by name and cloned so the caller's array is left unchanged; if
		// two share a name, the later one wins.
		final Map<String, TableTemplateMapping> editorMap = new HashMap<String, TableTemplateMapping>();
		if (oldMappings != null) {
			for (final Mapping oldMapping : oldMappings) {
				if (oldMapping != null) {
					editorMap.put(oldMapping.getName(), (TableTemplateMapping) oldMapping.clone());
				}
			}
		}
		final List<String> formNames = gomProvider.appendEditorNames(null);
		if (formNames.isEmpty()) {
			// When the form has no editors, the result is empty and any old configuration is
			// discarded.
			return EMPTY_MAPPINGS;
		}
		final List<Mapping> mappingList = new ArrayList<Mapping>(formNames.size());
		for (final String formName : formNames) {
			final GomFormElement form = gomProvider.findEditor(formName);
			assert form != null : "Could not find the editor in the provider who listed it!";
			// A mapping is reused by editor name, and old mappings whose editor no longer exists
			// are dropped.
			TableTemplateMapping mapping = editorMap.get(form.name());
			final boolean isNewMapping = mapping == null;
			if (isNewMapping) {
				mapping = new FieldMapping();
			}
			final UserService userService = getUserService();
			// init runs on reused and new mappings alike, so each one is refreshed with the
			// current entity type, form element and project languages.
			mapping.init(userService, getEntityType(), form, getProject().getLanguages());
			// Only new mappings for list-valued editors start hidden; reused mappings keep the
			// visibility they had.
			if (isNewMapping && List.class.isAssignableFrom(mapping.getValueType())) {
				mapping.setVisible(false);
			}
			mappingList.add(mapping);
		}
		final Mapping[] mappings = mappingList.toArray(new Mapping[mappingList.size()]);
		if (oldMappings != null) {
			// The sort keeps the old order, and new names go last. For example, with old [b, a]
			// and editors [a, c, b], the indices are b=0, a=1 and c=2 (not found), giving [b, a,
			// c]. Arrays.sort on objects is stable, so new mappings keep editor order among
			// themselves.
			Arrays.sort(mappings, new KeepOldSorting(oldMappings));
		}
		return mappings;
	}


	@Override
	public void setMappings(final Mapping[] mappings) {
		// Every element must be a TableTemplateMapping, otherwise an IllegalArgumentException is
		// thrown before anything is changed.
		final TableTemplate.Mapping[] templateMappings = new TableTemplate.Mapping[mappings.length];
		for (int iMapping = 0; iMapping < mappings.length; iMapping++) {
			final Mapping incomingMapping = mappings[iMapping];
			if (!(incomingMapping instanceof TableTemplateMapping)) {
				throw new IllegalArgumentException("Not a valid mapping type: " + incomingMapping.getClass());
			}
			// Clones are stored so the caller's later edits to its array do not reach the stored
			// mappings.
			templateMappings[iMapping] = incomingMapping.clone();
		}
		// clear caches
		_currentMapping = null;
		_releaseMapping = null;

		// With both caches cleared, the next getMappings finds this array in the external
		// attribute map and reconciles it.
		externalAttributeChanged(EXTERNAL_ATTRIBUTES_MAPPING, templateMappings);
	}

	@Override
	public void setGomSource(final String value) {
		super.setGomSource(value);

		// Clearing the current cache makes getMappings reconcile against the new form source;
		// setMappings then stores the result and also clears the release cache.
		_currentMapping = null;
		setMappings(getMappings());
	}

	@Override
	public Dataset getDataset(final Entity entity, final Revision revision) {
		final KeyValue keyValue = entity.getKeyValue();
		// An entity without a key cannot be looked up in another revision, so the result is null.
		if (keyValue == null) {
			return null;
		}

		final Session session;
		// The schema's shared session is used when the requested revision is this element's own;
		// otherwise a new session is created for that revision, with the release flag taken from
		// the store.
		if (this.getRevisionId() == revision.getId()) {
			session = getSchema().getSession();
		} else {
			session = getSchema().createSession(getStore().isRelease(), revision);
		}

		final Entity historicEntity = session.find(keyValue);
		// The result is null when the entity does not exist in that revision.
		return historicEntity == null ? null : getDataset(historicEntity);
	}

	@Override
	public Dataset getDataset(final Entity entity) {
		return new DatasetImpl(getUserService(), this, entity);
	}

	@Override
	public Dataset createDataset() {
		// The entity is created in the schema's shared session; getEntityType throws if the schema
		// lacks the type.
		final Entity entity = getSchema().getSession().createEntity(getEntityType().getName());
		return getDataset(entity);
	}

	@Override
	public SnippetPreviewable.SnippetDataProvider getSnippetDataProvider(final Language language) {
		// The preview uses the first entity of the preview page's content data for the language;
		// it returns null if there is no page reference, no parameters or no data.
		final PageRef pageRef = getPreviewPageRef();
		if (pageRef != null) {
			final Content2Params content2Params = pageRef.getContent2Params();
			if (content2Params != null) {
				final List<Entity> entities = content2Params.getData(language);
				if (!entities.isEmpty()) {
					return DataProviderWrappingSnippetDataProvider.on(new DatasetImpl(getUserService(), this, entities.get(0)));
				}
			}
		}
		return null;
	}

	@Override
	public void exportData(final ZipExportFileEntry entry, final ZipOutputStream zipOut) throws IOException {
		final String datadir = entry.getDataDirPrefix(this);
		// getMappings may load from the repository and reconcile before serializing, so the export
		// reflects the current editors.
		final Object o = getMappings();
		final String xml = XmlSerializer.toXml(o);
		final ZipEntry zEntry = new ZipEntry(datadir + "/" + MAPPING_FILE_NAME);
		zipOut.putNextEntry(zEntry);
		// The XML is written as UTF-8, which matches the reader in importData.
		zipOut.write(xml.getBytes("UTF-8"));
		zipOut.closeEntry();

		super.exportData(entry, zipOut);
	}

	@Override
	public void importData(final ZipExportFileEntry entry, final ZipFile zipFile) throws IOException {
		// Base data is imported first; the mappings follow, and the XML is read with this class's
		// own class loader.
		super.importData(entry, zipFile);

		final String datadir = entry.getDataDirPrefix(this);
		final ZipEntry zEntry = zipFile.getEntry(datadir + "/" + MAPPING_FILE_NAME);
		// When the archive has no mapping entry, the mapping attribute is left untouched.
		if (zEntry != null) {
			final InputStream in = zipFile.getInputStream(zEntry);
			try {
				// Class names in the XML are resolved through the mapping class loader, and the
				// object is stored without reconciliation; getMappings reconciles it later.
				final Object o = XmlSerializer.fromXml(new InputStreamReader(in, "UTF-8"), getMappingClassLoader());
				externalAttributeChanged(EXTERNAL_ATTRIBUTES_MAPPING, o);
			} finally {
				// The entry stream is closed in finally even if parsing fails.
				in.close();
			}
		}
	}

	private Mapping[] loadMappings() {
		final RepositoryManager repositoryManager = getManager(RepositoryManager.class);

		String xml = null;
		final Revision revision = getRevision();
		// Without a revision there is nothing to read, and null makes getMappings fall back to
		// legacy attributes.
		if(revision != null) {
			try {
				// This asks the repository for the nearest stored mapping content of this project,
				// revision and element id.
				xml = repositoryManager.getNearestContentString(getProject().getId(), revision.getId(),
						Types.TABLE_ATTRIBUTES_MAPPING, getLongID());
			} catch (IOException e) {
				// A read failure becomes an unchecked DataAccessException, whereas a parse failure
				// below becomes DataCorruptException.
				throw new DataAccessException("couldn't load table template!", e);
			}
		}

		// Null or empty content counts as no stored mappings.
		if (xml != null && xml.length() > 0) {
			try {
				return (Mapping[]) XmlSerializer.fromXml(new StringReader(xml), getMappingClassLoader());
			} catch (IOException e) {
				throw new DataCorruptException("couldn't parse table template!", e);
			}
		}

		return null;
	}

	private MappingClassLoader getMappingClassLoader() {
		// The loader is created once per instance; it delegates to this class's loader after
		// mapping names through the connection's ClassMapper.
		if (_mappingClassLoader == null) {
			_mappingClassLoader = new MappingClassLoader(getClass().getClassLoader(), getConnection().getClassMapper());
		}
		return _mappingClassLoader;
	}

	@Override
	protected void adoptLegacyAttributes(final Revision revision) throws IOException {
		if (hasLegacyAttributes()) {
			// check for GUI editor as source for template content
			final String guiXml = (String) getLegacyAttributes().remove("guiXml");
			if (guiXml != null && !getFormDefinitionMaintainer().isUnsaved()) {
				setGomSource(guiXml);
			}

			// check for channel specific templates
			final Map<?, ?> templates = (Map<?, ?>) getLegacyAttributes().get("templates");
			// Legacy channel templates are keyed by template set uid, and only sets with content
			// are applied.
			if (templates != null) {
				final List<TemplateSet> sets = getProject().getTemplateSets();
				for (final TemplateSet templateSet : sets) {
					final String content = (String) templates.get(templateSet.getUid());
					if (content != null) {
						setChannelSource(templateSet, content);
					}
				}
			}
		}
		// The superclass adopts its own legacy attributes after the ones specific to this class.
		super.adoptLegacyAttributes(revision);
	}

	@Override
	protected String getLegacyTemplate(final String keyBase, final String setName) {

		final Map<?, ?> templates = (Map<?, ?>) getLegacyAttributes().get("templates");
		// When a legacy templates map exists, the set name is looked up only there, and the
		// superclass is not consulted even if that lookup finds nothing.
		if (templates != null) {
			return (String) templates.get(setName);
		}
		return super.getLegacyTemplate(keyBase, setName);
	}

	//~ Methods --------------------------------------------------------------------------------------------------------

	@Override
	public void saveExternalAttributes(final Revision revision) throws IOException {
		// Base attributes are saved first; the mappings follow only when their attribute is
		// sticky.
		super.saveExternalAttributes(revision);

		final RepositoryManager repositoryManager = (RepositoryManager)
				getConnection().getManager("RepositoryManager");

		if (getExternalAttributeMap().isSticky(EXTERNAL_ATTRIBUTES_MAPPING)) {
			try {
				// The revision is set before the mapping file is written to that revision.
				setRevision(revision);
				final Mapping[] mappings = (Mapping[]) getExternalAttributeMap().get(EXTERNAL_ATTRIBUTES_MAPPING);
				// This reuses or creates the repository file keyed by project, revision, mapping
				// type and element id, and then writes the mappings as XML into it.
				File file = repositoryManager
						.getCreateFile(getProject().getId(), revision.getId(), Types.TABLE_ATTRIBUTES_MAPPING, getLongID().longValue());
				repositoryManager.setContent(getProject().getId(), file, XmlSerializer.toXml(mappings));
			} catch (IOException e) {
				// IOExceptions pass through unchanged; any other failure is wrapped in
				// AccessIOException with its message.
				throw e;
			} catch (Exception e) {
				throw new AccessIOException("Unable to save mappings: " + e.getMessage(), e);
			}
		}
	}

	@Override
	public boolean isExportSupported() {
		return true;
	}

	@Override
	protected void checkAssignable(final StoreElement parent) {
		// The parent must be a Schema; otherwise the element is evicted from the store cache and
		// rejected.
		if (!Schema.class.isAssignableFrom(parent.getClass())) {
			// don't leave a broken instance in the cache
			getStore().removeStoreElementFromCache(this);

			throw new IllegalArgumentException("Illegal parent type: child=" + getClass().getName() + ", parent=" + parent.getClass().getName());
		}
	}

	@Override
	public String getUidAttribute() {
		// The UID is kept in the "description" attribute.
		return "description";
	}

	/**
	 * @return the name of the entity type in the owning schema for this template
	 */
	public String getEntityTypeNameAttribute() {
		// The entity type name is stored under "filename"; setEntityType writes the same key.
		return getAttribute("filename");
	}

	public void setEntityType(final EntityType entityType) {
		setAttribute("filename", entityType.getName());
	}

	@Override
	public boolean hasUid() {
		return true;
	}

	@Override
	public IDProvider.UidType getUidType() {
		return TableTemplate.UID_TYPE;
	}

	/**
	 * @return the height of a table row in pixels.
	 */
	public static int getPixelRowHeight() {
		// A fixed value that does not depend on any instance.
		return 23;
	}

	/**
	 * Returns the relative height (in rows) of a table cell for list
	 * representation of content records.
	 *
	 * The default cell height is 1.
	 *
	 * @return The height of the table cells.
	 */
	@Override
	public int getRowHeight() {
		// A missing, empty or unparseable value yields 1; for example, "3" gives 3 and "abc" gives
		// 1.
		final String value = getAttribute(ATTRIBUTE_ROW_HEIGHT, null);
		if (value == null || value.length() == 0) {
			return 1;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	@Override
	public void setRowHeight(final int value) {
		// The permission is checked before validation, and values below 1 are rejected.
		checkAccess(Permission.CAN_CHANGE);
		if (value < 1) {
			throw new IllegalArgumentException();
		}
		// A height of 1 is stored by removing the attribute, which matches the default in
		// getRowHeight.
		if (value == 1) {
			removeAttribute(ATTRIBUTE_ROW_HEIGHT);
		} else {
			setAttribute(ATTRIBUTE_ROW_HEIGHT, Integer.toString(value));
		}
	}

	/**
	 * Returns whether it is allowed to duplicate existing records with this table.
	 *
	 * @return <code>true</code> if duplication is allowed.
	 */
	@Override
	public boolean isCopyAllowed() {
		// This defaults to "1", so copying is allowed unless the attribute holds some other value
		// such as "0".
		return "1".equals(getAttribute(ATTRIBUTE_COPY_ALLOWED, "1"));
	}

	@Override
	public void setCopyAllowed(final boolean value) {
		checkAccess(Permission.CAN_CHANGE);
		if (value) {
			removeAttribute(ATTRIBUTE_COPY_ALLOWED);
		} else {
			setAttribute(ATTRIBUTE_COPY_ALLOWED, "0");
		}
	}

	@Override
	public boolean isWebeditSupported() {
		// This defaults to "0", so only an explicit "1" enables web editing.
		return "1".equals(getAttribute(ATTRIBUTE_WEBEDIT_SUPPORTED, "0"));
	}

	@Override
	public void setWebeditSupported(final boolean webeditSupported) {
		checkAccess(Permission.CAN_CHANGE);
		if (webeditSupported) {
			setAttribute(ATTRIBUTE_WEBEDIT_SUPPORTED, "1");
		} else {
			removeAttribute(ATTRIBUTE_WEBEDIT_SUPPORTED);
		}
	}

	//~ Methods (Inherited) --------------------------------------------------------------------------------------------

	@Override
	protected void _addToPackageChangeUid(final de.galbevo.firstspirit.access.packagepool.Package pck, final Revision revision, final AtomicLong lastRevisionTouch, final long touchInterval, final Set<Long> revisionsToTouch, final Map<Store.Type, Set<Long>> lockedNodes) throws LockException, ElementDeletedException {
		// The schema helper checks package membership before the inherited package logic runs;
		// _addToPackage does the same.
		SchemaLeafHelper.checkAddToPackage(this, pck);
		super._addToPackageChangeUid(pck, revision, lastRevisionTouch, touchInterval, revisionsToTouch, lockedNodes);
	}

	@Override
	protected void _addToPackage(final de.galbevo.firstspirit.access.packagepool.Package pck, final AtomicLong lastRevisionTouch, final long touchInterval, final Set<Long> revisionsToTouch, final Map<Store.Type, Set<Long>> lockedNodes) throws LockException, ElementDeletedException {
		SchemaLeafHelper.checkAddToPackage(this, pck);
		super._addToPackage(pck, lastRevisionTouch, touchInterval, revisionsToTouch, lockedNodes);
	}

	@Override
	protected String getPackagePoolBaseName() {
		final String packagePoolBaseName = SchemaLeafHelper.getPackagePoolBaseName(this);
		// A name from the schema helper wins; the superclass name is used only when the helper
		// returns null.
		return null != packagePoolBaseName ? packagePoolBaseName : super.getPackagePoolBaseName();
	}

	//~ Methods (Semi-Public) ------------------------------------------------------------------------------------------

	@Override
	public boolean isAddable(final de.galbevo.firstspirit.access.packagepool.Package pck) {
		// The element can only be added to the package named by the schema's "pp" attribute;
		// getSchema throws if there is no schema.
		return pck.getName().equals(getSchema().getAttributePublic("pp"));
	}

	@Override
	protected void clearCachedAttributes() {
		// Both mapping caches are dropped along with the inherited cached attributes, so the next
		// getMappings goes through the full lookup again.
		_currentMapping = null;
		_releaseMapping = null;

		super.clearCachedAttributes();
	}

	//~ Inner Classes --------------------------------------------------------------------------------------------------

	private static class KeepOldSorting implements Comparator<TableTemplate.Mapping>, Serializable {

		private static final long serialVersionUID = 6L;
		private final TableTemplate.Mapping[] _oldMappings;

		KeepOldSorting(TableTemplate.Mapping[] oldMappings) {
			_oldMappings = oldMappings;
		}

		@Override
		public int compare(final TableTemplate.Mapping a, final TableTemplate.Mapping b) {
			// Both indices lie between 0 and the old array length, so the subtraction cannot
			// overflow.
			return (indexOf(a)) - indexOf(b);
		}

		private int indexOf(final TableTemplate.Mapping m) {
			for (int i = 0; i < _oldMappings.length; i++) {
				TableTemplate.Mapping oldMapping = _oldMappings[i];
				if (oldMapping != null && oldMapping.getName().equals(m.getName())) {
					return i;
				}
			}
			// A name that is absent sorts after every old mapping.
			return _oldMappings.length;
		}
	}

	/**
	 * Rewrites each requested class name through the ClassMapper and then loads the mapped name
	 * with the normal delegation.
	 */
	private static class MappingClassLoader extends ClassLoader {

		private final ClassMapper _classMapper;

		public MappingClassLoader(final ClassLoader delegate, final ClassMapper classMapper) {
			super(delegate);
			_classMapper = classMapper;
		}

		@Override
		protected synchronized Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
			final String mappedName = _classMapper.mapClassName(name);
			return super.loadClass(mappedName, resolve);
		}
	}

	@Override
	public GomModule.Kind getKind() {
		return GomModule.Kind.CONTENT;
	}

	@Override
	public IDProvider getSubRootInStore(UserService us, boolean release) throws IOException {
		// The sub-root is the schemes node of the template store root; the release flag is not
		// used.
		return ((TemplateStoreRoot) us.getStore(Store.Type.TEMPLATESTORE, false)).getSchemes();
	}

	@Override
	public String getTransferEditorName() {
		return getAttribute(ATTRIBUTE_TRANSFER_EDITOR);
	}

	@Override
	public GomFormElement getTransferEditor() {
		return getGomProvider().findEditor(getTransferEditorName());
	}

	@Override
	public void setTransferEditorName(final String value) {
		checkAccess(Permission.CAN_CHANGE);
		// A null name, a blank name or a name with no matching editor removes the attribute; a
		// valid name is stored trimmed, so " teaser " is stored as "teaser" when that editor
		// exists.
		if (value == null || value.trim().isEmpty() || getGomProvider().findEditor(value.trim()) == null) {
			removeAttribute(ATTRIBUTE_TRANSFER_EDITOR);
		} else {
			setAttribute(ATTRIBUTE_TRANSFER_EDITOR, value.trim());
		}
	}
}

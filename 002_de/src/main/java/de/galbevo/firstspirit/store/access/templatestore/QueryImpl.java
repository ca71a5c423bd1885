/*
 * Represents a template-store query whose select statement is kept as XML in the repository. The
 * statement is cached in the element's external attribute map, both as a string under QUERY and as
 * a parsed Select under qo. The wizard-mode flag starts as null and is set while loading, by the
 * setters, or directly. When the query is saved, the flag adds or removes a marker comment in the
 * stored XML. Export and import carry the query as UTF-8 query.xml in the element's data
 * directory. Package methods add a SchemaLeafHelper check before delegating to the superclass.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.DataCorruptException;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.QueryReferenceUtil;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.ExternalAttributeMap;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;
import de.galbevo.or.EntityList;
import de.galbevo.or.ORException;
import de.galbevo.or.query.Select;
import de.galbevo.storage.File;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class QueryImpl extends DefaultStoreElement implements Query, ZipExportHook {
	private static final String ATTRIBUTE_NAME = "name";
	private static final String EXTERNAL_ATTRIBUTE_QUERY = "QUERY";
	private static final String EXTERNAL_ATTRIBUTE_QUERY_OBJECT = "qo";
	private static final String QUERY_FILE_NAME = "query.xml";
	private static final String WIZARD_MODE_STRING = "<!-- WIZARD MODE -->";
	private static final String EXPORT_FILE_ENCODING = "UTF-8";

	/**
	 * Null means not yet determined; getWizardMode triggers a load while it is null.
	 */
	private Boolean _wizardMode;

	QueryImpl(final Store store, final StoreElement parent, Map<String, String> attributes) {
		super(store, (DefaultStoreElement) parent, attributes);
	}

	@Override
	public String getTagName() {
		return "QUERY";
	}

	@Override
	public SchemaImpl getSchema() {
		return SchemaLeafHelper.getSchema(this);
	}

	@Override
	public String getName() {
		// The query's name is its uid, which is read from the "name" attribute.
		return getUid();
	}

	@Override
	public boolean hasUid() {
		return true;
	}

	@Override
	public UidType getUidType() {
		return UID_TYPE;
	}

	@Override
	public String getUidAttribute() {
		return ATTRIBUTE_NAME;
	}

	@Override
	public Set<ReferenceEntry> getReferences() {
		return QueryReferenceUtil.createEntityReferences(this);
	}

	@Override
	public IDProvider getSubRootInStore(UserService us, boolean release) throws IOException {
		// Queries belong under the schemes node of the template store, fetched through this user
		// service.
		TemplateStoreRoot ts = (TemplateStoreRoot) us.getStore(Store.Type.TEMPLATESTORE, false);
		return ts.getSchemes();
    }

    /**
	 * Loads the stored query string. Returns null if there is no stored query.
	 */
	private String loadQueryXml() {
		RepositoryManager repositoryManager = getConnection().getManager(RepositoryManager.class);
		Revision revision = getRevision();
		if (revision == null) {
			_wizardMode = true;
			return null;
		}

		try {
			String xml = repositoryManager.getNearestContentString(getProject().getId(), revision.getId(), Types.DATA_XML, getLongID());
			if (xml == null) {
				_wizardMode = true; // no such file
				return null;
			}

			// new "cached" serialized format
			if (xml.contains("<QUERY")) {
				if (xml.contains(WIZARD_MODE_STRING)) {
					_wizardMode = true;
				}

				// The new-format string is cached, so getSelectStatementAsString does not reload
				// it.
				getExternalAttributeMap().put(EXTERNAL_ATTRIBUTE_QUERY, xml, false);
				return xml;
			}

			// old serialized format in order to support query migration!
			if (!xml.isEmpty()) {
				Map<?, ?> map;
				try {
					map = (Map<?, ?>) XmlSerializer.fromXml(new StringReader(xml.trim()), getConnection().getClassMapper());
				} catch (IOException e) {
					// Unparsable legacy content is reported as corrupt data rather than as an I/O
					// failure.
					throw new DataCorruptException("couldn't parse query data xml!", e);
				}

				// Reset so that a legacy map without a QUERY key yields null instead of the raw
				// map XML.
				xml = null;
				if (map != null) {
					for(Map.Entry<?, ?> entry : map.entrySet()) {
						final Object key = entry.getKey();
						if (key instanceof String) {
							// Every String-keyed legacy entry is copied into the attribute map,
							// not only the query.
							getExternalAttributeMap().put(key.toString(), entry.getValue(), false);
							// get old query string from map
							if (EXTERNAL_ATTRIBUTE_QUERY.equals(key)) {
								xml = (String) entry.getValue();
							}
						}
					}
				}

				_wizardMode = true;
			}
			return xml;
		} catch (IOException e) {
			// Repository read failures are rethrown unchecked as DataAccessException.
			throw new DataAccessException("couldn't load query data!", e);
		}
	}

	@Override
	protected void saveExternalAttributes(Revision revision) throws IOException {
		ExternalAttributeMap externalAttributeMap = getExternalAttributeMap();
		// Writes only when the QUERY attribute is marked sticky in the map; otherwise the stored
		// content is left unchanged.
		if (externalAttributeMap.isSticky(EXTERNAL_ATTRIBUTE_QUERY)) {
			String xml = (String) externalAttributeMap.get(EXTERNAL_ATTRIBUTE_QUERY, true);

			// add or remove wizard mode flag
			if (xml != null) {
				if (_wizardMode != null && _wizardMode) {
					if (!xml.startsWith(WIZARD_MODE_STRING)) {
						// The marker goes at the front of the trimmed XML; for example, "
						// <QUERY/>" becomes "<!-- WIZARD MODE -->\n<QUERY/>".
						xml = WIZARD_MODE_STRING + "\n" + xml.trim();
					}
				} else {
					if (xml.contains(WIZARD_MODE_STRING)) {
						// fix wrong wizard mode
						xml = xml.replace(WIZARD_MODE_STRING, "").trim();
					}
				}
			}

			// store the resulting query
			RepositoryManager repositoryManager = getConnection().getManager(RepositoryManager.class);
			// Gets the DATA_XML file for this element in the given revision and writes the XML,
			// which may be null, as its content.
			File file = repositoryManager.getCreateFile(getProject().getId(), revision.getId(), Types.DATA_XML, getLongID());
			repositoryManager.setContent(getProject().getId(), file, xml);
		}
	}

	@Override
	public boolean getWizardMode() {
		// load data from backend or default to true
		if (_wizardMode == null) {
			loadQueryXml();
		}

		// If the loaded content was new-format without the marker, the flag is still null, so this
		// returns false and the next call loads again.
		return _wizardMode != null && _wizardMode;
	}

	@Override
	public void setWizardMode(boolean value) {
		_wizardMode = value;
	}

	@Override
	public void setSelectStatement(Select select)
	{
		// A Select is stored through its XML form; null clears the statement.
		setSelectStatement(select == null ? null : select.getXML());
	}

	@Override
	public void setSelectStatement(String statementXML)
	{
		// clear the or select cache
		getExternalAttributeMap().remove(EXTERNAL_ATTRIBUTE_QUERY_OBJECT);
		// A null statement, or one containing the marker, switches wizard mode on; any other XML
		// switches it off.
		_wizardMode = statementXML == null || statementXML.contains(WIZARD_MODE_STRING);
		externalAttributeChanged(EXTERNAL_ATTRIBUTE_QUERY, statementXML);
	}

	@Override
	public Select getSelectStatement() {
		// Parses the XML through the schema session on a cache miss and caches the result; every
		// caller gets a clone, so changes to the returned Select do not reach the cached one.
		Select result = (Select) getExternalAttributeMap().get(EXTERNAL_ATTRIBUTE_QUERY_OBJECT);
		if (result == null) {
			String selectXml = getSelectStatementAsString();
			// Null or empty XML yields null, and nothing is cached.
			if (selectXml == null || selectXml.length() == 0) {
				return null;
			}
			result = getSchema().getSession(false).xml2Select(selectXml);
			getExternalAttributeMap().put(EXTERNAL_ATTRIBUTE_QUERY_OBJECT, result, false);
		}
		/* return a clone of the query! */
		return result.clone();
	}

	@Override
	public String getSelectStatementAsString() {
		String result = (String) getExternalAttributeMap().get(EXTERNAL_ATTRIBUTE_QUERY);
		if (result == null)	{
			// On a miss the XML is loaded and put into the map, even when it is null; a null entry
			// leads to another load on the next call.
			result = loadQueryXml();
			getExternalAttributeMap().put(EXTERNAL_ATTRIBUTE_QUERY, result, false);
		}
		return result;
	}

	@Override
	public String getResultTableName() {
		try {
			Select select = getSelectStatement();
			return select == null ? null : select.getEntityTypeName();
		}
		catch (RuntimeException e) {
			// Any runtime failure while parsing or reading the statement is logged, and null is
			// returned.
			Logging.logError("QueryImpl.getResultTableName() - " + e, e, QueryImpl.class);
		}
		return null;
	}

	@Override
	public EntityList getData()	{
		try	{
			Select statement = getSelectStatement();
			if (statement == null) {
				return null;
			}
			// Runs the statement in the schema session; ORException is rethrown as
			// IllegalStateException.
			return getSchema().getSession(false).executeQuery(statement);
		}
		catch (ORException e) {
			throw new IllegalStateException(e);
		}
	}

	/* ELEMENT HOOK:
	 * basic export/import hooks
	 */
	@Override
    public boolean isExportSupported() {
	    return true;
    }

	@Override
    public void exportData(ZipExportFileEntry entry, ZipOutputStream zipOut) throws IOException {
		final String datadir = entry.getDataDirPrefix(this);
		String s = getSelectStatementAsString();

		if (s != null) {
			// save the query in the export
			ZipEntry zEntry = new ZipEntry(datadir + "/" + QUERY_FILE_NAME);
			zipOut.putNextEntry(zEntry);
			zipOut.write(s.getBytes(EXPORT_FILE_ENCODING));
			zipOut.closeEntry();
		}
	}

	@Override
    public void importData(ZipExportFileEntry entry, ZipFile zipFile) throws IOException {
		final String datadir = entry.getDataDirPrefix(this);
		// An archive without the entry leaves the current query unchanged.
		ZipEntry zEntry = zipFile.getEntry(datadir + "/" + QUERY_FILE_NAME);

		// data entry added to zip?
		if (zEntry != null) {
			InputStream in = zipFile.getInputStream(zEntry);
			try {
				String xml = StringUtil.readString(in, EXPORT_FILE_ENCODING);
				// Unlike setSelectStatement, this neither clears the parsed Select cache nor
				// updates wizard mode.
				externalAttributeChanged(EXTERNAL_ATTRIBUTE_QUERY, xml);
			} finally {
				// Closed in finally, so the stream is released even when reading or recording
				// fails.
				in.close();
			}
		}
	}

	@Override
    public void afterImport(ZipExportFileEntry entry, ZipFile zipFile) throws IOException {
		// nothing to do here, was done completely on importData.
	}

	@Override
	protected String getPackagePoolBaseName() {
		String packagePoolBaseName = SchemaLeafHelper.getPackagePoolBaseName(this);
		// Falls back to the superclass when SchemaLeafHelper returns no base name.
		return null != packagePoolBaseName ? packagePoolBaseName : super.getPackagePoolBaseName();
	}

	@Override
	protected void _addToPackageChangeUid(de.galbevo.firstspirit.access.packagepool.Package pck, Revision revision, AtomicLong lastRevisionTouch, long touchInterval, Set<Long> revisionsToTouch, Map<Store.Type, Set<Long>> lockedNodes) throws LockException, ElementDeletedException {
		// The schema check runs before the superclass adds anything to the package.
		SchemaLeafHelper.checkAddToPackage(this, pck);
		super._addToPackageChangeUid(pck, revision, lastRevisionTouch, touchInterval, revisionsToTouch, lockedNodes);
	}

	@Override
	protected void _addToPackage(de.galbevo.firstspirit.access.packagepool.Package pck, AtomicLong lastRevisionTouch, long touchInterval, Set<Long> revisionsToTouch, Map<Store.Type, Set<Long>> lockedNodes) throws LockException, ElementDeletedException {
		SchemaLeafHelper.checkAddToPackage(this, pck);
		super._addToPackage(pck, lastRevisionTouch, touchInterval, revisionsToTouch, lockedNodes);
	}

	@Override
	public boolean isAddable(de.galbevo.firstspirit.access.packagepool.Package pck) {
		// A query can be added only to the package that its schema belongs to.
		return pck.equals(getSchema().getPackage());
	}

}

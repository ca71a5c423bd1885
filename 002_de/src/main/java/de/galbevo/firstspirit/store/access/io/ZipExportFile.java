package de.galbevo.firstspirit.store.access.io;

import de.galbevo.common.function.Generator;
import de.galbevo.common.io.CountingOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ExportHandler;
import de.galbevo.firstspirit.access.store.ImportHandler;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.manager.DiscoveryManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.templatestore.SchemaExportHelper;
import de.galbevo.firstspirit.store.access.templatestore.SchemaImpl;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helperclass for reading and writing zipped xml and binary data.
 */
public class ZipExportFile implements Closeable {
	/** Version number of the current export file format. */
	public static final int EXPORT_FILE_VERSION = 3;

	/** The encoding of non-xml text files. */
	public static final String TEXT_ENCODING = "UTF-8";

	/** The encoding of xml files. */
	public static final String XML_ENCODING = "UTF-8";

	/** The filename for the entry file inside the zip archive. */
	public static final String ENTRIES_FILE_NAME = "entries.xml";

	/** The filename for the meta info file inside the zip archive. */
	public static final String INFO_FILE_NAME = "info.txt";

	public static final String INFO_SERVER_VERSION = "ServerVersion";
	public static final String INFO_SERVER_URL = "ServerUrl";
    public static final String INFO_SERVER_LICENSE_ID = "ServerLicenseId";
	public static final String INFO_SERVER_NAME = "Server";
	public static final String INFO_EXPORT_VERSION = "ExportVersion";
	public static final String INFO_EXPORT_TIME = "ExportTime";
	public static final String INFO_PROJECT_NAME = "ProjectName";
	public static final String INFO_PROJECT_ID = "ProjectID";
	public static final String INFO_PROJECT_LANGUAGES = "ProjectLanguages";
	public static final String INFO_PROJECT_TEMPLATE_SETS = "ProjectTemplateSets";
	public static final String INFO_PROJECT_FONTS = "ProjectFonts";
	public static final String INFO_PROJECT_RESOLUTIONS = "ProjectResolutions";
	public static final String INFO_ELEMENT_IDS = "ElementIds";
	public static final String INFO_ELEMENT_UIDS = "ElementUids";
	public static final String INFO_EXTRA_ELEMENT_IDS = "ExtraElementIds";
	public static final String INFO_EXTRA_ELEMENT_UIDS = "ExtraElementUids";
	public static final String INFO_SCHEMA_ELEMENT_IDS = "SchemaElementIds";
	public static final String INFO_SCHEMA_ELEMENT_UIDS = "SchemaElementUids";

	public static final String INFO_ENTITY_IDS = "EntityIds";
	public static final String INFO_ENTITY_UUIDS = "EntityUuids";

	public static final String INFO_EXPORT_REVISION_ID = "ExportRevisionId";
	public static final String INFO_EXPORT_REVISION_TIME = "ExportRevisionTime";
	public static final String INFO_EXPORT_RELEASE = "ExportRelease";


	public static final String INFO_FEATURE_VERSION = "FeatureVersion";

	private static final String CUSTOM_ATTR_DIR = "dir";
	private static final String CUSTOM_ATTR_NAME = "name";


	/**
	 * The kinds of export archives.
	 */
	public enum Type {
		/** An export of a project (or parts of it). */
		PROJECT,
		/** The archive of a feature. */
		FEATURE
	}

	private final Type _type;
	private final Project _project;
	private final List<ZipExportFileEntry> _entries;
	private final List<ZipExportFileEntry> _entities;
	private final Map<SchemaImpl, SchemaExportHelper> _exportHelpers;
	private final Map<String, CustomEntryLoader> _customEntries;
	private final List<CustomEntryExportHandler> _customEntryExporter;
	private final ZipInfoMap _info;
	private ZipFile _zipFile;
	private WeakHashMap<ExportHandler, ?> _exportHandlers;
	private WeakHashMap<ImportHandler, ?> _importHandlers;
	private ImportIdMap _ids;
	private ZipExportProgressListener _progressListener;

	private int _entryCount;
	private int _entityCount;


	/**
	 * Creates an export file for the given project.
	 *
	 * @param project access to the project to be imported/exported
	 */
	public ZipExportFile(Project project) {
		this(project, Type.PROJECT);
	}

	/**
	 * Creates an export file of the given kind for the given project.
	 *
	 * @param project access to the project to be imported/exported
	 * @param type the kind of the archive
	 */
	public ZipExportFile(Project project, Type type) {
		_type = type;
		_project = project;
		_entries = new ArrayList<ZipExportFileEntry>();
		_entities = new ArrayList<ZipExportFileEntry>();
		_exportHelpers = new HashMap<>();
		_customEntries = new HashMap<>();
		_customEntryExporter = new ArrayList<>();
		// The info map is filled at construction with this server's and this project's data;
		// initEntries later replaces it with the archive's data.
		_info = getInfo();

		_progressListener = null;

		_entryCount = 0;
		_entityCount = 0;
	}

	/**
	 * @return the kind of the archive
	 */
	public Type getType() {
		return _type;
	}

	/**
	 * Sets a listener for listening to export file progress status, like written elements, entities and bytes.
	 *
	 * @param progressListener the listener to use
	 */
	public void setProgressListener(ZipExportProgressListener progressListener) {
		_progressListener = progressListener;
	}

	public ZipExportFileEntry[] getEntries() throws IOException {
		ZipExportFileEntry[] result = new ZipExportFileEntry[_entries.size()];
		return _entries.toArray(result);
	}

	public ZipExportFileEntry[] getEntities() throws IOException {
		ZipExportFileEntry[] result = new ZipExportFileEntry[_entities.size()];
		return _entities.toArray(result);
	}

	public ZipExportFileEntry addEntry(DefaultStoreElement storeElement) throws IOException {
		return addEntry(storeElement, true);
	}

	public ZipExportFileEntry addEntry(DefaultStoreElement storeElement, boolean exportChildren) throws IOException {
		ZipExportFileEntry entry = new ZipExportFileEntry(this, storeElement, exportChildren);
		// An existing entry equal to the new one is removed first, so re-adding an element
		// replaces it and moves it to the end of the export order.
		for (Iterator<ZipExportFileEntry> iterator = _entries.iterator(); iterator.hasNext();) {
			ZipExportFileEntry zipEntry = iterator.next();
			if (zipEntry.equals(entry)) {
				iterator.remove();
			}
		}
		_entries.add(entry);
		return entry;
	}

	public ZipExportFileEntry addEntities(SchemaImpl schema, SchemaExportHelper exportHelper) throws IOException {
		// Entity directories are named "e-" plus the schema id, for example schema id 42 gives
		// "e-42".
		ZipExportFileEntry entry = new ZipExportFileEntry(this, schema, "e-" + Long.toString(schema.getId()), true);
		for (Iterator<ZipExportFileEntry> iterator = _entities.iterator(); iterator.hasNext();) {
			ZipExportFileEntry zipEntry = iterator.next();
			if (zipEntry.equals(entry)) {
				iterator.remove();
			}
		}
		_entities.add(entry);
		if (exportHelper != null) {
			_exportHelpers.put(schema, exportHelper);
		}
		return entry;
	}

	/**
	 * Adds an custom entry to the export archive.
	 *
	 * @param exporter the export handler
	 */
	public void addCustomEntry(CustomEntryExportHandler exporter) {
		_customEntryExporter.add(exporter);
	}

	/**
	 * Returns the data of a custom entry.
	 *
	 * @param name the name of the entry
	 * @return the entry data or null if there is no such entry
	 *
	 * @throws IOException if an I/O error occurred
	 */
	public byte[] getCustomEntry(String name) throws IOException {
		final CustomEntryLoader loader = _customEntries.get(name);
		return loader != null ? loader.load() : null;
	}

	/**
	 * Returns a zip file.
	 *
	 * @return zip file
	 */
	public ZipFile getZipFile() {
		return _zipFile;
	}

	/**
	 * Returns the project.
	 *
	 * @return project
	 */
	public Project getProject() {
		return _project;
	}

	public String getInfoEntry(String key) {
		return _info.get(key);
	}

	public void putInfoEntry(String key, String value) {
		_info.put(key, value);
	}

	/**
	 * Gets the info entries of import export zip file, this data is initialized when read a zip file or created when exporting a zip file.
	 *
	 * @return the acticve map of zip info entries
	 */
	public ZipInfoMap getInfoMap() {
		return _info;
	}

	/**
	 * Archive layout written in this order: entries.xml, one block per store element entry, one
	 * per entity schema, the custom entries, and info.txt last. The element and entity counters
	 * restart at zero on each call.
	 */
	public void exportEntries(OutputStream out) throws IOException {
		_entryCount = 0;
		_entityCount = 0;

		// The counting stream sits below the zip stream, so the reported byte counts are
		// compressed bytes that actually reached out.
		CountingOutputStream cout = new CountingOutputStream(out);
		ZipOutputStream zout = new ZipOutputStream(cout);

		zout.putNextEntry(new ZipEntry(ENTRIES_FILE_NAME));

		final StringBuilder entries = new StringBuilder();
		entries.append(XmlUtilities.getProlog(XML_ENCODING));
		entries.append("<ENTRIES>\n");
		for (ZipExportFileEntry entry : _entries) {
			// Directory names and custom names are inserted into the XML without escaping, so they
			// must not contain quotes, '<' or '&'.
			entries.append("\t<ENTRY dir=\"");
			entries.append(entry.getEntryBaseDir());
			entries.append("\"/>\n");
		}
		for (ZipExportFileEntry entity : _entities) {
			entries.append("\t<ENTITIES dir=\"");
			entries.append(entity.getEntryBaseDir());
			entries.append("\"/>\n");
		}
		for (CustomEntryExportHandler customEntryExportHandler : _customEntryExporter) {
			entries.append("\t<CUSTOM");
			final String baseDir = customEntryExportHandler.getBaseDir();
			if (!StringUtil.isEmpty(baseDir)) {
				entries.append(" dir=\"");
				entries.append(baseDir);
				entries.append('"');
			}
			entries.append(" name=\"");
			entries.append(customEntryExportHandler.getName());
			entries.append("\"/>\n");
		}
		entries.append("</ENTRIES>\n");
		zout.write(entries.toString().getBytes(XML_ENCODING));
		zout.closeEntry();

		// update byte counter after writing xml
		updateByteCounter(cout.getByteCount());


		// Export handlers learn the number of store element entries before any is written;
		// entities and custom entries are not included in that count.
		setExportElementCount(_entries.size());
		for (ZipExportFileEntry entry : _entries) {
			entry.exportElement(zout);

			// update element counter
			incrementEntryCounter();

			// update byte counter for each written zip entry
			updateByteCounter(cout.getByteCount());
		}
		for (ZipExportFileEntry entity : _entities) {
			SchemaImpl schema = (SchemaImpl) entity.getStoreElement();
			// The helper registered in addEntities is attached just before the schema exports.
			// Schemas added without a helper get null here.
			schema.setExportHelper(_exportHelpers.get(schema));
			entity.exportElement(zout);

			// update entity counter
			incrementEntityCounter();

			// update byte counter for each written zip entry
			updateByteCounter(cout.getByteCount());
		}

		zout.closeEntry();

		for (CustomEntryExportHandler customEntryExportHandler : _customEntryExporter) {
			String baseDir = customEntryExportHandler.getBaseDir();
			// An empty or null base dir puts the custom entry at the archive root, for example
			// name "x.bin" with dir "data" becomes "data/x.bin".
			baseDir = StringUtil.isEmpty(baseDir) ? "" : baseDir + '/';
			zout.putNextEntry(new ZipEntry(baseDir + customEntryExportHandler.getName()));
			zout.write(customEntryExportHandler.export());
			zout.closeEntry();

			// update byte counter for each written zip entry
			updateByteCounter(cout.getByteCount());
		}

		zout.putNextEntry(new ZipEntry(INFO_FILE_NAME));
		// The writer is never flushed on its own; closing zout must still flush the info text. The
		// writer's buffered bytes reach zout only if it is flushed, which the shown code leaves to
		// the info map's write.
		_info.write(new OutputStreamWriter(zout, TEXT_ENCODING));
		// Closing the zip stream also closes the caller's out stream through the counting stream.
		zout.close();

		// update byte counter after writing txt
		updateByteCounter(cout.getByteCount());
	}

	public void initEntries(final ZipFile zipFile) throws IOException {

		try {
			_zipFile = zipFile;
			_ids = new ImportIdMap(_project);
			// Clearing drops the values getInfo created for this server at construction, so after
			// reading, the info map holds only what the archive's info.txt supplies.
			_info.clear();

			ZipEntry entry = zipFile.getEntry(INFO_FILE_NAME);
			if (entry == null) {
				throw new FileNotFoundException("File " + INFO_FILE_NAME + " not found!");
			}
			Reader reader = new InputStreamReader(zipFile.getInputStream(entry), TEXT_ENCODING);
			try {
				_info.read(reader);
			}
			finally {
				IoUtil.safeClose(reader);
			}

			// With the feature enabled, the exporting server's URL and license id from info.txt
			// are registered with the local discovery manager. The license id may be null if the
			// archive omits it; only the URL is checked.
			if (TsFeatures.TS_184367.isEnabled()) {
                String serverUrl = _info.get(ZipExportFile.INFO_SERVER_URL);
                if (serverUrl != null) {
                    String serverLicenseId = _info.get(ZipExportFile.INFO_SERVER_LICENSE_ID);

                    ManagerProvider managerProvider = ((PublicAccess) _project).getManagerProvider();
                    DiscoveryManager discoveryManager = managerProvider.getManager(DiscoveryManager.class);
                    discoveryManager.addServerURL(serverUrl, serverLicenseId);
                }
            }

			_entries.clear();
			entry = zipFile.getEntry(ENTRIES_FILE_NAME);
			// The entry file is read whole and decoded once; the same string is parsed again for
			// each tag kind, so ENTRY, ENTITIES and CUSTOM elements may appear in any order in the
			// file. A missing entries.xml leaves entry null here, and the resulting failure is
			// wrapped in the AccessIOException below.
			String entriesSt = new String(readFully(zipFile.getInputStream(entry)), XML_ENCODING);
			NodeList nl = XmlUtilities.parse(entriesSt).getDocumentElement().getElementsByTagName("ENTRY");
			// Runs until item returns null, which covers the same elements as a loop bounded by
			// getLength.
			for (int i = 0; ; i++) {
				Element elem = (Element) nl.item(i);
				if (elem == null) break;

				parseEntry(elem, _entries);
			}

			// set number of entries to import
			setImportElementCount(nl.getLength());

			// Sorting happens after all entries are parsed, so the import order follows the
			// entries' natural ordering and not the order written in entries.xml.
			Collections.sort(_entries);
			_entities.clear();
			nl = XmlUtilities.parse(entriesSt).getDocumentElement().getElementsByTagName("ENTITIES");
			for (int i = 0; i < nl.getLength(); i++) {

				Element elem = (Element) nl.item(i);
				parseEntry(elem, _entities);
			}
			Collections.sort(_entities);

			nl = XmlUtilities.parse(entriesSt).getDocumentElement().getElementsByTagName("CUSTOM");
			for (int i = 0; i < nl.getLength(); i++) {
				parseCustomEntry((Element)nl.item(i), zipFile);
			}
		} catch (Exception e) {
			throw new AccessIOException("Unable to import entries: " + e.getMessage(), e);
		}
	}

	private void parseEntry(Element elem, List<ZipExportFileEntry> entries) throws IOException {
		ZipExportFileEntry zentry = new ZipExportFileEntry(ZipExportFile.this, elem.getAttribute(CUSTOM_ATTR_DIR));
		entries.add(zentry);
		// Every entry must carry a numeric StoreElementID; a missing or non-numeric value makes
		// parseLong throw and aborts the whole import.
		_ids.addOldId(Long.parseLong(zentry.getInfoEntry("StoreElementID")));
		// ChildIDs and ProjectIDs are comma-separated lists; each token is trimmed, so "12, 13"
		// records 12 and 13. Empty tokens from ",," are skipped by the tokenizer.
		String childsIds = zentry.getInfoEntry("ChildIDs");
		if (childsIds != null && !childsIds.isEmpty()) {
			StringTokenizer st = new StringTokenizer(childsIds, ",");
			while (st.hasMoreTokens()) {
				String token = st.nextToken().trim();
				_ids.addOldId(Long.parseLong(token));
			}
		}
		String projectIds = zentry.getInfoEntry("ProjectIDs");
		if (projectIds != null && !projectIds.isEmpty()) {
			StringTokenizer st = new StringTokenizer(projectIds, ",");
			while (st.hasMoreTokens()) {
				String token = st.nextToken().trim();
				_ids.addOldProjectId(Long.parseLong(token));
			}
		}
	}

	private void parseCustomEntry(Element element, ZipFile zipFile) throws IOException {
		String baseDir = "";
		if (element.hasAttribute(CUSTOM_ATTR_DIR)) {
			final String dirAttr = element.getAttribute(CUSTOM_ATTR_DIR);
			baseDir = (!StringUtil.isEmpty(dirAttr)) ? dirAttr + '/' : "";
		}

		final String entryName = element.getAttribute(CUSTOM_ATTR_NAME);
		// The lookup path is dir + '/' + name, matching the path used by exportEntries, but the
		// loader is registered under the bare name. Two custom entries with the same name in
		// different dirs therefore overwrite each other in _customEntries.
		final ZipEntry entry = zipFile.getEntry(baseDir + entryName);
		if (entry == null) {
			throw new FileNotFoundException("File '" + entryName + "' not found!");
		}

		_customEntries.put(entryName, new CustomEntryLoader(zipFile, entry));
	}

	final ZipInfoMap getInfo() {
		final ZipInfoMap info = new ZipInfoMap();
        final ServerManager serverManager = ((PublicAccess) _project).getManagerProvider().getManager(ServerManager.class);
		info.put(INFO_SERVER_VERSION, serverManager.getServerVersionString());
		if (TsFeatures.TS_184367.isEnabled()) {
			info.put(INFO_SERVER_URL, serverManager.getProperty(ServerManager.PROP_URL));
			info.put(ZipExportFile.INFO_SERVER_LICENSE_ID, serverManager.getLicenseId());
		}
		info.put(INFO_SERVER_NAME, serverManager.getProperty("HOST"));
		info.put(INFO_EXPORT_VERSION, String.valueOf(EXPORT_FILE_VERSION));
		Date time = new Date();
		// Stored as epoch milliseconds followed by the readable date, for example "1700000000000
		// (…)".
		info.put(INFO_EXPORT_TIME, time.getTime() + " (" + time + ')');
		info.put(INFO_PROJECT_NAME, _project.getName());
		info.put(INFO_PROJECT_ID, String.valueOf(_project.getId()));
		List<String> languages = new ArrayList<String>();
		for (Language lang : _project.getLanguages()) {
			// Newlines, carriage returns and commas are stripped, because info values are
			// comma-separated lists on a single line.
			languages.add(StringUtil.removeChars(lang.getAbbreviation(), "\n\r,"));
		}
		info.put(INFO_PROJECT_LANGUAGES, StringUtil.implode(languages, ","));
        Map<String,String> fontProperties = _project.getCustomProperties("Fonts");
        // The fonts key is written only when the project has a Fonts property group.
        if(fontProperties != null) {
            List<String> fonts = new ArrayList<String>();
            for (String font : fontProperties.keySet()) {
                fonts.add(StringUtil.removeChars(font, "\n\r,"));
            }
            info.put(INFO_PROJECT_FONTS, StringUtil.implode(fonts, ","));
        }
		List<String> sets = new ArrayList<String>();
		for (TemplateSet set : _project.getTemplateSets()) {
			// Parentheses are also stripped from uids, because each item is written as uid(extra).
			// For example uid "html" with channel "HTML" gives "html(HTML)", and a resolution
			// "thumb" of 100 by 80 gives "thumb(100x80)".
			sets.add(StringUtil.removeChars(set.getUid(), "\n\r,()") + '(' + set.getPresentationChannelName() + ')');
		}
		info.put(INFO_PROJECT_TEMPLATE_SETS, StringUtil.implode(sets, ","));
		List<String> resolutions = new ArrayList<String>();
		for (Resolution res : _project.getResolutions()) {
			resolutions.add(StringUtil.removeChars(res.getUid(), "\n\r,()") + '(' + res.getWidth() + 'x' + res.getHeight() + ')');
		}
		info.put(INFO_PROJECT_RESOLUTIONS, StringUtil.implode(resolutions, ","));

		return info;
	}

	protected static byte[] readFully(InputStream in) throws IOException {
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		IoUtil.copyStream(in, bout, false);
		bout.close();
		return bout.toByteArray();
	}

	public void addExportHandler(final ExportHandler exportHandler) {
		if (exportHandler != null) {
			if (_exportHandlers == null) {
				// Handlers are kept as weak keys, so a handler that nobody else references can be
				// dropped without removeExportHandler. The map values are unused.
				_exportHandlers = new WeakHashMap<ExportHandler, Object>();
			}
			_exportHandlers.put(exportHandler, null);
		}
	}

	public void removeExportHandler(final ExportHandler exportHandler) {
		if (exportHandler != null && _exportHandlers != null) {
			_exportHandlers.remove(exportHandler);
		}
	}

	public void addImportHandler(final ImportHandler importHandler) {
		if (importHandler != null) {
			if (_importHandlers == null) {
				_importHandlers = new WeakHashMap<ImportHandler, Object>();
			}
			_importHandlers.put(importHandler, null);
		}
	}

	public void removeImportHandler(final ImportHandler importHandler) {
		if (importHandler != null && _importHandlers != null) {
			_importHandlers.remove(importHandler);
		}
	}

	public void beforeExport(final StoreElement storeElement) {
		if(this._exportHandlers != null){
			// Iterates the weak map's live key set; a handler must not add or remove handlers on
			// this file from within a callback.
			for (final ExportHandler handler : this._exportHandlers.keySet()) {
				handler.beforeExport(storeElement);
			}
		}
	}

	public void afterExport(final StoreElement storeElement) {
		if (this._exportHandlers != null) {
			for (final ExportHandler handler : this._exportHandlers.keySet()) {
				handler.afterExport(storeElement);
			}
		}
	}

	public void setExportElementCount(final int count) {
		if (this._exportHandlers != null) {
			for (final ExportHandler handler : this._exportHandlers.keySet()) {
				handler.setExportElementCount(count);
			}
		}
	}

	public void afterStoreElementImport(StoreElement storeElement) {
		if (this._importHandlers != null) {
			for (ImportHandler handler : _importHandlers.keySet()) {
				handler.afterStoreElementImport(storeElement);
			}
		}
	}

	public void afterExternalAttributeImport(StoreElement storeElement) {
		if (this._importHandlers != null) {
			for (ImportHandler handler : _importHandlers.keySet()) {
				handler.afterExternalAttributeImport(storeElement);
			}
		}
	}

	public void afterImportData(StoreElement storeElement) {
		if (this._importHandlers != null) {
			for (ImportHandler handler : _importHandlers.keySet()) {
				handler.afterImportData(storeElement);
			}
		}

	}

	public void afterAdjustAttributes(StoreElement storeElement) {
		if (this._importHandlers != null) {
			for (ImportHandler handler : _importHandlers.keySet()) {
				handler.afterAdjustAttributes(storeElement);
			}
		}
	}

	public void setImportElementCount(final int count) {
		if (this._importHandlers != null) {
			for (ImportHandler handler : _importHandlers.keySet()) {
				handler.setImportElementCount(count);
			}
		}
	}

	public ImportIdMap getImportIdMap() {
		// Created lazily for export use; initEntries always replaces it with a fresh map before
		// recording the archive's old ids.
		if (_ids == null) {
			_ids = new ImportIdMap(_project);
		}
		return _ids;
	}

	/**
	 * Returns null when the path is absent. Valid only after initEntries has set the zip file;
	 * before that getZipFile returns null.
	 */
	public InputStream getInputStream(final String path) throws IOException {
		final ZipEntry entry = getZipFile().getEntry(path);
		if (entry == null)
			return null;
		else
			return getZipFile().getInputStream(entry);
	}

	@Override
	public void close() throws IOException {
		// Closes only a zip file opened for import; export streams are closed by exportEntries.
		if (this._zipFile != null) {
			this._zipFile.close();
		}
	}


	/**
	 * Increments the counter for exported elements by one and informs the progress listener, if available.
	 */
	private void incrementEntryCounter() {
		this._entryCount += 1;

		if(this._progressListener != null)
			this._progressListener.setEntryCount(this._entryCount);
	}

	/**
	 * Increments the counter for exported entities by one and informs the progress listener, if available.
	 */
	private void incrementEntityCounter() {
		this._entityCount += 1;

		if(this._progressListener != null)
			this._progressListener.setEntityCount(this._entityCount);
	}

	/**
	 * Sets the counter for written bytes and informs the progress listener, if available.
	 *
	 * @param byteCount the number of bytes written
	 */
	private void updateByteCounter(long byteCount) {
		if(this._progressListener != null)
			this._progressListener.setByteCount(byteCount);
	}

	/**
	 * An interface for exporting custom entries into the export file.
	 */
	public interface CustomEntryExportHandler {

		/**
		 * Returns the entry name.
		 * @return the entry name
		 */
		String getName();

		/**
		 * Returns the base directory for the entry or the empty string, if no base directory
		 * should be used
		 *
		 * @return the base directory or the empty string
		 */
		String getBaseDir();

		/**
		 * Exports performs the export.
		 *
		 * @return the data of the entry to be exported
		 * @throws IOException if an error occures
		 */
		byte[] export() throws IOException;
	}

	/**
	 * A default implementation of the custom export handler. The concrete
	 * export must provide a lambda/generator.
	 */
	public static class DefaultCustomEntryExportHandler implements CustomEntryExportHandler {

		private final String _baseDir;
		private final String _name;
		private final Generator<byte[]> _exporter;

		/**
		 * Initializes the handler with a base dir, a name and a data generator.
		 *
		 * @param baseDir  the base dir
		 * @param name     the name of the entry
		 * @param exporter a lambda generator which generates the data for the entry
		 */
		public DefaultCustomEntryExportHandler(String baseDir, String name, Generator<byte[]> exporter) {
			_baseDir = baseDir;
			_name = name;
			_exporter = exporter;
		}

		@Override
		public String getBaseDir() {
			return _baseDir;
		}

		@Override
		public String getName() {
			return _name;
		}

		@Override
		public byte[] export() throws IOException {
			return _exporter.invoke();
		}
	}

	/**
	 * Encapsulates the loading of a zipedd custom entry so
	 * that it is only loaded as soon as it is needed.
	 */
	private static class CustomEntryLoader {

		/**
		 * The zip file must stay open until load is called, because the entry data is read on
		 * first request.
		 */
		private final ZipFile _zipFile;

		private final ZipEntry _zipEntry;

		private byte[] _data;

		private CustomEntryLoader(ZipFile zipFile, ZipEntry zipEntry) {
			_zipFile = zipFile;
			_zipEntry = zipEntry;
		}

		/**
		 * Loads the custom entry for the first time or
		 * simply returns the prvious loaded data.
		 *
		 * @return the data of the entry
		 */
		public byte[] load() throws IOException {

			// The first successful read is cached and later calls return the same array instance.
			if (_data == null) {
				_data = readFully(_zipFile.getInputStream(_zipEntry));
			}

			return _data;
		}
	}
}

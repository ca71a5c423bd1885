package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.access.store.globalstore.GlobalContentArea;
import de.galbevo.firstspirit.access.store.globalstore.URLProperties;
import de.galbevo.firstspirit.access.store.globalstore.UserProperties;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.store.access.io.ExternalExportHook;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.attribute.*;
import de.galbevo.firstspirit.store.access.nexport.exporter.*;
import de.galbevo.firstspirit.store.access.nexport.importer.*;
import de.galbevo.firstspirit.store.access.nexport.operations.ExportOperation;
import de.galbevo.firstspirit.store.access.nexport.sync.NamedObjectReference;
import de.galbevo.firstspirit.store.access.templatestore.FormatTemplatesImpl;
import de.galbevo.firstspirit.store.access.templatestore.LinkTemplatesImpl;
import de.galbevo.firstspirit.store.access.templatestore.PageTemplatesImpl;
import de.galbevo.firstspirit.store.access.templatestore.SchemesImpl;
import de.galbevo.firstspirit.store.access.templatestore.ScriptsImpl;
import de.galbevo.firstspirit.store.access.templatestore.SectionTemplatesImpl;
import de.galbevo.firstspirit.store.access.templatestore.WorkflowsImpl;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementSourceInfo;
import de.galbevo.firstspirit.transport.PropertiesTransportOptions.ProjectPropertyType;
import de.galbevo.or.schema.Entity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.zip.CRC32;

/**
 * Helpers of the file system export and import: the global export types, the registered exporters and
 * importers, file names and paths, mime types and reading the files of import elements.
 */
public class ExportUtil {

	public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	private static final String XML_PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
	private static final String INTERNAL_FILE_PREFIX = "FS_";
	private static final String EXPORTED_GLOBAL_PROPERTIES_ATTRIBUTE = "Exported_Global_Properties";
	private static final String GLOBAL_OBJECTS_ATTRIBUTE = "Global_Objects";
	/**
	 * Compared as a decimal number in isLegacyExportVersion, so it must stay parseable by
	 * Double.parseDouble.
	 */
	private static final String CURRENT_EXPORT_VERSION = "3.1";

	/**
	 * The kinds of global (project wide) files, each mapped to the type of the public api where there is one.
	 */
	public enum GlobalExport {
		PROJECT_PROPERTIES(ProjectPropertyType.COMMON),
		CUSTOM_PROPERTIES(ProjectPropertyType.CUSTOM_PROPERTIES),
		RESOLUTIONS(ProjectPropertyType.RESOLUTIONS),
		USER_GROUPS(ProjectPropertyType.GROUPS),
		SCHEDULE_TASKS(ProjectPropertyType.SCHEDULE_ENTRIES),
		TEMPLATESETS(ProjectPropertyType.TEMPLATE_SETS),
		FONTS(ProjectPropertyType.FONTS),
		MODULE_CONFIGS(ProjectPropertyType.MODULE_CONFIGURATIONS),
		LANGUAGES(ProjectPropertyType.LANGUAGES),
		USERS(ProjectPropertyType.USERS),
		/**
		 * Has no api type. from(null) therefore returns this constant, and toApiTypes leaves it
		 * out.
		 */
		GLOBAL_EXPORT_META(null);

		private final ProjectPropertyType _apiType;

		GlobalExport(final ProjectPropertyType apiType) {
			_apiType = apiType;
		}

		public ProjectPropertyType getApiType() {
			return _apiType;
		}

		public static GlobalExport from(final ProjectPropertyType apiType) {
			for (final GlobalExport export : values()) {
				if (export._apiType == apiType) {
					return export;
				}
			}
			// Reached for every api type that no constant maps to.
			throw new IllegalArgumentException("no global export for " + apiType);
		}

		/**
		 * A null collection gives an empty set, and duplicate api types collapse. Any unmapped
		 * type throws from the single-value lookup.
		 */
		public static EnumSet<GlobalExport> from(final Collection<ProjectPropertyType> apiTypes) {
			final EnumSet<GlobalExport> result = EnumSet.noneOf(GlobalExport.class);
			if (apiTypes != null) {
				for (final ProjectPropertyType apiType : apiTypes) {
					result.add(from(apiType));
				}
			}
			return result;
		}

		public static EnumSet<ProjectPropertyType> toApiTypes(final Collection<GlobalExport> exports) {
			final EnumSet<ProjectPropertyType> result = EnumSet.noneOf(ProjectPropertyType.class);
			if (exports != null) {
				for (final GlobalExport export : exports) {
					if (export._apiType != null) {
						result.add(export._apiType);
					}
				}
			}
			return result;
		}

		public static String getResourceBundleKey(final ProjectPropertyType apiType) {
			// Throws like from() when the api type has no global export. The key ends with the
			// constant name, for example "...Type.FONTS".
			return "fs-resource.fs.client.multisite.sync.GlobalTransport.Type." + from(apiType).name();
		}
	}

	/**
	 * Orders file handles by their path.
	 */
	public static class FileHandleComparator implements Comparator<FileHandle> {
		@Override
		public int compare(final FileHandle f1, final FileHandle f2) {
			// Plain case-sensitive string order of the paths.
			return f1.getPath().compareTo(f2.getPath());
		}
	}

	/**
	 * Orders file infos by their name.
	 */
	public static final Comparator<FileInfo> FILE_INFO_COMPARATOR = new Comparator<FileInfo>() {
		@Override
		public int compare(final FileInfo i1, final FileInfo i2) {
			return i1.getName().compareTo(i2.getName());
		}
	};

	/** Importers run for store elements and entities alike. */
	public static final List<Importer> COMMON_IMPORTERS = Collections.unmodifiableList(Arrays.<Importer>asList(
			new ImportInfoImporter(),
			new FilesInfoImporter(),
			new InfoImporter(),
			new FilesImporter(),
			new ReferencesImporter()));

	/** Importers run for the entities of a schema. */
	public static final List<Importer> ENTITY_IMPORTERS = Collections.unmodifiableList(Arrays.<Importer>asList(
			new EntityImporter()));

	/** Importers run for store elements. */
	public static final List<Importer> STORE_ELEMENT_IMPORTERS = Collections.unmodifiableList(Arrays.<Importer>asList(
			new IDProviderImporter(),
			new SchemaImporter(),
			new TableTemplateImporter(),
			new QueryImporter(),
			new GomSourceImporter(),
			new ChannelSourceImporter(),
			new SnippetImporter(),
			new PreviewImageImporter(),
			new LinkTemplateFolderImporter(),
			new RulesetImporter(),
			new ScriptImporter(),
			new ShortcutImporter(),
			new WorkflowImporter(),
			new MediaImporter(),
			new DataImporter(),
			new MetaImporter()));

	/**
	 * Every exporter is asked for every element, and the files of an element are listed in this
	 * order.
	 */
	private static final List<ElementExporter> ELEMENT_EXPORTERS = Collections.unmodifiableList(Arrays.<ElementExporter>asList(
			new InfoExporter(),
			new ReferencesExporter(),
			new IDProviderExporter(),
			new ChildrenExporter(),
			new SchemaExporter(),
			new LinkTemplateExporter(),
			new TableTemplateExporter(),
			new QueryExporter(),
			new GomSourceExporter(),
			new ChannelSourceExporter(),
			new SnippetExporter(),
			new PreviewImageExporter(),
			new LinkTemplateFolderExporter(),
			new RulesetExporter(),
			new ScriptExporter(),
			new ShortcutExporter(),
			new WorkflowExporter(),
			new MediaExporter(),
			new DataExporter(),
			new MetaExporter()));

	private static final EntityExporter ENTITY_EXPORTER = new EntityExporter();

	private static final List<GlobalExporter> GLOBAL_EXPORTERS = Collections.unmodifiableList(Arrays.<GlobalExporter>asList(
			new ProjectExporter(),
			new LogoExporter(),
			new LanguagesExporter(),
			new ResolutionsExporter(),
			new TemplateSetsExporter(),
			new ConversionTablesExporter(),
			new FontsExporter(),
			new CustomPropertiesExporter(),
			new UsersExporter(),
			new GroupsExporter(),
			new ModulesExporter(),
			new ScheduleExporter(),
			new ScheduleReferencesExporter(),
			new ProjectReferencesExporter(),
			new GlobalReferencesExporter()));

	/**
	 * Each importing phase runs over all selected importers before the next phase starts.
	 */
	private static final List<GlobalImporter> GLOBAL_IMPORTERS = Collections.unmodifiableList(Arrays.<GlobalImporter>asList(
			new GlobalFilesImporter(),
			new ProjectImporter(),
			new LogoImporter(),
			new LanguagesImporter(),
			new ResolutionsImporter(),
			new TemplateSetsImporter(),
			new ConversionTablesImporter(),
			new FontsImporter(),
			new CustomPropertiesImporter(),
			new UsersImporter(),
			new GroupsImporter(),
			new ModulesImporter(),
			new ScheduleImporter(),
			new ScheduleReferencesImporter(),
			new ProjectReferencesImporter(),
			new GlobalReferencesImporter()));

	/**
	 * Every handler whose target class matches the element runs, in list order. A general and a
	 * specific handler can both act on one element.
	 */
	@SuppressWarnings({"rawtypes"})
	private static final List<ElementAttributeHandler> ATTRIBUTE_HANDLERS = Collections.unmodifiableList(Arrays.<ElementAttributeHandler>asList(
			new AbstractElementHandler(),
			new AllowedHandler(),
			new Content2Handler(),
			new Content2SectionHandler(),
			new DocumentGroupHandler(),
			new FormatTemplateHandler(),
			new LinkTemplateFolderHandler(),
			new LinkTemplateHandler(),
			new MediaHandler(),
			new PageGroupHandler(),
			new PageHandler(),
			new PageRefHandler(),
			new ProjectPropertiesHandler(),
			new QueryHandler(),
			new SchemaHandler(),
			new ScriptHandler(),
			new SectionHandler(),
			new SectionReferenceHandler(),
			new SiteStoreFolderHandler(),
			new TableFormatTemplateHandler(),
			new TemplateExtensionHandler(),
			new TemplateHandler(),
			new WorkflowHandler()));

	/**
	 * getDirectoryName uses the first class in this list that matches.
	 */
	private static final List<Class<?>> SUB_ROOT_CLASSES = Collections.unmodifiableList(Arrays.<Class<?>>asList(
			FormatTemplatesImpl.class, LinkTemplatesImpl.class, PageTemplatesImpl.class, SchemesImpl.class,
			ScriptsImpl.class, SectionTemplatesImpl.class, WorkflowsImpl.class,
			GlobalContentArea.class, URLProperties.class, UserProperties.class));

	private ExportUtil() {
	}

	// ---------------------------------------------------------------- export

	public static ExportOperation.Result export(final FileSystem<?> fileSystem, final ExportParameters parameters,
	                                            final UserService userService, final BackgroundActionListener listener) throws IOException {
		final FileSystemExporter exporter = new FileSystemExporter(userService, parameters, fileSystem, null);
		if (listener != null) {
			exporter.setListener(listener);
		}
		final FileSystemExporter.InternalExportResult result = exporter.doExport();
		return ExportResultUtil.enhanceResult(result, null, exporter.getContext());
	}

	/**
	 * Adds the export files of the element, internal ones to <code>internalFiles</code>.
	 *
	 * @return true if every file could be taken unchanged from the previous export
	 */
	public static boolean addExportFiles(final ExportTreeNode node, final IDProvider element, final boolean forceExport,
	                                     final List<ExportFileInfo> files, final List<ExportFileInfo> internalFiles) throws IOException {
		// Stays true only if each exporter either had its files taken over by
		// DelegatingFileInfoUtil or produced no files. With forceExport nothing is taken over, so
		// any exporter with files makes the result false.
		boolean unchanged = true;
		final ExportContext context = node.getContext();
		for (final ElementExporter exporter : ELEMENT_EXPORTERS) {
			List<? extends ExportFileInfo> infos = null;
			if (!forceExport && exporter instanceof DelegatingElementExporter) {
				infos = DelegatingFileInfoUtil.exportFiles(node, element, (DelegatingElementExporter) exporter);
			}
			if (infos == null) {
				infos = exporter.exportFiles(context, element);
				if (!infos.isEmpty()) {
					unchanged = false;
				}
			}
			addFileInfos(infos, files, internalFiles);
		}
		return unchanged;
	}

	public static void addEntityFiles(final ExportContext context, final Schema schema, final List<ExportFileInfo> files,
	                                  final List<ExportFileInfo> internalFiles) {
		addFileInfos(ENTITY_EXPORTER.exportFiles(context, schema), files, internalFiles);
	}

	private static void addFileInfos(final List<? extends ExportFileInfo> infos, final List<ExportFileInfo> files,
	                                 final List<ExportFileInfo> internalFiles) {
		for (final ExportFileInfo info : infos) {
			if (info.isInternal()) {
				internalFiles.add(info);
			} else {
				files.add(info);
			}
		}
	}

	/**
	 * Writes the element specific infos of the attribute handlers into the info map.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void exportStoreElement(final Map<String, String> infoMap, final StoreElement element) {
		// Handlers write straight into the map when it already is a ZipInfoMap. Otherwise they
		// write into a temporary one, and putAll afterwards overwrites existing keys of the same
		// name.
		final ZipInfoMap zipInfo;
		if (infoMap instanceof ZipInfoMap) {
			zipInfo = (ZipInfoMap) infoMap;
		} else {
			zipInfo = new ZipInfoMap();
		}
		for (final ElementAttributeHandler handler : ATTRIBUTE_HANDLERS) {
			if (handler.getTargetClass().isInstance(element)) {
				handler.export(zipInfo, element);
			}
		}
		if (zipInfo != infoMap) {
			infoMap.putAll(zipInfo);
		}
	}

	/**
	 * Adjusts the attributes of an imported element by the attribute handlers.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void adjustStoreElement(final ImportIdMap idMap, final Map<String, String> infoMap, final StoreElement element,
	                                      final StoreElement parent) throws IOException {
		for (final ElementAttributeHandler handler : ATTRIBUTE_HANDLERS) {
			if (handler.getTargetClass().isInstance(element)) {
				handler.adjust(idMap, infoMap, element, parent);
			}
		}
	}

	public static void setExporting(final IDProvider element, final boolean exporting) {
		if (element instanceof ExternalExportHook) {
			((ExternalExportHook) element).setExporting(exporting);
		}
	}

	// ---------------------------------------------------------------- global files

	public static List<GlobalFileInfo> globalExport(final BaseExportContext context, final Set<GlobalExport> exports) {
		// EnumSet.copyOf rejects an empty plain collection, hence the noneOf branch. The copy also
		// keeps later changes to exports out of the attribute.
		context.setAttribute(EXPORTED_GLOBAL_PROPERTIES_ATTRIBUTE, exports.isEmpty() ? EnumSet.noneOf(GlobalExport.class) : EnumSet.copyOf(exports));
		final List<GlobalFileInfo> result = new ArrayList<GlobalFileInfo>();
		for (final GlobalExporter exporter : GLOBAL_EXPORTERS) {
			final GlobalExport type = exporter.getConstraintType();
			// Exporters without a constraint type run for every global export.
			if (type == null || exports.contains(type)) {
				result.addAll(exporter.exportFiles(context));
			}
		}
		return result;
	}

	public static void globalAnalyse(final BaseImportContext context, final FileHandleProvider provider) throws IOException {
		// Duplicate references from several importers collapse in the set.
		final Set<NamedObjectReference> objects = new HashSet<NamedObjectReference>();
		for (final GlobalImporter importer : GLOBAL_IMPORTERS) {
			// All importers are initialised before any of them analyses, so analysis can rely on
			// the context state of every importer.
			importer.contextInit(context, provider);
		}
		for (final GlobalImporter importer : GLOBAL_IMPORTERS) {
			objects.addAll(importer.analyse(context, provider));
		}
		context.setAttribute(GLOBAL_OBJECTS_ATTRIBUTE, objects);
	}

	@SuppressWarnings("unchecked")
	public static Set<NamedObjectReference> getGlobalObjects(final BaseImportContext context) {
		final Set<NamedObjectReference> objects = (Set<NamedObjectReference>) context.getAttribute(GLOBAL_OBJECTS_ATTRIBUTE);
		// Never null. It stays empty until globalAnalyse has stored the objects.
		return objects != null ? objects : Collections.<NamedObjectReference>emptySet();
	}

	public static void globalImport(final BaseImportContext context, final Set<GlobalExport> constraints, final FileHandleProvider provider) throws IOException {
		// Three phases, each over all selected importers: initialise, import, then adjust targets.
		final List<GlobalImporter> importers = getGlobalImporters(constraints);
		for (final GlobalImporter importer : importers) {
			importer.contextInit(context, provider);
		}
		for (final GlobalImporter importer : importers) {
			importer.importFiles(context, provider);
		}
		for (final GlobalImporter importer : importers) {
			importer.targetAdjust(context, provider);
		}
	}

	public static void afterImport(final BaseImportContext context, final Set<GlobalExport> constraints) throws IOException {
		for (final GlobalImporter importer : getGlobalImporters(constraints)) {
			importer.afterImport(context);
		}
	}

	private static List<GlobalImporter> getGlobalImporters(final Set<GlobalExport> constraints) {
		final List<GlobalImporter> result = new ArrayList<GlobalImporter>();
		for (final GlobalImporter importer : GLOBAL_IMPORTERS) {
			final GlobalExport type = importer.getConstraintType();
			// Importers without a constraint type are always selected.
			if (type == null || constraints.contains(type)) {
				result.add(importer);
			}
		}
		return result;
	}

	/**
	 * @return the global export the file belongs to, {@link GlobalExport#GLOBAL_EXPORT_META} for files of none
	 */
	public static GlobalExport getGlobalExport(final FileHandle file) throws IOException {
		return getGlobalExport(getPath(file.getPath()));
	}

	private static GlobalExport getGlobalExport(final List<String> path) throws IOException {
		// An empty path, or a last segment carrying the internal prefix, counts as meta. The first
		// exporter that claims the path decides the type.
		if (!path.isEmpty() && !path.get(path.size() - 1).startsWith(INTERNAL_FILE_PREFIX)) {
			for (final GlobalExporter exporter : GLOBAL_EXPORTERS) {
				if (exporter.getConstraintType() != null && exporter.isExporterFrom(path)) {
					return exporter.getConstraintType();
				}
			}
		}
		return GlobalExport.GLOBAL_EXPORT_META;
	}

	/**
	 * Adds the files below the global directory which belong to the given global export.
	 */
	public static void addGlobalFiles(final List<FileHandle> files, final FileHandle dir, final GlobalExport constraint) throws IOException {
		for (final FileHandle file : dir.listFiles()) {
			if (file.isDirectory()) {
				addGlobalFiles(files, file, constraint);
			} else if (file.isFile() && getGlobalExport(file) == constraint) {
				// Text files are wrapped so that their line ends are translated.
				files.add(getCRLFFileHandle(file));
			}
		}
	}

	/**
	 * Adds the file info if it belongs to the given global export.
	 */
	public static void addGlobalFiles(final List<GlobalFileInfo> files, final GlobalFileInfo file, final GlobalExport constraint) throws IOException {
		// Builds the path of the info in the same form as a file below the "Global" directory:
		// Global, then the path segments, then the name.
		final List<String> path = new ArrayList<String>();
		path.add("Global");
		path.addAll(file.getPath());
		path.add(file.getName());
		if (!file.isInternal() && getGlobalExport(path) == constraint) {
			files.add(file);
		}
	}

	/**
	 * Adds the files the exporters of the given global export create.
	 */
	public static void addGlobalFiles(final ExportContext context, final List<GlobalFileInfo> files, final GlobalExport constraint) throws IOException {
		for (final GlobalExporter exporter : GLOBAL_EXPORTERS) {
			if (exporter.getConstraintType() == constraint) {
				for (final GlobalFileInfo file : exporter.exportFiles(context)) {
					addGlobalFiles(files, file, constraint);
				}
			}
		}
	}

	/**
	 * Registers the files below the global directory at the context and notes their global exports.
	 */
	public static void addGlobalExports(final BaseImportContext context, final Set<GlobalExport> exports, final FileHandle dir) throws IOException {
		for (final FileHandle file : dir.listFiles()) {
			if (file.isDirectory()) {
				addGlobalExports(context, exports, file);
			} else if (file.isFile()) {
				final GlobalExport type = getGlobalExport(file);
				// Every file is registered, meta files included. Only non-meta types are added to
				// the exports.
				context.addGlobalFileHandle(type, file);
				if (type != GlobalExport.GLOBAL_EXPORT_META) {
					exports.add(type);
				}
			}
		}
	}

	// ---------------------------------------------------------------- import

	public static void initImportContext(final ImportContext context, final List<FileHandle> files, final List<FileHandle> internalFiles) throws IOException {
		// All importers are initialised, whatever kind of element is imported later. The common
		// ones come first.
		for (final Importer importer : COMMON_IMPORTERS) {
			importer.contextInit(context, files, internalFiles);
		}
		for (final Importer importer : STORE_ELEMENT_IMPORTERS) {
			importer.contextInit(context, files, internalFiles);
		}
		for (final Importer importer : ENTITY_IMPORTERS) {
			importer.contextInit(context, files, internalFiles);
		}
	}

	/**
	 * Reads the sources of the element and all its children and sorts the children.
	 */
	public static void initImportElement(final ImportContext context, final ImportElement element) throws IOException {
		for (final Importer importer : COMMON_IMPORTERS) {
			importer.sourceInit(context, element);
		}
		// Entity elements use the entity importers and all others the store element importers. The
		// common importers always run before either.
		for (final Importer importer : element.isEntityElement() ? ENTITY_IMPORTERS : STORE_ELEMENT_IMPORTERS) {
			importer.sourceInit(context, element);
		}
		for (final ImportElement child : element.getChildren()) {
			initImportElement(context, child);
		}
		// Children are sorted only after all of them, and their subtrees, have been initialised.
		element.sortChildren();
	}

	/**
	 * Looks up the target of the element (and of its root) in the local project.
	 *
	 * @return the target of the root of the element, null if there is none
	 */
	public static IDProvider initTargetElement(final ImportContext context, final ImportElement element) {
		// The element is resolved first, then its root. For a root element the second call finds
		// the target already set.
		initTarget(context, element);
		return initTarget(context, element.getRoot());
	}

	private static IDProvider initTarget(final ImportContext context, final ImportElement element) {
		IDProvider target = element.getTargetElement();
		if (target == null) {
			target = context.getLocalElementByGid(element.getEntryReference());
			// Only root elements with a store type fall back to the store itself.
			if (target == null && element.isRootElement() && element.getStoreType() != null) {
				target = context.getStore(element.getStoreType());
			}
			// Nothing is set when no target is found, so a later call looks it up again.
			if (target != null) {
				element.setTargetElement(target);
			}
		}
		return target;
	}

	public static boolean isRootElement(final Class<?> elementClass) {
		return elementClass != null && Store.class.isAssignableFrom(elementClass);
	}

	public static boolean isSubRootElement(final Class<?> elementClass) {
		if (elementClass != null) {
			for (final Class<?> subRoot : SUB_ROOT_CLASSES) {
				if (subRoot.isAssignableFrom(elementClass)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isLegacyExportVersion(final String version) {
		if (version == null || CURRENT_EXPORT_VERSION.equals(version)) {
			return false;
		}
		try {
			// Compared as numbers. "3.0" is legacy, while "3.10" parses as 3.1 and is not.
			// Non-numeric versions count as not legacy.
			return Double.parseDouble(version) < Double.parseDouble(CURRENT_EXPORT_VERSION);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * @return whether the children of the store keep a given order
	 */
	public static boolean hasSiblingOrder(final Store.Type storeType, final Collection<? extends Class<?>> childrenClasses) {
		// Only the page store and the site store keep a sibling order.
		return storeType == Store.Type.PAGESTORE || storeType == Store.Type.SITESTORE;
	}

	public static boolean hasSiblingOrder(final IDProvider element) {
		// A null element has no sibling order.
		return element != null && hasSiblingOrder(element.getStore().getType(), null);
	}

	public static long getRevisionId(final IDProvider element) {
		final Revision revision = element.getRevision();
		// -1 stands for an element without a revision.
		return revision != null ? revision.getId() : -1L;
	}

	// ---------------------------------------------------------------- files

	/**
	 * @return the file of the import element, null if there is none
	 */
	public static FileHandle getFileHandle(final ImportElement element, final boolean internal, final String name) {
		if (internal) {
			return getFileHandle(element.getInternalFiles(), name);
		}
		return element.getFile(name);
	}

	/**
	 * @return the file named <code>name</code> (or its internal name) in the list, null if there is none
	 */
	public static FileHandle getFileHandle(final List<? extends FileHandle> files, final String name) {
		// Matches the plain name or the name with the internal prefix. The first match in list
		// order wins.
		final String internalName = getInternalFileName(name);
		for (final FileHandle file : files) {
			if (file.getName().equals(name) || file.getName().equals(internalName)) {
				return file;
			}
		}
		return null;
	}

	/**
	 * @return the registered global file of the file info, null if there is none
	 */
	public static FileHandle getFileHandle(final BaseImportContext context, final GlobalFileInfo fileInfo) {
		// The leading '/' on both sides makes the match start at a segment boundary. For
		// "a/b.xml", the search text "/a/b.xml" does not match a file at "dir/xa/b.xml". All
		// export types are searched in enum order.
		final String pathName = '/' + getPathName(fileInfo.getPath(), fileInfo.getName());
		for (final GlobalExport type : GlobalExport.values()) {
			for (final FileHandle file : context.getGlobalFileHandles(type)) {
				if (('/' + file.getPath()).endsWith(pathName)) {
					return file;
				}
			}
		}
		return null;
	}

	public static String getInternalFileName(final String name) {
		return INTERNAL_FILE_PREFIX + name;
	}

	public static void initInternalDirectory(final FileHandle dir) throws IOException {
		if (!dir.exists()) {
			dir.mkDirs();
		}
	}

	public static InputStream getStreamFileContent(final ImportContext context, final ImportElement element, final boolean internal,
	                                               final String name) throws IOException {
		return getStreamFileContent(context, element, internal, name, true);
	}

	/**
	 * @param checkCrc whether the content is checked against the size and crc of the files info
	 * @return the content of the file, null if the element has no such file
	 */
	public static InputStream getStreamFileContent(final ImportContext context, final ImportElement element, final boolean internal,
	                                               final String name, final boolean checkCrc) throws IOException {
		final FileHandle file = getFileHandle(element, internal, name);
		if (file == null) {
			return null;
		}
		// When the stream is wrapped, closing the wrapper is left to the caller.
		final InputStream in = file.load();
		if (checkCrc) {
			for (final ImportFileInfo info : element.getFileInfos()) {
				// Only an info with the same internal flag, the same name and a crc triggers the
				// check.
				if (info.isInternal() == internal && info.getName().equals(name) && info.hasCrc()) {
					return new CrcInputStream(context, element, info, in);
				}
			}
		}
		return in;
	}

	public static byte[] getByteArrayFileContent(final ImportContext context, final ImportElement element, final boolean internal,
	                                             final String name) throws IOException {
		return getByteArrayFileContent(context, element, internal, name, true);
	}

	public static byte[] getByteArrayFileContent(final ImportContext context, final ImportElement element, final boolean internal,
	                                             final String name, final boolean checkCrc) throws IOException {
		final InputStream in = getStreamFileContent(context, element, internal, name, checkCrc);
		if (in == null) {
			return null;
		}
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			int read;
			// Read to the end. The stream is closed even when reading fails.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} finally {
			IoUtil.safeClose(in);
		}
	}

	public static String getStringFileContent(final ImportContext context, final ImportElement element, final boolean internal,
	                                          final String name) throws IOException {
		return getStringFileContent(context, element, internal, name, true);
	}

	public static String getStringFileContent(final ImportContext context, final ImportElement element, final boolean internal,
	                                          final String name, final boolean checkCrc) throws IOException {
		final byte[] content = getByteArrayFileContent(context, element, internal, name, checkCrc);
		// Always decoded as UTF-8. Null when the element has no such file.
		return content != null ? new String(content, StandardCharsets.UTF_8) : null;
	}

	public static BufferedReader getReaderFileContent(final ImportContext context, final ImportElement element, final boolean internal,
	                                                  final String name) throws IOException {
		// The content is checked against the crc by default. The reader decodes UTF-8.
		final InputStream in = getStreamFileContent(context, element, internal, name);
		return in != null ? new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)) : null;
	}

	public static String stripXmlProlog(final String xml) {
		// Leading whitespace is trimmed first, so a prolog behind it is still found. Without a
		// closing "?>" the text comes back only trimmed.
		String result = xml.trim();
		if (result.startsWith("<?xml")) {
			final int end = result.indexOf("?>");
			if (end != -1) {
				result = result.substring(end + 2).trim();
			}
		}
		return result;
	}

	/**
	 * @param xml whether the content is xml and gets an xml prolog
	 */
	public static byte[] toByteArray(final String content, final boolean xml) {
		// The prolog is added only when the raw content does not already start with "<?xml". No
		// trimming is done before that check.
		final String text = xml && !content.startsWith("<?xml") ? XML_PROLOG + content : content;
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Translates the file to LF line ends when it is a text file.
	 */
	public static FileHandle getCRLFFileHandle(final FileHandle file) {
		// Files already wrapped are returned unchanged, which prevents wrapping twice. Non-files
		// and non-text files are also returned unchanged.
		if (file instanceof CRLFFileHandle || !file.isFile() || !isText(guessMimeType(file.getName()))) {
			return file;
		}
		return new CRLFFileHandle(file);
	}

	/**
	 * Like {@link #getCRLFFileHandle(FileHandle)}; the info of the source, if any, tells whether it is a text file.
	 */
	public static FileHandle getCRLFFileHandle(final FileInfo sourceInfo, final FileHandle file) {
		if (sourceInfo == null) {
			return getCRLFFileHandle(file);
		}
		// Here the mime type of the source info decides, not the file name.
		if (file instanceof CRLFFileHandle || !file.isFile() || !isText(sourceInfo.getMimeType())) {
			return file;
		}
		return new CRLFFileHandle(file);
	}

	/**
	 * Like {@link #getCRLFFileHandle(FileInfo, FileHandle)} with the info the source element holds for a file of that name.
	 */
	public static FileHandle getCRLFFileHandle(final ElementSourceInfo sourceInfo, final FileHandle file) {
		return getCRLFFileHandle(sourceInfo != null ? sourceInfo.getFileInfo(file.getName()) : null, file);
	}

	/**
	 * @return length and crc of the content of the file info with LF line ends: <code>{length, crc}</code>
	 */
	public static long[] getCRLFLengthAndCrc(final ExportFileInfo info) throws IOException {
		// Length and crc are taken over the translated stream, so they describe the content with
		// LF line ends rather than the raw bytes.
		final InputStream in = new CRLFInputStream(info.export());
		try {
			final CRC32 crc = new CRC32();
			final byte[] buffer = new byte[8192];
			long length = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				crc.update(buffer, 0, read);
				length += read;
			}
			return new long[] {length, crc.getValue()};
		} finally {
			IoUtil.safeClose(in);
		}
	}

	public static boolean sameLengthAndLastModified(final FileInfo info, final FileHandle file) {
		// A null info never matches. Only size and modification time are compared, not the
		// content.
		return info != null && info.getSize() == file.getSize() && info.getLastModified() == file.getLastModified();
	}

	// ---------------------------------------------------------------- names and paths

	public static String getDirectoryName(final Store.Type storeType) {
		switch (storeType) {
			case PAGESTORE:
				return "PageStore";
			case CONTENTSTORE:
				return "ContentStore";
			case MEDIASTORE:
				return "MediaStore";
			case SITESTORE:
				return "SiteStore";
			case TEMPLATESTORE:
				return "TemplateStore";
			case GLOBALSTORE:
				return "GlobalStore";
			default:
				// Other store types use the name of the enum constant.
				return storeType.name();
		}
	}

	public static String getDirectoryName(final Class<?> elementClass) {
		final String name = elementClass.getSimpleName();
		// A trailing "Impl" is dropped, so FormatTemplatesImpl gives "FormatTemplates".
		return name.endsWith("Impl") ? name.substring(0, name.length() - 4) : name;
	}

	/**
	 * @return the directory name of the element: its store, the name of a sub root or its uid
	 */
	public static String getDirectoryName(final IDProvider element) {
		if (element instanceof Store) {
			return getDirectoryName(((Store) element).getType());
		}
		if (isSubRootElement(element.getClass())) {
			for (final Class<?> subRoot : SUB_ROOT_CLASSES) {
				if (subRoot.isInstance(element)) {
					return getDirectoryName(subRoot);
				}
			}
		}
		// Falls back from the uid to the name and then to the id when a value is null or empty.
		String name = element.getUid();
		if (name == null || name.isEmpty()) {
			name = element.getName();
		}
		if (name == null || name.isEmpty()) {
			name = String.valueOf(element.getId());
		}
		// Characters that many file systems reject are replaced, so "a/b:c" gives "a_b_c".
		return name.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	public static String getPathName(final List<String> path, final String name) {
		final StringBuilder sb = new StringBuilder();
		for (final String segment : path) {
			// Every segment is followed by the separator. An empty path gives just the name.
			sb.append(segment).append(FileSystem.SEPARATOR_CHAR);
		}
		return sb.append(name).toString();
	}

	public static String getPathName(final String name, final String... path) {
		return getPathName(Arrays.asList(path), name);
	}

	/**
	 * @return the segments of the path name
	 */
	public static List<String> getPath(final String pathName) {
		final List<String> result = new ArrayList<String>();
		// Splits at both slash kinds and drops empty segments, so "/a//b\c" gives [a, b, c].
		for (final String segment : pathName.split("[/\\\\]")) {
			if (!segment.isEmpty()) {
				result.add(segment);
			}
		}
		return result;
	}

	/**
	 * @return the path of the directory of the file
	 */
	public static String getParentFolder(final FileHandle file) {
		final String path = file.getPath();
		final int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		// A separator at index 0, or none at all, gives "". For "a/b/c" the result is "a/b", and
		// for "/x" it is "".
		return i > 0 ? path.substring(0, i) : "";
	}

	public static String getEntityLogString(final Entity entity) {
		return "'" + entity.getEntityType().getName() + "' (key=" + entity.getKeyValue() + ", gid=" + entity.getGid() + ')';
	}

	// ---------------------------------------------------------------- mime types

	public static String getTextMimeType() {
		return "text/plain";
	}

	public static String getXmlMimeType() {
		return "text/xml";
	}

	public static String getMimeType(final String mimeType, final String encoding) {
		return mimeType + "; charset=" + encoding;
	}

	public static String guessMimeType(final String fileName) {
		// Locale.ROOT keeps lower-casing independent of the default locale.
		final String lower = fileName.toLowerCase(Locale.ROOT);
		// .txt and .xml are decided here, before the lookup through URLConnection.
		if (lower.endsWith(".txt")) {
			return getTextMimeType();
		}
		if (lower.endsWith(".xml")) {
			return getXmlMimeType();
		}
		final String mimeType = URLConnection.guessContentTypeFromName(lower);
		return mimeType != null ? mimeType : "application/octet-stream";
	}

	public static String guessMimeType(final byte[] content) {
		String mimeType = null;
		if (content != null) {
			try {
				// Null when the content is not recognised, which falls back to octet-stream.
				mimeType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(content));
			} catch (IOException e) {
				// no guess
			}
		}
		return mimeType != null ? mimeType : "application/octet-stream";
	}

	public static String guessExtension(final byte[] content) {
		final String mimeType = guessMimeType(content);
		// JPEG gets "jpg". Other image types use their subtype, so "image/png" gives "png".
		// Everything else gives "bin".
		if (mimeType.equals("image/jpeg")) {
			return "jpg";
		}
		final int i = mimeType.indexOf('/');
		if (i != -1 && mimeType.startsWith("image/")) {
			return mimeType.substring(i + 1);
		}
		return "bin";
	}

	private static boolean isText(final String mimeType) {
		// Any type containing "xml" counts as text, for example "application/xhtml+xml".
		return mimeType != null && (mimeType.startsWith("text/") || mimeType.contains("xml"));
	}
}

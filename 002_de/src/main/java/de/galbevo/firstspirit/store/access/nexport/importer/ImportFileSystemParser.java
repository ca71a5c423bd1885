/*
 * Walks a FileSystem depth-first from its root and builds a tree of ImportElement objects from the
 * directories that hold import data. In each directory, files starting with "FS_" and files inside
 * a ".FirstSpirit" subdirectory count as internal, and other files count as ordinary. A directory
 * with internal data and a StoreElement.xml becomes an element under its parent directory's
 * element, while one with Entities.xml becomes a separate root entity element. parse must run
 * before getRootElements and getGlobalExports, which return the lists it fills; a second parse
 * appends to them.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.globalstore.GlobalContentArea;
import de.galbevo.firstspirit.access.store.globalstore.URLProperties;
import de.galbevo.firstspirit.access.store.globalstore.UserProperties;
import de.galbevo.firstspirit.io.FileFileHandle;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.IdMappingUtil;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;
import de.galbevo.firstspirit.store.access.templatestore.FormatTemplatesImpl;
import de.galbevo.firstspirit.store.access.templatestore.LinkTemplatesImpl;
import de.galbevo.firstspirit.store.access.templatestore.PageTemplatesImpl;
import de.galbevo.firstspirit.store.access.templatestore.SchemesImpl;
import de.galbevo.firstspirit.store.access.templatestore.ScriptsImpl;
import de.galbevo.firstspirit.store.access.templatestore.SectionTemplatesImpl;
import de.galbevo.firstspirit.store.access.templatestore.WorkflowsImpl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Opens a folder structure as {@link de.galbevo.firstspirit.io.FileSystem}, 
 * parses for associations between Store metadata (xml) and file entities (non-xml).
 * 
 * @see de.galbevo.firstspirit.io.FileSystem
 */
public class ImportFileSystemParser {

	public static final String ENTITIES_NAME_SUFFIX = "-Entities";

	public static final String EXPORT_OPERATION_ATTRIBUTE = "ExportOperation";
	public static final String EXPORT_DELETE_OBSOLETE_FILES_ATTRIBUTE = "ExportDeleteObsoleteFiles";

	/** For sorting the files of a directory */
	private static final Comparator<FileHandle> FILE_HANDLE_COMPARATOR = new ExportUtil.FileHandleComparator();

	private static final Class<?> LOGGER = ImportFileSystemParser.class;

	/**
	 * A path is exempt from the empty-directory check in validate only if it matches one of these
	 * patterns as a whole; for example, "/Entities/foo" matches "/Entities/.*", but "/EntitiesX"
	 * matches neither pattern.
	 */
	private static final Set<Pattern> EMPTY_PATH_WHITELIST = new HashSet<>();

	static {
		EMPTY_PATH_WHITELIST.add(Pattern.compile("/Entities"));
		EMPTY_PATH_WHITELIST.add(Pattern.compile("/Entities/.*"));
		EMPTY_PATH_WHITELIST.add(Pattern.compile("/Global/Modules"));
		EMPTY_PATH_WHITELIST.add(Pattern.compile("/Global/Modules/.*"));
	}

	/**
	 * A set of paths that mark directories to activate the validation.
	 */
	private static final Set<String> ACTIVATE_VALIDATION_PATHS = new HashSet<>();

	static {
		// Each entry is "/" plus an export directory name. A directory whose path equals one of
		// these switches validation on for itself and for every directory below it.
		for (final Store.Type storeType : Store.Type.values()) {
			ACTIVATE_VALIDATION_PATHS.add('/' + ExportUtil.getDirectoryName(storeType));
		}
		ACTIVATE_VALIDATION_PATHS.add('/' + ExportUtil.getDirectoryName(FormatTemplatesImpl.class));
		ACTIVATE_VALIDATION_PATHS.add('/' + ExportUtil.getDirectoryName(LinkTemplatesImpl.class));
		ACTIVATE_VALIDATION_PATHS.add('/' + ExportUtil.getDirectoryName(PageTemplatesImpl.class));
		ACTIVATE_VALIDATION_PATHS.add('/' + ExportUtil.getDirectoryName(SchemesImpl.class));
		ACTIVATE_VALIDATION_PATHS.add('/' + ExportUtil.getDirectoryName(ScriptsImpl.class));
		ACTIVATE_VALIDATION_PATHS.add('/' + ExportUtil.getDirectoryName(SectionTemplatesImpl.class));
		ACTIVATE_VALIDATION_PATHS.add('/' + ExportUtil.getDirectoryName(WorkflowsImpl.class));
		ACTIVATE_VALIDATION_PATHS.add('/' + ExportUtil.getDirectoryName(GlobalContentArea.class));
		ACTIVATE_VALIDATION_PATHS.add('/' + ExportUtil.getDirectoryName(URLProperties.class));
		ACTIVATE_VALIDATION_PATHS.add('/' + ExportUtil.getDirectoryName(UserProperties.class));
	}

	private final ImportContext _context;

	/**
	 * Holds elements that have no parent element, in parse order, plus every entity element.
	 */
	private final List<ImportElement> _rootElements;

	private final EnumSet<ExportUtil.GlobalExport> _globalExports;

	/**
	 * Creates a new parser using the given import context.
	 *
	 * @param context the import context
	 */
	public ImportFileSystemParser(final ImportContext context) {
		_context = context;
		_rootElements = new ArrayList<>();
		_globalExports = EnumSet.noneOf(ExportUtil.GlobalExport.class);
	}

	/**
	 * Returns a list of the ImportElements that have been parsed from the FileSystem.
	 * Each ImportElement may contain child elements.
	 * The list is only valid after {@link #parse(de.galbevo.firstspirit.io.FileSystem)} was called.
	 *
	 * @return a list of ImportElements that represent objects in the FileSystem.
	 */
	public List<ImportElement> getRootElements() {
		return _rootElements;
	}

	/**
	 * Returns a set that indicates which global elements are contained in the export.
	 * The set is only valid after {@link #parse(de.galbevo.firstspirit.io.FileSystem)} was called.
	 *
	 * @return a set of global exports.
	 */
	public EnumSet<ExportUtil.GlobalExport> getGlobalExports() {
		return _globalExports;
	}

	/**
	 * Parses the given FileSystem.
	 *
	 * @see #getRootElements()
	 * @see #getGlobalExports()
	 *
	 * @param fileSystem the FileSystem to parse
	 * @throws java.io.IOException if an IOException occurs
	 */
	public void parse(final FileSystem<?> fileSystem) throws IOException {
		// Global ID mapping is set up once, before any directory is visited.
		IdMappingUtil.initGlobalIdMapping(_context);

		final FileHandle root = fileSystem.obtain("/");
		// The root has no parent element and starts with validation off; validation turns on for a
		// subtree once a marker file or a validation path is met.
		parse(null, root, false);
	}

	private void parse(final ImportElement parent, final FileHandle dir, boolean validate) throws IOException {
		// A missing path or a plain file is reported as a FileNotFoundException carrying the path.
		if (!dir.exists() || !dir.isDirectory()) {
			throw new FileNotFoundException(dir.getPath());
		}

		final List<FileHandle> files = new ArrayList<>();
		final List<FileHandle> internalFiles = new ArrayList<>();
		final List<FileHandle> directories = new ArrayList<>();

		FileHandle internalDataDir = null;
		boolean hasElementFile = false;
		boolean hasEntitiesFile = false;

		// Sorting by the comparator gives files and child elements a stable order that does not
		// depend on the file system's listing order.
		for (final FileHandle fileHandle : listFilesSorted(dir)) {
			// The ".FirstSpirit" entry is caught by name first, so it is never added to the file
			// lists and never recursed into as a directory.
			if (fileHandle.getName().equals(".FirstSpirit")) {
				internalDataDir = fileHandle;
			} else if (fileHandle.isFile()) {
				if (fileHandle.getName().startsWith("FS_")) {
					// Files are added as wrapped handles, while the name checks below still read
					// the unwrapped handle.
					internalFiles.add(ExportUtil.getCRLFFileHandle(fileHandle));
				} else {
					files.add(ExportUtil.getCRLFFileHandle(fileHandle));

				}
				// Marker files stay in the file lists above and also switch validation on; the
				// flag is passed on to all subdirectories through the recursive call.
				if (fileHandle.getName().equals("StoreElement.xml")) {
					hasElementFile = true;
					validate |= true;
				} else if (fileHandle.getName().equals("Entities.xml")) {
					hasEntitiesFile = true;
					validate |= true;
				}
			} else if (fileHandle.isDirectory()) {
				if (fileHandle.getName().equals("Global")) {
					// A "Global" directory is still added to the directories list and parsed like
					// any other.
					ExportUtil.addGlobalExports(_context, _globalExports, fileHandle);
				}

				directories.add(fileHandle);
			}
		}

		// Only plain files directly inside ".FirstSpirit" count as internal; its subdirectories
		// are ignored, and these files are not wrapped by getCRLFFileHandle.
		if (internalDataDir != null && internalDataDir.exists()) {
			for (final FileHandle file : listFilesSorted(internalDataDir)) {
				if (file.isFile()) {
					internalFiles.add(file);
				}
			}
		}

		// Validation is active if it was inherited, set by a marker file here, or if this path is
		// one of ACTIVATE_VALIDATION_PATHS.
		validate |= activateValidation(dir);
		// This runs for every directory, whether or not it yields an element.
		validate(dir, internalFiles, files, getLogLevel(_context, validate));

		ImportElement element = null;
		// An element is created only when internal data exists; a directory with only ordinary
		// files yields no element.
		if (!internalFiles.isEmpty() || (internalDataDir != null && internalDataDir.exists())) {
			// We have a subdirectory of editor data...
			initImportContext(files, internalFiles);
			// StoreElement.xml takes precedence when both marker files are present.
			if (hasElementFile) {
				final String name;
				// A FileFileHandle uses its underlying file's name, and a handle without a parent
				// is the file system root, which is named "root".
				if (dir instanceof FileFileHandle) {
					name = ((FileFileHandle) dir).getFile().getName();
				} else if (dir.getParent() == null) {
					name = "root";
				} else {
					name = dir.getName();
				}
				element = createImportElement(parent, name, files, internalFiles);
				if (parent == null) {
					_rootElements.add(element);
				} else {
					parent.addChild(element);
				}
			} else if (hasEntitiesFile) {
				// Entity elements never get a parent; they always join the root list.
				element = createImportElement(null, getEntitiesElementName(dir), files, internalFiles);
				element.setEntityElement();
				_rootElements.add(element);
			}
		}

		// Each subdirectory receives this directory's element, possibly null, and the accumulated
		// validate flag. With a null element, child directories that hold StoreElement.xml are
		// added to the root list.
		for (final FileHandle directory : directories) {
			parse(element, directory, validate);
		}
	}

	private void initImportContext(final List<FileHandle> files, final List<FileHandle> internalFiles) throws IOException {
		ExportUtil.initImportContext(_context, files, internalFiles);
	}

	private ImportElement createImportElement(final ImportElement parent, final String name, final List<FileHandle> files, final List<FileHandle> internalFiles) {
		final ImportElement element = new ImportElement(_context, name, parent);

		for (final FileHandle file : files) {
			element.addFile(file);
		}

		for (final FileHandle file : internalFiles) {
			element.addInternalFile(file);
		}

		return element;
	}

	/**
	 * Returns the name for the element that is used to store entity references for the directory structure.
	 *
	 * @return the name of the entities element
	 */
	private static String getEntitiesElementName(final FileHandle dir) throws IOException {
		// For example, directory "Pages" inside "content" gives "content-Pages-Entities", while a
		// directory without a parent gets no prefix.
		final StringBuilder sb = new StringBuilder(dir.getName() + ENTITIES_NAME_SUFFIX);
		final FileHandle parent = dir.getParent();
		if (parent != null) {
			sb.insert(0, parent.getName() + '-');
		}
		return sb.toString();
	}

	private static List<FileHandle> listFilesSorted(final FileHandle dir) throws IOException {
		final List<FileHandle> files = new ArrayList<>(dir.listFiles());
		Collections.sort(files, FILE_HANDLE_COMPARATOR);
		return files;
	}

	@SuppressWarnings("StringBufferReplaceableByString")
	private static void validate(final FileHandle dir, final List<FileHandle> internalFiles, final List<FileHandle> files, final Logger.LogLevel logLevel) {
		final String path = dir.getPath();
		final StringBuilder message = new StringBuilder();

		if (!matchesEmptyPathWhitelist(path)) {
			// Only a directory with neither internal nor ordinary files fails; subdirectories are
			// not counted, so a directory holding only subdirectories fails unless its path is
			// whitelisted.
			if (internalFiles.isEmpty() && files.isEmpty()) {
				append(message, "content files not found");
				append(message, "meta files not found");
			}
		}

		if (message.length() > 0) {
			// A null level, set by getLogLevel when validation is strict, turns the message into
			// an IllegalStateException that stops parsing.
			if (logLevel == null) {
				throw new IllegalStateException("Error parsing export files in directory '" + path + "' - " + message);
			} else {
				Logging.log(logLevel, "Error parsing export files in directory '" + path + "' - " + message, LOGGER);
			}
		}
	}

	private static void append(final StringBuilder buffer, final String message) {
		if (buffer.length() > 0) {
			buffer.append(", ");
		}
		buffer.append(message);
	}

	/**
	 * Without validation, problems are logged at DEBUG. With validation and delete-obsolete-files
	 * enabled, they are logged at WARN. With validation otherwise, null is returned, which makes
	 * validate throw.
	 */
	private static Logger.LogLevel getLogLevel(final ImportContext context, final boolean validate) {
		if (!validate) {
			return Logger.LogLevel.DEBUG;
		} else if (context.isExportDeleteObsoleteFiles()) {
			return Logger.LogLevel.WARN;
		} else {
			return null;
		}
	}

	private static boolean matchesEmptyPathWhitelist(final String path) {
		for (final Pattern pattern : EMPTY_PATH_WHITELIST) {
			// matches() requires the whole path to fit the pattern, not just a part of it.
			if (pattern.matcher(path).matches()) {
				return true;
			}
		}

		return false;

	}

	private boolean activateValidation(final FileHandle dir) {
		final String path = dir.getPath();

		// The comparison is exact, so validation starts at these directories themselves and
		// reaches deeper ones only through the inherited flag.
		for (final String p : ACTIVATE_VALIDATION_PATHS) {
			if (path.equals(p)) {
				return true;
			}
		}

		return false;
	}
}

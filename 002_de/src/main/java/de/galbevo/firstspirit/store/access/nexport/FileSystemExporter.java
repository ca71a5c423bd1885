/*
 * Mirrors a tree of export source handles onto a target FileSystem, rewriting only files whose
 * size or CRC differ, and optionally deletes target entries that the run did not touch. doExport
 * runs three phases in a fixed order: the recursive element export from the root, the privileged
 * global export, and finally the two metadata files under .FirstSpirit. The _usedPaths set is
 * shared by all phases and records every path touched, so the later delete passes spare those
 * paths; it is only filled when obsolete-file deletion is enabled. Every written or deleted file
 * is reported to an InternalExportResult, which groups files by folder into FileContext objects
 * whose element status is derived from their files' statuses.
 */
package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.UserServiceImpl;
import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.store.access.nexport.exporter.FilesInfoExporter;
import de.galbevo.firstspirit.store.access.nexport.exporter.GlobalFilesInfo;
import de.galbevo.firstspirit.store.access.nexport.exporter.ImportInfoExporter;
import de.galbevo.firstspirit.store.access.nexport.importer.FilesInfoImporter;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportElement;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportInfoImporter;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementSourceInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementSyncState;
import de.galbevo.firstspirit.store.access.nexport.sync.GlobalExportSourceInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.SyncUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Exports the content of a {@link de.galbevo.firstspirit.io.FileSystem} into another {@link de.galbevo.firstspirit.io.FileSystem}.
 */
public class FileSystemExporter {

    /**
     * A class, not a logger instance; it is passed as the category argument to every Logging call
     * in this class.
     */
    private static final Class<?> LOGGER = FileSystemExporter.class;

    /**
     * Root-level target directories that may be removed as obsolete when deleteObsoleteDirectories
     * is on; directories at the root that are not listed here are kept. Entries carry a leading
     * slash so they match the output of unifyPath.
     */
    private static final HashSet<String> FS_IDPROVIDER_DIR_WHITELIST = new HashSet<String>(
            Arrays.asList(
                    '/' + ExportUtil.getDirectoryName(Store.Type.CONTENTSTORE),
                    '/' + ExportUtil.getDirectoryName(Store.Type.PAGESTORE),
                    '/' + ExportUtil.getDirectoryName(Store.Type.MEDIASTORE),
                    '/' + ExportUtil.getDirectoryName(Store.Type.SITESTORE),
                    '/' + ExportUtil.getDirectoryName(Store.Type.TEMPLATESTORE),
                    '/' + ExportUtil.getDirectoryName(Store.Type.GLOBALSTORE),
                    "/Entities"
            )
    );


    private final ExportParameters _parameters;
    private final ExportContext _context;
    private final ExportFileSystem _sourceFileSystem;
    private final FileSystem<?> _targetFileSystem;
    /**
     * Non-internal global file infos that were written or found unchanged in this run. They feed
     * the global files listing, the per-export source infos and the fonts/modules delegate check
     * in the result.
     */
    private final List<GlobalFileInfo> _globalFiles;
    /**
     * Unified, slash-prefixed paths touched by the current export. It stays empty when
     * deleteObsoleteFiles is off, because addUsedPath ignores calls in that case.
     */
    private final Set<String> _usedPaths;

    private BackgroundActionListener _listener;
    /**
     * Replaced by a new instance on each doExport. export and the delete helpers write to it, so
     * they rely on doExport having set it first.
     */
    private InternalExportResult _result;

    /**
     * FileSystem export constructor.
     * Stores the export parameters, loads existing source infos and initializes the source file system.
     *
     * @param userService user service of the project to be exported.
     * @param parameters specific parameters for the export.
     */
    FileSystemExporter(final UserService userService, final ExportParameters parameters, final FileSystem<?> targetFileSystem, final GidRegistry gidRegistry) throws IOException {
        _parameters = parameters;
        _targetFileSystem = targetFileSystem;
        // The context is built before loadElementSourceInfos because that method fills it with
        // source infos, and the ExportFileSystem is built on the filled context afterwards.
        _context = new ExportContext(userService, _parameters, _targetFileSystem, gidRegistry);
        loadElementSourceInfos();
        _sourceFileSystem = new ExportFileSystem(_context);

        _globalFiles = new ArrayList<GlobalFileInfo>();
        _usedPaths = new HashSet<String>();
    }

    /**
     * Moves the single listener registration on the source file system: the previous listener is
     * unregistered first, and passing null leaves none registered.
     */
    public void setListener(final BackgroundActionListener listener) {
        if (_listener != null) {
            _sourceFileSystem.removeBackgroundActionListener(_listener);
        }
        _listener = listener;
        if (_listener != null) {
            _sourceFileSystem.addBackgroundActionListener(_listener);
        }
    }

    public InternalExportResult doExport() throws IOException {
        try {
            _result = new InternalExportResult();
            // the .FirstSpirit directory is always kept
            addUsedPath("/.FirstSpirit");

            // The element tree is exported first and the global files second. The meta files come
            // last so they are written after exportGlobal has added its global source infos to the
            // context.
            export(_sourceFileSystem.obtain(null));
            exportGlobal(_sourceFileSystem.obtain(null));
            exportExportMetaFiles();

            return _result;
        } finally {
            // The context is closed whether the export returns normally or throws.
            IoUtil.safeClose(_context);
        }
    }

    public ExportContext getContext() {
        return _context;
    }

    /**
     * Depth-first walk over the source tree. A directory's children are exported before its
     * cleanup loop runs, so every child path is already in _usedPaths when obsolete entries are
     * looked for. Without that order, freshly exported files would be deleted again.
     */
    void export(final ExportFileHandle sourceFile) throws IOException {

        addUsedPath(sourceFile.getPath());
        final ElementSourceInfo sourceFileInfo;
        // In checksum mode no import source info is passed on. Otherwise the tree node's source
        // info goes to getCRLFFileHandle, which may return a CRLFFileHandle wrapping the plain
        // target handle.
        if (!_context.getExportParameters().useChecksum()) {
            sourceFileInfo = getSourceFileInfo(sourceFile);
        } else {
            sourceFileInfo = null;
        }
        final FileHandle targetFile = ExportUtil.getCRLFFileHandle(sourceFileInfo, _targetFileSystem.obtain(sourceFile.getPath()));

        if (sourceFile.isDirectory()) {
            SyncLoggingContext.get().setCurrentOperation(SyncLoggingContext.Operation.EXPORT_WRITE_DIRECTORIES, sourceFile.getPath());
            // Only a newly created .FirstSpirit directory is initialised as an internal directory;
            // an existing one is left as it is.
            boolean isInternalDataDirectory = sourceFile.getName().equals(".FirstSpirit");

            // Target directory
            if (!targetFile.exists()) {
                targetFile.mkDirs();
                if (isInternalDataDirectory) {
                    ExportUtil.initInternalDirectory(targetFile);
                }
                // The source timestamp is copied only when the directory is created, not on later
                // runs.
                targetFile.setLastModified(sourceFile.getLastModified());
            }

            // recursive calls
            final List<FileHandle> sourceFiles = sourceFile.listFiles();
            for (FileHandle child : sourceFiles) {
                export((ExportFileHandle) child);
            }

            // remove obsolete files and directories
            if (_parameters.getDeleteObsoleteFiles()) {
                // A target entry without a parent is the root. There, files are never deleted and
                // directories only as isObsoleteDirectory allows.
                final boolean isRootDirectory = (targetFile.getParent() == null);
                for (FileHandle child : targetFile.listFiles()) {
                    // An entry that was listed but no longer exists is skipped.
                    if (!child.exists()) {
                        continue;
                    }
                    final String childPath = unifyPath(child.getPath());
                    // Kept are all entries whose unified path was used in this run and all entries
                    // whose name starts with Import_, such as the import info file read by
                    // loadElementSourceInfos.
                    if (!_usedPaths.contains(childPath) && !child.getName().startsWith("Import_")) {
                        if (!isRootDirectory && child.isFile()) {
                            // file not in the directory tree -> delete it
                            Logging.logDebug("Deleting obsolete file in target directory: " + child.getPath(), LOGGER);
                            child.delete();
                            // The deleted file is reported against the source directory being
                            // processed and that directory's tree node.
                            _result.addElementInfo(ExportStatus.DELETED, child, sourceFile, sourceFile.getTreeNode());
                        } else if (child.isDirectory() && isObsoleteDirectory(sourceFile, isRootDirectory, childPath)) {
                            Logging.logDebug("Deleting obsolete directory: " + child.getPath(), LOGGER);
                            deleteDirectoryAndAddDeleteInfos(child, sourceFile);
                        }
                    }
                }
            }

        } else if (sourceFile.isFile()) {
            SyncLoggingContext.get().setCurrentOperation(SyncLoggingContext.Operation.EXPORT_WRITE_FILES, sourceFile.getPath());
            final boolean existed = targetFile.exists();
            // Returning here leaves the unchanged file out of the result entirely.
            if (existed && sameContent(targetFile, sourceFile)) {
                // target file exists and has same content, assume its up-to-date and do nothing
                return;
            }

            // target does not exist or has a different content
            final boolean saved = sourceFile.saveTo(targetFile);
            if (saved) {
                FileHandle resultFileHandle = targetFile;
                // The result gets the underlying handle rather than the CRLF wrapper, so result
                // contexts and paths refer to the real target file.
                if (targetFile instanceof CRLFFileHandle) {
                    resultFileHandle = ((CRLFFileHandle) targetFile).getOriginalFileHandle();
                }
                if (existed) {
                    _result.addElementInfo(ExportStatus.UPDATED, resultFileHandle, sourceFile, sourceFile.getTreeNode());
                } else {
                    _result.addElementInfo(ExportStatus.CREATED, resultFileHandle, sourceFile, sourceFile.getTreeNode());
                }
            }
        }
    }

    /**
     * Deletes a target subtree bottom-up. Each removed file is reported as DELETED against the
     * given source directory and its source infos are dropped from the context. A directory is
     * removed only if it is empty after its children were processed, so a child that could not be
     * deleted keeps all of its ancestors.
     */
    private void deleteDirectoryAndAddDeleteInfos(final FileHandle directory, final ExportFileHandle sourceFile) throws IOException {
        if (!directory.exists() || !directory.isDirectory()) {
            return;
        }
        List<FileHandle> fileHandles = directory.listFiles();
        for (FileHandle file : fileHandles) {
            if (!file.exists()) {
                continue;
            }
            if (file.isDirectory()) {
                deleteDirectoryAndAddDeleteInfos(file, sourceFile);
            } else if (file.isFile()) {
                file.delete();
                _result.addElementInfo(ExportStatus.DELETED, file, sourceFile, sourceFile.getTreeNode());
                removeSourceInfos(file);
            }
        }
        // The directory is listed again because the first listing still contains the children
        // deleted above.
        if (directory.listFiles().isEmpty()) {
            directory.delete();
        }
    }

    /**
     * Only StoreElement.xml and Entities.xml map to an import element. When there is no provider
     * or no entry for the file, the context keeps its source infos.
     */
    private void removeSourceInfos(final FileHandle file) {
        final ImportElementProvider importElementProvider = _context.getImportElementProvider();
        if (importElementProvider != null && ("StoreElement.xml".equals(file.getName()) || "Entities.xml".equals(file.getName()))) {
            final ImportElement importElement = importElementProvider.getEntry(file);
            if (importElement != null) {
                _context.removeSourceInfos(importElement);
            }
        }
    }

    /**
     * A user who is not a project admin gets a warning and no global phase at all: no global files
     * are written, no Global cleanup runs and no global source infos change. Privileged access is
     * always returned in the finally block.
     */
    private void exportGlobal(final ExportFileHandle sourceFile) throws IOException {
        // Global export with privileged access if user is a project admin
        final UserServiceImpl userService = (UserServiceImpl) _context.getUserService();
        final User user = userService.getUser();
        if (!user.isProjectAdmin(_context.getProject())) {
            Logging.logWarning("User '" + user.getLoginName() + "' is not a project admin, skipping global properties export", LOGGER);
            return;
        }

        userService.requestPrivilegedAccess();
        try {
            // Only the global exports configured for the EXPORT direction are processed; with
            // none, the write step is skipped but cleanup still runs.
            final Set<ExportUtil.GlobalExport> globalExports = _parameters.getGlobalSyncConstrains(ElementSyncState.EXPORT);
            if (!globalExports.isEmpty()) {
                List<GlobalFileInfo> globalFileInfos = ExportUtil.globalExport(_context, globalExports);
                boolean changed = false;
                for (GlobalFileInfo globalFileInfo : globalFileInfos) {
                    // The |= operator, unlike ||, still exports every remaining info after one has
                    // changed.
                    changed |= exportGlobal(globalFileInfo);
                }
                // When any global file changed, the listing built from _globalFiles is rewritten
                // through the same per-file method. Otherwise only /Global/FS_Files.txt is marked
                // as used, so the cleanup below keeps the existing listing.
                if (changed) {
                    exportGlobal(new GlobalFilesInfo(_globalFiles));
                } else if (!globalFileInfos.isEmpty()){
                    addUsedPath("/Global/FS_Files.txt");
                }
            }

            // remove obsolete files in Global directory
            if (_parameters.getDeleteObsoleteFiles()) {
                // Unused files are deleted first, then the directory cleanup runs, and finally
                // source infos of global exports that were not selected are dropped.
                FileHandle globalDir = _targetFileSystem.obtain("Global");
                SyncLoggingContext.get().setCurrentOperation(SyncLoggingContext.Operation.EXPORT_DELETE_OBSOLETE_GLOBAL_FILES, globalDir.getPath());
                deleteFilesInGlobalDirectory(globalDir);
                deleteEmptyDirectoriesInGlobalDirectory(globalDir, sourceFile);

                removeGlobalSourceInfos(globalExports);
            }

            // For each selected export, the matching infos are collected from _globalFiles and
            // stored as one global source info in the context. Exports without matching files, or
            // for which SyncUtil returns null, add nothing.
            for (final ExportUtil.GlobalExport export : globalExports) {
                final List<GlobalFileInfo> files = new ArrayList<GlobalFileInfo>();
                for (GlobalFileInfo file : _globalFiles) {
                    ExportUtil.addGlobalFiles(files, file, export);
                }
                if (!files.isEmpty()) {
                    final GlobalExportSourceInfo sourceInfo = SyncUtil.getGlobalExportSourceInfo(_context, export, files);
                    if (sourceInfo != null) {
                        _context.addSourceInfo(sourceInfo, true);
                    }
                }
            }
        } finally {
            userService.returnPrivilegedAccess();
        }
    }

    /**
     * Writes the import info file and the files info file into .FirstSpirit. Each handle's
     * existence is checked before writing so the result can report CREATED or UPDATED. A file is
     * reported only when its exporter returns true.
     */
    private void exportExportMetaFiles() throws IOException {
        FileHandle infoHandle;
        boolean infoFileCreated;
        boolean changed;
        infoHandle = _targetFileSystem.obtain(".FirstSpirit" + FileSystem.SEPARATOR_CHAR + ImportInfoExporter.getName(_context));
        infoFileCreated = !infoHandle.exists();
        changed = ImportInfoExporter.exportSourceInfos(_context, _targetFileSystem);
        if (changed) {
            addMetaFileToResult(infoHandle, infoFileCreated);
        }

        infoHandle = _targetFileSystem.obtain(".FirstSpirit" + FileSystem.SEPARATOR_CHAR + FilesInfoExporter.getName(_context));
        infoFileCreated = !infoHandle.exists();
        changed = FilesInfoExporter.exportFilesInfos(_context, _targetFileSystem);
        if (changed) {
            addMetaFileToResult(infoHandle, infoFileCreated);
        }
    }

    /**
     * Deletes all files in the global directory that were not used by the current export
     * and adds each deleted file to the result. Directories left empty are removed.
     */
    private void deleteFilesInGlobalDirectory(final FileHandle dir) throws IOException {
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        List<FileHandle> children = dir.listFiles();
        for (FileHandle file : children) {
            if (file.isFile()) {
                if (!_usedPaths.contains(file.getPath())) {
                    file.delete();
                    // The global export kind recorded for the deleted file is derived from the
                    // file handle itself.
                    _result.addGlobalInfo(ExportStatus.DELETED, file, ExportUtil.getGlobalExport(file), _globalFiles);
                }
            } else if (file.isDirectory()) {
                deleteFilesInGlobalDirectory(file);
            }
        }
        // The directory is listed again after its deletions, so folders emptied here, the passed
        // directory included, are removed.
        if (dir.listFiles().isEmpty()) {
            dir.delete();
        }
    }

    private void addMetaFileToResult(final FileHandle infoHandle, final boolean infoFileCreated) {
        if (infoFileCreated) {
            _result.addMetaInfo(ExportStatus.CREATED, infoHandle);
        } else {
            _result.addMetaInfo(ExportStatus.UPDATED, infoHandle);
        }
    }

    /**
     * Writes one global file under Global and returns true only when it was written. Internal
     * infos are named FS_ plus their name and are appended to the directory path without a
     * separator; other infos are placed after a separator.
     */
    private boolean exportGlobal(final GlobalFileInfo info) throws IOException {
        SyncLoggingContext.get().setCurrentOperation(SyncLoggingContext.Operation.EXPORT_WRITE_GLOBAL_FILES, ExportUtil.getPathName(info.getPath(), info.getName()));

        boolean internal = info.isInternal();
        String globalPath = "Global" + FileSystem.SEPARATOR_CHAR;
        String path = globalPath + StringUtil.implode(info.getPath(), "/");
        FileHandle dir = _targetFileSystem.obtain(path);
        if (!dir.exists()) {
            // create directory in Global
            dir.mkDirs();
        }

        FileHandle originFileHandle;
        if (internal) {
            String fileName = "FS_" + info.getName();
            originFileHandle = _targetFileSystem.obtain(path + fileName);
        } else {
            originFileHandle = _targetFileSystem.obtain(path + FileSystem.SEPARATOR_CHAR + info.getName());
        }
        FileHandle file = ExportUtil.getCRLFFileHandle(originFileHandle);
        ExportUtil.GlobalExport type = ExportUtil.getGlobalExport(originFileHandle);

        boolean existed = file.exists();

        // The path is marked as used before the comparison, so unchanged global files also survive
        // the cleanup that follows.
        addUsedPath(originFileHandle.getPath());

        //Check if global files are identical -> no export necessary
        if (existed && sameContent(file, info)) {
            if (!internal) {
                // An unchanged non-internal file is kept as a DelegatingGlobalFileInfo bound to
                // the existing target handle. The result's fonts and modules check looks for
                // exactly this type. Internal files never enter _globalFiles.
                _globalFiles.add(new DelegatingGlobalFileInfo(info, originFileHandle));
            }
            return false;
        } else {
            if (!internal) {
                // The info is added before the write, so the _globalFiles passed to addGlobalInfo
                // below already contains it.
                _globalFiles.add(info);
            }

            // export the file
            InputStream in = null;
            OutputStream out = null;
            try {
                in = info.export();
                out = file.getOutputStream();
                IoUtil.copyStream(in, out, true);
                // Both streams are set to null once copyStream returns, so the finally block only
                // closes them when the copy failed part way.
                out = null;
                in = null;
                // The timestamp is set only after the copy has finished.
                file.setLastModified(info.getLastModified());
                if (existed) {
                    _result.addGlobalInfo(ExportStatus.UPDATED, originFileHandle, type, _globalFiles);
                } else {
                    _result.addGlobalInfo(ExportStatus.CREATED, originFileHandle, type, _globalFiles);
                }
                return true;
            } finally {
                IoUtil.safeClose(in, out);
            }
        }
    }

    /**
     * Called from the constructor. When the context already holds import source infos, those are
     * added and nothing is read from the target. Otherwise the Import_ and Files_ files named
     * after the server project identifier are read from .FirstSpirit; a missing file or directory
     * is skipped without error.
     */
    private void loadElementSourceInfos() throws IOException {
        SourceInfoProvider importSourceInfos = _context.getImportSourceInfos();
        if (importSourceInfos != null) {
            _context.addSourceInfos(importSourceInfos, false);
            return;
        }

        FileHandle rootFsDir = _targetFileSystem.obtain(".FirstSpirit");
        if (rootFsDir.exists() && rootFsDir.isDirectory()) {
            InputStream in;
            FileHandle sourceInfoFile = rootFsDir.getChild("Import_" + _context.getServerProjectIdentifier() + ".txt");
            if (sourceInfoFile.exists() && sourceInfoFile.isFile()) {
                in = null;
                try {
                    in = sourceInfoFile.load();
                    ImportInfoImporter.loadElementSourceInfos(_context, in, false);
                } finally {
                    IoUtil.safeClose(in);
                }

            }

            FileHandle filesInfoFile = rootFsDir.getChild("Files_" + _context.getServerProjectIdentifier() + ".txt");
            if (filesInfoFile.exists() && filesInfoFile.isFile()) {
                in = null;
                try {
                    in = filesInfoFile.load();
                    FilesInfoImporter.loadFilesInfo(_context, in);
                } finally {
                    IoUtil.safeClose(in);
                }
            }

        }
    }


    /**
     * Cleans up the Global directory: deletes directories without files and .FirstSpirit directories,
     * deletes the FS_ files if they are the only entries left, and finally the Global directory itself if empty.
     */
    private void deleteEmptyDirectoriesInGlobalDirectory(final FileHandle globalDirectory, final ExportFileHandle sourceFile) throws IOException {

        // Acts only on the top-level Global directory, whose path is compared case-insensitively;
        // any other handle returns untouched.
        if (!globalDirectory.getPath().equalsIgnoreCase("/Global") ||
                !globalDirectory.exists() || !globalDirectory.isDirectory()) {
            return;
        }

        // delete directories that contain no files
        for (FileHandle child : globalDirectory.listFiles()) {
            // A subdirectory with no file at any depth is removed without being reported.
            if (child.isDirectory() && !containsFiles(child)) {
                child.delete();
            }
        }

        // delete .FirstSpirit directories, then files beginning with FS_ if they are the only entries in the directory and add them to the result
        List<FileHandle> children = globalDirectory.listFiles();
        for (FileHandle child : children) {
            if (child.isDirectory() && ".FirstSpirit".equals(child.getName())) {
                // Each .FirstSpirit directory goes through the recursive helper, so each of its
                // files is reported as DELETED against the source root and its source infos are
                // dropped.
                deleteDirectoryAndAddDeleteInfos(child, sourceFile);
            }
        }
        // allMeta also stays true for an empty directory, in which case the loop below has nothing
        // to delete.
        boolean allMeta = true;
        for (FileHandle child : globalDirectory.listFiles()) {
            if (!child.isFile() || !child.getName().startsWith("FS_")) {
                allMeta = false;
                break;
            }
        }
        if (allMeta) {
            for (FileHandle child : globalDirectory.listFiles()) {
                child.delete();
                // Each FS_ file removed here is reported under the GLOBAL_EXPORT_META kind.
                _result.addGlobalInfo(ExportStatus.DELETED, child, ExportUtil.GlobalExport.GLOBAL_EXPORT_META, _globalFiles);
            }
        }

        if (globalDirectory.listFiles().isEmpty()) {
            globalDirectory.delete();
        }
    }

    /**
     * For every GlobalExport value that is not selected, its source info is removed from the
     * context, so a kind that is no longer exported disappears from the written import info.
     */
    private void removeGlobalSourceInfos(final Set<ExportUtil.GlobalExport> globalExports) {
        for (ExportUtil.GlobalExport export : ExportUtil.GlobalExport.values()) {
            if (!globalExports.contains(export)) {
                _context.removeSourceInfo(export);
            }
        }
    }

    /**
     * Paths are normalised before storing, so "Global/x" and "/Global/x" count as the same used
     * path.
     */
    private void addUsedPath(final String path) {
        if (_parameters.getDeleteObsoleteFiles()) {
            _usedPaths.add(unifyPath(path));
        }
    }

    /**
     * Returns false when the target is missing or has no CRC, then compares the sizes, and only
     * when the sizes are equal compares the CRC. Example: both sizes are 10 but the CRCs differ,
     * so the result is false and the file is rewritten.
     */
    private boolean sameContent(final FileHandle file, final GlobalFileInfo info) throws IOException {
        if (!file.exists() || !file.hasCrc()) {
            return false;
        }

        final long size = file.getSize();
        if (size != info.getSize()) {
            return false;
        }

        return file.getCrc() == info.getCrc();
    }

    private boolean sameContent(final FileHandle file, final ExportFileHandle handle) throws IOException {
        // When the source handle delegates to this target file, the contents are treated as equal
        // without reading size or CRC.
        if (handle.isDelegateFrom(file)) {
            return true;
        }
        if (!file.exists() || !file.hasCrc()) {
            return false;
        }

        final long size = file.getSize();
        if (size != handle.getSize()) {
            return false;
        }

        return file.getCrc() == handle.getCrc();
    }

    /**
     * exportFile is the parent source directory. With deleteObsoleteDirectories on, every non-root
     * directory counts as obsolete, but at the root only whitelisted ones do: "/Entities" yes,
     * "/custom" no. With the flag off, root directories never count, and non-root ones only when
     * the parent's isAllChildren is true.
     */
    private boolean isObsoleteDirectory(final ExportFileHandle exportFile, final boolean isRoot, final String childPath) {
        if (_parameters.getDeleteObsoleteDirectories()) {
            return !isRoot || FS_IDPROVIDER_DIR_WHITELIST.contains(childPath);
        } else {
            return !isRoot && exportFile.isAllChildren();
        }
    }

    /**
     * Checks recursively whether the given handle is a file or a directory containing files.
     *
     * @param file the directory to check
     * @return whether this directory contains any files, counting too its children directories
     * @throws IOException if the file is a directory and its children cannot be listed
     */
    private static boolean containsFiles(final FileHandle file) throws IOException {
        if (file.isDirectory()) {
            for (FileHandle child : file.listFiles()) {
                if (containsFiles(child)) {
                    return true;
                }
            }
            return false;
        } else {
            return file.isFile();
        }
    }

    /**
     * Example: "Global/a" becomes "/Global/a", while "/Global/a" is returned unchanged.
     */
    private static String unifyPath(String path) {
        if (!path.startsWith("/")) {
            return '/' + path;
        }
        return path;
    }

    /**
     * Returns the import source info of the tree node belonging to the source file.
     *
     * @param sourceFile the source file
     * @return the source info or null if no tree node or source info exists
     */
    private static ElementSourceInfo getSourceFileInfo(final ExportFileHandle sourceFile) {
        final ExportTreeNode treeNode = sourceFile.getTreeNode();
        if (treeNode != null) {
            return treeNode.getImportSourceInfo();
        }
        return null;
    }

    /**
     * Kind of grouping a FileContext stands for in the export result.
     */
    public enum Type {
        META,
        GLOBAL,
        ELEMENT,
        ENTITY,
        ROOT,
    }

    /**
     * Group of result files that belong to one element, entity, global export, meta folder or the
     * root, with per-file statuses and an overall element status.
     */
    public interface FileContext<T> {
        Type getType();

        T getContextInfo();

        void addFile(ExportStatus fileStatus, FileHandle file);

        Collection<FileHandle> getFiles(ExportStatus status);

        Map<String, FileHandle> getAllFiles();

        ExportStatus getElementStatus();

        void overrideElementStatus(ExportStatus status);

        boolean removeDuplicateDeletedFiles(String parentPath);
    }

    /**
     * Holds each file's latest status in a HashMap and recomputes the element status on every
     * addFile.
     */
    static abstract class AbstractFileContext<T> implements FileContext<T> {
        private final Type _type;
        private final Map<FileHandle, ExportStatus> _files;
        /**
         * Stays UPDATED until the first file is added.
         */
        private ExportStatus _elementStatus = ExportStatus.UPDATED;

        AbstractFileContext(final Type type) {
            _type = type;
            _files = new HashMap<FileHandle, ExportStatus>();
        }

        @Override
        public final Type getType() {
            return _type;
        }

        @Override
        public void addFile(final ExportStatus fileStatus, final FileHandle file) {
            // Adding the same handle again replaces its earlier status.
            _files.put(file, fileStatus);
            if (file.getName().equals("StoreElement.xml") || file.getName().equals("Entities.xml")) {
                _elementStatus = fileStatus;
            }
            // The element status is CREATED only when every recorded file is CREATED and DELETED
            // only when every file is DELETED; any mix gives UPDATED. Example: one CREATED and one
            // UPDATED file give UPDATED.
            if (allCreated()) {
                setElementStatus(ExportStatus.CREATED);
            } else if (allDeleted()) {
                setElementStatus(ExportStatus.DELETED);
            } else {
                setElementStatus(ExportStatus.UPDATED);
            }
        }

        final Collection<ExportStatus> getExportStatus() {
            return new ArrayList<ExportStatus>(_files.values());
        }

        @Override
        public final Collection<FileHandle> getFiles(final ExportStatus status) {
            ArrayList<FileHandle> result = new ArrayList<FileHandle>();
            for (Map.Entry<FileHandle, ExportStatus> entry : _files.entrySet()) {
                if (entry.getValue() == status) {
                    result.add(entry.getKey());
                }
            }
            return result;
        }

        @Override
        public final Map<String, FileHandle> getAllFiles() {
            // Keyed by file name, so two files with the same name collapse into a single entry.
            Map<String, FileHandle> result = new HashMap<String, FileHandle>();
            for (FileHandle file : _files.keySet()) {
                result.put(file.getName(), file);
            }
            return result;
        }

        final void setElementStatus(final ExportStatus elementStatus) {
            _elementStatus = elementStatus;
        }

        @Override
        public final ExportStatus getElementStatus() {
            return _elementStatus;
        }

        @Override
        public void overrideElementStatus(ExportStatus status) {
            _elementStatus = status;
        }

        /**
         * Remove all files located directly in this path.
         *
         * @param parentPath path relative to the file system root
         * @return <code>true</code> if there are no files in this context left (otherwise <code>false</code>).
         */
        @Override
        public final boolean removeDuplicateDeletedFiles(String parentPath) {
            // Matching files are collected first and removed afterwards, because removing from the
            // key set while iterating it would throw ConcurrentModificationException.
            ArrayList<FileHandle> filesToDelete = new ArrayList<FileHandle>();
            for (final FileHandle file : _files.keySet()) {
                if (ExportUtil.getParentFolder(file).equals(parentPath)) {
                    filesToDelete.add(file);
                }
            }
            for (FileHandle file : filesToDelete) {
                _files.remove(file);
            }
            return _files.isEmpty();
        }

        /**
         * True for an empty map as well; addFile never sees that case, since it always adds a file
         * before checking.
         */
        boolean allCreated() {
            Collection<ExportStatus> exportStatus = getExportStatus();
            for (ExportStatus status : exportStatus) {
                if (status != ExportStatus.CREATED) {
                    return false;
                }
            }
            return true;
        }

        boolean allDeleted() {
            Collection<ExportStatus> exportStatus = getExportStatus();
            for (ExportStatus status : exportStatus) {
                if (status != ExportStatus.DELETED) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Context for files that have no tree node and do not come from a schema folder.
     */
    public static class RootContext extends AbstractFileContext<Void> {

        RootContext() {
            super(Type.ROOT);
        }

        @Override
        public Void getContextInfo() {
            return null;
        }
    }

    /**
     * Context for one non-entity element; two element contexts are equal when their tree nodes are
     * equal.
     */
    public static class ElementContext extends AbstractFileContext<ExportTreeNode> {

        private final ExportTreeNode _treeNode;

        ElementContext(final ExportTreeNode treeNode) {
            super(Type.ELEMENT);
            _treeNode = treeNode;
        }

        @Override
        public ExportTreeNode getContextInfo() {
            return _treeNode;
        }

        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof ElementContext)) {
                return false;
            }
            ElementContext context = (ElementContext) obj;
            return getContextInfo().equals(context.getContextInfo());
        }
    }

    /**
     * Pairs an entity tree node with the folder path of its files. The node is null for schema
     * folder files, and equality depends only on the path.
     */
    public static class DelegatingEntityTreeNode {
        private final ExportFileSystem.EntityTreeNode _treeNode;
        private final String _path;

        private DelegatingEntityTreeNode(final ExportFileSystem.EntityTreeNode treeNode, final String path) {
            _treeNode = treeNode;
            _path = path;
        }

        public ExportFileSystem.EntityTreeNode getTreeNode() {
            return _treeNode;
        }

        public String getPath() {
            return _path;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof DelegatingEntityTreeNode)) {
                return false;
            }
            final DelegatingEntityTreeNode other = (DelegatingEntityTreeNode) obj;
            return getPath().equals(other.getPath());
        }
    }
    
    /**
     * Context for entity files; equality follows DelegatingEntityTreeNode, that is, the folder
     * path.
     */
    public static class EntityContext extends AbstractFileContext<DelegatingEntityTreeNode> {

        private final DelegatingEntityTreeNode _treeNode;

        EntityContext(final DelegatingEntityTreeNode treeNode) {
            super(Type.ENTITY);
            _treeNode = treeNode;
        }

        @Override
        public DelegatingEntityTreeNode getContextInfo() {
            return _treeNode;
        }

        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof EntityContext)) {
                return false;
            }
            EntityContext context = (EntityContext) obj;
            return getContextInfo().equals(context.getContextInfo());
        }
    }

    /**
     * Context for the export's metadata files; any two MetaContext instances are equal.
     */
    public static class MetaContext extends AbstractFileContext<Void> {

        MetaContext() {
            super(Type.META);
        }

        @Override
        public Void getContextInfo() {
            return null;
        }

        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof MetaContext)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Context for one global export kind; contexts with the same enum constant are equal.
     */
    public static class GlobalContext extends AbstractFileContext<ExportUtil.GlobalExport> {

        private final ExportUtil.GlobalExport _globalExport;

        GlobalContext(final ExportUtil.GlobalExport globalExport) {
            super(Type.GLOBAL);
            _globalExport = globalExport;
        }

        @Override
        public ExportUtil.GlobalExport getContextInfo() {
            return _globalExport;
        }

        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof GlobalContext)) {
                return false;
            }
            GlobalContext globalContext = (GlobalContext) obj;
            return getContextInfo() == globalContext.getContextInfo();
        }
    }

    /**
     * Collects every reported file into a FileContext looked up by a path key, and remembers the
     * folder of each exported non-entity element by element id.
     */
    static class InternalExportResult {
        /**
         * Maps FONTS and MODULE_CONFIGS to the first path segment of their global files; only
         * these two kinds get the delegate check in addGlobalInfo.
         */
        private final static Map<ExportUtil.GlobalExport, String> ENHANCE_GLOBAL_PROPERTIES;

        static {
            final EnumMap<ExportUtil.GlobalExport, String> map = new EnumMap<ExportUtil.GlobalExport, String>(ExportUtil.GlobalExport.class);
            map.put(ExportUtil.GlobalExport.FONTS, "Fonts");
            map.put(ExportUtil.GlobalExport.MODULE_CONFIGS, "Modules");
            ENHANCE_GLOBAL_PROPERTIES = Collections.unmodifiableMap(map);
        }

        /**
         * Keys are the parent folder for element and meta files, the parent folder plus "/" plus
         * the export kind for global files, and the fixed modules prefix for every file under
         * /Global/Modules.
         */
        private final Map<String, FileContext<?>> _pathToElement = new HashMap<String, FileContext<?>>();
        /**
         * Filled only when an element context is first created for a folder.
         */
        private final Map<Long, String> _exportedElementsById = new HashMap<Long, String>();

        /**
         * The export kind is part of the key, so different kinds in one folder get separate
         * contexts. Every file below /Global/Modules, in any subfolder, shares one context keyed
         * by that prefix.
         */
        void addGlobalInfo(final ExportStatus fileStatus, final FileHandle file, final ExportUtil.GlobalExport globalExport, final List<GlobalFileInfo> globalFiles) {
            String path = ExportUtil.getParentFolder(file);
            path = path + '/' + globalExport;
            String modulesPrefix = FileSystem.SEPARATOR_CHAR + "Global" + FileSystem.SEPARATOR_CHAR + "Modules";
            if (file.getPath().startsWith(modulesPrefix)) {
                path = modulesPrefix;
            }
            FileContext<?> fileContext = _pathToElement.get(path);
            if (fileContext == null) {
                fileContext = new GlobalContext(globalExport);
                _pathToElement.put(path, fileContext);
            }
            fileContext.addFile(fileStatus, file);

            // fonts and module configurations are checked for delegating global files
            String globalPropertyPath = ENHANCE_GLOBAL_PROPERTIES.get(globalExport);
            if (globalPropertyPath != null) {
                // The check runs after addFile, because addFile recomputes the status and would
                // otherwise replace the override.
                verifyElementStateForGlobalProperty(globalFiles, fileContext, globalPropertyPath);
            }
        }

        /**
         * Sets the context to UPDATED when any unchanged global file, recorded as a
         * DelegatingGlobalFileInfo, lies under the given first path segment. Such a context can
         * therefore not look entirely CREATED or DELETED.
         */
        private void verifyElementStateForGlobalProperty(final List<GlobalFileInfo> globalFiles, final FileContext<?> fileContext, final String path) {
            for (GlobalFileInfo globalFile : globalFiles) {
                final String propertyDir = globalFile.getPath().get(0);
                if (globalFile instanceof DelegatingGlobalFileInfo && propertyDir.equals(path)) {
                    // there is a delegate, so the element is treated as updated
                    fileContext.overrideElementStatus(ExportStatus.UPDATED);
                    break;
                }
            }
        }

        void removeContext(final String path) {
            _pathToElement.remove(path);
        }

        Map<String, FileContext<?>> getAllContexts() {
            return Collections.unmodifiableMap(_pathToElement);
        }

        /**
         * The first file reported for a folder decides the context type. With no tree node, a
         * schema folder handle gives an entity context with a null node and anything else gives a
         * root context. A non-entity node gives an element context, whose id is registered; an
         * entity node gives an entity context. Later files in the same folder reuse that context,
         * whatever their own node is.
         */
        void addElementInfo(final ExportStatus fileStatus, final FileHandle file,
                final ExportFileHandle exportFileHandle, final ExportTreeNode treeNode) {
            String path = ExportUtil.getParentFolder(file);
            FileContext<?> fileContext = _pathToElement.get(path);
            if (fileContext == null) {
                if (treeNode == null) {
                    if (exportFileHandle instanceof ExportFileSystem.SchemaFolderHandle) {
                        fileContext = new EntityContext(new DelegatingEntityTreeNode(null, ExportUtil.getParentFolder(file)));
                    } else {
                        fileContext = new RootContext();
                    }
                } else if (!treeNode.isEntityNode()) {
                    fileContext = new ElementContext(treeNode);
                    _exportedElementsById.put(treeNode.getElement().getId(), path);
                } else {
                    fileContext = new EntityContext(new DelegatingEntityTreeNode((ExportFileSystem.EntityTreeNode) treeNode, ExportUtil.getParentFolder(file)));
                }
                _pathToElement.put(path, fileContext);
            }
            fileContext.addFile(fileStatus, file);
        }

        /**
         * Meta files are grouped by their parent folder, so both .FirstSpirit info files share one
         * MetaContext.
         */
        void addMetaInfo(final ExportStatus fileStatus, final FileHandle file) {
            String path = ExportUtil.getParentFolder(file);
            FileContext<?> fileContext = _pathToElement.get(path);
            if (fileContext == null) {
                fileContext = new MetaContext();
                _pathToElement.put(path, fileContext);
            }
            fileContext.addFile(fileStatus, file);
        }

        /**
         * Returns null for an element that never got its own context.
         */
        String getPathById(final long id) {
            return _exportedElementsById.get(id);
        }

        /**
         * Returns a new list, so callers can change it without affecting the stored contexts.
         */
        Collection<FileContext<?>> getContextsByStatus(final ExportStatus status) {
            Collection<FileContext<?>> result = new ArrayList<FileContext<?>>();
            for (FileContext<?> fileContext : _pathToElement.values()) {
                if (fileContext.getElementStatus() == status) {
                    result.add(fileContext);
                }
            }
            return result;
        }

        /**
         * A null path returns null instead of looking up a null key.
         */
        FileContext<?> getContextByPath(final String path) {
            return path != null ? _pathToElement.get(path) : null;
        }
    }
}

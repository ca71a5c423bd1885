/*
 * Presents a store element as a directory of export files in a lazily built tree that a virtual
 * file system walks. A node keeps only its store and element id and looks the element up again on
 * every access, so equality and hashing rest on that pair. Children are created on first request
 * from the element's transportable store children, unless an explicit list was given or addChild
 * was used. Files are built once, on the first listing, lookup or timestamp query: the node
 * registers itself as the context's current tree node, records synchronization source info and id
 * mappings in the shared ExportContext, and clears the current node again. Directory names are
 * made unique among siblings with numeric suffixes.
 */
package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementSourceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Element of the export tree with reference to its real node, the {@link IDProvider}.
 */
public class ExportTreeNode implements FilesInfoProvider {

    /**
     * Shared by all nodes of one export; collects source infos and id mappings while files are
     * built.
     */
    private final ExportContext _context;

    private final Store _store;
    /**
     * Together with _store this identifies the node; the element itself is never cached.
     */
    private final long _id;

    private final ExportFileHandle _directory;
    /**
     * Holds internal and regular file infos together; addFileInfo keeps at most one entry per name
     * and internal flag.
     */
    private final List<FileInfo> _fileInfos;

    /**
     * True when children are derived from the store; false once an explicit child list is in use.
     */
    private boolean _allChildren;
    /**
     * Null until initExportFiles has run; it and _internalFiles are set together.
     */
    private List<FileHandle> _files;
    private List<FileHandle> _internalFiles;
    private List<ExportTreeNode> _children;
    private boolean _initialized;
    private boolean _extraElement;


    /**
     * Create with provided element
     */
    ExportTreeNode(final ExportContext context, final IDProvider element, final ExportTreeNode parent, final List<ExportTreeNode> children) throws IOException {
        _context = context;

        // _store and _id must be set before the directory name is computed below, because that
        // computation calls getElement().
        _store = element.getStore();
        _id = element.getId();

        _children = children;
        // A null list means the children will be read from the store on first use.
        _allChildren = children == null;

        _directory = new ExportFileHandle(this,
                parent != null ? parent.getDirectory() : null,
                createUniqueDirectoryName(parent)
        );

        _fileInfos = new ArrayList<FileInfo>();
        _initialized = false;
        _extraElement = false;
    }

    /**
     * Create node for the provided schema in the provided directory.
     */
    ExportTreeNode(final ExportContext context, final ExportFileHandle directory, final Schema schema) {
        _context = context;

        _directory = directory;
        // The node is registered as the current tree node right at construction, and this
        // constructor does not clear it.
        _context.setCurrentTreeNode(this);

        _store = schema.getStore();
        _id = schema.getId();

        // A schema node starts with an empty explicit list, so getChildren never derives store
        // children for it.
        _children = new ArrayList<ExportTreeNode>();
        _allChildren = false;

        _fileInfos = new ArrayList<FileInfo>();
        _initialized = false;
        _extraElement = false;
    }

    private void initExportFiles() throws IOException {
        // Runs only once; later calls return at once because both lists are set together below.
        if (_files == null || _internalFiles == null) {
            _context.setCurrentTreeNode(this);

            try {
                final IDProvider element = getElement();

                // files for directory listing
                final List<ExportFileInfo> files = new ArrayList<ExportFileInfo>();

                // internal synchronization files
                final List<ExportFileInfo> internalFiles = new ArrayList<ExportFileInfo>();

                boolean filesUpdated;
                // May return null, in which case no synchronization data is updated for this node.
                final ElementSourceInfo sourceInfo = _context.addSourceInfo(this, element, isEntityNode());
                initIdMapping(element);

                // add export files (setting of flag and filling collections)
                if (isEntityNode()) {
                    // Entity nodes are always treated as having updated files.
                    ExportUtil.addEntityFiles(getContext(), (Schema) element, files, internalFiles);
                    filesUpdated = true;
                }
                else {
                    boolean forceDelegating = false;
                    // filesUpdated is true exactly when addExportFiles returns false.
                    filesUpdated = !ExportUtil.addExportFiles(this, element, false, files, internalFiles);
                }

                // register export files
                _fileInfos.addAll(internalFiles);
                _fileInfos.addAll(files);

                _internalFiles = new ArrayList<FileHandle>(internalFiles.size());
                for (ExportFileInfo file : internalFiles) {
                    // Each info is wrapped as a handle inside this node's directory.
                    _internalFiles.add(new ExportFileHandle(this, _directory, file));
                }

                _files = new ArrayList<FileHandle>(files.size());
                for (ExportFileInfo file : files) {
                    _files.add(new ExportFileHandle(this, _directory, file));
                }

                // The lists are already set, so calls from updateExport back into this node see
                // them and do not rebuild.
                _initialized = true;

                // if element or its files were changed, store relevant information in the synchronization file
                if (sourceInfo != null) {
                    // A missing files hash means no export state was recorded yet, so it is
                    // written even when the files are unchanged.
                    if (filesUpdated || sourceInfo.getFilesHash() == null) {
                        sourceInfo.updateExport(this);
                    }

                    // The recorded file infos are replaced with the full current set, not merged.
                    sourceInfo.getFileInfos().clear();
                    for (FileInfo info : _fileInfos) {
                        sourceInfo.addFileInfo(info);
                    }
                }
            }
            finally {
                // Runs even when building fails, so the context never keeps a stale current node.
                _context.setCurrentTreeNode(null);
            }
        }
    }

    private String createUniqueDirectoryName(final ExportTreeNode parent) throws IOException {
        final String baseName = ExportUtil.getDirectoryName(getElement());

        String directoryName = baseName;
        if (parent != null) {
            // generate unique name
            int counter = 1;
            boolean conflict;
            // After a rename the sibling scan restarts; with base "page" and siblings "page" and
            // "page_1" the name goes to "page_1", then "page_2", where no sibling matches and the
            // loop ends.
            do {
                conflict = false;
                final List<ExportTreeNode> siblings = parent.getChildren();
                for (ExportTreeNode sibling : siblings) {
                    // name already used by another sibling
                    if (this != sibling && sibling.getDirectory().getName().equalsIgnoreCase(directoryName)) {
                        directoryName = baseName + '_' + counter;
                        counter++;
                        conflict = true;
                        break;
                    }
                }
            }
            while (conflict);
        }

        return directoryName;
    }

    private void initIdMapping(final IDProvider element) {
        // register source ids of referenced store elements (reference type 1087)
        for (ReferenceEntry refEntry : _context.getOutgoingReferences(element)) {
            // Only unbroken local store-element references whose target can be resolved get their
            // source ids registered.
            if (refEntry.isType(ReferenceEntry.STORE_ELEMENT_REFERENCE) && !refEntry.isBroken() && !refEntry.isRemote()) {
                final IDProvider refElement = refEntry.getReferencedElement();
                if (refElement != null) {
                    _context.addSourceIds(refElement);
                }
            }
        }
    }

    public boolean isInitialized() {
        return _initialized;
    }

    @Override
    public void addFileInfo(final FileInfo info) {
        // remove existing file if it is replaced
        _fileInfos.removeIf(i -> i.isInternal() == info.isInternal() && i.getName().equals(info.getName()));
        _fileInfos.add(info);
    }

    private void unifyDirectoryName(final ExportTreeNode parent) throws IOException {
        _directory.setName(createUniqueDirectoryName(parent));
    }

    void setParent(final ExportFileHandle parent) {
        if (parent != null) {
            _directory.setParent(parent);
        }
    }

    ExportFileHandle getDirectory() {
        return _directory;
    }

    ExportFileHandle getInternalDirectory() {
        return _directory;
    }

    public ExportContext getContext() {
        return _context;
    }

    FileSystem<?> getTargetFileSystem() {
        return _context.getTargetFileSystem();
    }

    List<FileHandle> listFiles(ExportFileHandle directory) throws IOException {
        initExportFiles();
        // Only this node's own directory may be listed; any other handle causes an
        // IllegalArgumentException.
        if (!directory.equals(_directory)) {
            final IDProvider element = getElement();
            throw new IllegalArgumentException("Unknown directory '" + directory.getPath() + "' of element '" +
                    ExportUtil.getDirectoryName(element) + "' (id=" + element.getId() + ')');
        }

        assert _files != null;
        List<FileHandle> files = new ArrayList<FileHandle>(_files);
        assert _internalFiles != null;
        files.addAll(_internalFiles);

        //add children to directory listing
        for (ExportTreeNode child : getChildren()) {
            files.add(child.getDirectory());
        }

        // A fresh list is sorted on every call using the natural order of the file handles.
        Collections.sort(files);

        return files;
    }

    FileHandle getChild(final ExportFileHandle directory, final String name) throws IOException {
        initExportFiles();
        if (!directory.equals(_directory)) {
            final IDProvider element = getElement();
            throw new IllegalArgumentException("Unknown directory '" + directory.getPath() + "' of element '" +
                    ExportUtil.getDirectoryName(element) + "' (id=" + element.getId() + ')');
        }

        assert _files != null;
        for (FileHandle file : _files) {
            // Regular files match by exact name; child directories are not searched, so a folder
            // name returns null.
            if (name.equals(file.getName())) {
                return file;
            }
        }

        assert _internalFiles != null;
        for (FileHandle file : _internalFiles) {
            // internal files are requested with the prefix 'FS_'
            if (name.equals("FS_" + file.getName())) {
                return file;
            }
        }

        return null;
    }

    IDProvider getElement() {
        // Reloaded on every call; an element removed from its store makes any node operation
        // needing it throw IllegalStateException.
        final IDProvider element = _store.getStoreElement(_id);
        if (element == null) {
            throw new IllegalStateException("Element with id=" + _id + " not found in " + _store.getType());
        }

        return element;
    }

    List<ExportTreeNode> getChildren() throws IOException {
        if (_children == null) {
            _children = new ArrayList<ExportTreeNode>();

            for (IDProvider child : getElement().getChildren(IDProvider.class)) {
                if (FeatureUtil.isTransportable(child)) {
                    // New child nodes get a null list, so their own children are in turn loaded
                    // only on demand.
                    final ExportTreeNode childContext = new ExportTreeNode(_context, child, this, null);
                    _children.add(childContext);
                }
            }
        }

        return _children;
    }

    public boolean isAllChildren() {
        return _allChildren;
    }

    void setAllChildren() {
        _allChildren = true;
    }

    public boolean isExtraElement() {
        return _extraElement;
    }

    void setExtraElement(final boolean extraElement) {
        _extraElement = extraElement;
    }

    void addChild(final ExportTreeNode child) throws IOException {
        if (_children == null) {
            // Starting the list here switches the node to explicit children, so store children are
            // no longer derived.
            _children = new ArrayList<ExportTreeNode>();
            _allChildren = false;
        }

        // contains uses equals, so a node for the same store and id is added only once.
        if (!_children.contains(child)) {
            _children.add(child);
            // Renaming after insertion lets the new child check its name against all existing
            // siblings.
            child.unifyDirectoryName(this);
        }
    }

    long getLastModified() throws IOException {
        initExportFiles();

        // With no files at all the result stays -1.
        long lastModified = -1;

        assert _files != null;
        for (FileHandle file : _files) {
            lastModified = Math.max(file.getLastModified(), lastModified);
        }

        assert _internalFiles != null;
        for (FileHandle file : _internalFiles) {
            lastModified = Math.max(file.getLastModified(), lastModified);
        }

        return lastModified;
    }

    /**
     * Import source information of this element, regardless of its revision.
     */
    public ElementSourceInfo getImportSourceInfo() {
        return getImportSourceInfo(false);
    }

    public ElementSourceInfo getImportSourceInfo(boolean matchRevision) {
        final long sourceId = _context.getSourceId(_id);
        // -1 means no source id mapping exists for this element.
        if (sourceId != -1) {
            final SourceInfoProvider importSourceInfos = _context.getImportSourceInfos();
            if (importSourceInfos != null) {
                final ElementSourceInfo elementSourceInfo = importSourceInfos.getElementSourceInfo(sourceId);
                if (elementSourceInfo != null &&
                        (!matchRevision || ExportUtil.getRevisionId(getElement()) == elementSourceInfo.getRevision())) {
                    return elementSourceInfo;
                }
            }
        }
        return null;
    }

    public List<FileHandle> getFiles() throws IOException {
        initExportFiles();
        assert _files != null;
        return _files;
    }

    public FileHandle obtainTargetFile(FileInfo fileInfo) throws IOException {
        final FileHandle file;
        if (fileInfo.isInternal()) {
            // Internal files are stored under a name derived by getInternalFileName, not under
            // their plain info name.
            file = getTargetFileSystem().obtain(getInternalDirectory().getPath() + FileSystem.SEPARATOR_CHAR + ExportUtil.getInternalFileName(fileInfo.getName()));
        }
        else {
            file = getTargetFileSystem().obtain(getDirectory().getPath() + FileSystem.SEPARATOR_CHAR + fileInfo.getName());
        }

        // Null means no such file exists yet in the target file system.
        if (file.exists()) {
            return file;
        }
        else {
            return null;
        }
    }

    public boolean isEntityNode() {
        return false;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof ExportTreeNode) {
            final ExportTreeNode node = (ExportTreeNode) obj;
            // Directory and children play no part in equality, so two nodes for the same element
            // are equal even in different places of the tree.
            return _store.equals(node._store) && _id == node._id;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // The 64-bit id is folded to an int by XOR-ing its high and low halves; id 5 folds to 5.
        return _store.hashCode() ^ (int) (_id ^ (_id >>> 32));
    }

    @Override
    public String toString() {
        return "ExportTreeNode{store=" + _store.getType() + ",id=" + _id + '}';
    }
}

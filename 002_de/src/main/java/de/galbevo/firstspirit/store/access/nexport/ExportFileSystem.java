/*
 * Builds a read-only tree of virtual files for the store elements chosen for export, and answers
 * path lookups into that tree. The constructor looks up each requested element in the current or
 * release store. It can expand roots into their children, drops elements whose ancestors are also
 * exported, and creates one cached tree node per element. When parents are exported, it links each
 * node up to its topmost ancestor. Requested entities go into one "Entities" folder, with one
 * folder per schema holding one folder per entity type. The root handle joins the top-level
 * element nodes with that folder, and `obtain` walks the tree by name, while `contains` and
 * `obtainTreeNode` read the shared node map.
 */
package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.feature.ElementIdentifier;
import de.galbevo.firstspirit.access.feature.EntityIdentifier;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileHandleImpl;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.MemoryFileSystem;
import de.galbevo.firstspirit.io.StoreElementFileSystem;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;
import de.galbevo.or.schema.EntityType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExportFileSystem implements StoreElementFileSystem<ExportFileHandle> {
	
	/**
	 * Passed to `Logging` as the category for the warning raised in the constructor.
	 */
	private static final Class<?> LOGGER = ExportFileSystem.class;
	
	/** Name of the entities folder. Entity files are located in this folder. */
	public static final String ENTITIES_FOLDER_NAME = "Entities";
	
	/**
	 * Top of the tree, created last in the constructor; `obtain` returns it for an empty path.
	 */
	private final ExportRootHandle _root;
	private final ExportContext _context;
	
	/**
	 * One node per store element, keyed by element equality. Filled by node creation and by
	 * `getPath` (which adds extra parent nodes), and read by `obtainTreeNode` and `contains`.
	 */
	private final Map<IDProvider, ExportTreeNode> _nodes;
	
	/**
	 * Constructor.
	 * The target file system will be a memory file system. 
	 * 
	 * @param exportParameters The export parameters specifying which elements to export.
	 * @param userService The user service.
	 * @throws IllegalStateException If an element could not be found in the store or was deleted.
	 * @throws IOException If an I/O error occurs.
	 */
	public ExportFileSystem(final ExportParameters exportParameters, final UserService userService) throws IOException {
		// With a memory target file system, `obtainTarget` always returns null.
		this(new ExportContext(userService, exportParameters, new MemoryFileSystem()));
	}
	
	/**
	 * Constructor.
	 *  
	 * @param context The specified export context.
	 * @throws IllegalStateException If an element could not be found in the store or was deleted.
	 * @throws IOException If an I/O error occurs.
	 */
	public ExportFileSystem(final ExportContext context) throws IOException {
		_context = context;
		// The context gets this file system before any tree node is created from it.
		_context.setExportFileSystem(this);
		
		_nodes = new HashMap<>();
		
		final UserService userService = context.getUserService();
		final ExportParameters exportParameters = context.getExportParameters();
		
		// The root's last-modified time is the commit or creation time of the user's revision, or
		// the current time when there is no revision.
		long rootTime;
		final Revision revision = userService.getRevision();
		if (revision != null) {
			rootTime = revision.getCommitOrCreationTime();
		} else {
			rootTime = System.currentTimeMillis();
		}
		
		// lists of root nodes and files.
		final List<ExportTreeNode> rootNodes = new ArrayList<>();
		final List<ExportFileHandle> rootFiles = new ArrayList<>();
		
		IdMappingUtil.initGlobalIdMapping(_context);
		
		final ExportParameters parameters = _context.getExportParameters();
		
		/*
		 * Populate the list of export elements.
		 */
		final Set<IDProvider> rootElements = new HashSet<>();
		final List<IDProvider> exportElements = new ArrayList<>();
		final List<ElementIdentifier> elementIdentifiers = exportParameters.getElements();
		// Each identifier is looked up in the store of its type, release or current as the
		// parameters say. A missing or deleted element stops the whole construction with an
		// `IllegalStateException`.
		for (final ElementIdentifier currentElement : elementIdentifiers) {
			final Store store = userService.getStore(currentElement.getStoreType(), exportParameters.isRelease());
			final IDProvider element = store.getStoreElement(currentElement.getId());
			if (element == null) {
				throw new IllegalStateException("Element '" + currentElement.getUid() + "' not found in ("
						+ (exportParameters.isRelease() ? "release" : "current") + ") " + store.getName() + '.');
			}
			if (element.isDeleted()) {
				throw new IllegalStateException("Element '" + currentElement.getUid() + "' has been deleted.");
			}
			// An element inside the lost-and-found folder is skipped unless lost-and-found export
			// is on; `acceptElement` separately rejects that folder itself. Both checks must pass.
			final boolean acceptParents = parameters.getExportLostAndFound() || !FeatureUtil.isChildOfLostAndFoundFolder(element);
			if (acceptElement(element, parameters) && acceptParents) {
				// With child export, a root element is replaced by its children, recursively, and
				// recorded in `rootElements`; otherwise the element is taken as it is.
				if (parameters.getExportChildren()) {
					addExportElement(rootElements, exportElements, element, parameters);
				} else {
					exportElements.add(element);
				}
			}
		}
		// The warning fires only when something was requested but everything was filtered out; an
		// empty request logs nothing.
		if (!elementIdentifiers.isEmpty() && exportElements.isEmpty()) {
			Logging.logWarning("List of export elements is empty", LOGGER);
		}
		
		// Example: if folder F and page P inside F are both listed, P is removed because it is
		// exported as part of F.
		if (parameters.getExportChildren()) {
			// Only keep elements whose parents are not exported as well; the children are exported with their parents.
			exportElements.removeIf(element -> isParentIncluded(exportElements, element));
		}
		
		final List<ExportTreeNode> exportNodes = new ArrayList<>();
		
		// All nodes are created before any is linked. That way, when `getPath` climbs to an
		// ancestor that is itself exported, it reuses that node instead of creating a new one
		// marked as an extra element.
		for (final IDProvider element : exportElements) {
			exportNodes.add(createElementNode(exportParameters, context, element, _nodes));
		}
		for (final ExportTreeNode node : exportNodes) {
			addElementRootNodes(exportParameters, rootNodes, node, _nodes);
		}
		// A root element has a node only if it was exported as an empty root or added as a parent
		// by `getPath`. Its all-children flag makes `contains` accept every descendant of it.
		for (final IDProvider element : rootElements) {
			final ExportTreeNode rootNode = _nodes.get(element);
			if (rootNode != null) {
				rootNode.setAllChildren();
				// mark as non-extra element, to ensure it is not turned into a link if exported directly
				rootNode.setExtraElement(false);
			}
		}
			
		// Both maps are keyed by entity type. One maps each type to its requested entities, the
		// other to the schema it came from.
		final Map<EntityType, List<EntityIdentifier>> entitiesByType = new HashMap<>();
		final Map<EntityType, Schema> schemesByType = new HashMap<>();
		
		final Set<ElementIdentifier> allEntityExportSchemas = new HashSet<>();
		// The loop covers every schema among the nodes, including parents added by `getPath`. A
		// schema in `ALL_ENTITIES` mode gets a folder for each of its entity types with a null
		// entity list. It is also remembered so that its explicit entity list below is skipped.
		for (final IDProvider element : _nodes.keySet()) {
			if (element instanceof Schema) {
				final ElementIdentifier schemaIdentifier = new ElementIdentifier(element);
				final ExportParameters.SchemaExportMode exportMode = _context.getSchemaExportMode(schemaIdentifier);

				if (ExportParameters.SchemaExportMode.ALL_ENTITIES == exportMode) {
					allEntityExportSchemas.add(schemaIdentifier);
					final Schema schema = (Schema) element;
					final 	de.galbevo.or.schema.Schema orSchema = schema.getOrSchema();
					for (final EntityType entityType : orSchema.getEntityTypes()) {
						addEntityRootFiles(_context, rootFiles, schema, entityType, null);
					}
				}
			}
		}
			
		// Explicit entity requests are grouped by entity type. A schema that no longer exists in
		// the store is skipped without an error.
		for (final Map.Entry<ElementIdentifier, Collection<EntityIdentifier>> entry : exportParameters.getExportEntities().entrySet()) {
			final ElementIdentifier schemaIdentifier = entry.getKey();
			// don't collect duplicates if all entities should be exported 
			if (allEntityExportSchemas.contains(schemaIdentifier)) {
				continue;
			}
			
			final Store store = userService.getStore(schemaIdentifier.getStoreType(), exportParameters.isRelease());
			final IDProvider element = store.getStoreElement(schemaIdentifier.getId());
			// The schema may have been removed in the meantime.  
			if (element != null) {
				final Schema schema = (Schema) element; 
				final 	de.galbevo.or.schema.Schema orSchema = schema.getOrSchema();

				final Collection<EntityIdentifier> entries = entry.getValue();
				for (final EntityIdentifier entityIdentifier : entries) {
					final EntityType entityType = orSchema.getEntityType(entityIdentifier.getEntityType());
					schemesByType.put(entityType, schema);
					List<EntityIdentifier> entities = entitiesByType.get(entityType);
					if (entities == null) {
						entities = new ArrayList<>();
						entitiesByType.put(entityType, entities);
					}
					// Duplicate identifiers for the same type are kept once; the check is a linear
					// scan of the list.
					if(!entities.contains(entityIdentifier)){
						entities.add(entityIdentifier);
					}
				}
			}
		}
		
		// Only types with at least one collected entity get a folder.
		for (final Map.Entry<EntityType, Schema> entry : schemesByType.entrySet()) {
			final List<EntityIdentifier> entities = entitiesByType.get(entry.getKey());
			if (entities != null && !entities.isEmpty()) {
				addEntityRootFiles(_context, rootFiles, entry.getValue(), entry.getKey(), entities);
			}
		}
		
		// The root handle's constructor makes itself the parent of every root node and root file.
		_root = new ExportRootHandle(rootNodes, rootFiles, rootTime);
	}
	
	/**
	 * Walks the whole ancestor chain, not just the direct parent. Example: for P in F in R, P is
	 * removed if F or R is listed.
	 */
	private static boolean isParentIncluded(final List<IDProvider> exportElements, final IDProvider element) {
		IDProvider parent = element.getParent();
		while (parent != null) {
			if (exportElements.contains(parent)) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}
	
	
	/** {@inheritDoc} */
	@Override
	public void close() throws IOException {
		// nothing to be done.
	}
	
	/**
	 * Adds a background action listener.
	 * @param listener A background action listener.
	 */
	void addBackgroundActionListener(final BackgroundActionListener listener) {
		_context.addBackgroundActionListener(listener);
	}
	
	/**
	 * Removes a background action listener.
	 * @param listener A background action listener.
	 */
	void removeBackgroundActionListener(final BackgroundActionListener listener) {
		_context.removeBackgroundActionListener(listener);
	}
	
	/**
	 * 
	 * @param path The path of the file handle.
	 * @return ExportFileHandle, never null.
	 * @throws FileNotFoundException if path could not be found.
	 * @throws IOException if an I/O error occurs.
	 */
	@Override
	public ExportFileHandle obtain(final String path) throws IOException {
		// After cleaning, an empty path means the root. Otherwise the path is split on '/', and a
		// leading slash is dropped first, so "/Pages/home" becomes ["Pages", "home"].
		final String p = FileHandleImpl.cleanPath(path).toString();
		
		if (p.isEmpty()) {
			return _root;
		}
		
		final String[] pathElements;
		if (p.charAt(0) == '/') {
			// relative path without first '/' 
			pathElements = p.substring(1).split("/"); 
		}
		else {
			// path without any '/'
			pathElements = p.split("/");
		}
		
		if (pathElements.length > 0) {
			// The search starts among the root's children at index 0. A null result ends in a
			// `FileNotFoundException` that carries the caller's original path.
			final ExportFileHandle file = (ExportFileHandle) search(_root.listFiles(), pathElements, 0);
			if (file != null) {
				return file;
			}
		}
		
		throw new FileNotFoundException(path);
	}
	
	/**
	 * 
	 * @throws FileNotFoundException if path could not be found.
	 * @throws IOException if an I/O error occurs.
	 */
	@Override
	public ExportFileHandle obtain(final String path, final IDProvider storeElement) throws IOException {
		// The store element is ignored; the lookup goes by path only.
		return obtain(path);
	}
	
	/**
	 * Returns the corresponding file handle in the target file system.
	 * 
	 * @param path The path of the export file handle to use.
	 * @return The corresponding file handle in the target file system or null if the target file system is a
	 * 		   memory file system.
	 * @throws IOException If an I/O error occurs.
	 */
	public FileHandle obtainTarget(final String path) throws IOException {
		final FileSystem<?> targetFileSystem = _context.getTargetFileSystem();
		
		// The memory target is checked by type, so a memory file system never gets a path lookup.
		if (targetFileSystem instanceof MemoryFileSystem) {
			return null;
		}
		
		return targetFileSystem.obtain(path);
	}
	
	/**
	 * Returns the tree node with the given IDProvider or null if not found.
	 */
	public ExportTreeNode obtainTreeNode(final IDProvider storeElement) {
		// A null element gives null without touching the map.
		if (storeElement != null) {
			return _nodes.get(storeElement);
		}
		else {
			return null;
		}
	}
	

	/**
	 * Returns whether the tree nodes contain the given store element.
	 * 
	 * @param storeElement the element
	 * @return boolean
	 */
	public boolean contains(final IDProvider storeElement) {
		// True if the element has its own node, or if it or any of its ancestors is the element of
		// a node flagged all-children. Example: page P in folder F under root R, where R's node
		// has the flag; walking P, F, R matches R. The cost is the number of nodes times the
		// depth.
		if (_nodes.containsKey(storeElement)) {
			return true;
		}
		
		for (ExportTreeNode treeNode : _nodes.values()) {
			if (!treeNode.isAllChildren()) {
				continue;
			}

			IDProvider treeNodeElement = treeNode.getElement();
			for (IDProvider parent = storeElement; parent != null; parent = parent.getParent()) {
				if (parent.equals(treeNodeElement)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the export context.
	 * 
	 * @return The export context.
	 * @throws IllegalStateException If the context has not been set.
	 * @see #ExportFileSystem(ExportContext)
	 */
	public ExportContext getContext() {
		if (_context == null) {
			throw new IllegalStateException("Not initialized");
		}
		return _context;
	}
	
	/**
	 * A null element is rejected. The lost-and-found folder itself is rejected unless the
	 * parameters export it; any other element is accepted.
	 */
	private static boolean acceptElement(final IDProvider element, final ExportParameters parameters) {
		if (element == null) {
			return false;
		}
		if (parameters.getExportLostAndFound()) {
			return true;
		}
		return !FeatureUtil.isLostAndFoundFolder(element); 
	}
	
	/**
	 * A root is replaced by its children, recursively, so nested roots are expanded too. A root
	 * with no children is exported itself so that it is not lost. Because the lost-and-found
	 * folder is rejected here, its content is never reached through a root.
	 */
	private static void addExportElement(final Set<IDProvider> rootElements, final List<IDProvider> exportElements, final IDProvider element, final ExportParameters parameters) {
		if (!acceptElement(element, parameters)) {
			return;
		}

		if (FeatureUtil.isRoot(element)) {
			boolean emptyRoot = true;
			for (final IDProvider child : element.getChildren(IDProvider.class)) {
				addExportElement(rootElements, exportElements, child, parameters);
				emptyRoot = false;
			}
			rootElements.add(element);
			if (emptyRoot) {
				exportElements.add(element);
			}
		} else {
			exportElements.add(element);
		}
	}
	
	/**
	 * Returns the cached node when the element already has one, so an element listed twice yields
	 * one node. The child list is null when exporting children, and an empty list otherwise.
	 */
	private static ExportTreeNode createElementNode(final ExportParameters exportParameters, final ExportContext context, final IDProvider element, final Map<IDProvider, ExportTreeNode> nodeCache) throws IOException {
		
		ExportTreeNode node = nodeCache.get(element);
		
		if (node == null) {
			
			final List<ExportTreeNode> children;
			
			if (exportParameters.getExportChildren()) {
				children = null;
			}
			else {
				children = new ArrayList<>();
			}
			
			node = new ExportTreeNode(context, element, null, children);
			nodeCache.put(element, node);
		}

		return node;
	}
	
	/**
	 * With parent export, the topmost ancestor from `getPath` becomes the root node; otherwise the
	 * node is its own root. Example: two pages under the same root folder share one root node,
	 * which is added only once.
	 */
	private static void addElementRootNodes(final ExportParameters exportParameters, final List<ExportTreeNode> rootNodes, final ExportTreeNode node, final Map<IDProvider, ExportTreeNode> nodeCache) throws IOException  {
		// put element in the hierarchy (and if export parents create path to root)
		ExportTreeNode rootNode;
		
		if (exportParameters.getExportParents()) {
			LinkedList<ExportTreeNode> path = getPath(nodeCache, node);
			rootNode = path.getFirst();
		}
		else {
			rootNode = node;
		}
		
		if (!rootNodes.contains(rootNode)) {
			rootNodes.add(rootNode);
		}
	}
	
	/**
	 * Reuses the single `EntitiesHandle` in `rootFiles`, or creates it. It also reuses a schema
	 * folder whose schema is equal, or creates one under that handle. Null entities are passed for
	 * schemas exported with all entities.
	 */
	private static void addEntityRootFiles(final ExportContext context, final List<ExportFileHandle> rootFiles, final Schema schema, final EntityType entityType, final List<EntityIdentifier> entities) {
		EntitiesHandle entitiesRoot = null;
		for (final ExportFileHandle handle : rootFiles) {
			if (handle instanceof EntitiesHandle) {
				entitiesRoot = (EntitiesHandle) handle;
				break;
			}
		}
		if (entitiesRoot == null) {
			entitiesRoot = new EntitiesHandle();
			rootFiles.add(entitiesRoot);
		}
		
		SchemaFolderHandle schemaFolder = null;
		for (final FileHandle folderHandle : entitiesRoot.listFiles()) {
			if ((folderHandle instanceof SchemaFolderHandle) && schema.equals(((SchemaFolderHandle) folderHandle).getSchema())) {
				schemaFolder = (SchemaFolderHandle) folderHandle;
				break;
			}
		}
		if (schemaFolder == null) {
			schemaFolder = new SchemaFolderHandle(entitiesRoot, schema);
		}
		entitiesRoot.addSchemaFolder(schemaFolder);
		
		// Each call adds a new folder named after the entity type, dated by the schema's last
		// change. The folder and the node refer to each other, and the folder lists its files
		// through the node.
		final EntityTypeHandle entityFolder = new EntityTypeHandle(schemaFolder, schema.getLastChanged(), entityType.getName());
		final EntityTreeNode entityNode = new EntityTreeNode(context, entityFolder, schema, entityType, entities);
		entityFolder.setEntityNode(entityNode);
		schemaFolder.addEntityType(entityFolder);
	}
	
	// recursive search of all export file handle matching an existing path
	private static FileHandle search(final List<FileHandle> handles, final String[] pathElements, final int index) throws IOException {
		if (index < pathElements.length) {
			for (final FileHandle file: handles) {
				if (file.getName().equals(pathElements[index])) {
					if (index == pathElements.length - 1) {
						return file;
					}
					return search(file.listFiles(), pathElements, index+1);
				}
			}
		}
		return null;
	}

	
	/**
	 * Climbs from the node's element to the top. At each step it reuses a cached parent node or
	 * creates and caches one flagged as extra, sets the child's parent directory, and adds the
	 * child to the parent. The result runs from the topmost ancestor down to the node.
	 */
	private static LinkedList<ExportTreeNode> getPath(final Map<IDProvider, ExportTreeNode> nodes, final ExportTreeNode node) throws IOException {
		final LinkedList<ExportTreeNode> path = new LinkedList<>();
		path.add(node);
		
		IDProvider parentElement = node.getElement().getParent();
		while (parentElement != null) {
			ExportTreeNode parent = nodes.get(parentElement);
			if (parent == null) {
				parent = new ExportTreeNode(node.getContext(), parentElement, null, null);
				nodes.put(parentElement, parent);
				// mark as (extra) parent, to ensure it is turned into a link if exported directly
				parent.setExtraElement(true);
			}
			
			final ExportTreeNode child = path.getFirst();
			child.setParent(parent.getDirectory());
			parent.addChild(child);
			
			path.addFirst(parent);
			parentElement = parentElement.getParent();
		}
		
		return path;
	}
	
	/**
	 * The unnamed-parent root named "/". It lists the directories of the root nodes first,
	 * followed by the root files.
	 */
	static class ExportRootHandle extends ExportFileHandle {
		private final List<ExportTreeNode> _rootNodes;
		private final List<ExportFileHandle> _rootFiles;
		private final long _lastModified;
		
		ExportRootHandle(final List<ExportTreeNode> rootNodes, final List<ExportFileHandle> rootFiles, final long lastModified) {
			super(null, null, "/");
			_rootNodes = rootNodes;
			_rootFiles = rootFiles;
			_lastModified = lastModified;
			
			for (final ExportTreeNode node : rootNodes) {
				node.setParent(this);
			}
			for (final ExportFileHandle file : rootFiles) {
				file.setParent(this);
			}
		}	
		
		@Override
		public FileHandle getChild(final String name) {
			for (final ExportTreeNode node : _rootNodes) {
				if (node.getDirectory().getName().equals(name)) {
					return node.getDirectory();
				}
			}
			return null;
		}
		
		@Override
		public long getLastModified() {
			return _lastModified;
		}
		
		@Override
		public List<FileHandle> listFiles() throws IOException {
			final List<FileHandle> files = new ArrayList<>(_rootNodes.size());
			
			for (final ExportTreeNode node : _rootNodes) {
				files.add(node.getDirectory());
			}
			
			files.addAll(_rootFiles);
			return files;
		}
	}
	
	/**
	 * Fixed-name folder for all schema folders; its parent is set later by the root handle.
	 */
	static class EntitiesHandle extends ExportFileHandle {
		
		private final List<SchemaFolderHandle> _schemaFolders = new ArrayList<>();
		
		EntitiesHandle() {
			super(null, null, "Entities");
		}
		
		@Override
		public long getLastModified() {
			// The newest schema folder date wins, or 0 when there are no folders. Example: schemas
			// changed at 100 and 250 give 250.
			long maxLastModified = 0;
			for (final SchemaFolderHandle folder : _schemaFolders) {
				maxLastModified = Math.max(maxLastModified, folder.getLastModified());
			}
			return maxLastModified;
		}
		
		/**
		 * A folder already in the list is not added again.
		 */
		void addSchemaFolder(final SchemaFolderHandle schemaFolder) {
			if (!_schemaFolders.contains(schemaFolder)) {
				_schemaFolders.add(schemaFolder);
			}
		}
		
		@Override
		public List<FileHandle> listFiles() {
			return new ArrayList<FileHandle>(_schemaFolders);
		}
	}
	
	/**
	 * Named by the schema's UID; both its date and its store element come from the schema.
	 */
	static class SchemaFolderHandle extends ExportFileHandle {
		private final Schema _schema;
		private final List<EntityTypeHandle> _entities;
		
		SchemaFolderHandle(final ExportFileHandle parent, final Schema schema) {
			super(null, parent, schema.getUid());
			_schema = schema;
			_entities = new ArrayList<>();
		}
		
		@Override
		public long getLastModified() {
			return _schema.getLastChanged();
		}
		
		@Override
		public IDProvider getStoreElement() {
			return _schema;
		}
		
		Schema getSchema() {
			return _schema;
		}
		
		/**
		 * Entity-type folders are appended without a duplicate check.
		 */
		void addEntityType(final EntityTypeHandle entityType) {
			_entities.add(entityType);
		}
		
		@Override
		public List<FileHandle> listFiles() {
			return new ArrayList<FileHandle>(_entities);
		}
	}
	
	static class EntityTypeHandle extends ExportFileHandle {
		private final long _lastModified;
		private EntityTreeNode _entityNode;
		
		EntityTypeHandle(final ExportFileHandle parent, final long lastModified, final String dirName) {
			super(null, parent, dirName);
			_lastModified = lastModified;
		}
		
		void setEntityNode(final EntityTreeNode entityNode) {
			_entityNode = entityNode;
		}
		
		@Override
		public long getLastModified() {
			return _lastModified;
		}
		
		@Override
		public List<FileHandle> listFiles() throws IOException {
			// Requires `setEntityNode` to have been called first, which `addEntityRootFiles` does
			// right after construction.
			assert _entityNode != null;
			return new ArrayList<FileHandle>(_entityNode.listFiles(this));
		}
	}
	
	/**
	 * Tree node for one entity type of a schema, holding either a list of requested entities or
	 * null.
	 */
	public static class EntityTreeNode extends ExportTreeNode {
		private final Schema _schema;
		private final EntityType _entityType;
		private final List<EntityIdentifier> _entities;
		
		EntityTreeNode(final ExportContext context, final ExportFileHandle directory, final Schema schema, final EntityType entityType, final List<EntityIdentifier> entities) {
			super(context, directory, schema);
			_entities = entities;
			if (_entities != null) {
				// Sorts the passed list in place, so the caller's list is reordered too.
				Collections.sort(_entities);
			}
			_schema = schema;
			_entityType = entityType;
		}
		
		public Schema getSchema() {
			return _schema;
		}
		
		public EntityType getEntityType() {
			return _entityType;
		}
		
		public List<EntityIdentifier> getEntities() {
			return _entities;
		}
		
		@Override
		public boolean isEntityNode() {
			return true;
		}
	}

}

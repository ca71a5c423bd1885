/*
 * Holds the editable state of a package-pool package (name, comment, flags, user id lists,
 * workflow names, per-type import settings and start node ids grouped by store type) and builds
 * package versions from it. Each setter that really alters a value calls setChanged. save requires
 * a prior lock, raises the version number, hands the object to the package manager and refreshes,
 * and undoes the increment if that throws. Version building first runs addDependencies, which
 * walks start nodes, outgoing references and children to pull nodes into this package or record
 * dependent packages. addEntries then writes the minimized start nodes and their subtrees into a
 * zip after a release check. Subclasses supply the valid store types and which references are
 * followed.
 */
package de.galbevo.firstspirit.service.ppool;

import de.galbevo.common.util.ArrayUtil;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.ConcurrentChangeException;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.packagepool.Package;
import de.galbevo.firstspirit.access.packagepool.PackageVersion;
import de.galbevo.firstspirit.access.packagepool.PublishGroup;
import de.galbevo.firstspirit.access.packagepool.Subscription;
import de.galbevo.firstspirit.access.packagepool.VersionCreateReleaseException;
import de.galbevo.firstspirit.access.packagepool.VersionCreationFailedException;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.RootFolder;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.common.xml.XMLSerializerHook;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.server.reference.IdReferenceEntry;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.io.ZipExportFile;
import de.galbevo.firstspirit.store.access.templatestore.SchemaImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Identity is the numeric id alone: equals and hashCode use only _id, while compareTo orders
 * case-insensitively by name, so two packages with equal names compare as 0 yet stay unequal.
 */
public abstract class PackageImpl extends TransferObject implements Package, XMLSerializerHook, Cloneable {

	private static final long serialVersionUID = 0x2L;
	
	static final String DEPENDENT_PACKAGES_KEY = "Dependent_Packages";
	
	private long _id; 					// unique id
	private String _name;
	private String _comment;
	/**
	 * Id of the owning project; addStartNode rejects elements of any other project, and
	 * getPublisher resolves the id through the package manager on each call.
	 */
	private long _publisherId;
	private boolean _readOnly;
	private boolean _availabe;
	private boolean _enhanceNameSpace;
	/**
	 * Global overwrite default; an entry in _type2OverwriteDuringImport for the queried class or
	 * its closest registered supertype takes precedence.
	 */
	private boolean _overwriteDuringImport = true;

	/**
	 * Saved version counter: save increments it before writing and decrements it again if the
	 * write throws, and createVersion compares the newest version's number against it.
	 */
	private int _version;

	/**
	 * Created lazily by getVersions or createVersion, so it can be null before either runs.
	 */
	private List<PackageVersionImpl> _versions;
	/**
	 * Workflow names indexed directly by the workflow type byte; a slot is null when no workflow
	 * is set for that type.
	 */
	private String[] _workflows;
	/**
	 * Start node ids per store type. Sets are created on demand by _getStartNodes and can remain
	 * empty after removals; update and clone replace the whole map.
	 */
	EnumMap<Store.Type, Set<Long>> _storeType2startNodeIds;
	/**
	 * Per-class overrides of the namespace enhancement flag; lookups fall back to the closest
	 * registered supertype and then to _enhanceNameSpace.
	 */
	private Map<Class<? extends PackagePoolItem>, Boolean> _type2UseEnhancement;
	private Map<Class<? extends PackagePoolItem>, Boolean> _type2OverwriteDuringImport;

	private List<Long> _usersResponsible = new ArrayList<Long>(); 				// responsible users
	private List<Long> _usersAuthorised = new ArrayList<Long>(); 				// authorised users
	/**
	 * Ids of users allowed to publish; like the two lists above, ids are stored and resolved to
	 * User objects on each read.
	 */
	private List<Long> _usersPublish = new ArrayList<Long>();

	/* flags */
	private transient boolean _locked;
	/**
	 * Dirty flag, set by every effective mutation and cleared only by refresh, including the
	 * refresh after a successful save. Like _locked it is transient, so a deserialized copy starts
	 * unlocked and clean.
	 */
	private transient boolean _changed;

	/** empty c'tor for xml serialization */
	PackageImpl() {
		// Five workflow slots, one for each type constant accepted by getWorkflowName and
		// setWorkflow.
		_workflows = new String[5];
		_type2UseEnhancement = new HashMap<Class<? extends PackagePoolItem>, Boolean>(); 
		_type2OverwriteDuringImport = new HashMap<Class<? extends PackagePoolItem>, Boolean>(); 
	}

	/**
	 * Only the publisher's id is kept, so publisher must be non-null; the project is looked up
	 * again whenever it is needed.
	 */
	PackageImpl(final long id, final String name, final Project publisher) {
		this();
		_id = id;
		_name = name;
		_publisherId = publisher.getId();
		_version = 0;

		_workflows = new String[5];
		// This constructor creates the empty start node map that the start node methods read.
		_storeType2startNodeIds = new EnumMap<Store.Type, Set<Long>>(Store.Type.class);
	}

	@Override
	public abstract int getType();
	
	/**
	 * Adds the element's long id to the set for its store type, creating that set if needed, and
	 * returns false if the id was already there. Elements that are not package pool items, or
	 * whose store type is not in getValidStoreTypes, are rejected with IllegalArgumentException.
	 */
	private boolean _addStartNode(final IDProvider storeElement) {
		if (!(storeElement instanceof PackagePoolItem)) {
			throw new IllegalArgumentException("only package pool items allowed");
		}
		if (!isValidStoreType(storeElement.getStore().getType())) {
			throw new IllegalArgumentException("invalid store type " + storeElement.getStore().getType());
		}

		final Set<Long> _startNodes = _getStartNodes(storeElement.getStore().getType());
		return _startNodes.add(storeElement.getLongID());
	}

	/**
	 * Returns true only if the id was present for the element's store type; an unknown store type
	 * yields false rather than an error, and an emptied set stays in the map.
	 */
	private boolean _removeStartNode(final IDProvider storeElement) {
		final Set<Long> _startNodes = _storeType2startNodeIds.get(storeElement.getStore().getType());
		return _startNodes != null && _startNodes.remove(storeElement.getLongID());
	}


	/**
	 * Store types this package kind may hold; used to validate start nodes and to drive
	 * addDependencies and getMinimizedStartNodeIds.
	 */
	public abstract EnumSet<Store.Type> getValidStoreTypes();
	
	@Override
	public String getName() {
		return _name;
	}

	@Override
	public void setName(final String name) {
		// A null name fails here with NullPointerException, an empty one with
		// IllegalArgumentException.
		if (name.isEmpty()) {
			throw new IllegalArgumentException("empty name");
		}

		// Comparing first leaves the dirty flag untouched when the same name is set again.
		if (!name.equals(_name)) {
			_name = name;
			setChanged();
		}
	}

	@Override
	public String getComment() {
		return _comment;
	}

	@Override
	public void setComment(String comment) {
		// Null is stored as the empty string, so setComment never stores null.
		if (comment == null) {
			comment = "";
		}

		if (!comment.equals(_comment)) {
			_comment = comment;
			setChanged();
		}
	}

	@Override
	public long getId() {
		return _id;
	}

	@Override
	public List<User> getPublishUsers() {
		// Resolves the stored ids to users through the package manager on every call.
		return getPackageManager().getUsers(_usersPublish, true);
	}

	@Override
	public void addPublishUser(final User user) {
		// The contains check keeps each id at most once in the list.
		final Long userId = user.getId();
		if (!_usersPublish.contains(userId)) {
			_usersPublish.add(userId);
			setChanged();
		}	
	}

	@Override
	public void removePublishUser(final User user) {
		// Boxing to Long matters here: List.remove(Object) removes by value instead of treating
		// the id as an index.
		final Long userId = user.getId();
		if (_usersPublish.remove(userId)) {
			setChanged();
		}
	}

	@Override
	public int getVersion() {
		return _version;
	}

	@Override
	public boolean isReadOnly() {
		return _readOnly;
	}

	@Override
	public void setReadOnly(final boolean value) {
		if (_readOnly != value) {
			_readOnly = value;
			setChanged();
		}
	}

	@Override
	public boolean isAvailable() {
		return _availabe;
	}

	@Override
	public void setAvailable(final boolean available) {
		if (_availabe != available) {
			_availabe = available;
			setChanged();
		}
	}

	@Override
	public Project getPublisher() {
		return getPackageManager().getProject(_publisherId);
	}

	/**
	 * Like getPublisher, but throws IllegalStateException instead of returning null. The message
	 * tells admins that the project is deleted or deactivated, and tells other users they may also
	 * not be a member. The start node and workflow lookups go through this method.
	 */
	public Project _getPublisher() {
		final Project publisher = getPublisher();
		if (publisher == null) {
			final StringBuilder buf = new StringBuilder("master project with id '" + getPublisherId() + "' not found - ");
			if (getPackageManager().getConnection().getUser().isAdmin()) {
				buf.append("project deleted/deactivated");
			} else {
				buf.append("user not member of project or project deleted/deactivated");
			}
			throw new IllegalStateException(buf.toString());
		}
		return publisher;
	}

	long getPublisherId() {
		return _publisherId;
	}

	@Override
	public final Collection<IDProvider> getStartNodes() {
		final Set<IDProvider> storeElements = new HashSet<IDProvider>();

		for (final Store.Type storeType : _storeType2startNodeIds.keySet()) {
			storeElements.addAll(getStartNodes(storeType));
		}
		return Collections.unmodifiableSet(storeElements);
	}

	@Override
	public final boolean containsStartNode(final IDProvider node) {
		// Null means not contained rather than an error.
		if (node == null) {
			return false;
		}
		final Set<Long> startNodes = _storeType2startNodeIds.get(node.getStore().getType());
		return startNodes != null && startNodes.contains(node.getLongID());
	}

	@Override
	public final Collection<IDProvider> getStartNodes(final Store.Type storeType) {
		final List<IDProvider> storeElements = new ArrayList<IDProvider>();

		final Set<Long> elementIds = _storeType2startNodeIds.get(storeType);
		if (elementIds != null) {
			final Store store = _getPublisher().getUserService().getStore(storeType, false);
			final List<? extends IDProvider> elements = store.getElements(elementIds);

			for (final IDProvider element : elements) {
				if (element != null) {
					// skip elements that could not be loaded
					storeElements.add(element);
				}
			}
		}

		return Collections.unmodifiableList(storeElements);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<PackageVersion> getVersions() {
		if (_versions == null) {
			_versions = new ArrayList<PackageVersionImpl>();
		}
		return Collections.<PackageVersion>unmodifiableList(_versions);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PackageVersion createVersion(final String tag, final String comment) {
		return createVersion(tag, comment, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PackageVersion createVersion(final String tag, final String comment, final boolean update) {

		// Throws when the newest version reports the package's current number. For example, with
		// the package at 3 and the last version reporting 3, another createVersion fails until
		// save moves the package to 4.
		if (_versions == null) {
			_versions = new ArrayList<PackageVersionImpl>();
		} else if (!_versions.isEmpty()) {
			if (_versions.get(_versions.size() - 1).getVersion() == getVersion()) {
				throw new IllegalStateException("there are unsaved versions - missing call to save");
			}
		}

		// The new version is bound to the package manager and appended, and the package is marked
		// changed so the next save persists it.
		final PackageVersionImpl result = new PackageVersionImpl(this, tag, comment, update);
		result.init(getPackageManager());
		_versions.add(result);
		setChanged();

		return result;
	}

	/**
	 * One processedNodes set is shared across all store types, so a node reached from several
	 * start nodes is handled once. _getStartNodes also inserts an empty set for each valid store
	 * type not yet present, and iterating a copy keeps the loop independent of start node changes
	 * made during the walk.
	 */
	void addDependencies(UserService userService, PackageVersion packageVersion, final PPoolLogger logger) throws LockException, ElementDeletedException {
		final Set<Long> processedNodes = new HashSet<Long>();
		for (final Store.Type storeType : getValidStoreTypes()) {
			addDependencies(userService.getStore(storeType, packageVersion.isUpdate()), new HashSet(_getStartNodes(storeType)), packageVersion, logger, processedNodes);
		}
	}

	/**
	 * For each store type with start nodes, drops ids lying under another start node and writes
	 * the rest with their subtrees to the zip. The entries set is shared across store types and
	 * records every element written, so nothing is added twice.
	 */
	void addEntries(final ZipExportFile zipExportFile, UserService userService, final Set<IDProvider> entries, final boolean updateVersion, final PPoolLogger logger) throws IOException {
		for (final Map.Entry<Store.Type,Set<Long>> entry : _storeType2startNodeIds.entrySet()) {
			final Set<Long> nodes = entry.getValue();
			final Store store = userService.getStore(entry.getKey(), updateVersion);
			logger.logInfo("adding package nodes of store '" + entry.getKey() + "' to package version zip ...");
			addEntries(store, zipExportFile, updateVersion, minimizeStartNodeSet(nodes, store), entries, logger);
		}
	}

	private void addEntries(final Store store, final ZipExportFile zipExportFile, final boolean updateVersion, 
			final Set<Long> startNodes, final Set<IDProvider> entries, final PPoolLogger logger) throws IOException {
		// Ignored nodes are removed from the minimized copy, not from the package's own start node
		// sets.
		final Iterator<Long> it = startNodes.iterator();
		while (it.hasNext()) {
			final Long id = it.next();
			final IDProvider storeElement = store.getStoreElement(id);
			if (ignoreNodeForPackageVersion(updateVersion, storeElement)) {
				it.remove();
			} else {
				addEntry(zipExportFile, storeElement, entries, logger);
			}
		}
	}

	/**
	 * A Body is judged by its parent, and a missing element is always ignored. Otherwise a node is
	 * ignored only for update versions, and then only if it is in a release store or one without
	 * release support, is a package pool item, and isPackageItem is false. Example: under an
	 * update version such an item in the release store is skipped; under a normal version no
	 * non-null node is skipped.
	 */
	private boolean ignoreNodeForPackageVersion(final boolean updateVersion, IDProvider storeElement) {
		if (storeElement instanceof Body) {
			storeElement = storeElement.getParent();
		}

		if (storeElement == null) {
			return true;
		}

		return (updateVersion //
				&& (storeElement.getStore().isRelease() || !storeElement.getStore().isReleaseSupported())
				&& storeElement instanceof PackagePoolItem //
				&& !((PackagePoolItem)storeElement).isPackageItem());
	}

	/**
	 * Depth-first export of one element: it returns at once if the element is already in entries
	 * and runs the release check over the element's subtree. A RootFolder is not written itself,
	 * but its children are recursed into. Any other element is written, and page references and
	 * page reference folders also pull in the pages they point to.
	 */
	private void addEntry(final ZipExportFile zipExportFile, final IDProvider element, final Set<IDProvider> entries, final PPoolLogger logger) throws IOException {
		if (entries.contains(element)) {
			return;
		}
		logger.logInfo("adding package node " + getElementLogString(element) + " to package version zip");
		// check release status
		checkReleaseStatus(element, logger);

		// Recording the element before recursing stops pages and references that lead back to it
		// from being added again.
		entries.add(element);

		if (element instanceof RootFolder) {
			for (final DefaultStoreElement child : element.getChildren(DefaultStoreElement.class)) {
				addEntry(zipExportFile, child, entries, logger);
			}
		} else {
			// Every element other than a RootFolder must be a DefaultStoreElement, or this cast
			// throws ClassCastException.
			zipExportFile.addEntry((DefaultStoreElement)element);

			if (element instanceof PageRef) {
				final PageRef pageRef = (PageRef)element;
				addPageEntry(zipExportFile, entries, logger, pageRef);
			} else if (element instanceof PageRefFolder) {
				for (final PageRef pageRef : element.getChildren(PageRef.class, true)) {
					addPageEntry(zipExportFile, entries, logger, pageRef);
				}
			} 

			// set correct export mode for schema
			if (element instanceof SchemaImpl) {
				((SchemaImpl)element).setExportImportMode(SchemaImpl.ExportImportMode.SCHEMA);
			}
		}
	}

	/**
	 * Pages already flagged as package items are not added through the reference; a missing page
	 * is logged and aborts the export with IllegalStateException.
	 */
	private void addPageEntry(ZipExportFile zipExportFile, Set<IDProvider> entries, PPoolLogger logger, PageRef ref) throws IOException {
		final PackagePoolItem page = ref.getPage();

		if (page != null) {
			if (!page.isPackageItem()) {
				addEntry(zipExportFile, page, entries, logger);
			}
		} else {
			final String message = "Page with id '" + ref.getPageId() + "' for pageRef " + AccessImplUtil.getElementLogString(ref, false) + " not found.";
			logger.logError(message);
			throw new IllegalStateException(message);
		}
	}

	/**
	 * Throws VersionCreateReleaseException at the first element, in depth-first order, that
	 * supports release but is not released. Folders are checked recursively through all their
	 * children.
	 */
	private void checkReleaseStatus(final IDProvider element, final PPoolLogger logger) {
		if (element.isReleaseSupported() && element.getReleaseStatus() != IDProvider.RELEASED) { 
			String elementDetail = getElementLogString(element);
			final String msg = "could not create version zip - found storeElements which are not released - " + elementDetail;
			logger.logError(msg);
			throw new VersionCreateReleaseException(msg, elementDetail);
		}

		if (element.isFolder()) {
			for (final IDProvider child : element.getChildren(IDProvider.class)) {
				checkReleaseStatus(child, logger);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeVersion(final PackageVersion version) {
		// Removing an unknown version, or any version before the list exists, does nothing and
		// leaves the package clean.
		if (_versions == null) {
			return;
		}
		if (_versions.remove(version)) {
			setChanged();
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<User> getResponsibleUsers() {
		return getPackageManager().getUsers(_usersResponsible, true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addResponsibleUser(final User user) {
		final Long userId = user.getId();
		if (!_usersResponsible.contains(userId)) {
			_usersResponsible.add(userId);
			setChanged();
		}	
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeResponsibleUser(User user) {
		final Long userId = user.getId();
		if (_usersResponsible.remove(userId)) {
			setChanged();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<User> getAuthorisedUsers() {
		return getPackageManager().getUsers(_usersAuthorised, true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addAuthorisedUser(final User user) {
		final Long userId = user.getId();
		if (!_usersAuthorised.contains(userId)) {
			_usersAuthorised.add(userId);
			setChanged();
		}	
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeAuthorisedUser(final User user) {
		final Long userId = user.getId();
		if (_usersAuthorised.remove(userId)) {
			setChanged();
		}
	}


	@Override
	public Subscription subscribePackage(final Project subscriber) {
		// Fails with IllegalStateException when the package manager has no default publish group;
		// otherwise only ids are handed on.
		final PublishGroup defaultPublishGroup = getPackageManager().getDefaultPublishGroup();
		if (defaultPublishGroup == null) {
			throw new IllegalStateException("no default publish group");
		}
		return subscribePackage(subscriber, defaultPublishGroup);
	}

	@Override
	public Subscription subscribePackage(final Project subscriber, final PublishGroup publishGroup) {
		return getPackageManager().subscribePackage(_id, subscriber.getId(), publishGroup.getId());
	}

	@Override
	public void publishPackage(final PublishGroup groupToPublish) {
		getPackageManager().publishPackage(this, groupToPublish);
	}

	@Override
	public void publishPackage() {
		getPackageManager().publishPackage(this);
	}

	@Override
	public void delete() {
		// Deleting requires a successful lock() on this same instance; otherwise
		// IllegalStateException is thrown before the manager is called.
		_checkLock();
		getPackageManager().deletePackage(_id);
	}

	@Override
	public final void addStartNode(final IDProvider storeElement) {
		// Checks run in this order: implementation type, same project as the publisher, then the
		// package pool item and store type checks inside _addStartNode.
		if (!(storeElement instanceof AbstractStoreElement)) {
			throw new IllegalArgumentException("wrong type");
		}
		if (storeElement.getProject().getId() != getPublisherId()) {
			throw new IllegalArgumentException("wrong project");
		}
		if (_addStartNode(storeElement)) {
			setChanged();
		}
	}

	@Override
	public final void removeStartNode(final IDProvider storeElement) {
		if (_removeStartNode(storeElement)) {
			setChanged();
		}
	}

	public Workflow getWorkflow(final byte type) {
		// Only the workflow name is stored, so on each call it is looked up by name in the
		// publisher's template store; an unset type yields null.
		final String wfName = getWorkflowName(type);
		if (wfName == null) {
			return null;
		}
		final ServerConnection connection = (ServerConnection)getPackageManager().getConnection();
		final TemplateStoreRoot store = (TemplateStoreRoot)connection.determineUserService(_getPublisher()).getStore(Store.Type.TEMPLATESTORE, false);
		return store.getWorkflowByName(wfName);
	}

	@Override
	public Set<String> getCustomEventNames() {
		// not supported
		return Collections.emptySet();
	}

	@Override
	public Map<String, String> getCustomEventScripts() {
		// not supported
		return Collections.emptyMap();
	}

	@Override
	public String getCustomEventScriptName(String eventName) {
		return null;
	}

	@Override
	public String getWorkflowName(final byte type) {
		// Only the five workflow constants are accepted; any other byte throws
		// IllegalArgumentException before the array is read.
		switch (type) {
		case Package.WF_OK: 
		case Package.WF_ERROR: 
		case Package.WF_CONFLICT: 
		case Package.WF_RELEASE: 
		case Package.WF_ACTUALIZE:
			return _workflows[type];
		default:
			throw new IllegalArgumentException("wrong type " + type);
		}
	}

	@Override
	public void setWorkflow(final byte type, final Workflow value) {
		switch (type) {
		case Package.WF_OK: 
		case Package.WF_ERROR: 
		case Package.WF_CONFLICT: 
		case Package.WF_RELEASE: 
		case Package.WF_ACTUALIZE:
		{
			// Keeps only the workflow's name; the package is marked changed when a name is set,
			// cleared, or replaced by a different one.
			final String old = _workflows[type];
			if (value == null) {
				_workflows[type] = null;
				if (old != null) {
					setChanged();
				}
			} else {
				_workflows[type] = value.getName();
				if (!value.getName().equals(old)) {
					setChanged();
				}
			}
		}
		break;
		default:
			throw new IllegalArgumentException("wrong type " + type);
		}
	}

	@Override
	public void setCustomScriptName(String eventName, String scriptName) {
		// not supported
	}

	@Override
	public void removeCustomEvent(String eventName) {
		// not supported
	}

	/**
	 * Guards save and delete; the flag reflects only lock, unlock and _setLocked on this instance.
	 */
	private void _checkLock() {
		if (!_locked) {
			throw new IllegalStateException("package not locked");
		}
	}

	@Override
	public void lock() throws ConcurrentChangeException, LockException {
		// The current version and dirty flag go to the package manager, and the local flag is set
		// only after lockPackage returns without throwing.
		getPackageManager().lockPackage(this, getVersion(), isChanged());
		_setLocked(true);
	}

	@Override
	public void unlock() {
		// The local flag is cleared only if unlockPackage does not throw.
		getPackageManager().unlockPackage(this);
		_setLocked(false);
	}

	void _setLocked(final boolean value) {
		_locked = value;
	}

	@Override
	public boolean isLocked() {
		return _locked;
	}

	@Override
	public boolean isChanged() {
		return _changed;
	}

	void setChanged() {
		_changed = true;
	}

	@Override
	public void refresh() {
		// Clears the dirty flag after the manager reloads the package, so unsaved local changes no
		// longer count as pending.
		getPackageManager().refresh(this);
		_changed = false;
	}

	@Override
	public void save() {
		// An unchanged package is neither written nor given a new number. Example: at version 4
		// with changes it is saved as 5 and refreshed; if the save or the refresh throws a
		// RuntimeException, the number returns to 4, the dirty flag stays set and the exception
		// propagates.
		_checkLock();
		
		if (_changed) {
			_version++;
	
			try {
				getPackageManager().save(this);
				
				refresh(); // refresh changed data
			} catch (RuntimeException ex) {
				_version--; // correct version number on failure
				throw ex;
			}
		}
	}

	@Override
	public boolean useNameSpaceEnhancement() {
		return _enhanceNameSpace;
	}

	@Override
	public void setUseNameSpaceEnhancement(boolean useEnhancement) {
		if (!Objects.equal(_enhanceNameSpace, useEnhancement)) {
			_enhanceNameSpace = useEnhancement;
			setChanged();
		}
	}

	@Override
	public boolean useNameSpaceEnhancement(final Class<? extends PackagePoolItem> clazz) {
		// Resolution order: a null class gives the global flag; an exact entry wins; otherwise the
		// most specific registered supertype supplies the value; with no match the global flag is
		// used.
		if (clazz == null) {
			return useNameSpaceEnhancement();
		}
		
		Boolean useNameSpaceEnhancement = _type2UseEnhancement.get(clazz);
		if (useNameSpaceEnhancement == null) {
			// check super types
			final List<Class<? extends IDProvider>> types = new ArrayList<Class<? extends IDProvider>>();
			for (final Class<? extends IDProvider> type : _type2UseEnhancement.keySet()) {
				if (type.isAssignableFrom(clazz)) {
					types.add(type);
				}
			}
			if (!types.isEmpty()) {
				// TypeComparator puts subtypes first. Example: with entries for A and for B, where
				// B extends A, a query for a subclass of B sorts B ahead of A and takes B's value.
				// Among unrelated matches, HashMap iteration order decides.
				types.sort(TypeComparator.INSTANCE);
				useNameSpaceEnhancement = _type2UseEnhancement.get(types.get(0));
			}
		}
		return useNameSpaceEnhancement == null ? useNameSpaceEnhancement() : useNameSpaceEnhancement;
	}

	@Override
	public void setUseNameSpaceEnhancement(final boolean useEnhancement, final Class<? extends PackagePoolItem> ... clazz) {
		// Stores the value for each listed class and marks the package changed once if any entry
		// was new or different; an empty argument list changes nothing.
		boolean changed = false;
		for (Class<? extends PackagePoolItem> type : clazz) {
			Boolean oldValue = _type2UseEnhancement.get(type);
			if (!Objects.equal(oldValue, useEnhancement)) {
				_type2UseEnhancement.put(type, useEnhancement);
				changed = true;
			}
		}
		if (changed) {
			setChanged();
		}
	}

	@Override
	public Map<Class<? extends PackagePoolItem>, Boolean> getAllNameSpaceEnhancements() {
		// Returns the live map, not a copy.
		return _type2UseEnhancement;
	}

	@Override
	public boolean overwriteDuringImport() {
		return _overwriteDuringImport;
	}

	@Override
	public void setOverwriteDuringImport(boolean overwrite) {
		if (!Objects.equal(_overwriteDuringImport, overwrite)) {
			_overwriteDuringImport = overwrite;
			setChanged();
		}
	}

	@Override
	public boolean overwriteDuringImport(final Class<? extends PackagePoolItem> clazz) {
		if (clazz == null) {
			return overwriteDuringImport();
		}
		Boolean overwriteDuringImport = _type2OverwriteDuringImport.get(clazz);
		if (overwriteDuringImport == null) {
			// check super types
			final List<Class<? extends IDProvider>> types = new ArrayList<Class<? extends IDProvider>>();
			for (final Class<? extends IDProvider> type : _type2OverwriteDuringImport.keySet()) {
				if (type.isAssignableFrom(clazz)) {
					types.add(type);
				}
			}
			if (!types.isEmpty()) {
				types.sort(TypeComparator.INSTANCE);
				overwriteDuringImport = _type2OverwriteDuringImport.get(types.get(0));
			}
		}
		return overwriteDuringImport == null ? overwriteDuringImport() : overwriteDuringImport;
	}

	@Override
	public void setOverwriteDuringImport(final boolean overwrite, final Class<? extends PackagePoolItem> ... clazz) {
		// Marks the package changed once if any listed class gained a new or different value.
		boolean changed = false;
		for (Class<? extends PackagePoolItem> type : clazz) {
			Boolean oldValue = _type2OverwriteDuringImport.get(type);
			if (!Objects.equal(oldValue, overwrite)) {
				_type2OverwriteDuringImport.put(type, overwrite);
				changed = true;
			}
		}
		if (changed) {
			setChanged();
		}
	}

	@Override
	public Map<Class<? extends PackagePoolItem>, Boolean> getAllOverwriteDuringImportSettings() {
		return _type2OverwriteDuringImport;
	}

	/**
	 * Takes over another instance's state by assigning its collections and arrays directly, so
	 * both objects share them afterwards. Id, publisher id and the transient lock and dirty flags
	 * stay as they were. The final init rebinds the adopted versions to this package as owner.
	 */
	void update(final PackageImpl pckg) {
		_name = pckg._name;
		_comment = pckg._comment;
		_readOnly = pckg._readOnly;
		_enhanceNameSpace = pckg._enhanceNameSpace;
		_type2UseEnhancement = pckg._type2UseEnhancement;
		_overwriteDuringImport = pckg._overwriteDuringImport;
		_type2OverwriteDuringImport = pckg._type2OverwriteDuringImport;
		_availabe = pckg._availabe;
		_usersResponsible = pckg._usersResponsible;
		_usersAuthorised = pckg._usersAuthorised;
		_usersPublish = pckg._usersPublish;
		_versions = pckg._versions;
		_version = pckg._version;
		_workflows = pckg._workflows;

		updateStartNodes(pckg);
		init(_getPackageManager());
	}

	/**
	 * Takes over the start nodes of the given package.
	 */
	void updateStartNodes(final PackageImpl pckg) {
		_storeType2startNodeIds = pckg._storeType2startNodeIds;
	}

	@Override
	protected void init(final PackageManagerAdapter packageManager) {
		// After the base init, each version gets the same package manager and this package as
		// owner, so versions from deserialization or update point back to the right object.
		super.init(packageManager);

		if (_versions != null) {
			for (final PackageVersion version : _versions) {
				((PackageVersionImpl)version).init(packageManager);
				((PackageVersionImpl)version).setOwner(this);
			}
		}
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof PackageImpl && _id == ((PackageImpl)o)._id;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int the way Long.hashCode does; for id 0x100000001 the two
		// halves cancel to 0.
		return (int) (_id ^ (_id >>> 32));
	}

	@Override
	public String toString() {
		// The name is what appears in log messages that concatenate the package, such as in
		// addDependencies.
		return getName();
	}

	@Override
	public int compareTo(final Package o) {
		return getName().compareToIgnoreCase(o.getName());
	}

	/**
	 * The result holds only valid store types with a non-empty id set, each reduced against the
	 * publisher's store; the package's own sets are not changed, because minimizeStartNodeSet
	 * works on a copy.
	 */
	public EnumMap<Store.Type, Set<Long>> getMinimizedStartNodeIds() {
		final UserService us = _getPublisher().getUserService();
		final EnumMap<Store.Type, Set<Long>> result = new EnumMap<Store.Type, Set<Long>>(Store.Type.class);
		for (final Store.Type storeType : getValidStoreTypes()) {
			final Set<Long> storeIds = _storeType2startNodeIds.get(storeType);
			if (storeIds != null && !storeIds.isEmpty()) {
				result.put(storeType, minimizeStartNodeSet(storeIds, us.getStore(storeType, false)));
			}
		}
		return result;
	}

	/**
	 * Removes each id whose element has an ancestor that is itself a start node; ids whose element
	 * cannot be loaded are kept, and empty input is returned as is. Example: {10, 20, 30} with 20
	 * a child of 10 and 30 a child of 20 yields {10}. Ancestors are tested against the original
	 * set, so removal order does not matter.
	 */
	private Set<Long> minimizeStartNodeSet(final Set<Long> startNodeIds, final Store store) {
		if (startNodeIds.isEmpty()) {
			return startNodeIds;
		}

		final Set<Long> nodes = new HashSet<Long>(startNodeIds);
		// refresh store before resolving the nodes
		store.refresh();

		for (final Iterator<Long> it = nodes.iterator(); it.hasNext();) {
			final StoreElement node = store.getStoreElement(it.next());
			if (node == null) {
				continue;
			}
			StoreElement parent = node.getParent();
			while (parent != null) {
				if (parent instanceof IDProvider && startNodeIds.contains(((IDProvider)parent).getLongID())) {
					it.remove();
					break;
				}
				parent = parent.getParent();
			}
		}

		return nodes;
	}

	private void addDependencies(final Store store, Set<Long> idSet, final PackageVersion packageVersion, final PPoolLogger logger, final Set<Long> processedNodes) throws LockException, ElementDeletedException {
		for (final Long id : idSet) {
			// Start nodes enter the walk as non-mandatory, so ignoreNodeForPackageVersion can
			// still skip them for update versions.
			addDependencies(store.getStoreElement(id), packageVersion, processedNodes, logger, false);
		}
	}

	private void addDependencies(final IDProvider node, final PackageVersion packageVersion, final Set<Long> processedNodes, final PPoolLogger logger, final boolean isMandatoryNode) throws LockException, ElementDeletedException {
		// A node is skipped when it is null, already processed, or, unless mandatory, ignored for
		// this version.
		if (node == null || processedNodes.contains(node.getId()) || !isMandatoryNode && ignoreNodeForPackageVersion(packageVersion.isUpdate(), node)) {
			return;
		}
		// Marking before any recursion keeps reference cycles from looping.
		processedNodes.add(node.getId());

		if (node instanceof PackagePoolItem) {
			final PackagePoolItem ppi = (PackagePoolItem)node;
			// Items of this same package, matched by name, need nothing; items of another package
			// make that package a dependency of the version, or log a warning if it cannot be
			// found.
			if (ppi.isPackageItem() || isSubscribedTemplatePackageDependency(ppi)) {
				final String pName = ppi.getPackageName();
				if (!pName.equals(getName())) {
					logger.logInfo("node " + getElementLogString(node) + " belongs to package '" + pName + "' -> create package dependency");
					final Package depPck = ppi.getPackage();
					if (depPck != null) {
						packageVersion.addDependentPackage(depPck);
					} else {
						logger.logWarning("dependent package '" + pName + "' not found");
					}
				}
			} else {
				// Update versions never add nodes: a missing mandatory node aborts with
				// VersionCreationFailedException, while other missing nodes are only logged.
				if (packageVersion.isUpdate()) {
					final String msg = "found dependent node " + getElementLogString(node) + " which is not in package yet";
					if (isMandatoryNode) {
						final String error = msg + ", package version is an update version and node is mandatory";
						logger.logError(error);
						throw new VersionCreationFailedException(1, error, AccessImplUtil.getElementLogString(node));
					} else {
						logger.logInfo(msg + ", package version is an update version - ignoring missing node.");
					}
				} else if (isValidNodeType(node) && ppi.isAddable(this)) {
					logger.logInfo("add dependent node " + getElementLogString(node) + " to package '" + this + '\'');
					ppi.addToPackage(this);
				}
			}
		}

		// Subclasses decide whether a node's references are followed and which reference types
		// count; remote references are never followed.
		if (followDependencyReferences(node)) {
			final ReferenceEntry[] outgoingReferences = node.getOutgoingReferences();
			for (final ReferenceEntry ref : outgoingReferences) {

				// skip remote references and reference types not followed
				if (ref.isRemote() || !followDependencyReferenceType(ref, node)) {
					continue;
				}

				final IDProvider refNode = ref.getReferencedElement();

				if (refNode != null) {
					logger.logInfo("check dependency: node " + getElementLogString(node) + " references node -> " + getElementLogString(refNode));
					// A reference counts as mandatory when it is an IdReferenceEntry.
					addDependencies(refNode, packageVersion, processedNodes, logger, ref instanceof IdReferenceEntry);
				} else {
					logger.logWarning("could not check outgoing reference for node " + getElementLogString(node) + " -> reference node not found (" + ref + ')');
				}
			}
		}

		for (final IDProvider child : node.getChildren(IDProvider.class)) {
			// Children are mandatory whenever their parent is not ignored for the version. Under
			// an update version, a child of an included node that is missing from the package
			// therefore makes creation fail.
			addDependencies(child, packageVersion, processedNodes, logger, !ignoreNodeForPackageVersion(packageVersion.isUpdate(), node));
		}
	}

	private boolean isSubscribedTemplatePackageDependency(final PackagePoolItem ppi) {
		// Subscribed items in one of the template package's store types are treated like package
		// items, so they turn into dependencies instead of being added.
		return ppi.isSubscribedItem() && TemplatePackageImpl.VALID_STORE_TYPES.contains(ppi.getStore().getType());
	}

	/**
	 * Consulted for each outgoing reference, and only when followDependencyReferences allowed the
	 * node.
	 */
	abstract boolean followDependencyReferenceType(final ReferenceEntry reference, final IDProvider node);
	
	abstract boolean followDependencyReferences(final IDProvider node);
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beforeSave() {
		// nothing to do
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void afterLoad() {
		// move settings stored for Template to PageTemplate and SectionTemplate
		if (_type2OverwriteDuringImport != null) {
			// Settings stored under Template are copied to PageTemplate and SectionTemplate,
			// replacing any entries already there, and the Template key is removed.
			final Boolean value = _type2OverwriteDuringImport.get(Template.class);
			if (value != null) {
				_type2OverwriteDuringImport.put(PageTemplate.class, value);
				_type2OverwriteDuringImport.put(SectionTemplate.class, value);
				_type2OverwriteDuringImport.remove(Template.class);
			}
		}

		if (_type2UseEnhancement != null) {
			// Same migration for the namespace enhancement map.
			final Boolean value = _type2UseEnhancement.get(Template.class);
			if (value != null) {
				_type2UseEnhancement.put(PageTemplate.class, value);
				_type2UseEnhancement.put(SectionTemplate.class, value);
				_type2UseEnhancement.remove(Template.class);
			}
		}
	}

	@Override
	protected PackageImpl clone() {
		try {
			// super.clone copies fields shallowly. The version list, workflow array and start node
			// sets are copied next, but the user id lists and per-type setting maps stay shared
			// with the original.
			final PackageImpl clone = (PackageImpl)super.clone();
			if (_versions != null) {
				clone._versions = new ArrayList<PackageVersionImpl>();
				// the versions themselves are shared, only the list is copied
				clone._versions.addAll(_versions);
			}
			if (_workflows != null) {
				clone._workflows = ArrayUtil.copyOf(_workflows, _workflows.length);
			}
			clone._storeType2startNodeIds = new EnumMap<Store.Type, Set<Long>>(Store.Type.class);
			for (Map.Entry<Store.Type, Set<Long>> typeSetEntry : _storeType2startNodeIds.entrySet()) {
				final Set<Long> nodeIds = new HashSet<Long>(typeSetEntry.getValue());
				clone._storeType2startNodeIds.put(typeSetEntry.getKey(), nodeIds);
			}
			return clone;
		} catch (final CloneNotSupportedException ex) {
			// The class implements Cloneable, so this branch only turns the checked exception into
			// an error.
			throw new InternalError();
		}
	}
	
	private String getElementLogString(final IDProvider node) {
		return AccessImplUtil.getElementLogString(node);
	}
	
	private boolean isValidStoreType(final Store.Type storeType) {
		return getValidStoreTypes().contains(storeType);
	}

	private Set<Long> _getStartNodes(final Store.Type storeType) {
		// Creates and stores an empty set the first time a store type is requested, so callers can
		// add to the result directly.
		return _storeType2startNodeIds.computeIfAbsent(storeType, k -> new HashSet<>());
	}

	@Override
	public final boolean isValidNodeType(final StoreElement node) {
		// Requires a package pool item whose store type this package kind accepts.
		return node instanceof PackagePoolItem && isValidStoreType(node.getStore().getType());
	}

	/**
	 * Orders classes so subtypes come before their supertypes: compare(PackagePoolItem.class,
	 * Template.class) returns 1 because the first is a supertype of the second, and the reversed
	 * call returns -1.
	 */
	static class TypeComparator implements Comparator<Class<? extends IDProvider>> {

		static final TypeComparator INSTANCE = new TypeComparator();

		private TypeComparator() {
			// nothing to do
		}
		
		@Override
		@SuppressWarnings("SimplifiableBooleanExpression")
		public int compare(final Class<? extends IDProvider> clazz1, final Class<? extends IDProvider> clazz2) {
			if (clazz1.equals(clazz2)) {
				return 0;
			}
			final boolean clazz1Toclazz2 = clazz1.isAssignableFrom(clazz2);
			final boolean clazz2Toclazz1 = clazz2.isAssignableFrom(clazz1);
			// Equal classes were handled above, so equal flags here mean the classes are
			// unrelated, which yields 0.
			return clazz1Toclazz2 == clazz2Toclazz1 ? 0 : clazz1Toclazz2 ? 1 : -1;
		}
	}

}

/*
 * Represents a project's root as a node in the GUI store tree: GuiProjectRoot supplies the node's
 * label, icon and project, while the nested ProjectRootElement acts as its store element, with
 * nearly every operation a no-op or an empty, null or constant result. setProject replaces the
 * ProjectRootElement and keeps a two-way link between it and the node. GuiStoreElementCache
 * follows that link to map a ProjectRootElement back to its node without a table lookup. The icon
 * starts as the generic root icon, and a loader fetches the server's miniature logo through the
 * host's connection. EmptyListable and AllPermission back the element's child lists and its
 * all-allowed permission.
 */
package de.galbevo.firstspirit.client.gui.tree.store;

import de.galbevo.common.LookUp;
import de.galbevo.common.TypedFilter;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.ElementProvider;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.GuiScriptContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.ElementMovedException;
import de.galbevo.firstspirit.access.store.ExportHandler;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.ImportHandler;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.PermissionListener;
import de.galbevo.firstspirit.access.store.ProjectRoot;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowPermission;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.impl.access.GuiScriptContextImpl;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.taskmanagement.TaskImpl;
import de.galbevo.firstspirit.storage.Contrast;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.PermissionMap;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.zip.ZipFile;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Special GuiStoreElement which represents a project-root.
 *
 */
public class GuiProjectRoot
		extends AbstractGuiStoreElement {
	/**
	 * The project given to setProject; while it is null, getProject falls back to the host's
	 * project unless the root is a dummy.
	 */
	private Project _project;
	/**
	 * Null until getIcon first runs, then the generic root icon, later replaced by the server logo
	 * if the loader gets image bytes.
	 */
	private Icon _treeIcon;
	/**
	 * Set only by the boolean constructor, after setProject(null) has already run, so a dummy root
	 * holds an element whose project is null.
	 */
	private boolean _dummy;
	/**
	 * Replaced on every setProject call; this, not the placeholder handed to the superclass, is
	 * what getStoreElement returns.
	 */
	private ProjectRootElement _element;

	/**
	 * Delegates with a null project, so getProject later falls back to the host's project.
	 */
	public GuiProjectRoot() {
		this(null);
	}

	/**
	 * A dummy root has no project and an empty label.
	 */
	public GuiProjectRoot(boolean dummy) {
		// this() runs first, so _dummy is still false during setProject; the flag only takes
		// effect afterwards in getProject and getLabel.
		this();
		_dummy = dummy;
	}

	public GuiProjectRoot(Project project) {
		// The superclass receives a throwaway element with a null project; setProject builds the
		// element the node actually exposes right after.
		super(new ProjectRootElement(null), null, "index");
		setProject(project);
	}

	/**
	 * Always returns the element from the latest setProject call, so callers see the current
	 * project rather than the superclass placeholder.
	 */
	@Override
	public IDProvider getStoreElement() {
		return _element;
	}

	/**
	 * Each call creates a fresh ProjectRootElement, even for the same project; the new one equals
	 * the old by project but is a distinct object with its own back-link.
	 */
	public void setProject(Project project) {
		final ProjectRootElement oldElement = _element;
		_project = project;
		_element = new ProjectRootElement(project);
		// link the new element to this root first, then detach the old one
		_element.setGuiStoreElement(this);
		if (oldElement != null) {
			// Clearing the old back-link means a stale ProjectRootElement no longer maps to this
			// node in GuiStoreElementCache, which then returns null for it.
			oldElement.setGuiStoreElement(null);
		}
	}

	/**
	 * Refreshes the project of the host's user service before refreshing this node.
	 */
	@Override
	public void refresh(final boolean invalidateControl) {
		// The project refreshed here belongs to the host's user service, not to _project; the two
		// can differ when setProject was given a project.
		final UserService userService = getHost().getUserService();
		userService.getProject().refresh();
		super.refresh(invalidateControl);
	}

	private ResourceBundle getResourceBundle() {
		return LookUp.getNotNull(ResourceBundle.class);
	}

    /**
     * Resolution order: a dummy gives null; otherwise the explicitly set project; otherwise the
     * host's project, which requires a host to be present.
     */
    @Override
	public Project getProject() {
		if (!_dummy) {
			if (_project != null) {
				return _project;
			}
			return getHost().getProject();
		}
		return null;
	}

	/**
	 * An anonymous Runnable with access to getLogoImage()
	 */
	private Runnable createLogoImageLoader() {
		return new Runnable() {
			@Override
			public void run() {
				// Logo id 2 is handed to the server manager unchanged; a null result leaves the
				// current icon in place.
				final byte[] bytes = getLogoImage(2);

				if (bytes != null) {
					_treeIcon = new ImageIcon(bytes);
				}
			}
		};
	}

	/**
	 * Overwritten icon sothat tree-node in GuiTreeControl shows miniature-logo
	 *
	 * @return miniature-logo
	 */
    @Override
	public Icon getIcon() {
		// Only a call that finds no icon submits a loader; the root icon is stored at once, so
		// later calls return it without submitting another loader, and the loader overwrites it
		// only when it obtains bytes.
		if (_treeIcon == null) {
			GuiUtil.execute(createLogoImageLoader());
			_treeIcon = IconLibrary.rootIcon;
		}
		return _treeIcon;
	}

	/**
	 * label is projectname
	 *
	 * @return label for tree-node in GuiTreeControl
	 */
    @Override
	public String getLabel() {
		// Example: a non-dummy root whose project is named "Demo" shows "Demo"; with no project at
		// all it shows the client_ProjectMsg text from the ResourceBundle registered in LookUp; a
		// dummy shows an empty string.
		if (!_dummy) {
			if (getProject() != null) {
				return getProject().getName();
			}
			return getResourceBundle().getString("de.galbevo.firstspirit.client_ProjectMsg");
		}
		return "";
	}

	/**
	 * @return the same label like getLabel()
	 */
    @Override
    public String getLanguageSpecificLabel() {
		return getLabel();
	}

	/**
	 * The project root is fixed in the tree: changing permissions, creating children, deleting and
	 * renaming are all refused, matching the no-op mutators of ProjectRootElement.
	 */
	@Override
	public boolean canChangePermissions() {
		return false;
	}

	@Override
	public boolean canCreateFolder() {
		return false;
	}

	@Override
	public boolean canCreateLeaf() {
		return false;
	}

	@Override
	public boolean canDelete() {
		return false;
	}

	@Override
	public boolean canRename() {
		return false;
	}

	/**
	 * Loading the miniature-logo of FirstSpirit-Server
	 */
	private byte[] getLogoImage(final int logoId) {
		// A missing host or connection yields null rather than an exception, so getIcon keeps the
		// generic root icon.
		final GuiHost host = _getHost();
		if (host != null) {
			final ServerConnection serverConnection = (ServerConnection) host.getConnection();
			if (serverConnection != null) {
				try {
					final ServerManager serverManager = serverConnection.getManager(ServerManager.class);
					return serverManager.getLogoImage(logoId);
				} catch (final RuntimeException e) {
					Logging.logError("GuiProjectRoot.createView() - " + e, e, GuiProjectRoot.class);
				}
			}
		}
		return null;
	}

	@Override
	public GuiScriptContext getScriptContext(final GuiHost host, final Script script) {
		// No state of this node enters the context; only the given host and script are used.
		return GuiScriptContextImpl.createContext(host, script, null);
	}

	/**
	 * A wrapper to allow for multiple {@link GuiProjectRoot} objects.
	 */
	 public static class ProjectRootElement implements ProjectRoot {
		/**
		 * The element's only real data; it drives getProject, equals and hashCode.
		 */
		private final Project _project;
		/**
		 * Back-link to the owning node, set and cleared by GuiProjectRoot.setProject and read by
		 * GuiStoreElementCache.getGuiStoreElement.
		 */
		private GuiProjectRoot _guiStoreElement;

		public ProjectRootElement(final Project project) {
			_project = project;
		}

		@Override
		public String getName() {
			return null;
		}

		@Override
		public List<Revision> getHistory(final Date from, final Date to, final int limit, final Filter<Revision> filter) {
			// This overload returns null, while the three-argument getHistory and getHistory()
			// return empty lists, so callers must handle both kinds of result.
			return null;
		}

		@Override
		public ElementProvider<Revision> asRevisionProvider() {
			return null;
		}

		@Override
		public long getId() {
			// Every instance has the same id, and getLongID boxes it, so ids cannot tell two
			// project roots apart; equals compares projects instead.
			return -2;
		}

		@Override
		public Long getLongID() {
			return getId();
		}

		@Override
		public Revision getRevision() {
			return null;
		}

		@Override
		public Revision getReleaseRevision() {
			return null;
		}

		@Override
		public IDProvider getInRevision(final Revision revision) {
			return null;
		}

		@Override
		public String getUid() {
			return null;
		}

		public void setUid(final String uid) {
		}

		@Override
		public IDProvider.UidType getUidType() {
			return null;
		}

		@Override
		public boolean hasUid() {
			return false;
		}

		@Override
		public LanguageInfo getLanguageInfo(final Language language) {
			return null;
		}

		@Override
		public void moveChild(final IDProvider child) throws LockException, ElementMovedException {
		}

		public void moveChild(final IDProvider child, final int nextSiblingIndex) throws LockException, ElementMovedException {
		}

		@Override
		public String getDisplayName(final Language language) {
			return null;
		}

		public void setDisplayName(final Language language, final String displayName) {
		}

		@Override
		public Set<Contrast> contrastWith(final IDProvider reference) {
			return null;
		}

		@Override
		public void revert(final Revision target, final boolean massConversionRevert, EnumSet<RevertType> revertTypes) throws LockException {
		}

		@Override
		public Data getMeta() {
			return null;
		}

		@Override
		public void setMeta(final Data meta) {
		}

		@Override
		public boolean hasMeta() {
			return false;
		}

		@Override
		public FormData getMetaFormData() {
			return null;
		}

		public void setMetaFormData(final FormData metaFormData) {
		}

		public List<Revision> getHistory(final Date from, final Date to, final int limit) {
			return Collections.emptyList();
		}

		@Override
		public Project getProject() {
			return _project;
		}

		@Override
		public int compareTo(final StoreElement o) {
			// Every element compares equal, so a stable sort leaves project roots in their
			// existing order.
			return 0;
		}

		@Override
		public boolean equals(final Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof ProjectRootElement)) {
				return false;
			}

			final ProjectRootElement that = (ProjectRootElement) o;

			// Two elements with null projects are equal, and hashCode gives both 0, which keeps
			// equals and hashCode consistent.
			if (_project != null ? !_project.equals(that._project) : that._project != null) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			return _project != null ? _project.hashCode() : 0;
		}

		public void save(final boolean recursive) throws IOException {
		}

		@Override
		public Listable<StoreElement> getChildren() {
			// A new empty listable per call; all four getChildren overloads behave the same way,
			// matching getChildCount of 0 and a null getFirstChild.
			return EmptyListable.instance();
		}

		@Override
		public <T extends StoreElement> Listable<T> getChildren(final Class<T> elementType) {
			return EmptyListable.instance();
		}

		@Override
		public <T extends StoreElement> Listable<T> getChildren(final Class<T> elementType, boolean allUids) {
			return EmptyListable.instance();
		}

		@Override
		public <T extends StoreElement> Listable<T> getChildren(final Filter.TypedFilter<T> typedFilter, boolean allUids) {
			return EmptyListable.instance();
		}

		public <T extends StoreElement> Iterable<T> getChildIterable(TypedFilter<T> typedFilter, boolean allUids) {
			return null;
		}

		@Override
		public void appendChild(final StoreElement child) {
		}

		@Override
		public void appendChildBefore(final StoreElement child, final StoreElement nextSibling) {
		}

		@Override
		public boolean isInReleaseStore() {
			return false;
		}

		@Override
		public void removeChild(final StoreElement child) {
		}

		public List<Principal> getDefinedPrincipalPermissions() {
			return Collections.emptyList();
		}

		public List<Principal> getInheritedPrincipalPermissions() {
			return Collections.emptyList();
		}

		public void replaceChild(final StoreElement oldChild, final StoreElement newChild) {
		}

		@Override
		public int getChildCount() {
			return 0;
		}

		@Override
		public int getChildIndex(final StoreElement child) {
			return 0;
		}

		public void moveChild(final StoreElement child, final int index) throws IOException {
		}

		public void moveChild(final StoreElement child) throws IOException {
		}

		@Override
		public IDProvider getParent() {
			return null;
		}

		@Override
		public StoreElement getNextSibling() {
			return null;
		}

		public StoreElement getPreviousSibling() {
			return null;
		}

		@Override
		public StoreElement getFirstChild() {
			return null;
		}

		@Override
		public Store getStore() {
			return null;
		}

		@Override
		public boolean isFolder() {
			return false;
		}

		@Override
		public boolean isPermissionSupported() {
			return false;
		}

		@Override
		public boolean hasPermissions() {
			return false;
		}

		@Override
		public Permission getPermission() {
			// A new all-allowing permission is returned on each call, while the user and group
			// overloads return null; isPermissionSupported and hasPermissions still report false.
			return new AllPermission();
		}

		@Override
		public Permission getPermission(final User user) {
			return null;
		}

		@Override
		public Permission getPermission(final Group group) {
			return null;
		}

		public void setPermission(final User user, final Permission permissions) {
		}

		public void setPermission(final User[] users, final Permission permission) {
		}

		public void setPermission(final Group group, final Permission permissions) {
		}

		public void removePermission(final User user) {
		}

		public void removePermission(final User[] users) {
		}

		public void removePermission(final Group group) {
		}

		public PermissionMap getTreePermission() {
			return null;
		}

		@Override
		public boolean isReleaseSupported() {
			return false;
		}

		@Override
		public int getReleaseStatus() {
			return 0;
		}

		@Override
		public boolean isReleased() {
			// Reported as released although release is unsupported and the release methods do
			// nothing, so release checks on the root always pass.
			return true;
		}

		public void release() {
		}

		@Override
		public void release(final boolean recursive) {
		}

		@Override
		public long getLastChanged() {
			return 0;
		}

		@Override
		public User getEditor() {
			return null;
		}

		@Override
		public User getReleasedBy() {
			return null;
		}

		@Override
		public boolean isWorkflowSupported() {
			return false;
		}

		public WorkflowPermission[] getWorkflowPermissions() {
			return new WorkflowPermission[0];
		}

		public WorkflowPermission getWorkflowPermission(final Workflow workflow) {
			return null;
		}

		public WorkflowPermission getCreateWorkflowPermission(final Workflow workflow) {
			return null;
		}

		public void setWorkflowPermission(final WorkflowPermission permission) {
		}

		public void setWorkflowPermissions(final WorkflowPermission[] permissions) {
		}

		public void removeWorkflowPermission(final Workflow workflow) {
		}

		public void removeAllWorkflowPermissions() {
		}

		@Override
		public boolean isWorkflowAllowed(final Workflow workflow, final User user) {
			return false;
		}

		public boolean inheritWorkflowPermission() {
			return false;
		}

		public void setInheritWorkflowPermission(final boolean inherit) {
		}

		@Override
		public void setWriteLock(final boolean writeLock) {
		}

		@Override
		public boolean getWriteLock() {
			return false;
		}

		@Override
		public boolean isLockSupported() {
			return false;
		}

		@Override
		public void setLock(final boolean lock) throws LockException, ElementDeletedException {
		}

		@Override
		public boolean isLocked() {
			return false;
		}

		public boolean isLockedOnServer(final boolean forceUpdate) {
			return false;
		}

		@Override
		public boolean isDeleted() {
			return false;
		}

		@Override
		public void setLock(final boolean lock, final boolean includeChildren) throws LockException, ElementDeletedException {
		}

		@Override
		public void save() {
		}

		@Override
		public void save(final String message) {
		}

		@Override
		public void save(final String message, final boolean release) {
		}

		@Override
		public void delete() throws LockException {
		}

		public String toXml() {
			return null;
		}

		@Override
		public String toXml(final boolean withHistory) {
			return null;
		}

		@Override
		public void refresh() {
		}

		public List<Revision> getHistory() {
			return Collections.emptyList();
		}

		public void revert(final Revision revision) {
		}

		public boolean isImportSupported() {
			return false;
		}

		public boolean isExportSupported() {
			return false;
		}

		@Override
		public void exportStoreElement(final OutputStream outputStream, final ExportHandler exportHandler) {
		}

		@Override
		public StoreElement importStoreElement(final ZipFile zipFile, final ImportHandler importHandler) {
			return null;
		}

		public Listable<StoreElement> importStoreElements(final ZipFile zipFile, final ImportHandler importHandler) throws IOException, ElementDeletedException {
			return null;
		}

		@Override
		public String getElementType() {
			// A fixed type name for every project root, whatever its project.
			return "ProjectRoot";
		}

		@Override
		public boolean hasTask() {
			return false;
		}

		@Override
		public TaskImpl getTask() {
			return null;
		}

		public void setTask(final Task task) {
		}

		public void removeTask() {
		}

		@Override
		public Color getColor() {
			return Color.BLACK;
		}

		@Override
		public void setColor(final Color color) {
		}

		@Override
		public ReferenceEntry[] getOutgoingReferences() {
			return new ReferenceEntry[0];
		}

		@Override
		public ReferenceEntry[] getIncomingReferences() {
			return new ReferenceEntry[0];
		}

		public boolean hasIncomingReferences() {
			return false;
		}

		@Override
		public String getReferenceName() {
			return null;
		}

		@Override
		public Set<ReferenceEntry> getReferences() {
			return null;
		}

		@Override
		public String toXml(final boolean withHistory, final boolean formated) {
			return null;
		}

		/**
		 * Private, yet reachable from the enclosing GuiProjectRoot, whose setProject is the only
		 * caller in this file.
		 */
		private void setGuiStoreElement(final GuiProjectRoot guiProjectRoot) {
			_guiStoreElement = guiProjectRoot;
		}
		public GuiStoreElement getGuiStoreElement() {
			return _guiStoreElement;
		}
	}

	/**
	 * Empty, stateless Listable used for every child query of ProjectRootElement.
	 */
	public static class EmptyListable<T extends StoreElement> implements Listable<T> {
		public static <S extends StoreElement> EmptyListable<S> instance() {
			// Creates a new instance on each call; since it holds no state, all instances behave
			// alike.
			return new EmptyListable<S>();
		}

		@Override
		public T getFirst() {
			// Null, not an exception, tells callers there is no first element.
			return null;
		}

		@Override
		public List<T> toList() {
			return Collections.emptyList();
		}

		@Override
		public Iterator<T> iterator() {
			// Iterates over an empty list, so any loop over the children ends at once.
			return toList().iterator();
		}

		public boolean isEmpty() {
			return true;
		}
	}

	/**
	 * Permission that allows everything and ignores changes, returned by
	 * ProjectRootElement.getPermission().
	 */
	public static class AllPermission implements Permission {
		public Permission allow(final int permission) {
			// allow and forbid leave the object unchanged and return it, so chained calls still
			// yield an all-allowed permission.
			return this;
		}

		public Permission forbid(final int permission) {
			return this;
		}

		/**
		 * Every permission value passed in is reported as allowed, whatever it is.
		 */
		@Override
		public boolean isAllowed(final int permission) {
			return true;
		}

		@Override
		public boolean canSee() {
			return true;
		}

		@Override
		public boolean canRead() {
			return true;
		}

		@Override
		public boolean canChange() {
			return true;
		}

		@Override
		public boolean canAppendLeaf() {
			return true;
		}

		@Override
		public boolean canAppendFolder() {
			return true;
		}

		@Override
		public boolean canDelete() {
			return true;
		}

		@Override
		public boolean canDeleteLeaf() {
			return true;
		}

		@Override
		public boolean canDeleteFolder() {
			return true;
		}

		@Override
		public boolean canChangePermission() {
			return true;
		}

		@Override
		public boolean canRelease() {
			return true;
		}

		@Override
		public boolean canMetaSee() {
			return true;
		}

		@Override
		public boolean canMetaChange() {
			return true;
		}

		public StoreElement getStoreElement() {
			// Returns null, so this permission is bound to no store element.
			return null;
		}

		@Override
		public Object clone() {
			// Returning the same instance suffices because the object has no state to copy.
			return this;
		}

		/**
		 * Listeners are neither stored nor notified, since this permission never changes.
		 */
		public void addPermissionListener(PermissionListener listener) {
		}

		public void removePermissionListener(final PermissionListener listener) {
		}
	}

}

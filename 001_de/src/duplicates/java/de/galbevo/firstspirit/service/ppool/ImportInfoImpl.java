/*
 * Serializable record of one package import: package name, target project, imported version, and
 * four lists of new, updated, conflicting and removed nodes. Nodes are stored as BasicElementInfo
 * snapshots and turned back into elements only by the get...Node methods. That lookup goes through
 * a transient UserService, which must come from the constructor or setUserService before any node
 * is read.
 */
package de.galbevo.firstspirit.service.ppool;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.packagepool.ImportInfo;
import de.galbevo.firstspirit.access.packagepool.PackageVersion;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.util.ArrayList;
import java.util.List;

public final class ImportInfoImpl implements ImportInfo {
	private static final long serialVersionUID = 1L;

	// transient user service for retrieving the nodes
	private transient UserService _userService;

	private String _packageName;
	private String _targetProject;
	private long _targetProjectId;
	private String _importVersionTag;
	private int _importVersion;

	/**
	 * The four node lists start empty and hold only BasicElementInfoImpl entries built from each
	 * added node, not the nodes themselves.
	 */
	private final List<BasicElementInfo> _newNodes;
	private final List<BasicElementInfo> _updatedNodes;
	private final List<BasicElementInfo> _conflictNodes;
	private final List<BasicElementInfo> _removedNodes;

    @SuppressWarnings("unused")
	private ImportInfoImpl() {
        this(null);
    }

	ImportInfoImpl(UserService userService) {
		_userService = userService;

		_newNodes = new ArrayList<>();
		_updatedNodes = new ArrayList<>();
		_conflictNodes = new ArrayList<>();
		_removedNodes = new ArrayList<>();
	}

	@Override
	public void setUserService(UserService value) {
		_userService = value;
	}

	void setPackageName(String packageName) {
		_packageName = packageName;
	}

	@Override
	public String getPackageName() {
		return _packageName;
	}

	void setSubscriber(Project targetProject) {
        // Only the project's name and id are kept, not the Project itself.
        _targetProject = targetProject.getName();
        _targetProjectId = targetProject.getId();
	}

	@Override
	public String getSubscriber() {
        return _targetProject;
	}

	@Override
	public long getSubscriberId() {
		return _targetProjectId;
	}

	public void setImportVersion(PackageVersion archiveVersion) {
		// Copies the tag and version number out of the PackageVersion.
		_importVersionTag = archiveVersion.getTag();
		_importVersion = archiveVersion.getVersion();
	}

	@Override
	public String getImportVersionTag() {
		return _importVersionTag;
	}

	@Override
	public int getImportVersion() {
		return _importVersion;
	}

	void addNewNode(final IDProvider node) {
		_newNodes.add(new BasicElementInfoImpl(node));
	}

	@Override
	public int getNewNodeCount() {
		return _newNodes.size();
	}

	@Override
	public IDProvider getNewNode(final int index) {
		// An index outside 0 to getNewNodeCount() - 1 fails in List.get before any store lookup.
		return getNode(_newNodes.get(index));
	}

    /**
     * Throws IllegalStateException when no user service is set. Otherwise it opens the store of
     * the recorded store type (passing false) and fetches the element by its recorded node id.
     */
    private IDProvider getNode(final BasicElementInfo basicElementInfo) {
        if (_userService == null) {
            throw new IllegalStateException("userservice not set (call setUserService() first)");
        }

        return _userService.getStore(basicElementInfo.getStoreType(), false).getStoreElement(basicElementInfo.getNodeId());
    }

	void addUpdatedNode(final IDProvider node) {
		_updatedNodes.add(new BasicElementInfoImpl(node));
	}

	@Override
	public int getUpdatedNodeCount() {
		return _updatedNodes.size();
	}

	@Override
	public IDProvider getUpdatedNode(final int index) {
		return getNode(_updatedNodes.get(index));
	}

	void addConflictNode(final IDProvider node) {
		_conflictNodes.add(new BasicElementInfoImpl(node));
	}

	@Override
	public int getConflictNodeCount() {
		return _conflictNodes.size();
	}

	@Override
	public IDProvider getConflictNode(final int index) {
		return getNode(_conflictNodes.get(index));
	}

	void addRemovedNode(final IDProvider node) {
		_removedNodes.add(new BasicElementInfoImpl(node));
	}

	@Override
	public int getRemovedNodeCount() {
		return _removedNodes.size();
	}

	@Override
	public IDProvider getRemovedNode(final int index) {
		return getNode(_removedNodes.get(index));
	}
}

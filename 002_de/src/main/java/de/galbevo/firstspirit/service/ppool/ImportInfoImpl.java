/*
 * Records the result of one package import: the package name, the target project name and id, the
 * imported version tag and number, and four ordered lists of nodes that were new, updated, in
 * conflict or removed. Nodes are stored as BasicElementInfo entries, and the index getters resolve
 * them back to store elements through the UserService. That service is transient. While it is
 * null, every node lookup throws IllegalStateException until setUserService supplies one.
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

public final class ImportInfoImpl implements ImportInfo
{
	private static final long serialVersionUID = 1L;
	/**
	 * Each list keeps add order, so index i refers to the i-th add call for that category; getNode
	 * reads back only store type and node id from each entry.
	 */
	private final List<BasicElementInfo> _newNodes, _updatedNodes, _conflictNodes, _removedNodes;

	private transient UserService _userService;
	private String _packageName;
	private long _targetProjectId;
	private String _targetProject;
	private String _importVersionTag;
	private int _importVersion;

	/**
	 * Leaves the user service null, so node getters fail until setUserService is called.
	 */
	private ImportInfoImpl()
	{
		this(null);
	}

	ImportInfoImpl(final UserService userService)
	{
		_userService = userService;
		_newNodes = new ArrayList<BasicElementInfo>();
		_updatedNodes = new ArrayList<BasicElementInfo>();
		_conflictNodes = new ArrayList<BasicElementInfo>();
		_removedNodes = new ArrayList<BasicElementInfo>();
	}

	@Override
	public void setUserService(final UserService value)
	{
		_userService = value;
	}

	void setPackageName(final String packageName)
	{
		_packageName = packageName;
	}

	@Override
	public String getPackageName()
	{
		return _packageName;
	}

	void setSubscriber(final Project targetProject)
	{
		// Name and id are copied out of the project; a null project throws NullPointerException
		// here.
		_targetProject = targetProject.getName();
		_targetProjectId = targetProject.getId();
	}

	@Override
	public String getSubscriber()
	{
		return _targetProject;
	}

	@Override
	public long getSubscriberId()
	{
		return _targetProjectId;
	}

	public void setImportVersion(final PackageVersion version)
	{
		_importVersionTag = version.getTag();
		_importVersion = version.getVersion();
	}

	@Override
	public String getImportVersionTag()
	{
		return _importVersionTag;
	}

	@Override
	public int getImportVersion()
	{
		return _importVersion;
	}

	void addNewNode(final IDProvider node)
	{
		_newNodes.add(new BasicElementInfoImpl(node));
	}

	@Override
	public int getNewNodeCount()
	{
		return _newNodes.size();
	}

	@Override
	public IDProvider getNewNode(final int index)
	{
		// Index must lie between 0 and getNewNodeCount() minus 1, or the list throws
		// IndexOutOfBoundsException before any store lookup.
		return getNode(_newNodes.get(index));
	}

	private IDProvider getNode(final BasicElementInfo basicElementInfo)
	{
		// Checked first so a missing service gives a clear message instead of a
		// NullPointerException.
		if (_userService == null)
		{
			throw new IllegalStateException("userservice not set (call setUserService() first)");
		}
		// Looks the node up by id in the store as it is now, not as it was when recorded.
		return _userService.getStore(basicElementInfo.getStoreType(), false).getStoreElement(basicElementInfo.getNodeId());
	}

	void addUpdatedNode(final IDProvider node)
	{
		_updatedNodes.add(new BasicElementInfoImpl(node));
	}

	@Override
	public int getUpdatedNodeCount()
	{
		return _updatedNodes.size();
	}

	@Override
	public IDProvider getUpdatedNode(final int index)
	{
		return getNode(_updatedNodes.get(index));
	}

	void addConflictNode(final IDProvider node)
	{
		_conflictNodes.add(new BasicElementInfoImpl(node));
	}

	@Override
	public int getConflictNodeCount()
	{
		return _conflictNodes.size();
	}

	@Override
	public IDProvider getConflictNode(final int index)
	{
		return getNode(_conflictNodes.get(index));
	}

	void addRemovedNode(final IDProvider node)
	{
		_removedNodes.add(new BasicElementInfoImpl(node));
	}

	@Override
	public int getRemovedNodeCount()
	{
		return _removedNodes.size();
	}

	@Override
	public IDProvider getRemovedNode(final int index)
	{
		return getNode(_removedNodes.get(index));
	}

}

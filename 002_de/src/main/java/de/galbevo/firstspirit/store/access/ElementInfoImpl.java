package de.galbevo.firstspirit.store.access;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.store.ElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.storage.Revision;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Concrete implementation of the {@link ElementInfo} interface.
 * 
 */
public class ElementInfoImpl extends BasicElementInfoImpl implements ElementInfo
{
	private static final long serialVersionUID = 1L;
	private List<Long> _parentPath = null;
	private List<String> _uidPath = null;
	private Revision _revision = null;
	
	
	ElementInfoImpl()
	{
		super();
	}

	/**
	 * Constructor.
	 * @param storeType - store type
	 * @param nodetag - node tag
	 * @param parentPath - parent path
	 * @param uidPath - path of UIDs
	 * @param nodeId - node id
	 * @param uid - element UID
	 * @param revisionId - revision
	 */
	public ElementInfoImpl(final Store.Type storeType, final String nodetag, final List<Long> parentPath, final List<String> uidPath, final long nodeId, final String uid, final long revisionId)
	{
		super(storeType, nodetag, nodeId, uid, revisionId);
		_parentPath = parentPath;
		_uidPath = uidPath;
	}
	
	private ElementInfoImpl(final IDProvider element, final List<Long> parentPath, final List<String> uidPath)
	{
		super(element);
		_parentPath = parentPath;
		_uidPath = uidPath;
	}
	
	/**
	 * Constructor.
	 * @param storeId - store id
	 * @param nodetag - node tag/type
	 * @param parentPath - parent path
	 * @param uidPath - path of UIDs
	 * @param nodeId - node id
	 * @param uid - element UID
	 * @param revisionId - revision
	 */
	public ElementInfoImpl(final String storeId, final String nodetag, final List<Long> parentPath, final List<String> uidPath, final long nodeId, final String uid, final long revisionId)
	{
		this(Store.Type.forName(storeId), nodetag, parentPath, uidPath, nodeId, uid, revisionId);
	}
	
	/**
	 * Creates a new instance from the given element.
	 * 
	 * @param element the element to create the info from
	 * @return the new instance
	 */
	public static ElementInfo from(final IDProvider element)
	{
		Pair<List<Long>, List<String>> idPath2uidPath = calculateParentPaths(element);
		return new ElementInfoImpl(element, idPath2uidPath.getKey(), idPath2uidPath.getValue());
	}

	/**
	 * Walks up to the root, inserting at index 0 so both lists run from the root down to the
	 * direct parent.
	 */
	private static Pair<List<Long>, List<String>> calculateParentPaths(final IDProvider element)
	{
		List<Long> parentPath = new ArrayList<Long>();
		List<String> uidPath = new ArrayList<String>();
		
		for (IDProvider parent = element.getParent(); parent != null; parent = parent.getParent())
		{
			parentPath.add(0, parent.getId());
			
			// A parent without a uid contributes its name so both paths keep the same length.
			if (parent.hasUid())
			{
				uidPath.add(0, parent.getUid());
			}
			else
			{
				uidPath.add(0, parent.getName());
			}
		}
		
		return Pair.create(parentPath, uidPath);
	}
	
	@Override
    public List<Long> getParentPath()
	{
		return _parentPath;
	}

	/**
	 * Sets the parent path.
	 * @param parentPath  The parent path
	 */
	public void setParentPath(final List<Long> parentPath)
	{
		_parentPath = parentPath;
	}

	@Override
    public List<String> getUidPath() {
		return _uidPath;
	}

	/**
	 * Sets the revision.
	 * @param revision The revision
	 */
	public void setRevision(final Revision revision)
	{
		_revision = revision;
	}

	@Override
    public Revision getRevision()
	{
		return _revision;
	}
	
	@Override
    public String getEditor()
	{
		// Editor, comment and time come only from the revision set by setRevision; before that
		// they are null, null and 0.
		return getRevision() == null ? null : getRevision().getEditor();
	}
	@Override
    public String getComment()
	{
		return getRevision() == null ? null : getRevision().getComment();
	}
	@Override
    public long getTime()
	{
		return getRevision() == null ? 0 : getRevision().getCommitOrCreationTime();
	}

	/*---------------------------------------------------------------------------------------------
	 * Overwrites Object.toString()
	 *-------------------------------------------------------------------------------------------*/

	@Override
    public String toString() {
		// Entries are separated by newlines so valueOf can split them again with ",\n".
		final StringBuilder xml = new StringBuilder();

		xml.append("store=").append(getStoreType().getName());
		xml.append("\nelementType=").append(getNodeTag());
		xml.append("\nid=").append(Long.toString(getNodeId()));
		// Path ids are joined with '-', e.g. [1, 5, 9] becomes "1-5-9".
		xml.append("\npath=").append(pathToString(_parentPath));
		xml.append("\nrevision=").append(Long.toString(getRevisionId()));
		xml.append("\nuid=").append(getUid());
		xml.append("\nuidPath=").append(pathToString(_uidPath));

		return xml.toString();
	}

	/**
	 * Constructs a ElementInfoImpl instance from a string representation.
	 * This static method acts as a producer of this object.
	 *
	 * @param string The string containing the serialized information
	 * @return The parsed ElementInfoImpl
	 */
	protected static ElementInfoImpl valueOf(final String string)
	{
		String store = null;
		String elementType = null;
		long id = -1;
		List<Long> path = new ArrayList<Long>();
		long revision = -1;
		String uid = null;
		List<String>uidPath = null;

		// parse

		final StringTokenizer st = new StringTokenizer(string, ",\n");

		while (st.hasMoreTokens()) {
			final String token = st.nextToken();

			// Prefixes are matched by startsWith, so "uidPath=" must be tested after "uid=" would
			// not catch it; here "uid=" does not match "uidPath=" because the fourth character
			// differs.
			if (token.startsWith("store=")) {
				store = token.substring(6);
			} else if (token.startsWith("id=")) {
				id = Long.parseLong(token.substring(3));
			} else if (token.startsWith("path=")) {
				final List<String> pathSt = parsePath(token.substring(5));

				for (final String s : pathSt) {
					path.add(new Long(s));
				}
			} else if (token.startsWith("revision=")) {
				revision = Long.parseLong(token.substring(9));
			} else if (token.startsWith("elementType=")) {
				elementType = token.substring(12);
			} else if (token.startsWith("uid=")) {
				uid = token.substring(4);
			} else if (token.startsWith("uidPath=")) {
				uidPath = parsePath(token.substring(8));
			}
		}
		
		// ensure uid
		
		if (uid == null)
		{
			uid = String.valueOf(id);
		}
		
		// ensure uid path
		
		if (uidPath == null)
		{
			uidPath = new ArrayList<String>(path.size());
			
			for (final Long pathId : path)
			{
				uidPath.add(pathId.toString());
			}
		}
		
		return new ElementInfoImpl(store, elementType, path, uidPath, id, uid, revision);
	}

	private static String pathToString(List<?> path)
	{
		StringBuffer sb = new StringBuffer();

		if (path != null)
		{
			for (int i = 0; i < path.size(); i++)
			{
				if (i > 0)
				{
					sb.append('-');
				}
				sb.append(path.get(i).toString());
			}
		}

		return sb.toString();
	}

	private static List<String> parsePath(final String string)
	{
		List<String> result = new ArrayList<String>();
		final StringTokenizer st = new StringTokenizer(string, "-");

		while (st.hasMoreTokens()) {
			final String token = st.nextToken();

			result.add(token);
		}
		return result;
	}

	/**
	 * The long difference is cast to int, so revision ids more than the int range apart can
	 * compare with the wrong sign.
	 */
	@Override
    public int compareTo(final ElementInfo o) {
		// let's use revision id here
		return (int)(getRevisionId() - o.getRevisionId());
	}

	@Override
    public boolean equals(final Object obj) {
		// Equality uses node id and revision id only, and accepts any ElementInfo implementation.
		return (obj == this)
		|| ((obj instanceof ElementInfo) && equals((ElementInfo)obj));
	}

	private boolean equals(final ElementInfo other) {
		return (getNodeId() == other.getNodeId()) &&
			(getRevisionId() == other.getRevisionId());
	}

	@Override
    public int hashCode() {
		// Mixes high and low halves of the node id with the revision id, consistent with equals.
		return (int)(getNodeId() ^ (getNodeId() >>> 32) ^ getRevisionId());
	}
}

/*
 * Serializable carrier for one store element, holding its ID, parent ID (-1 when there is none),
 * child ID list and a StoreNode. The node is transient and is written after the default fields by
 * writeObject, then rebuilt by readObject through StoreNode's own format. Revision and release
 * data live as string attributes on the node, where -1 means absent and setting -1 removes the
 * attribute.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.common.util.PrimitiveLongList;
import de.galbevo.firstspirit.server.storemanagement.StoreUtil;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * A class used to transfer Store element data between server and client.
 */
public final class StoreElementDTO implements Serializable
{
  /**
   * Tied to StoreNode.SERIAL_VERSION, so changing the node's version also changes this class's
   * stream identity.
   */
  private static final long serialVersionUID = 2L + StoreNode.SERIAL_VERSION;

	private final long					_parent;
	private final long					_id;
  private final PrimitiveLongList _children;
	/**
	 * Not final, because readObject assigns it after default deserialization.
	 */
	private transient StoreNode _node;

	public StoreElementDTO( final DefaultStoreElement element )
	{
	  _id = element.getId();

    final Long parent = element.getParentId();

    if ( parent != null )
    {
      _parent = parent;
    }
    else
    {
      // -1 stands for no parent; the cache treats a negative parent on a non-root element as
      // deleted.
      _parent = -1;
    }

    _children = new PrimitiveLongList(element.getIdChilds());
		_node = element.toDtoNode();
	}

	public StoreElementDTO( long parent, long id, List<Long> children, byte[] xml )
	{
		this(parent, id, children, StoreUtil.parse( xml ));
	}

	public StoreElementDTO( long parent, long id, List<Long> children, String xml )
	{
		this(parent, id, children, StoreUtil.parse( xml ));
	}

	public StoreElementDTO( final long parent, final long id, final List<Long> children, final StoreNode node )
	{
	  // These checks run only when assertions are enabled; otherwise a null node fails later on
	  // first use.
	  assert children != null : "children list is null";
	  assert node != null : "node is null";

    _parent = parent;
    _id = id;
    _children = new PrimitiveLongList(children);
		_node = node;
	}

	public StoreElementDTO deepCopy()
	{
    return new StoreElementDTO(_parent, _id, _children, _node.deepCopy());
	}

	public long getId()
	{
    return _id;
	}

	public long getParent()
	{
    return _parent;
	}

  @Deprecated
  public List<Long> getChilds()
	{
    return _children;
	}

  public List<Long> getIdChildren()
  {
    return _children;
  }

	public StoreNode getNode()
	{
		return _node;
	}

	public boolean hasRevisionId()
	{
		return _node.hasAttribute( "revision" );
	}

	/**
	 * Returns -1 when the attribute is missing; a non-numeric value throws NumberFormatException.
	 */
	public long getRevisionId()
	{
		final String val = _node.getAttribute( "revision" );
		if ( val != null )
		{
			return Long.parseLong( val );
		}

		return -1;
	}

	public void setRevisionId( long revisionId )
	{
		// -1 removes the attribute, so a later getRevisionId returns -1 again.
		if ( revisionId == -1 )
		{
      _node.removeAttribute( "revision" );
		}
		else
		{
      _node.setAttribute( "revision", Long.toString( revisionId ));
		}
	}

	public boolean hasReleaseRevisionId()
	{
		return _node.hasAttribute( "releaseRevision" );
	}

	public long getReleaseRevisionId()
	{
		if ( _node.hasAttribute( "releaseRevision" ) )
		{
			return Long.parseLong( _node.getAttribute( "releaseRevision" ) );
		}

		return -1;
	}

	/**
	 * Passing -1 clears both releaseRevision and releasedby. Any other value sets both and removes
	 * releaserequestby; for example (42, 7) stores "42" and "7".
	 */
	public void setReleaseAttributes( long releaseRevisionId, long userId )
	{
		setReleaseRevisionId( releaseRevisionId );
		setReleasedBy( releaseRevisionId == -1 ? -1 : userId );

		if ( releaseRevisionId != -1 )
		{
      _node.removeAttribute( "releaserequestby" );
		}
	}

	private void setReleaseRevisionId( long releaseRevisionId )
	{
		if ( releaseRevisionId == -1 )
		{
      _node.removeAttribute( "releaseRevision" );
		}
		else
		{
      _node.setAttribute( "releaseRevision", Long.toString( releaseRevisionId ));
		}
	}

	private void setReleasedBy( long userId )
	{
		if ( userId == -1 )
		{
      _node.removeAttribute( "releasedby" );
		}
		else
		{
      _node.setAttribute( "releasedby", Long.toString( userId ));
		}
	}

  @Override
  public String toString()
  {
    final StringBuffer result = new StringBuffer(150);
    result.append(getClass().getSimpleName()).append('@').append(Integer.toHexString(hashCode()));
    result.append("{id=").append(_id);
    result.append(",parent=").append(_parent);
    result.append(",children=").append(_children);
    // Appends the node's full XML, so the output grows with the element's content.
    result.append(",xml=").append(_node.toXml()).append('}');
    return result.toString();
  }

  private void writeObject(ObjectOutputStream stream) throws IOException
  {
    // Writes parent, id and children first, then the node; readObject must read in the same order.
    stream.defaultWriteObject();
    _node.serialize(stream);
  }

  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
  {
    stream.defaultReadObject();
    _node = StoreNode.deserialize(stream);
  }
}

package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.access.store.BasicElementInfo;

/**
 * Basic class for all meta data used to mark content meta data of a store element.
 *
 */
public class StoreElementContentMetaData extends ContentMetaData<BasicElementInfo>
{
	/** The element info of this meta data. */
	private final BasicElementInfo _elementInfo;
	/**
	 * Serial version UID. Be aware to set this here to version 2. Old serialized objects may contain an UID of version 1.
	 */
	private static final long serialVersionUID = 2L;

	/**
	 * Create a new basic content meta data object. The parameter holds the basic element information.
	 *
	 * @param elementInfo   the element info of the element holding the content
	 */
	public StoreElementContentMetaData( final BasicElementInfo elementInfo )
	{
		// The content type is fixed to STOREELEMENT_DATA for every instance.
		super( Type.STOREELEMENT_DATA );
		_elementInfo = elementInfo;
	}

	@Override
	public BasicElementInfo getContentMetaInfo()
	{
		return _elementInfo;
	}
}

package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The special implementation of the {@link RevisionOperationImpl} for the releases methods with all settings used
 * by the ID provider used on the server. This implementation is identical to the {@link ReleaseOperationImpl} but
 * have ID provider options special to the ID provider implementation used the server side.
 *
 */
public class ServerReleaseOperationImpl extends AbstractReleaseOperationImpl implements ServerReleaseOperation
{
	private static final long serialVersionUID = 0L;

	/** The util instance used to read and write actions instances. */
	static final RevisionActionPersistanceUtil PERSISTENCE_UTIL = new PersistenceUtil();

	/** Was the release called recursive. */
	private boolean	_recursive = false;

	/** Was the whole parent path released. */
	private boolean	_releaseParentPath = false;

	/**
	 * The type of dependent release used for this release operation.
	 */
	private IDProvider.DependentReleaseType	_dependentReleaseType = IDProvider.DependentReleaseType.NO_DEPENDENT_RELEASE;

	/** Constructs the operation. */
	private ServerReleaseOperationImpl()
	{
		super(OperationType.SERVER_RELEASE);
	}

	/**
	 * Create a new release operation used internally for the revision backup. You should always add a start
	 * element regardless if several only the first one is used in the release list stored in this revision
	 * set.
	 *
	 * @param recursiv was the release called recursive
	 * @param releaseParentPath was the whole parent path released
	 * @param dependentReleaseType the type of dependent release used in this operation
	 */
	public ServerReleaseOperationImpl( final boolean recursiv, final boolean releaseParentPath, final IDProvider.DependentReleaseType dependentReleaseType )
	{
		this();
		_recursive = recursiv;
		_releaseParentPath = releaseParentPath;
		_dependentReleaseType = dependentReleaseType;
	}

	/**
	 * Add the start element of this release only once!
	 * @param releaseStartElement the start element
	 */
	public void addReleaseStartElement(final BasicElementInfoImpl releaseStartElement) {
		// Stored as the single additional element of the base class. The load method restores it
		// from the first additional element.
		setAdditionalElement(releaseStartElement);
	}

	/**
	 * Get the start element of the release.
	 * @return the start element
	 */
	@Override
	public BasicElementInfoImpl getReleaseStartElement() {
		return getAdditionalElement();
	}


	/**
	 * Add a released element which should appear in the revision. The element must be a storage element
	 * or may be a voodoo element in the revision browser.
	 *
	 * @param releasedElement the released element
	 */
	@Override
	public final void addReleasedElement(final BasicElementInfoImpl releasedElement)
	{
		addElement(releasedElement);
	}

	/** @param recursive Was the release called recursive */
	private void setRecursive( final boolean recursive )
	{
		_recursive = recursive;
	}

	/** @param releaseParentPath Was the parent path released */
	private void setReleaseParentPath( final boolean releaseParentPath)
	{
		_releaseParentPath = releaseParentPath;
	}

	/**
	 * Sets the dependent release type used for this operation.
	 *
	 * @param dependentType the type of dependent release. Must not be {@code null}.
	 */
	private void setDependentReleaseType( final IDProvider.DependentReleaseType dependentType)
	{
		_dependentReleaseType = dependentType;
	}

	/**
	 * Was the release recursive
	 *
	 * @return recursive was the release called recursive
	 */
	@Override
	public boolean getRecursive()
	{
		return _recursive;
	}

	/**
	 * Was the parent path released
	 *
	 * @return releaseParentPath was the parent path released
	 */
	@Override
	public boolean getReleaseParentPath()
	{
		return _releaseParentPath;
	}

	/**
	 * Returnes the type of dependent release if used otherwise {@link IDProvider.DependentReleaseType#NO_DEPENDENT_RELEASE}.
	 *
	 * @return the dependent release type
	 */
	@Override
	public IDProvider.DependentReleaseType getDependentReleaseType()
	{
		return _dependentReleaseType;
	}

	@Override
	public void save( final DataOutput out ) throws IOException
	{
		// Field order is version, recursive, parentPath, dependent flag, then the base data.
		// PersistenceUtil.load reads them in this exact order.
		out.writeByte( RevisionMetaDataImpl.VERSION_1 );
		out.writeBoolean( _recursive );
		out.writeBoolean( _releaseParentPath );

		// Any type other than the two listed, including NO_DEPENDENT_RELEASE, is written as 0.
		final byte dependentFlag;
		switch( _dependentReleaseType )
		{
			case DEPENDENT_RELEASE_NEW_ONLY:
				dependentFlag = 1;
				break;
			case DEPENDENT_RELEASE_NEW_AND_CHANGED:
				dependentFlag = 2;
				break;
			default:
				dependentFlag = 0;
		}
		out.writeByte( dependentFlag );

		super.save( out );
	}

	/**
	 * Extension of a {@link RevisionActionPersistanceUtil} instance adding load and store method for store
	 * element info operation objects. The objects here are unique, the instances stored here may belong
	 * to other operation but the object is overall unique. Therefore we use an map with all elements and find
	 * the targets.
	 *
	 */
	private static final class PersistenceUtil extends BasicElementInfoOperationImpl.BasicElementInfoPersistanceUtil implements RevisionActionPersistanceUtil<ServerReleaseOperationImpl>
	{
		@Override
		public ServerReleaseOperationImpl load(final DataInput in, Map<Long, BasicElementInfoImpl> elementInfos) throws IOException
		{
			// Uses the private constructor, so the flags start at their defaults and are then set
			// from the stream.
			final ServerReleaseOperationImpl releaseOperation = new ServerReleaseOperationImpl();

			// read an unused byte for easy compatibility extend and for fast versioning
			in.readByte();

			releaseOperation.setRecursive( in.readBoolean() );
			releaseOperation.setReleaseParentPath( in.readBoolean() );

			// Byte mapping: 1 means new only, 2 means new and changed, and anything else means no
			// dependent release. It must stay symmetric with save.
			final byte dependentFlag = in.readByte();
			final IDProvider.DependentReleaseType dependentType;
			switch( dependentFlag )
			{
				case 1:
					dependentType = IDProvider.DependentReleaseType.DEPENDENT_RELEASE_NEW_ONLY;
					break;
				case 2:
					dependentType = IDProvider.DependentReleaseType.DEPENDENT_RELEASE_NEW_AND_CHANGED;
					break;
				default:
					dependentType = IDProvider.DependentReleaseType.NO_DEPENDENT_RELEASE;
			}
			releaseOperation.setDependentReleaseType(dependentType);

			// Exactly one additional element is read, which is the release start element. It is
			// written by super.save after the flags.
			final List<BasicElementInfoImpl> additionalElements = loadElements( in, elementInfos, releaseOperation, 1);

			releaseOperation.addReleaseStartElement(additionalElements.get(0));

			return releaseOperation;
		}
	}
}

package de.galbevo.firstspirit.storage;

import de.galbevo.common.UncheckedException;
import de.galbevo.common.util.Dict;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Abstract class implementing the super operation interface. This base class implements the
 * management for the basic information mentioned in the interface.
 *
 */
public abstract class RevisionOperationImpl<T extends Serializable> implements RevisionOperation<T>, de.galbevo.common.Cloneable<RevisionOperationImpl>
{
	/** The serial version UID. */
	private static final long				serialVersionUID	= 0L;
	/** The type of the operation. */
	private final OperationType _operationType;
	/** The set with elements in this operation. */
	private final Set<T>									_elements;

	/**
	 * General constructor for all operations. Creates a modifiable revision operation for
	 * the elements.
	 *
	 * @param operationType the operation type
	 */
	public RevisionOperationImpl( final OperationType operationType )
	{
		_operationType		= operationType;
		_elements			= new HashSet<T>();
	}

	@Override
	public final OperationType getType()
	{
		return _operationType;
	}

	/**
	 * Adds additional element to the list of elements relevant to this revision operation.
	 *
	 * @param info
	 *            the element to add
	 */
	public void	addElement( final T info)
	{
		// The elements are held in a HashSet, so an element that is equal to one already present
		// is ignored.
		_elements.add( info );
	}

	@Override
	public Collection<T> getElements()
	{
		return Collections.unmodifiableSet( _elements );
	}



	/**
	 * Method called to allow the operation to change the given id mapping. This only changes the
	 * mapping but does not handle any id import in the internal data structure. This is implemented
	 * by specific actions.
	 *
	 * @param idMapping
	 *            the mapping which can be changed
	 */
	public void importOperation( final Dict<Long, Long> idMapping )
	{
		// default implementation does nothing
	}

	// instead of writing a generic serialization in the abstract interface impl
	// operations stored in the DB can use this method to persist their data

	/**
	 * Method used by all inner classes listening the backup process to save the data used in this specific action impl. Can be used to read
	 * the data using the matching {@link RevisionActionPersistanceUtil}.
	 *
	 * @param out the output where this object write to
	 * @throws IOException thrown if a low level error occurs
	 */
	public abstract void save( final DataOutput out ) throws IOException;

	/**
	 * The clone is shallow. The clone and the original share the same _elements set, so adding an
	 * element to one shows up in the other.
	 */
	@Override
	public RevisionOperationImpl clone()
	{
		try
		{
			return (RevisionOperationImpl) super.clone();
		}
		catch( final CloneNotSupportedException e )
		{
			// should never happen
			throw new UncheckedException( e );
		}
	}

	@Override
	public String toString()
	{
		return _operationType.name();
	}
}

package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.ContentWorkflowable;
import de.galbevo.firstspirit.store.access.contentstore.DatasetImpl;

import java.util.UUID;

/**
 * An element handle used to correct slice store access during copy and dependency processing.
 * <p/>
 * The current element instance can be loaded again with the {@link ElementHandleUtility} and the active user service.
 */
public class ElementHandle
{

	private final IDProvider _element;
	private final Object _identifier;
	private final boolean _dataset;
	private final boolean _hasContent;

	/**
	 * Creates an instance of this element handle.
	 *
	 * @param element the element
	 */
	public ElementHandle(final IDProvider element)
	{
		_element = element;
		// Datasets are identified by their entity's GlobalID, and all other elements by their
		// numeric ID; the identifier type depends on this flag.
		_dataset = element instanceof DatasetImpl;
		_hasContent = _dataset && ((DatasetImpl) element).hasContent();

		if (!_dataset)
		{
			// Here the identifier is whatever getId returns; getId below relies on it
			// being a Long.
			_identifier = element.getId();
		}
		else
		{
			// The identifier is the entity UUID; a null GID would make hashCode and equals throw a
			// NullPointerException.
			_identifier = ((ContentWorkflowable) element).getEntity().getGid();
		}
	}

	/**
	 * Returns the underlying element of this handle.<br>
	 * <br>
	 * <b>Note: This method should be used very restrictive, since it should only be used in the same transaction, where the element was received</b>
	 *
	 * @return element
	 */
	public IDProvider getElement()
	{
		return _element;
	}

	/**
	 * Returns the GlobalID for this element, or null if it is not a dataset.
	 *
	 * @return gid
	 */
	public UUID getGid()
	{
		if (!_dataset)
			return null;
		return (UUID) _identifier;
	}

	/**
	 * Returns the ID for this element.<br>
	 * For datasets this is the hash code of the GlobalID.
	 *
	 * @return id
	 */
	public long getId()
	{
		// For datasets the ID is the UUID hash code widened to long, so two different datasets can
		// share an ID; use equals or getGid to tell them apart.
		if (_dataset)
			//noinspection UnaryPlus
			return +_identifier.hashCode();
		else
			//noinspection UnaryPlus
			return +((Long) _identifier);
	}

	/**
	 * Returns if this element represents a dataset or some other store element.
	 *
	 * @return is a dataset
	 */
	public boolean isDataset()
	{
		return _dataset;
	}

	/**
	 * Returns if this dataset is a content related dataset or not.
	 *
	 * @return has content
	 */
	public boolean hasContent()
	{
		return _hasContent;
	}

	@Override
	public int hashCode()
	{
		// Every field used in equals is mixed in here, which keeps the equals and hashCode
		// contract.
		return HashCodeBuilder.hash(7, _identifier) * HashCodeBuilder.hash(13, _dataset) * HashCodeBuilder.hash(17, _hasContent);
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (!(obj instanceof ElementHandle))
		{
			return false;
		}

		final ElementHandle handle = (ElementHandle) obj;

		// The flags are compared first, so a dataset handle never equals a non-dataset handle,
		// even when their identifiers happen to be equal.
		return isDataset() == handle.isDataset() && hasContent() == handle.hasContent() && _identifier.equals(handle._identifier);
	}

}

/*
 * Serializable value that pairs a store type with a numeric id; equality and hashing both use the
 * two fields.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.firstspirit.access.store.Store;

import java.io.Serializable;

/**
 * Serializable information about one {@link de.galbevo.firstspirit.access.store.IDProvider IDProvider}: its store
 * type and its id.
 */
public class IDProviderInfo implements Serializable
{
	private static final long serialVersionUID = -593935610013806372L;

	private final Store.Type _storeType;
	private final long _id;

	public IDProviderInfo(final Store.Type storeType, final long id)
	{
		_storeType = storeType;
		_id = id;
	}

	public Store.Type getStoreType()
	{
		return _storeType;
	}

	public long getId()
	{
		return _id;
	}

	@Override
	public int hashCode()
	{
		// Folds the long id into an int by xoring its high and low halves, then mixes in the store
		// type hash. For example, id 4294967297 (2^32 + 1) gives 1 before that mix. A null store
		// type makes this throw.
		return (int) (_storeType.hashCode() ^ _id ^ (_id >>> 32));
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof IDProviderInfo)
		{
			final IDProviderInfo info = (IDProviderInfo) obj;
			return info.getStoreType().equals(_storeType) && info.getId() == _id;
		}
		else
		{
			return false;
		}
	}

	@Override
	public String toString()
	{
		return super.toString() + " (type=" + _storeType + ",id=" + _id + ")";
	}
}

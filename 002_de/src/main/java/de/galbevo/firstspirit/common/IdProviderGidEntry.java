/*
 * Gid entry for a store element, identified by store type and element id. It is kept as a ValueMap
 * whose primary key value is (store type name, element id) and whose "uuid" value is the gid.
 * Equality and hashing cover the gid, type, store type and element id.
 */
package de.galbevo.firstspirit.common;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.registry.ValueMap;
import de.galbevo.firstspirit.registry.key.CompositeValue;

import java.util.UUID;

public class IdProviderGidEntry extends GidRegistry.GidEntry
{
  public IdProviderGidEntry(final UUID gid, final Store.Type storeType, final long elementId)
  {
    super(new ValueMap<CompositeValue>(GidRegistry.IDPROVIDER_KEY, new CompositeValue(storeType.getName(), elementId)));
    // Stores the gid under the name that GidRegistry.GidEntry reads in hasGid and getGid.
    getValueMap().put(GidRegistry.UUID_KEY_NAME, gid);
  }

  /**
   * Wraps a map read from the registry as is. GidRegistry uses this when loading entries.
   */
  IdProviderGidEntry(final ValueMap<CompositeValue> valueMap)
  {
    super(valueMap);
  }

  public Store.Type getStoreType()
  {
    CompositeValue primaryKeyValue = getValueMap().getPrimaryKeyValue();
    // Reverses the store type name stored at position 0 of the key value.
    return Store.Type.forName((String) primaryKeyValue.getValue(0));
  }

  public Long getElementId()
  {
    CompositeValue primaryKeyValue = getValueMap().getPrimaryKeyValue();
    return (Long) primaryKeyValue.getValue(1);
  }

  @Override
  public Type getType()
  {
    return Type.IDPROVIDER;
  }

  @Override
  public CompositeValue toCompositeValue()
  {
    // The primary key value doubles as the cache key in GidRegistry.
    return getValueMap().getPrimaryKeyValue();
  }

  @Override
  public int hashCode()
  {
    // Uses the same fields as equals, so equal entries hash alike. Like equals, it calls getGid,
    // which throws for a map without a gid.
    return new HashCodeBuilder()
        .append(getGid())
        .append(getType())
        .append(getStoreType())
        .append(getElementId())
        .toHashCode();
  }

  @Override
  public boolean equals(final Object obj)
  {
    if (!(obj instanceof IdProviderGidEntry))
    {
      return false;
    }

    IdProviderGidEntry entry = (IdProviderGidEntry) obj;

    if (!Objects.equal(entry.getGid(), getGid()))
    {
      return false;
    }

    if (!Objects.equal(entry.getType(), getType()))
    {
      return false;
    }

    if (!Objects.equal(entry.getStoreType(), getStoreType()))
    {
      return false;
    }

    if (!Objects.equal(entry.getElementId(), getElementId()))
    {
      return false;
    }

    return true;
  }

  @Override
  public String toString()
  {
    return "IdProviderGidEntry[" + getGid() + " | store=" + getStoreType() + ",id=" + getElementId() + ']';
  }
}

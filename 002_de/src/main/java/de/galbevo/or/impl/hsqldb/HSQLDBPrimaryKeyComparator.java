/*
 * Primary key comparison for this layer that accepts two keys as equal when their column lists
 * match, delegating that check to the inherited overload.
 */
package de.galbevo.or.impl.hsqldb;

import de.galbevo.or.impl.generic.GenericPrimaryKeyComparator;
import de.galbevo.or.schema.PrimaryKey;

public class HSQLDBPrimaryKeyComparator extends GenericPrimaryKeyComparator
{
  @Override
  public boolean isSame( PrimaryKey dbPrimaryKey, PrimaryKey primaryKey )
  {
    // The same reference, including both being null, counts as equal; if exactly one is null, the
    // next check returns false.
    if( dbPrimaryKey == primaryKey )
    {
      return true;
    }
    if( dbPrimaryKey == null || primaryKey == null )
    {
      return false;
    }

    // nur die Spalten werden verglichen
    return isSame( dbPrimaryKey.getColumns(), primaryKey.getColumns() );
  }
}

/*
 * Adapts the two journal interfaces to the collector interfaces that the referencing aspects write
 * to. Each on overload returns a new anonymous collector that holds the given journal. The
 * collector passes every call to the journal method of the same name with the same arguments and
 * adds no state or checks of its own.
 */
package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Schema;

import java.util.UUID;

/**
 * Wraps a {@link ValueReferencesJournal} as a {@link ValueReferencing.ValueReferencesCollector ValueReferencesCollector}
 * and a {@link ModelReferencesJournal} as a {@link ModelReferencing.ModelReferencesCollector ModelReferencesCollector}.
 */
public class JournalWrappingCollector
{
  /**
   * The overload is chosen at compile time from the argument's static type, so a journal typed as
   * both interfaces needs a cast to pick one.
   */
  public static ValueReferencing.ValueReferencesCollector on( final ValueReferencesJournal journal )
  {
    return new ValueReferencing.ValueReferencesCollector()
    {
      @Override
      public void addReferenceToElement( final IDProvider element )
      {
        journal.addReferenceToElement( element );
      }

      @Override
      public void addBrokenReferenceToElement( String uid, IDProvider.UidType uidType, String remote )
      {
        journal.addBrokenReferenceToElement( uid, uidType, remote );
      }

      @Override
      public void addBrokenReferenceToDataset( final Schema schema, final String entityTypeId, final UUID entityGid ) throws IllegalArgumentException
      {
        journal.addBrokenReferenceToDataset( schema, entityTypeId, entityGid );
      }
    };
  }

  /**
   * Exceptions thrown by the journal, such as the declared IllegalArgumentException, reach the
   * caller unchanged.
   */
  public static ModelReferencing.ModelReferencesCollector on( final ModelReferencesJournal journal )
  {
    return new ModelReferencing.ModelReferencesCollector()
    {
      @Override
      public void addModelElement( final IDProvider element ) throws IllegalArgumentException
      {
        journal.addModelElement( element );
      }
    };
  }
}

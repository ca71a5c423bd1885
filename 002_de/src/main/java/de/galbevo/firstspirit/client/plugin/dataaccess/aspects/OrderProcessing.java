package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.store.access.contentstore.metadata.Array;
import de.galbevo.or.schema.Entity;

import java.util.List;

/**
 * Control aspect for reacting to dataset modification actions related to
 * the position of the sorted array entries.
 *
 */
public interface OrderProcessing
{
  /**
   * The type (singleton) for this control aspect.
   */
  static final SessionAspectType<OrderProcessing> TYPE = SessionAspectType.create( OrderProcessing.class );

  /**
   * This method will be called as part of the load of an entity in order
   * to alter the list of sub entities.
   *
   * @param entities the original sub entities to load
   * @param array origin of the order
   * @return returns the list of changed sub entities
   */
  List<Entity> onBeforeLoad( List<Entity> entities, Array<?> array );

  /**
   * This method will be called as part of the store of an entity in order
   * to react to the updated order and to make the decision to the saved
   * indicator.
   *
   * @param subItems the list of sub entities to store
   * @param array origin of the order
   */
  void onAfterStore( List<Entity> subItems, Array<?> array );
}

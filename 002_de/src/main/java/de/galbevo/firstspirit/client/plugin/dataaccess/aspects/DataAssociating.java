package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.webedit.DataAssociationHandler;

/**
 * Marker for data access implementations whose data objects can be associated to WebEdit entries.
 *
 */
public interface DataAssociating<T, A>
{
  /**
   * The type (singleton) for this control aspect.
   */
  static final StreamBuilderAspectType<DataAssociating> TYPE = StreamBuilderAspectType.create( DataAssociating.class );

  /**
   * Returns the type of the associator to use.
   *
   * @return the type of the associator to use.
   */
  DataAssociationHandler.Type<? extends DataAssociationHandler<T, A>> getAssociationType();

  /**
   * Sets the association to use.
   *
   * @param association the association to use
   */
  void setAssociation( A association );
}

package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import java.util.NoSuchElementException;

/**
 * Control aspect for identifying data objects.
 *
 */
public interface Identifying
{
  /**
   * The type (singleton) for this control aspect.
   */
  static final SessionAspectType<Identifying> TYPE = SessionAspectType.create( Identifying.class );

  /**
   * Returns the identifier to use for the given object.
   *
   * @param data the object to get the identifier for
   * @return the identifier to use for the given object
   * @throws NoSuchElementException In case there is no identifier for the given object.
   */
  String getIdentifier( Object data ) throws NoSuchElementException;
}

package de.galbevo.firstspirit.server.reference;

import java.io.DataInput;
import java.io.IOException;

/**
 * One loader per reference type byte; it reads only the payload between the braces.
 */
public interface RefDtoLoader<T extends RefDTO>
{
  /**
   * Loads a reference from the given dataInput.
   *
   * @param dataInput the data input
   *
   * @return the loaded reference
   */
  T load(final DataInput dataInput) throws IOException;
}

package de.galbevo.firstspirit.event;

import de.galbevo.or.schema.Identifier;

import java.io.Serializable;
import java.util.Optional;
import java.util.UUID;

/**
 * Provides further information on entity changes.
 */
public interface EntityInfo extends Serializable {

  /**
   * Returns the identifier of the modified entity.
   */
  Identifier getIdentifier();

  /**
   * Returns true/false if the operation was a temporal database operation.<br>
   */
  boolean isTemporal();

  /**
   * Returns the global resource identifier of the modified element.
   *
   * @return Optional.empty if there is no global resource identifier, otherwise Optional.of(GID)
   */
  Optional<UUID> getGid();

}

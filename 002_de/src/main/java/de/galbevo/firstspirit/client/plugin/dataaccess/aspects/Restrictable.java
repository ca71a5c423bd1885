package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import java.util.Set;

/**
 * Gives item store providers means to configure underlying technologies via so-called "restrictions".
 *
 * These "restrictions" can be configured in sessions that replace the default session via {@link DataContextConfigurable},
 * or {@link de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSessionConfigurator#getContextProperties()}.
 * A possible use case could be setting database table names so they can be prefixed by specific companies if their data
 * is replicated among company-wide installations.
 *
 */
public interface Restrictable {
  /**
   * The aspect type of this aspect.
   */
  SessionAspectType<Restrictable> TYPE = SessionAspectType.create(Restrictable.class);

  /**
   * Returns all restriction properties that are supported by this provider.
   *
   * @return set of all restriction properties names
   */
  Set<String> getProperties();

  /**
   * Returns the value of the given restriction property.
   * The restriction <code>name</code> need to have an instance variable
   * and getter/setter annotated with {@link Restriction}
   *
   * @param name restriction property name
   * @return value set for the given restriction property
   * @throws NoSuchRestrictionException if there's no getter for the specified property.
   */
  String getRestriction(String name) throws NoSuchRestrictionException;

  /**
   * Sets the value for the given restriction property to the value of <code>name</code>.
   * The restriction <code>name</code> need to have an instance variable
   * and getter/setter annotated with {@link Restriction}
   *
   * @param name restriction property name
   * @param value the new value
   * @throws NoSuchRestrictionException if there's no setter for the specified property.
   */
  void setRestriction(String name, String value) throws NoSuchRestrictionException;

  /**
   * Unchecked, so callers of getRestriction and setRestriction are not forced to catch it even
   * though both declare it.
   */
  class NoSuchRestrictionException extends RuntimeException {
    /**
     * Fixed serial version keeps serialized instances compatible while the class shape stays the
     * same.
     */
    private static final long serialVersionUID = 1L;
  }


}

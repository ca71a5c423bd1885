package de.galbevo.firstspirit.server.event;

/**
 * This event is dispatched to {@link ModuleEventListener}s on module events.
 * <p>This includes the following operations:</p>
 *
 * <ul>
 *   <li>{@link Operation#MODULE_INSTALLED}</li>
 *   <li>{@link Operation#MODULE_UPDATED}</li>
 *   <li>{@link Operation#MODULE_DEACTIVATING}</li>
 * </ul>
 */
public interface ModuleEvent extends Event {

  /**
   * Returns the specific operation to which this event corresponds.
   *
   * @return this event's operation
   */
  Operation getOperation();

  /**
   * Returns the name of the corresponding module.
   *
   * @return the module's name
   */
  String getModuleName();

  /**
   * Returns the version of the corresponding module.
   *
   * @return the module's version (might be {@code null})
   */
  String getVersion();

  /**
   * What version of the module was updated from. This only applies to {@link Operation#MODULE_UPDATED} events.
   *
   * @return the version the module was updated from, or {@code null}
   */
  String getUpdatedFromVersion();

  /**
   * An operation can be one of the following:
   *
   * <ul>
   *   <li>{@link #MODULE_INSTALLED}</li>
   *   <li>{@link #MODULE_UPDATED}</li>
   *   <li>{@link #MODULE_DEACTIVATING}</li>
   * </ul>
   */
  enum Operation {
    /**
     * This module was installed.
     */
    MODULE_INSTALLED,

    /**
     * This module was updated to a new version.
     */
    MODULE_UPDATED,

    /**
     * This module is being deactivated.
     */
    MODULE_DEACTIVATING
  }

}

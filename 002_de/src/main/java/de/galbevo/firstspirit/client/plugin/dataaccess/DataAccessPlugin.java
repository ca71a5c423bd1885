package de.galbevo.firstspirit.client.plugin.dataaccess;

import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.client.plugin.Plugin;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataAccessAspectType;

/**
 * Plugin for accessing data from arbitrary sources. Accessing data comprises selecting data snippets, a common
 * retrieval infrastructure, providing details about the data objects and pre-processing.
 * <p>
 * A data access plugin provides Aspects, i.e. objects that fulfill a data access operation or do the pre-processing.
 * The client uses these aspects to enable the data access functionality.
 * <p>
 * For more details, refer to the corresponding documentation for extensions of the FirstSpirit Client.
 *
 * @param <D> The type of the data objects produced by the aspects of this plugin.
 * @see de.galbevo.firstspirit.client.plugin.dataaccess.aspects for available aspects
 */
public interface DataAccessPlugin<D> extends Plugin
{
  /**
   * Returns the corresponding Aspect instance for a certain aspect type. This is for convenience and type safety.
   *
   * @param type Aspect type.
   * @param <A> Aspect type.
   * @return Aspect instance (or <code>null</code> if not available).
   */
  <A> A getAspect( DataAccessAspectType<A> type );

  /**
   * The localized label of the plug-in.
   * This is required for the UI to behave properly.
   *
   * @return The plug-in's label.
   */
  String getLabel();

  /**
   * Icon associated with the plug-in.
   * This is required for the UI to behave properly.
   *
   * @return The plug-in's icon.
   */
  Image<?> getIcon();

  /**
   * Creates a new {@link de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSessionBuilder} instance.
   *
   * @return The new builder.
   */
  DataAccessSessionBuilder<D> createSessionBuilder();
}

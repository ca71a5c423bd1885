package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;

/**
 * This interface is to be implemented by data access plugins that would like to provide
 * a custom configuration for each data source of type their plugin is responsible for.
 *
 */
public interface GomConfigurable
{
  /**
   * The type (singleton) for this control aspect.
   */
  static final SessionBuilderAspectType<GomConfigurable> TYPE = SessionBuilderAspectType.create( GomConfigurable.class );

  /**
   * This method shall create a default / initial configuration.
   * It will be set using the {@link #setConfiguration(de.galbevo.firstspirit.access.store.templatestore.gom.GomElement)}
   * method in order to support an initialization when the configuration is used for the very first time. However,
   * the configuration does not have to be set.
   *
   * @return the configuration that will be persisted by the particular data source
   */
  GomElement createConfiguration();

  /**
   * This method is used to set the particular configuration for the data access. As specified by the
   * {@link #createConfiguration()} method the input will never be null.
   *
   * @param configuration the presumably updated configuration from the initially set configuration.
   */
  void setConfiguration( GomElement configuration );
}

package de.galbevo.firstspirit.opt.office;

import java.io.Serializable;
import java.util.Properties;
import java.util.Set;

/**
 * Configurations for Office-Import-Service relevant to a project.
 * These configurations will be saved as Properties-Object.
 * Methods signatures of the ProjectProperties' properties will be conform to Properties-Class,
 * additionally written with the methodnames appropriate to the specific attributes.
 * Specifying a ProjectPropertiesBean in the specific project is only possible, if there is no
 * existing ProjectPropertiesBean (and saved Properties) in this project. The configurations will be
 * exported as Properties after the bean is set in the config-file of the particular Service and the Project.
 */
public interface ProjectProperties extends Serializable {

  /**
   * Key for the <b>Property extendGlobalRulesets</b>
   */
  String PROJECT_PROPERTIES_EXTEND_GLOBAL_RULESET = "project.rulesets.extends.global";

  /**
   * Method for initializing a ProjectPropertiesBean. <br>
   */
  void init();

  /**
   * Returns a java.util.Properties Object containing the single configurations of the bean.
   *
   * @return java.util.Properties Object containing the single configurations of the bean
   */
  Properties getProjectProperties();

  /**
   * Sets the java.util.Properties Object containing the single configurations of the bean.
   *
   * @param props Properties-Object containing the values for the configurations
   */
  void setProjectProperties(Properties props);

  /**
   * From the system-properties, this method returns Set with property-names related to the OfficeImport
   * at first, at next configurations of the project.
   *
   * @return Set with property-names related to the OfficeImport
   * @see #getParameter(String)
   */
  Set<String> getParameterNames();

  /**
   * From the system-properties, this method returns parameter-value for given key of the specified parameter related to the OfficeImport,
   * at first of configurations, at next of the project.
   *
   * @param key key of the paramater
   * @return parameter-value with given key related to the OfficeImport
   * @see #getParameterNames()
   */
  String getParameter(String key);

  /**
   * Gets the boolean-value for specified parameter <b>{@code extendGlobalRulesets}</b>.
   *
   * @return 'true', if template rulesets should also be imported from global project if they aren't accessible in
   * selected projects, 'false' otherwise
   */
  boolean isExtendGlobalRulesets();

  /**
   * Sets the parameter <b>{@code extendGlobalRulesets}</b> in the bean.
   *
   * @param bool the new value of the parameter
   */
  void setExtendGlobalRulesets(boolean bool);

  /**
   * Merges the passed <code>props</code> into the existing configuration, overwriting any potential existing values.
   *
   * @param props The values to apply to this configuration
   */
  void putAll(final Properties props);

  /**
   * Maps the specified key to the specified value in this configuration.
   *
   * @param key   the configuration key.
   * @param value the value.
   * @return the previous value of the specified key in this configuration,
   * or <tt>null</tt> if it did not have one.
   */
  Object put(Object key, Object value);

  /**
   * Returns true, if for the project there are stored some properties.
   * If true, there are the properties exported and can be accessed as Properties-Object via {@link #getProjectProperties()}.
   *
   * @return true, if there is a project-configuration
   */
  boolean hasProjectConfiguration();
}

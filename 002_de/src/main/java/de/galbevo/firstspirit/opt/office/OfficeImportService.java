package de.galbevo.firstspirit.opt.office;

import de.galbevo.firstspirit.server.ManagerNotFoundException;

import java.io.IOException;
import java.util.Map;

/**
 * Office-Import-Service for reading documents from office files. This service converts
 * content from documents like images, tables and text into FS-TemplateStore formats.
 */
public interface OfficeImportService {

  /**
   * Encoding used in {@link #getAvailableRulesets(long)}.
   */
  String RULESET_ENCODING = "UTF-8";

  /**
   * Returns a copy of the global transformation rules contained in OfficeImport-Service.
   *
   * @return Document-Transformation rules
   */
  TransformationRules getRuleSetConfiguration();

  /**
   * Returns the transformation rules configured in the specified project.
   *
   * @param projectId ID of the project in which the rules should be returned
   * @return Document-Transformation rules
   */
  TransformationRules getRuleSetConfiguration(long projectId);

  /**
   * Sets the global transformation-rules contained in OfficeImport-Service.
   *
   * @param ruleSet Document-Transformation rules
   */
  void setRuleSetConfiguration(TransformationRules ruleSet);

  /**
   * Sets the transformation-rules configured for the project with given ID.
   *
   * @param ruleSet   Document-Transformation rules
   * @param projectId ID of the specified project with the applied actions
   */
  void setRuleSetConfiguration(TransformationRules ruleSet, long projectId);

  /**
   * Returns the Service-Name
   *
   * @return the Service-Name
   */
  String getName();

  /**
   * Tests if this service is started.
   *
   * @return true if started
   * @throws ManagerNotFoundException if this service isn't found - should never happen
   */
  boolean isStarted() throws ManagerNotFoundException;

  /**
   * Returns a Map with Rulesets (if there are available for the project with given ID), and this method doesn't ignore cache.
   * Map-<b>Key</b> is the Ruleset-Name, and Map-<b>Value</b> is the String with the Ruleset-XML.
   * <p>
   * <em>Note: the deployment state of the project rulesets is taken from cache and can be outdated.
   * In doubt, activate the project properties before calling this method.</em>
   * </p>
   * <p>
   * <i>Caching of deployment states:</i>
   * <i>In order to strongly reduce server communication, this method caches current-valid deployment states of the projects.
   * Make sure to call this method with particular projectId to generate a separate cache for each project.
   * This cache will be initialized after the method call, and it will be used by further method calls, until cache is refreshed with
   * {@link #clearCache()}.
   * The method {@link #clearCache()} should be called, if there are some changes by the project rulesets (project properties were changed
   * and activated).
   * <em>CAUTION: Call of the method is necessary only after calling the parameter-setting methods on same OfficeImportService object!</em>.
   * </i>
   * </p>
   *
   * @param projectId ID of the project in which the Rulesets should be returned
   * @return Map with available Rulesets (<b>Key</b> is the Ruleset-Name, and <b>Value</b> is the String with the Ruleset-XML)
   * @throws IOException occurred on accessing the template files of specified rulesets
   */
  Map<String, String> getAvailableRulesetsFromCache(long projectId) throws IOException;

  /**
   * Returns a Map with all combined Rulesets, which includes project-rulesets and
   * also global-rulesets (if the property {@code project.rulesets.extends.global} has the value {@code true} on project-properties).
   * Global-rulesets are the rulesets defined in this OfficeImport-service.
   * Map-<b>Key</b> is the Ruleset-Name, and Map-<b>Value</b> is the String with the Ruleset-XML.
   * <p>
   * <em>Note: the deployment state of the project rulesets is read live (also from server) and can be different than current status.
   * In doubt, deactivate the project properties before calling this method.</em>
   * </p>
   *
   * @param projectId ID of the project in which the Rulesets should be returned
   * @return Map with all available Rulesets (<b>Key</b> is the Ruleset-Name, and <b>Value</b> is the String with the Ruleset-XML)
   * @throws IOException occurred on accessing the template files of specified rulesets
   */
  Map<String, String> getAvailableRulesets(long projectId) throws IOException;

  /**
   * Returns the transformation rules from a ruleset-template with specified name,
   * which is located in a project with specified ID.
   *
   * @param templateLocation      Template-path (filepath without file type) of the desired ruleset
   * @param projectId             ID of the project in which the specified Ruleset locates
   * @return Object containing the transformation-rules (from template file), or null if it wasn't found or no right configurations
   * @throws IOException occurred on reading the template file
   */
  TransformationRules getTransformationRules(final String templateLocation, long projectId)
      throws IOException;

  /**
   * Returns a String with a filename of service-project-properties file.
   *
   * @return filename of service-project-properties file
   */
  String getProjectConfigFileName();

  /**
   * Returns a String with a filename of service-ruleset-file.
   *
   * @return filename of service-ruleset-file
   */
  String getRulesetConfigFileName();

  /**
   * Returns the properties bean configured in the specified project.
   *
   * @param projectId ID of the project in which the properties should be returned
   * @return properties bean configured in the specified project
   */
  ProjectProperties getProjectProperties(long projectId);

  /**
   * Sets the specified properties bean in the specified project.
   *
   * @param projectId        ID of the project in which the properties should be setted
   * @param projectProperties the specified properties-bean with the project relevant configurations
   */
  void setProjectProperties(long projectId, ProjectProperties projectProperties);

  /**
   * Deletes the map with all cached rulesets-names (with states taken from server).
   * After calling this method, the states of the project rulesets will be taken from server at every access.
   * <em>Call of the method is necessary only after calling the parameter-setting methods on same OfficeImportService object.</em>
   */
  void clearCache();
}

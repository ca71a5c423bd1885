package de.galbevo.firstspirit.access.admin;

/**
 * This interfaces allows to access Project quickstart configuration items.
 * 
 *
 *
 * @see de.galbevo.firstspirit.access.project.Project#getQuickstart(de.galbevo.firstspirit.access.admin.Quickstart.Type)
 * @see de.galbevo.firstspirit.access.admin.ProjectStorage
 * @see de.galbevo.firstspirit.access.admin.Quickstart.Type
 */
public interface JavaClientQuickstart extends Quickstart {
  /**
   * Returns a WebstartConfiguration instance with all current settings.
   * 
   * @return WebstartConfiguration for this Quickstart
   * @see de.galbevo.firstspirit.access.admin.JavaClientQuickstart#setWebstartConfiguration(WebstartConfiguration)
   * @see de.galbevo.firstspirit.access.admin.WebstartConfiguration
   */
  WebstartConfiguration getWebstartConfiguration();

  /**
   * Overwrite this quickstarts Webstart Configuration settings.
   * 
   * @param webstartConf WebstartConfiguration instance
   * @see de.galbevo.firstspirit.access.admin.JavaClientQuickstart#getWebstartConfiguration()
   * @see de.galbevo.firstspirit.access.admin.WebstartConfiguration
   */
  void setWebstartConfiguration(final WebstartConfiguration webstartConf);
}

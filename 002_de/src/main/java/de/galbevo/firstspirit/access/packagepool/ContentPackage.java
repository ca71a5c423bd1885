package de.galbevo.firstspirit.access.packagepool;

import java.util.Set;

/**
 * Interface for a content package in the package pool
 */
public interface ContentPackage extends Package {

	/**
	 * Checks if the given element is allowed under this ContentPackage
	 */
	@Override
  boolean isValidNodeType(de.galbevo.firstspirit.access.store.StoreElement element);

  /**
   * Returns all SiteStoreVariables defined for the sitestore of this package.
   */
  @Deprecated
  Set<String> getSitestoreVariables();

  /**
   * Adds given SiteStoreVariable to sitestore of this package.
   */
  @Deprecated
  void addSitestoreVariable(String variableName);

	/**
	 * Removes given SiteStoreVariable from sitestore of this package.
	 */
	@Deprecated
	void removeSitestoreVariable(String variableName);
	
  /**
   * Returns the <code>TemplatePackage</code> that is assigned to this <code>ContentPackage</code>
   * which means it contains all the templates used by the contents from this ContentPackage.
   * @return the TemplatePackage for this ContentPackage
   */
  de.galbevo.firstspirit.access.packagepool.TemplatePackage getTemplatePackage();
  
  /**
   * Assigns the given <code>TemplatePackage</code> to this <code>ContentPackage</code>
   * to ensure that all templates used by contents from this ContentPackage are available at all targetprojects
   * @param pkg The <code>TemplatePackage</code> to assign to this <code>ContentPackage</code>
   */
  void setTemplatePackage(de.galbevo.firstspirit.access.packagepool.TemplatePackage pkg);
}

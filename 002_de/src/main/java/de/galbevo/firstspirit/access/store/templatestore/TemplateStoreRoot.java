package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.store.Store;

/**
 * General store for templates of a project.
 * <p>
 * Returns the different known elements of a store.
 * Storage for templates that is separate from project data.
 * 
 * @see Store
 */
public interface TemplateStoreRoot extends Store
{
  /**
   * Lookup by numeric id returns a MasterTemplate. The getters below return the fixed root folders
   * of the store.
   */
  MasterTemplate getTemplateById(long id);
  PageTemplates getPageTemplates();
  SectionTemplates getSectionTemplates();
  FormatTemplates getFormatTemplates();
  Scripts getScripts();
  LinkTemplates getLinkTemplates();
  Workflows getWorkflows();
  /**
   * A workflow can be looked up either by numeric id or by name.
   */
  Workflow getWorkflowById(long id);
  Workflow getWorkflowByName(String name);
  Schemes getSchemes();
}

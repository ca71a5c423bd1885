package de.galbevo.firstspirit.access.store;

import de.galbevo.firstspirit.access.store.templatestore.Template;

/**
 * This class does represent a Template from TemplateStore embedded in default schema suites and FirstSpirit 3
 * creation templates. Furthermore it does represent the PrintStyles in old style page templates,
 * which are explained in the CMS Guidelines. They are hosted in EmbeddedTemplates
 * @param <T> Template Type
 */
public interface EmbeddedElement<T extends Template> {
  /**
   * Data is the deprecated metadata interface. Per its own docs, changes to it have no effect on a
   * corresponding PageRef in the SiteStore.
   */
  public Data getData();
  public void setData(Data data);

  public T getTemplate();
  public void setTemplate(T template);

  /**
   * @return {@link Store.Type} of this template
   */
  public Store.Type getStoreType();
  public void setStoreType(Store.Type type);

  public void save();
}

/*
 * Contract for objects that hold meta data: a master template, the meta Data with getter, setter
 * and presence check, and its form data.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.forms.FormData;

public interface MetaDataContainer
{
  public MasterTemplate getMetaDataTemplate();

  public Data getMeta();

  public void setMeta(Data meta);

  public boolean hasMeta();

  public FormData getMetaFormData();
}

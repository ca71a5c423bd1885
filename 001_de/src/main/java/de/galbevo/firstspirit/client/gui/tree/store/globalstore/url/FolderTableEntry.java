/*
 * A URL table row for a folder key; it narrows the key type and reads the template-set id from
 * that key.
 */
package de.galbevo.firstspirit.client.gui.tree.store.globalstore.url;

import de.galbevo.firstspirit.generate.path.FolderKey;

public class FolderTableEntry
    extends TableEntry
{

  public FolderTableEntry(FolderKey entry, String path)
  {
    super(entry, path);
  }

  @Override
  public long getTemplateSetId()
  {
    return getKey().getTemplateSetId();
  }

  @Override
  public FolderKey getKey()
  {
    return (FolderKey) super.getKey();
  }

}

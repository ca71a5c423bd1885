/*
 * Tree root node of the template store. Its label is a localized fixed text, with the store
 * element's uid appended in parentheses when the host shows uids in tree labels. setLabel ignores
 * its input because the label never comes from the element. Creating leaves or folders, deleting
 * and renaming are all refused at this node.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreRoot;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractRevertable;

/** {@link GuiStoreElement} for the {@link de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot} */
public class GuiTemplateStoreRoot extends AbstractRevertable implements GuiStoreRoot
{

  public GuiTemplateStoreRoot(final StoreElement element, final javax.swing.Icon icon, final String helpKey)
  {
    super(element, icon, helpKey);
  }

  @Override
  public String getLabel()
  {
    return getLanguageSpecificLabel();
  }

  @Override
  public String getLanguageSpecificLabel()
  {
    // Example: text "Templates" with uid "tpl" becomes "Templates (tpl)" when uids are shown.
    final String text = getHost().getResourceBundle().getString("fs-resource.fs.stores_templateStore");

    if (getHost().showUidAsTreeLabel())
    {
      final StringBuilder uidText = new StringBuilder(text);

      final IDProvider storeElement = getStoreElement();
      // Without a store element, only the plain text is returned, even in uid mode.
      if (storeElement != null)
      {
        uidText.append(" (");
        uidText.append(storeElement.getUid());
        uidText.append(')');
      }

      return uidText.toString();
    }
    else
    {
      return text;
    }
  }

  /**
   * The label always comes from the resource bundle, so any per-language value passed in is
   * discarded.
   */
  @Override
  public void setLabel(final Language language, final String value)
  {
    // Nothing to do!
  }

  @Override
  public boolean canCreateLeaf()
  {
    return false;
  }

  @Override
  public boolean canDelete()
  {
    return false;
  }

  @Override
  public boolean canRename()
  {
    return false;
  }

  @Override
  public boolean canCreateFolder()
  {
    return false;
  }
}

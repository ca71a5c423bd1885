/*
 * Tree node for the user properties document. It shows a fixed localized label and always reports
 * itself as unlocked. Deleting, changing, renaming and creating folders or leaves are all refused.
 */
package de.galbevo.firstspirit.client.gui.tree.store.globalstore;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractGuiStoreElement;

import javax.swing.Icon;

/**
 * Gui Representation des UserProperties Dokument Elementes
 */

public class GuiUserProperties
    extends AbstractGuiStoreElement {

  public GuiUserProperties(final StoreElement eStoreElement, final Icon typeIcon, final String helpKey) {
    super(eStoreElement, typeIcon, helpKey);
  }

  public String getLabel() {
    return getHost().getResourceBundle().getString("fs-resource.fs.stores.globalstore_UserSettings");
  }

  public String getLanguageSpecificLabel() {
    return this.getLabel();
  }

  /**
   * Always false, whatever lock the underlying store element may hold.
   */
  public boolean isLocked() {
    return false;
  }

  public boolean canDelete() {
    return false;
  }

  /**
   * Refused here, unlike GuiURLProperties, which leaves canChange to the base class.
   */
  public boolean canChange() {
    return false;
  }

  public boolean canRename() {
    return false;
  }

  public boolean canCreateFolder(){
    return false;
  }

  public boolean canCreateLeaf(){
    return false;
  }
}

/*
 * Root node of the global content area hierarchy. It keeps the folder behaviour for creating pages
 * and subfolders. It shows a fixed localized label, cannot be renamed or deleted, and reports no
 * transferable class.
 */
package de.galbevo.firstspirit.client.gui.tree.store.globalstore;

import de.galbevo.firstspirit.access.store.StoreElement;

import javax.swing.Icon;

/**
 * Wurzel-Element der globalen Inhaltsbereichshierarchie
 */

public class GuiGlobalContentArea
    extends GuiGCAFolder {

  public GuiGlobalContentArea(StoreElement eStoreElement, Icon typeIcon, String helpKey) {
    super(eStoreElement, typeIcon, helpKey);
  }

  public String getLabel() {
    return getHost().getResourceBundle().getString("fs-resource.fs.stores.globalstore_GCA");
  }

  public boolean canRename() {
    return false;
  }

  public boolean canDelete() {
    return false;
  }

  /**
   * Null in place of the folder transferable class the parent reports.
   */
  public Class getTransferableRepresentationClass() {
    return null;
  }

  /**
   * Same value as getLabel, since the label comes from the resource bundle and not from
   * per-language display names.
   */
  public String getLanguageSpecificLabel() {
    return this.getLabel();
  }

}

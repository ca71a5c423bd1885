/*
 * Root node of the global store. It shows a localized label and ignores label changes. Renaming,
 * changing, deleting and creating folders or leaves are all refused, so the root itself cannot be
 * edited from the tree.
 */
package de.galbevo.firstspirit.client.gui.tree.store.globalstore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreRoot;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractGuiStoreElement;

import javax.swing.Icon;

/**
 * Wurzel-Element des globalen Stores
 */

public class GuiGlobalStoreRoot
    extends AbstractGuiStoreElement
    implements GuiStoreRoot {

  public GuiGlobalStoreRoot(StoreElement eStoreElement, Icon typeIcon, String helpKey) {
    super(eStoreElement, typeIcon, helpKey);
  }

  /**
   * Adds the element's uid when the host shows uids as tree labels: a label "Global" with uid "gs"
   * becomes "Global (gs)". With a null store element only the plain label is shown.
   */
  public String getLabel() {
    String label = getHost().getResourceBundle().getString("fs-resource.fs.stores_globalStore");
    if(getHost().showUidAsTreeLabel()) {
      final StringBuilder buffer = new StringBuilder(label);
      final IDProvider element = getStoreElement();
      if (element != null) {
        buffer.append(" (").append(element.getUid()).append(')');
      }
      label = buffer.toString();
    }
    return label;
  }

  public String getLanguageSpecificLabel() {
    return this.getLabel();
  }

  /**
   * Deliberately ignored, so the resource-bundle label in getLabel always wins.
   */
  public void setLabel(Language lang, String displayName) {
    //Do nothing.
  }

  public boolean canRename() {
    return false;
  }

  public boolean canChange() {
    return false;
  }

  public boolean canDelete() {
    return false;
  }

  public boolean canCreateFolder() {
    return false;
  }

  public boolean canCreateLeaf() {
    return false;
  }

}

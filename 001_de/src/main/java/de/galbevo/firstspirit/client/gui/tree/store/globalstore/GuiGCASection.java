/*
 * Section node of the global content area hierarchy. It is dragged as a section transferable and,
 * like the body, accepts only section transferables. It refuses link drops and preview.
 */
package de.galbevo.firstspirit.client.gui.tree.store.globalstore;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.pagestore.GuiSection;
import de.galbevo.firstspirit.client.wizard.drop.flavors.GCASectionTransferable;

import javax.swing.Icon;

/**
 * Section der globalen Inhaltsbereichshierarchie
 */

public class GuiGCASection
    extends GuiSection {

  public GuiGCASection(StoreElement eStoreElement, Icon typeIcon, String helpKey) {
    super(eStoreElement, typeIcon, helpKey);
  }

  public Class getTransferableRepresentationClass() {
    return GCASectionTransferable.class;
  }

  /**
   * Reuses the body's array, so a section accepts exactly what a body accepts.
   */
  @Override
  public Class<?>[] getAllowedTransferableClasses() {
    return GuiGCABody.ALLOWED_TRANSFERABLE_CLASSES;
  }

  /**
   * Always false, whatever element is dropped.
   */
  @Override
  protected boolean isLinkDropAllowed(GuiStoreElement guiStoreElement) {
    return false;
  }

  public boolean canPreviewView() {
    return false;
  }
}

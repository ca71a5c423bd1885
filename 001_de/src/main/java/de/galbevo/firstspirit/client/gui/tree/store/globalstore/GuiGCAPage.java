package de.galbevo.firstspirit.client.gui.tree.store.globalstore;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.pagestore.GuiPage;
import de.galbevo.firstspirit.client.wizard.drop.flavors.GCAPageTransferable;

import javax.swing.Icon;

/**
 * Page der globalen Inhaltsbereichshierarchie
 */

public class GuiGCAPage
    extends GuiPage {

  public GuiGCAPage(StoreElement eStoreElement, Icon typeIcon, String helpKey) {
    super(eStoreElement, typeIcon, helpKey);
  }

  /**
   * Global content pages offer no preview, unlike regular pages.
   */
  @Override
  public boolean canPreviewView() {
    return false;
  }

  /**
   * Liefert die Klasse, die dieses Element für den Transfer, z.B. auf andere Elemente per Drop, darstellt.
   *
   * @return Klasse, die für den Transfer verwendet wird.
   */
  @Override
  public Class<?> getTransferableRepresentationClass() {
    // Global content pages are dragged as GCAPageTransferable, so only targets that accept this
    // type take them.
    return GCAPageTransferable.class;
  }
}

package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.wizard.drop.flavors.PageTemplateFolderTransferable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.PageTemplateTransferable;

import javax.swing.Icon;

/**
 * This class implements the TemplatstoreEntry for PageTemplates.
 */
public class GuiPageTemplates extends GuiTemplateFolder {

  /**
   * This shared array is returned directly by getAllowedTransferableClasses, so callers must not
   * modify it.
   */
  static final Class[] ALLOWED_TRANSFERABLE_CLASSES = new Class[]{PageTemplateFolderTransferable.class, PageTemplateTransferable.class};

  /**
   * Creates a GuiPageTemplates.
   * 
   * @param storeElement the associated store entry
   * @param icon the icon to be used in the tree
   * @param helpKey the help context key
   */
  public GuiPageTemplates(final StoreElement storeElement, final Icon icon, final String helpKey) {
    super(storeElement, icon, helpKey);
  }

  @Override
  public String getLabel() {
    return getHost().getResourceBundle().getString("fs-resource.fs.stores.templatestore_PageTemplates");
  }

  @Override
  public String getLanguageSpecificLabel() {
    return getLabel();
  }


  /**
   * Dont allow to delete this entry
   */
  @Override
  public boolean canDelete() {
    return false;
  }

  /**
   * Dont allow to rename
   */
  @Override
  public void setLabel(final Language language, final String displayName) {
  }

  /**
   * Dont allow to rename this entry
   */
  @Override
  public boolean canRename() {
    return false;
  }

  @Override
  public Class getTransferableRepresentationClass() {
    // A null representation class means this root entry cannot be dragged itself.
    return null;
  }

  /**
   * rootEntry (e.g. templatestore drop)
   */
  @findbugs.SuppressWarnings("EI_EXPOSE_REP")
  @Override
  public Class[] getAllowedTransferableClasses() {
    // As a root entry it accepts drops of page templates and page template folders.
    return ALLOWED_TRANSFERABLE_CLASSES;
  }


}

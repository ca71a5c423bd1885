/*
 * Tree entry for a link template folder (LinkTemplateFolder) in the template store. Creating a
 * child opens a naming dialog and then creates a link template whose uid is the folder uid, a dot
 * and the suggested name. It adds a link-editor-configuration tab for the GUI XML source and
 * supplies text, tooltip and icon for the "new leaf" action. Folder creation is delegated to the
 * parent entry, and a private marker class is always returned as its transferable representation.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplateFolder;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.dialog.NamingNodeComponent;
import de.galbevo.firstspirit.client.dialog.NamingNodeDialog;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.wizard.drop.flavors.CMSDropTransferable;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.templatestore.LinkTemplateFolderImpl;
import de.galbevo.storage.Type;

import java.util.Map;

import javax.swing.Icon;

/**
 * The StoreEntry to be used in the tree for the LinkTemplateFolder.
 */
public class GuiLinkTemplateConfiguration extends AbstractRevertableTemplate {
  public static final Class<? extends CMSDropTransferable> TRANSFERABLE_CLASS = DropTransferable.class;

  /**
   * Creates a GuiLinkTemplateConfiguration.
   *
   * @param storeElement the associated store entry
   * @param icon         the icon to be used in the tree
   * @param helpKey      the help context key
   */
  public GuiLinkTemplateConfiguration(final StoreElement storeElement, final Icon icon, final String helpKey) {
    super(storeElement, icon, helpKey);
  }

  /**
   * @return the associated store entry
   */
  @Override
  public LinkTemplateFolder getStoreElement() {
    return (LinkTemplateFolder) super.getStoreElement();
  }

  @Override
  public boolean isLockSupported() {
    // Lock support is read from the store element instead of being inherited from the base class.
    return getStoreElement().isLockSupported();
  }

  @Override
  public StoreElement createChild() throws LockException, ElementDeletedException {
    // The dialog title uses the same resource key as the new-leaf action text and tooltip in
    // getProperty.
    final NamingNodeDialog dlg = new NamingNodeDialog(getHost(), getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_createLinkTemplateTitle"));
    // If the dialog does not return true, nothing is created and null is returned.
    if (dlg.getResult()) {
      final NamingNodeComponent.NamingResultProperties resultProps = dlg.getResultProperties();
      // The new uid is prefixed with the folder uid; for example, folder uid "teaser" and
      // suggestion "box" give "teaser.box".
      final String uidSuggestion = getStoreElement().getUid() + "." + resultProps.getUidSuggestion();
      // The cast requires the store element to be a LinkTemplateFolderImpl, whose
      // createLinkTemplate does the actual creation with the display names from the dialog.
      return ((LinkTemplateFolderImpl)getStoreElement())
          .createLinkTemplate(uidSuggestion, resultProps.getLanguage2displayNameMapping(), true);
    } else {
      return null;
    }

  }

  @Override
  protected Map<Type, String> getTypes() {
    final Map<Type, String> types = super.getTypes();
    // On top of the base tabs, the GUI XML source is shown under the link editor configuration
    // label.
    types.put(Types.TEMPLATE_GUI_XML, getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.views_LinkEditorConfiguration.text"));
    return types;
  }

  @Override
  public Type getSourceType() {
    // Unlike GuiLinkTemplate, which names LINKTEMPLATE_SOURCE, this entry reports no source type.
    return null;
  }

  @Override
  public Object getProperty(final String key) {
    // Text and tooltip share one resource key, and any other key falls through to the base class.
    if ("ACTION_NEW_LEAF_TEXT".equals(key)) {
      return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_createLinkTemplateTitle");
    } else if ("ACTION_NEW_LEAF_TOOLTIP".equals(key)) {
      return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_createLinkTemplateTitle");
    } else if ("ACTION_NEW_LEAF_ICON".equals(key)) {
      return IconLibrary.TEMPLATESTORE_LINKTEMPLATE;
    } else {
      return super.getProperty(key);
    }
  }

  @Override
  public boolean canCreateFolder() {
    final GuiStoreElement parent = getParent();
    // Same delegation as in GuiLinkTemplate: without a parent, no folder can be created and
    // createFolder returns null.
    return parent != null && parent.canCreateFolder();
  }

  @Override
  public GuiStoreElement createFolder(final String uidSuggestion, final Map<Language, String> lang2displayName) throws LockException, ElementDeletedException {
    final GuiStoreElement parent = getParent();
    return parent != null ? parent.createFolder(uidSuggestion, lang2displayName) : null;
  }

  @Override
  public Class<?> getTransferableRepresentationClass() {
    // Unlike GuiLinkTemplate, the marker class is returned regardless of the editor name.
    return TRANSFERABLE_CLASS;
  }

  /**
   * Dummy class as transferable too represent the an link template configuration.
   */
  private static class DropTransferable extends CMSDropTransferable {
    private static final long serialVersionUID = 0L;
  }
}

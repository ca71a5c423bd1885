package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.util.Map;

import javax.swing.Icon;

/**
 * The StoreEntry to be used in the tree for an Query.
 */
public class GuiQuery extends AbstractRevertableTemplate {

  /**
   * Creates a GuiQuery.
   *
   * @param storeElement the associated store entry
   * @param icon         the icon to be used in the tree
   * @param helpKey      the help context key
   */
  public GuiQuery(final StoreElement storeElement, final Icon icon, final String helpKey) {
    super(storeElement, icon, helpKey);
  }


  @Override
  public Type getSourceType() {
    // No source type, so a query offers no source tab.
    return null;
  }


  @Override
  public Map<Type, String> getTypes() {
    final Map<Type, String> map = super.getTypes();
    // The query's data XML is edited in the schema editor tab.
    map.put(Types.DATA_XML, getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.edit_schema"));
    return map;
  }


  @Override
  public boolean canCreateLeaf() {
    // only allowed to create queries if the super context element is also able to
    final GuiStoreElement parent = getParent();
    // Create permission is inherited from the parent; with no parent, creation is refused.
    return parent != null && getParent().canCreateLeaf();
  }

  @Override
  public StoreElement createChild() throws LockException, ElementDeletedException {
    // Queries can only be added through a GuiSchema parent; any other parent yields null.
    if (!(getParent() instanceof GuiSchema)) {
      return null;
    }
    final GuiSchema schema = (GuiSchema) getParent();
    final GuiStoreElement newQuery = schema.addNewQuery();
    if (newQuery != null) {
      // A cancelled or failed addNewQuery yields null, so the caller creates nothing.
      return newQuery.getStoreElement();
    }
    return null;
  }

  @Override
  public Class<?> getTransferableRepresentationClass() {
    return null;
  }

  @Override
  public Object getProperty(final String key) {
    if ("ACTION_NEW_LEAF_TEXT".equals(key)) {
      return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_CreateQueryMsg");
    } else if ("ACTION_NEW_LEAF_TOOLTIP".equals(key)) {
      return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_CreateQueryMsg");
    } else if ("ACTION_NEW_LEAF_ICON".equals(key)) {
      return IconLibrary.TEMPLATESTORE_QUERY;
    } else {
      return super.getProperty(key);
    }
  }

  @Override
  public boolean isLeaf() {
    // Always a leaf, so a query node never shows children in the tree.
    return true;
  }
}

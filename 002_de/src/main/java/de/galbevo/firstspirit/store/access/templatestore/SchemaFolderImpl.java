package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.SchemaFolder;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Implementation of an folder containing schemas and/or subfolder.
 *
 * @see SchemaFolder
 */
public class SchemaFolderImpl extends SchemaContainerImpl implements SchemaFolder, PackagePoolItem
{

  /**
   * Creates a new {@link SchemaFolderImpl}.
   *
   * @param store    Store of server equivalent.
   * @param parent   Parent storage object.
   * @param attrs    Attribute set.
   */
  SchemaFolderImpl(final Store store, final StoreElement parent,
                   final Map<String, String> attrs)
  {
    super(store, (DefaultStoreElement) parent, attrs);
  }

  public String getTagName()
  {
    // Tag name used for this element in the stored XML.
    return "SCHEMAFOLDER";
  }

  /**
   * Returns {@code true}.
   * @return {@code true}.
   */
  public boolean isExportSupported()
  {
    return true;
  }

  /**
   * Returns {@code true}.
   * @return {@code true}.
   */
  public boolean isImportSupported()
  {
    return true;
  }

  public String[] getLayerNames()
  {
    final List<String> layerNames = this.getProject().getLayers();
    // Returns a snapshot of the project's layer names; changing the array has no effect on the
    // project.
    return layerNames.toArray(new String[layerNames.size()]);
  }

  public IDProvider getSubRootInStore(UserService userService, boolean isPackage) throws IOException
  {
    // Package items of this type are placed under the schemes root of the template store, whatever
    // the value of isPackage.
    final TemplateStoreRoot ts = (TemplateStoreRoot) userService.getStore(Store.Type.TEMPLATESTORE, false);
    return ts.getSchemes();
  }

}

/*
 * Concrete folder for format templates, saved under the tag FORMATTEMPLATEFOLDER and enabled for
 * both import and export. Creation and subtree-restricted lookup come from
 * FormatTemplateContainerImpl; getSubRootInStore resolves the template store through the given
 * user service and returns its format-templates root rather than this folder.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.io.IOException;
import java.util.Map;

/**
 * implementation of {@link FormatTemplateFolder}
 * 
 * @see de.galbevo.firstspirit.access.store.templatestore.FormatTemplateFolder
 */
public class FormatTemplateFolderImpl extends FormatTemplateContainerImpl implements FormatTemplateFolder {

  FormatTemplateFolderImpl(final Store store, final StoreElement parent, final Map<String, String> attributes) {
    // The parent must be a DefaultStoreElement; any other type makes the cast throw
    // ClassCastException.
    super(store, (DefaultStoreElement) parent, attributes);
  }

  @Override
  public String getTagName() {
    return "FORMATTEMPLATEFOLDER";
  }

  @Override
  public boolean isImportSupported() {
    return true;
  }

  @Override
  public boolean isExportSupported() {
    return true;
  }

  @Override
  public IDProvider getSubRootInStore(final UserService userService, boolean release) throws IOException {
    final TemplateStoreRoot templateStore = (TemplateStoreRoot) userService.getStore(Store.Type.TEMPLATESTORE, false);
    // The release argument is not used here.
    return templateStore.getFormatTemplates();
  }

}

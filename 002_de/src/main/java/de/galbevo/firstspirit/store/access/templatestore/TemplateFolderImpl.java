/*
 * Template folder whose template type comes from its place in the tree: it reports its parent
 * container's template type, or the base Template class when it has no parent, and it supports
 * export. Its sub root in the store is resolved through the first template found below it, or is
 * the template store itself when it holds none.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateContainer;
import de.galbevo.firstspirit.access.store.templatestore.TemplateFolder;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.io.IOException;
import java.util.Map;

@SuppressWarnings ("unchecked")
public class TemplateFolderImpl<T extends Template> extends TemplateContainerImpl<T> implements TemplateFolder<T> {

  TemplateFolderImpl(Store store, StoreElement parent,
    Map<String, String> attributes) {
    super(store, (DefaultStoreElement)parent, attributes);
  }

  @Override
  public Class<T> getTemplateType() {
    final TemplateContainer<?> parent = (TemplateContainer<?>) getParent();
    final Class<? extends Template> clazz;
    if (parent != null) {
      // Nested folders thus inherit the template type of the outermost container through the chain
      // of parents.
      return (Class<T>) parent.getTemplateType();
    } else {
      clazz = Template.class;
    }
    // unchecked on the next line
    return (Class<T>) clazz;
  }

  @Override
  public String getTagName() {
    return "TEMPLATEFOLDER";
  }

  @Override
  public boolean isExportSupported() {
    return true;
  }

  @Override
  public IDProvider getSubRootInStore(UserService us, boolean release) throws IOException {
    final Template template = this.<Template>getChildren(Template.class, true).getFirst();
    if (template != null) {
      return template.getSubRootInStore(us, release);
    } else {
      // With no template to ask, the template store obtained from the user service is returned as
      // the sub root.
      return us.getStore(Store.Type.TEMPLATESTORE, false);
    }
  }
}

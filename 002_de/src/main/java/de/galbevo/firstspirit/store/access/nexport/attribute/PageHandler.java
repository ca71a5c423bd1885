/*
 * On export, records a page's template uid under "TemplateName_" plus the template id. A page with
 * a parent also gets a "PagePath" entry built from its ancestors' names up to the store. On
 * import, adjust passes the id map, the info map, the parent and true to the page so it can adjust
 * its attributes.
 */
package de.galbevo.firstspirit.store.access.nexport.attribute;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ElementAttributeHandler;
import de.galbevo.firstspirit.store.access.pagestore.PageImpl;
import de.galbevo.firstspirit.store.access.templatestore.PageTemplateImpl;

import java.io.IOException;
import java.util.Map;

public class PageHandler implements ElementAttributeHandler<PageImpl> {
  @Override
  public Class<PageImpl> getTargetClass() {
    return PageImpl.class;
  }

  @Override
  public void export(final ZipInfoMap infoMap, final PageImpl element) {
    final PageTemplateImpl template = element._getPageTemplate();
    infoMap.put("TemplateName_" + template.getTemplateId(), template.getUid());
    // A page without a parent gets no "PagePath" entry.
    if (element.getParent() != null) {
      final StringBuilder pagePath = new StringBuilder();
      StoreElement parent = element.getParent();
      // Prepends each ancestor's name, nearest first, and stops at the Store; a store > "news" >
      // "archive" chain gives "/news/archive".
      while (parent != null && !(parent instanceof Store)) {
        pagePath.insert(0, '/' + parent.getName());
        parent = parent.getParent();
      }
      infoMap.put("PagePath", pagePath.toString());
    }
  }

  @Override
  public void adjust(final ImportIdMap idMap, final Map<String, String> infoMap, final PageImpl element, final StoreElement parent) throws IOException {
    element.adjustAttributes(idMap, infoMap, parent, true);
  }
}

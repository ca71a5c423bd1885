/*
 * Records the uids of a document group's prefix and suffix page templates under "TemplateName_"
 * plus the template id. On import, adjust hands the id map and the info map to the group so it can
 * remap these references.
 */
package de.galbevo.firstspirit.store.access.nexport.attribute;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ElementAttributeHandler;
import de.galbevo.firstspirit.store.access.sitestore.DocumentGroupImpl;

import java.io.IOException;
import java.util.Map;

public class DocumentGroupHandler implements ElementAttributeHandler<DocumentGroupImpl> {
  @Override
  public Class<DocumentGroupImpl> getTargetClass() {
    return DocumentGroupImpl.class;
  }

  @Override
  public void export(final ZipInfoMap infoMap, final DocumentGroupImpl element) {
    PageTemplate template = element.getPrefixTemplate();
    if (template != null) {
      // Both templates share this key prefix, so if the prefix and suffix are the same template,
      // the second put writes the same key and value again.
      infoMap.put("TemplateName_" + template.getTemplateId(), template.getUid());
    }

    // The variable is reused for the suffix template; a missing suffix writes nothing.
    template = element.getSuffixTemplate();
    if (template != null) {
      infoMap.put("TemplateName_" + template.getTemplateId(), template.getUid());
    }
  }

  @Override
  public void adjust(final ImportIdMap idMap, final Map<String, String> infoMap, final DocumentGroupImpl element, final StoreElement targetRootParent) throws IOException {
    element.adjustAttributes(idMap, infoMap);
  }
}

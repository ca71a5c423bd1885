/*
 * Carries the master template reference of an allowed-template element across export and import.
 * export stores the template's uid and uid type under keys suffixed with its template id. adjust
 * passes the id map, the info map and the target root parent to the element so it can rewrite its
 * attributes.
 */
package de.galbevo.firstspirit.store.access.nexport.attribute;

import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ElementAttributeHandler;
import de.galbevo.firstspirit.store.access.templatestore.AllowedImpl;

import java.io.IOException;
import java.util.Map;

public class AllowedHandler implements ElementAttributeHandler<AllowedImpl> {
  @Override
  public Class<AllowedImpl> getTargetClass() {
    return AllowedImpl.class;
  }

  @Override
  public void export(final ZipInfoMap infoMap, final AllowedImpl element) {
    final MasterTemplate template = element.getTemplate();
    // Without a template, nothing is written and no privileged access is requested.
    if (template != null) {
      // Privileged access is returned in the finally block, so it is released even if a getter or
      // a put throws.
      element.requestPrivilegedAccess(Permission.CAN_EVERYTHING);
      try {
        // Key is the prefix plus the template id, so a template with id 42 gives "templateName_42"
        // and "templateUidType_42".
        infoMap.put("templateName_" + template.getTemplateId(), template.getUid());
        infoMap.put("templateUidType_" + template.getTemplateId(), String.valueOf(template.getUidType()));
      } finally {
        element.returnPrivilegedAccess(Permission.CAN_EVERYTHING);
      }
    }
  }

  @Override
  public void adjust(final ImportIdMap idMap, final Map<String, String> infoMap, final AllowedImpl element, final StoreElement targetRootParent) throws IOException {
    element.adjustAttributes(idMap, infoMap, targetRootParent);
  }
}

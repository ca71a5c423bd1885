/*
 * Carries a section's template link through export and import. Export stores the uid of the
 * section's template in the info map, keyed by TemplateName_ plus the template id. Import passes
 * the id map and the info entries to the section's own adjustAttributes.
 */
package de.galbevo.firstspirit.store.access.nexport.attribute;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ElementAttributeHandler;
import de.galbevo.firstspirit.store.access.pagestore.SectionImpl;
import de.galbevo.firstspirit.store.access.templatestore.SectionTemplateImpl;

import java.io.IOException;
import java.util.Map;

public class SectionHandler implements ElementAttributeHandler<SectionImpl> {
  @Override
  public Class<SectionImpl> getTargetClass() {
    return SectionImpl.class;
  }

  @Override
  public void export(ZipInfoMap info, SectionImpl section) {
    SectionTemplateImpl t = section._getSectionTemplate();
    // For a template id of 42, the key is TemplateName_42, and it maps to that template's uid.
    info.put("TemplateName_" + t.getTemplateId(), t.getUid());
  }

  @Override
  public void adjust(ImportIdMap idMap, Map<String, String> info, SectionImpl section, StoreElement parent) throws IOException {
    section.adjustAttributes(idMap, info);
  }
}

/*
 * Treats section references like sections on export, storing the referenced section template's uid
 * under TemplateName_ plus the template id. On import it differs: only the id map is handed to the
 * reference's adjustAttributes.
 */
package de.galbevo.firstspirit.store.access.nexport.attribute;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ElementAttributeHandler;
import de.galbevo.firstspirit.store.access.pagestore.SectionReferenceImpl;
import de.galbevo.firstspirit.store.access.templatestore.SectionTemplateImpl;

import java.io.IOException;
import java.util.Map;

public class SectionReferenceHandler implements ElementAttributeHandler<SectionReferenceImpl> {
  @Override
  public Class<SectionReferenceImpl> getTargetClass() {
    return SectionReferenceImpl.class;
  }

  @Override
  public void export(ZipInfoMap info, SectionReferenceImpl ref) {
    SectionTemplateImpl t = ref._getSectionTemplate();
    info.put("TemplateName_" + t.getTemplateId(), t.getUid());
  }

  @Override
  public void adjust(ImportIdMap idMap, Map<String, String> info, SectionReferenceImpl ref, StoreElement parent) throws IOException {
    // Neither the info entries nor the parent element are passed on, so the adjustment depends on
    // the id map alone.
    ref.adjustAttributes(idMap);
  }
}

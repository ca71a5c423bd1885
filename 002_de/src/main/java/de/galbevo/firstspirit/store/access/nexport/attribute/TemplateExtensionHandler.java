/*
 * Exports the uid and presentation channel name of a template extension's template set, both keyed
 * by the template set id. On import it hands the id map and info entries to the extension's
 * adjustAttributes.
 */
package de.galbevo.firstspirit.store.access.nexport.attribute;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ElementAttributeHandler;
import de.galbevo.firstspirit.store.access.templatestore.TemplateExtensionImpl;

import java.io.IOException;
import java.util.Map;

public class TemplateExtensionHandler implements ElementAttributeHandler<TemplateExtensionImpl> {
  @Override
  public Class<TemplateExtensionImpl> getTargetClass() {
    return TemplateExtensionImpl.class;
  }

  @Override
  public void export(ZipInfoMap info, TemplateExtensionImpl ext) {
    TemplateSet ts = ext.getTemplateSet();
    // Without a resolvable template set neither entry is written, so import finds no
    // TemplateSetName_ or PresentationChannelName_ key for that id.
    if (ts != null) {
      info.put("TemplateSetName_" + ext.getTemplateSetID(), ts.getUid());
      info.put("PresentationChannelName_" + ext.getTemplateSetID(), ts.getPresentationChannelName());
    }
  }

  @Override
  public void adjust(ImportIdMap idMap, Map<String, String> info, TemplateExtensionImpl ext, StoreElement parent) throws IOException {
    ext.adjustAttributes(idMap, info);
  }
}

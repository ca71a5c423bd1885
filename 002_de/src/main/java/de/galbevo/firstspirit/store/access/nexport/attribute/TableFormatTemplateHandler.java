/*
 * Records the uids of the style templates that a table format template refers to, so they can be
 * resolved by uid on import. On import, the table's own adjustAttributes receives the id map and
 * these info entries.
 */
package de.galbevo.firstspirit.store.access.nexport.attribute;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplate;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ElementAttributeHandler;
import de.galbevo.firstspirit.store.access.templatestore.StyleTemplateLinkImpl;
import de.galbevo.firstspirit.store.access.templatestore.TableFormatTemplateImpl;

import java.io.IOException;
import java.util.Map;

public class TableFormatTemplateHandler implements ElementAttributeHandler<TableFormatTemplateImpl> {
  @Override
  public Class<TableFormatTemplateImpl> getTargetClass() {
    return TableFormatTemplateImpl.class;
  }

  @Override
  public void export(ZipInfoMap info, TableFormatTemplateImpl table) {
    StyleTemplate styleTpl = table.getDefaultStyleTemplate();
    // The default style template is keyed by its own id, for example DefaultStyleTemplateName_5.
    if (styleTpl != null)
      info.put("DefaultStyleTemplateName_" + styleTpl.getId(), styleTpl.getUid());

    // Each StyleTemplateLinkImpl child adds one entry, keyed by its target template id. A link
    // whose target template cannot be resolved adds nothing.
    for (StyleTemplateLinkImpl stl : table.getChildren(StyleTemplateLinkImpl.class)) {
      styleTpl = stl.getTargetTemplate();
      if (styleTpl != null) {
        info.put("StyleTemplateName_" + stl.getTargetTemplateId(), styleTpl.getUid());
      }
    }
  }

  @Override
  public void adjust(ImportIdMap idMap, Map<String, String> info, TableFormatTemplateImpl table, StoreElement parent) throws IOException {
    table.adjustAttributes(idMap, info);
  }
}

/*
 * Prepares format templates for export. It always removes duplicate channels, removes duplicate
 * style nodes only behind a feature flag, and records each template set's presentation channel
 * name under the set's uid. On import, adjust first checks that a parentless element is placed
 * under a format template folder or the format templates root. It then lets the element adjust its
 * attributes from the info map.
 */
package de.galbevo.firstspirit.store.access.nexport.attribute;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplates;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ElementAttributeHandler;
import de.galbevo.firstspirit.store.access.templatestore.FormatTemplateImpl;

import java.io.IOException;
import java.util.Map;

public class FormatTemplateHandler implements ElementAttributeHandler<FormatTemplateImpl> {

  @Override
  public Class<FormatTemplateImpl> getTargetClass() {
    return FormatTemplateImpl.class;
  }

  @Override
  public void export(final ZipInfoMap infoMap, final FormatTemplateImpl element) {
    // Style nodes are deduplicated only when this TsFeatures flag is enabled; channel
    // deduplication below runs on every export.
    if (TsFeatures.TS_204906.isEnabled()) {
      element.removeDuplicateStyleNodes();
    }
    element.removeDuplicateChannels();

    // record the presentation channel of every template set
    for (final TemplateSet ts : element.getProject().getTemplateSets()) {
      // Key is "TemplateSetChannel_" plus the set uid, so a set with uid "html" is stored under
      // "TemplateSetChannel_html".
      infoMap.put("TemplateSetChannel_" + ts.getUid(), ts.getPresentationChannelName());
    }
  }

  @Override
  public void adjust(final ImportIdMap idMap, final Map<String, String> infoMap, final FormatTemplateImpl element, final StoreElement parent) throws IOException {
    // Only an element without a parent is checked; isAssignableFrom also accepts subclasses of the
    // two allowed parent types.
    if (element.getParent() == null &&
            !FormatTemplateFolder.class.isAssignableFrom(parent.getClass()) &&
            !FormatTemplates.class.isAssignableFrom(parent.getClass())) {
      // Throwing here keeps adjustAttributes from running on an incompatible target.
      throw new IllegalArgumentException("Export data not compatible: " + getClass().getName() + ", parent: " + parent.getClass().getName());
    }

    element.adjustAttributes(infoMap);
  }
}

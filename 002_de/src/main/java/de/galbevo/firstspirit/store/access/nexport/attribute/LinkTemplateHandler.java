/*
 * Carries a link template's folder type from export to import. export stores the type of the
 * folder holding the template under "LinkTemplateFolderType". adjust returns without any check
 * when that entry is absent. Otherwise, a template without a parent must be imported under a link
 * template folder. If the target is such a folder, its type must equal the recorded one.
 */
package de.galbevo.firstspirit.store.access.nexport.attribute;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplateFolder;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ElementAttributeHandler;
import de.galbevo.firstspirit.store.access.templatestore.LinkTemplateImpl;

import java.io.IOException;
import java.util.Map;

public class LinkTemplateHandler implements ElementAttributeHandler<LinkTemplateImpl> {
  @Override
  public Class<LinkTemplateImpl> getTargetClass() {
    return LinkTemplateImpl.class;
  }

  @Override
  public void export(final ZipInfoMap infoMap, final LinkTemplateImpl element) {
    final StoreElement parent = element.getParent();
    // A template whose parent is not a folder writes no type, which later makes adjust skip all
    // its checks.
    if (parent instanceof LinkTemplateFolder) {
      final LinkTemplateFolder folder = (LinkTemplateFolder) parent;
      infoMap.put("LinkTemplateFolderType", folder.getType());
    }
  }

  @Override
  public void adjust(final ImportIdMap idMap, final Map<String, String> infoMap, final LinkTemplateImpl element, final StoreElement parent) throws IOException {
    final String expectedFolderType = infoMap.get("LinkTemplateFolderType");
    if (expectedFolderType == null) { // no folder type recorded - nothing to check
      return;
    }

    // The placement check applies only to a template that has no parent yet.
    if (element.getParent() == null && !LinkTemplateFolder.class.isAssignableFrom(parent.getClass())) {
      throw new IllegalArgumentException("Export data not compatible: " + getClass().getName() + ", parent: " + parent.getClass().getName());
    }

    final String folderType = infoMap.get("LinkTemplateFolderType");
    // The type check needs a folder as target; a recorded "x" against a folder of type "y" throws
    // "Wrong parent config type: y, expected: x".
    if (folderType != null && parent instanceof LinkTemplateFolder) {
      final LinkTemplateFolder folder = (LinkTemplateFolder) parent;
      if (!folder.getType().equals(folderType)) {
        throw new IllegalArgumentException("Wrong parent config type: " + folder.getType() + ", expected: " + folderType);
      }
    }
  }
}

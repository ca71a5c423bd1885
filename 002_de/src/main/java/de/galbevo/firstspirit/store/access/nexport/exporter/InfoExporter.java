/*
 * Produces the Info.txt file for one exported store element, a key/value map in UTF-8. exportFiles
 * returns a single lazily loaded file info, and its loadContent builds the map in this order:
 * export version, project languages, template sets and presentation channels, the element's own
 * store data, tree-node flags, then context info properties. Ids are mapped through IdMappingUtil
 * before the map is written.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.io.IoError;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.PresentationChannel;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ElementExporter;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.ExportTreeNode;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.IdMappingUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InfoExporter implements ElementExporter {

  public static final String FILE_NAME = "Info.txt";

  public static final String INFO_LANGUAGE = "Language_";
  public static final String INFO_PRESENTATION_CHANNEL = "PresentationChannel_";
  public static final String INFO_TEMPLATE_SET = "TemplateSet_";
  public static final String INFO_ALL_CHILDREN = "AllChildren";
  public static final String INFO_EXTRA_ELEMENT = "ExtraElement";
  public static final String INFO_EXPORT_VERSION = "ExportVersion";

  @Override
  public List<ExportFileInfo> exportFiles(ExportContext context, IDProvider element) {
    final ExportTreeNode treeNode = context.getCurrentTreeNode();
    // The flags are read from the current tree node now, so the content does not depend on which
    // node is current when loadContent later runs. With no tree node, both flags are false.
    final boolean allChildren = treeNode != null && treeNode.isAllChildren();
    final boolean extraElement = treeNode != null && treeNode.isExtraElement();

    ExportFileInfo fileInfo = new ByteArrayFileInfo<IDProvider>(element, true) {
      @Override
      byte[] loadContent() {
        try {
          ByteArrayOutputStream bout = new ByteArrayOutputStream();
          Writer writer = new OutputStreamWriter(bout, "UTF-8");
          IDProvider e = getElement();
          ZipInfoMap map = new ZipInfoMap();
          map.put(INFO_EXPORT_VERSION, "3.1");
          addProjectInfos(context, writer, map);
          ExportUtil.exportStoreElement(map, e);
          if (allChildren) {
            map.put(INFO_ALL_CHILDREN, "1");
          }
          if (extraElement) {
            map.put(INFO_EXTRA_ELEMENT, "true");
          }
          // These properties are put last, so they override earlier entries with the same key.
          final Map<String, String> properties = context.getInfoProperties(e.getId(), false);
          if (properties != null) {
            map.putAll(properties);
          }
          // Id mapping runs after all entries are in the map, so it covers project, element and
          // property entries alike.
          IdMappingUtil.mapIds(context, map);
          map.write(writer);
          // Closing the writer flushes its encoder, so the byte array is complete only after this
          // call.
          writer.close();
          return bout.toByteArray();
        } catch (IOException e) {
          throw new IoError(e);
        }
      }

      @Override
      public String getName() {
        return FILE_NAME;
      }

      @Override
      public String calculateMimeType() {
        return ExportUtil.getTextMimeType();
      }

      // Returning false means changes to this file's content are taken into account.
      @Override
      public boolean ignoreContentChanges() {
        return false;
      }
    };

    return Collections.singletonList(fileInfo);
  }

  /**
   * Adds one entry per language keyed by its abbreviation, and one per template set keyed by its
   * mapped id with the UID as value. Presentation channels are collected in a set first, so two
   * template sets sharing a channel produce one channel entry.
   */
  static void addProjectInfos(ExportContext context, Writer writer, Map<String, String> map) throws IOException {
    Project project = context.getProject();
    for (Language language : project.getLanguages()) {
      map.put(INFO_LANGUAGE + language.getAbbreviation(), language.getName());
    }
    Set<PresentationChannel> channels = new HashSet<>();
    for (TemplateSet set : project.getTemplateSets()) {
      map.put(INFO_TEMPLATE_SET + IdMappingUtil.getMappedId(context, set.getId()), set.getUid());
      PresentationChannel channel = set.getPresentationChannel();
      if (channel != null) {
        channels.add(channel);
      }
    }
    for (PresentationChannel channel : channels) {
      map.put(INFO_PRESENTATION_CHANNEL + IdMappingUtil.getMappedId(context, channel.getId()), channel.getName());
    }
  }
}

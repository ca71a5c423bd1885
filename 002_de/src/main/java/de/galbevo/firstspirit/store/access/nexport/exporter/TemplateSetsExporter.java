/*
 * Exports the project's template sets and the presentation channels they use as two XML files
 * under "Project", and recognises those files by path. exportFiles walks the project's
 * template-set DTOs, resolves each set's channel through the TemplateManager, and registers source
 * ids for sets and channels on the context. Sets whose channel is missing are logged and left out.
 * The XML is written later, when a file's loadContent is called, from the collections captured at
 * export time.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.manager.TemplateManager;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.templatemanagement.PresentationChannelImpl;
import de.galbevo.firstspirit.server.templatemanagement.TemplateSetDTO;
import de.galbevo.firstspirit.store.access.nexport.BaseExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.GlobalFileInfo;
import de.galbevo.firstspirit.store.access.nexport.xml.NameGidSerializer;
import de.galbevo.firstspirit.store.access.nexport.xml.XmlSerializerUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * {@inheritDoc}
 */
public class TemplateSetsExporter extends AbstractGlobalExporter {

  /**
   * Passed to Logging as the class the warnings are logged under.
   */
  private static final Class<?> LOGGER = TemplateSetsExporter.class;

  /**
   * Resolved once when the class loads; it is handed to the serializer so that this DTO field is
   * left out of TemplateSets.xml.
   */
  private static final Field TEMPLATE_SET_DTO_IGNORE_FIELD;

  static {
    try {
      // field excluded when serializing template sets
      final Class<TemplateSetDTO> clazz = TemplateSetDTO.class;
      TEMPLATE_SET_DTO_IGNORE_FIELD = clazz.getDeclaredField("m_linefeed");
    } catch (final NoSuchFieldException e) {
      // If TemplateSetDTO has no such field, class initialisation fails and the exporter cannot be
      // used at all.
      throw new IllegalStateException(e);
    }
  }

  /**
   * The file name for template sets.
   */
  public static final String TEMPLATE_SETS_NAME = "TemplateSets.xml";

  /**
   * The file name for presentation channels.
   */
  public static final String PRESENTATION_CHANNELS_NAME = "PresentationChannels.xml";

  /**
   * The type name of a template set.
   */
  public static final String GID_TYPE_TEMPLATE_SET = "TemplateSet";

  /**
   * The type name of a presentation channel.
   */
  public static final String GID_TYPE_PRESENTATION_CHANNEL = "PresentationChannel";

  public TemplateSetsExporter() {
    super(ExportUtil.GlobalExport.TEMPLATESETS);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isExporterFrom(final List<String> pathName) throws IOException {
    // The path needs a parent directory and a file name; for example ["x", "Project",
    // "TemplateSets.xml"] matches, while ["TemplateSets.xml"] does not.
    if (pathName.size() >= 2) {
      final String dirName = pathName.get(pathName.size() - 2);
      final String fileName = pathName.get(pathName.size() - 1);
      if ("Project".equals(dirName)) {
        return TEMPLATE_SETS_NAME.equals(fileName) || PRESENTATION_CHANNELS_NAME.equals(fileName);
      }
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<? extends GlobalFileInfo> exportFiles(final BaseExportContext context) {
    // The cast to ProjectImpl is what gives access to the project DTO and its template sets.
    final ProjectImpl project = (ProjectImpl) context.getProject();
    // Keyed by channel name, so a channel shared by several sets is written once, and the output
    // is sorted by name.
    final SortedMap<String, PresentationChannelImpl> presentationChannels = new TreeMap<>();
    final List<TemplateSetDTO> projectTemplateSets = project.getDTO().getTemplateSets();
    final List<TemplateSetDTO> templateSets = new ArrayList<>();
    if (projectTemplateSets != null) {
      final TemplateManager manager = context.getManager(TemplateManager.class);
      for (final TemplateSetDTO set : projectTemplateSets) {
        // The set's source id is registered before its channel is checked, so skipped sets are
        // still registered.
        addSourceId(context, set);
        final PresentationChannelImpl channel = manager.getPresentationChannel(set.getPresentationChannelId());
        // Only sets with a resolvable channel are kept, so TemplateSets.xml never lists a set
        // whose channel is absent from PresentationChannels.xml.
        if (channel != null) {
          presentationChannels.put(channel.getName(), channel);
          addSourceId(context, channel);
          templateSets.add(set);
        } else {
          Logging.logWarning("PresentationChannel for TemplateSet '" + set.getName() + "' is null.", LOGGER);
        }
      }
    }

    final List<BufferedFileInfo> files = new ArrayList<>();
    // Each file is added only when it has content, so the result holds zero, one or two entries,
    // with the channels file first.
    if (!presentationChannels.isEmpty()) {
      final BufferedFileInfo channelsInfo = new BufferedFileInfo(PRESENTATION_CHANNELS_NAME, false, getLastModified(context), "text/xml", "Project") {
        @Override
        public void loadContent(final FileBufferedOutputStream buffer) throws IOException {
          Writer writer = null;
          try {
            writer = new OutputStreamWriter(buffer, "UTF-8");
            if (!presentationChannels.isEmpty()) {
              // The channels are copied into a list in the map's name order before serialization.
              XmlSerializerUtil.save(new ArrayList(presentationChannels.values()), writer, new NameGidSerializer(context));
            }
          } finally {
            // Closing in finally releases the writer even if serialization throws.
            IoUtil.safeClose(writer);
          }
        }
      };
      files.add(channelsInfo);
    }
    if (!templateSets.isEmpty()) {
      final BufferedFileInfo setsInfo = new BufferedFileInfo(TEMPLATE_SETS_NAME, false, getLastModified(context), "text/xml", "Project") {
        @Override
        public void loadContent(final FileBufferedOutputStream buffer) throws IOException {
          Writer writer = null;
          try {
            writer = new OutputStreamWriter(buffer, "UTF-8");
            XmlSerializerUtil.save(new ArrayList(templateSets), writer, new NameGidSerializer(context),
                    TEMPLATE_SET_DTO_IGNORE_FIELD);
          } finally {
            IoUtil.safeClose(writer);
          }
        }
      };
      files.add(setsInfo);
    }

    return files;
  }

  /**
   * Adds a store element id as a source id.
   *
   * @param context The version export context.
   * @param set     The template set.
   */
  public static void addSourceId(final BaseExportContext context, final TemplateSetDTO set) {
    // Registers the set under the type "TemplateSet" with its name.
    addSourceId(context, set.getId(), GID_TYPE_TEMPLATE_SET, set.getName());
  }

  /**
   * Adds a store element id as a source id.
   *
   * @param context The version export context.
   * @param channel The presentation channel.
   */
  public static void addSourceId(final BaseExportContext context, final PresentationChannelImpl channel) {
    // Registers the channel under the type "PresentationChannel" with its name.
    addSourceId(context, channel.getId(), GID_TYPE_PRESENTATION_CHANNEL, channel.getName());
  }
}

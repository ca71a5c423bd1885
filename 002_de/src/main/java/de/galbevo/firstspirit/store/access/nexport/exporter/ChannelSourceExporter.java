package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.feature.ElementIdentifier;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.ChannelSourceProvider;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.store.access.nexport.DelegatingElementExporter;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.ExportParameters;
import de.galbevo.firstspirit.store.access.nexport.ExportTreeNode;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementSourceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Exports the {@link de.galbevo.firstspirit.access.store.templatestore.ChannelSource ChannelSource} file of
 * {@link de.galbevo.firstspirit.access.store.templatestore.ChannelSourceProvider ChannelSourceProvider} elements (e.g.
 * {@link de.galbevo.firstspirit.access.store.templatestore.Dependency Dependency}).
 * <p/>
 * The exported file is called "{@code ChannelSource_<channel name>_<uid>.<extension>}", where the &lt;channel name&gt; is provided
 * by {@link de.galbevo.firstspirit.access.project.TemplateSet#getPresentationChannelName()
 * TemplateSet.getPresentationChannelName()} and &lt;uid&gt; is provided by
 * {@link de.galbevo.firstspirit.access.project.TemplateSet#getUid() TemplateSet.getUid()}.
 */
public class ChannelSourceExporter implements DelegatingElementExporter {

  /**
   * The Logger.
   */
  private final static Class<?> LOGGER = ChannelSourceExporter.class;

  /**
   * The exported files names are prefixed with 'ChannelSource'.
   */
  public final static String NAME_PREFIX = "ChannelSource";

  /**
   * Default extension of the exported files.
   */
  private final static String DEFAULT_EXTENSION = "txt";

  @Override
  public List<? extends ExportFileInfo> exportFiles(ExportContext context, final IDProvider element) {
    // Produces one file per template set; sets without a presentation channel are skipped with a
    // warning, so the list may be shorter than the number of sets.
    if (element instanceof ChannelSourceProvider) {
      List<TemplateSet> sets = context.getProject().getTemplateSets();
      List<ExportFileInfo> result = new ArrayList<ExportFileInfo>(sets.size());
      for (final TemplateSet set : sets) {
        if (set.getPresentationChannel() == null) {
          Logging.logWarning("PresentationChannel for TemplateSet '" + set.getUid() + "' is null.", LOGGER);
        } else {
          result.add(getChannelFileInfo(context, (ChannelSourceProvider)element, set));
        }
      }
      return result;
    }
    // not an ChannelSourceProvider
    return Collections.emptyList();
  }

  @Override
  public boolean isExporterFrom(final ExportContext context, final IDProvider element, final FileInfo file) {
    // Matches any file named with the "ChannelSource_" prefix, without checking the channel or the
    // set.
    return element instanceof ChannelSourceProvider && file.getName().startsWith(NAME_PREFIX + '_');
  }

  /**
   * Get the file info which provides the channel source of the given element for the provided template set.
   * @param context the export context.
   * @param element the element to export the source.
   * @param templateSet the template set.
   * @return the file info for the channel source.
   */
  private ExportFileInfo getChannelFileInfo(final ExportContext context, final ChannelSourceProvider element, final TemplateSet templateSet) {
    return new ByteArrayFileInfo<ChannelSourceProvider>(element, false) {
      private String _name;

      /**
       * {@inheritDoc}
       */
      @Override
      byte[] loadContent() {
        // A missing source gives an empty file, not a missing file.
        byte[] result = ExportUtil.EMPTY_BYTE_ARRAY;

        // get and return the source
        final String source = getElement().getChannelSource(templateSet);
        if (source != null) {
          result = ExportUtil.toByteArray(source, false);
        }
        return result;
      }

      /**
       * Get the extension of the channel file to export depending on the element's or the global channel extension mode
       * and the user channel extension of the template set.
       *
       * @return The extension for the export file of the current template set.
       */
      String getExtension() {
        ExportParameters params = context.getExportParameters();
        ElementIdentifier elemIdentifier = new ElementIdentifier(getElement());
        // A mode set for this element takes precedence over the global mode.
        ExportParameters.ChannelExtensionMode mode = params.getChannelExtensionModes().get(elemIdentifier);
        String userExt = params.getChannelUserExtensions().get(templateSet.getUid());

        if (mode != null) {
          return getExtension(mode, userExt);
        } else {
          return getExtension(params.getGlobalChannelExtensionMode(), userExt);
        }
      }

      /**
       * Get the extension of the channel file to export depending on provided ChannelExtensionMode and user extension.
       *
       * @param mode    The ChannelExtensionMode.
       * @param userExt The user extension.
       *
       * @return The extension depending on ChannelExtensionMode and user extension.
       */
      String getExtension(ExportParameters.ChannelExtensionMode mode, String userExt) {
        // PRESENTATION_CHANNEL without a channel, and USER without a user extension, fall back to
        // the default extension.
        switch (mode) {
          case DEFAULT:
            return DEFAULT_EXTENSION;
          case PRESENTATION_CHANNEL:
            if (templateSet.getPresentationChannel() != null) {
              return templateSet.getPresentationChannel().getExtension();
            }
            break;
          case TEMPLATE_SET:
            return templateSet.getExtension();
          case USER:
            if (userExt != null) {
              return userExt;
            }
            break;
        }
        return DEFAULT_EXTENSION;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public String getName() {
        if (_name == null) {
          // Cached once built; e.g. channel "html" in set uid "web" with mode DEFAULT gives
          // "ChannelSource_html_web.txt".
          _name = NAME_PREFIX + '_' + FilenameCleaner.makeCleanWithoutCaseChange(templateSet.getPresentationChannelName()) + '_' + templateSet.getUid() + '.' + getExtension();
        }
        return _name;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public String calculateMimeType() {
        // Reuses the mime type recorded for a file of the same name in the import source, if there
        // is one; otherwise it is guessed from the name with UTF-8.
        FileInfo sourceInfo = getSourceFileInfo(context.getCurrentTreeNode(), getName());
        if (sourceInfo != null) {
          return sourceInfo.getMimeType();
        }
        return ExportUtil.getMimeType(ExportUtil.guessMimeType(getName()), "UTF-8");
      }
    };
  }

  /**
   * Get a fileinfo for the provided file name from the provided node.
   *
   * @param treeNode The tree node.
   * @param fileName The file name.
   *
   * @return the fileinfo or {@code null}.
   */
  private static FileInfo getSourceFileInfo(final ExportTreeNode treeNode, final String fileName) {
    // With no current tree node, there is no import source to consult.
    if (treeNode == null) {
      return null;
    }
    final ElementSourceInfo info = treeNode.getImportSourceInfo(true);
    if (info != null) {
      return info.getFileInfo(fileName);
    }
    return null;
  }
}

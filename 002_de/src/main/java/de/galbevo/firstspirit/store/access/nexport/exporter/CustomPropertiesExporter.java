package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.store.access.nexport.BaseExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.GlobalFileInfo;
import de.galbevo.firstspirit.store.access.nexport.xml.XmlSerializerUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A global exporter, which exports all custom properties of the project
 * as a single file.
 */
public class CustomPropertiesExporter extends AbstractGlobalExporter {

  public static final String CUSTOMPROPERTIES_NAME = "CustomProperties.xml"; // NON-NLS

  /**
   * Custom properties, which should not be part of the exported project
   */
  public static final Set<String> EXCLUDED_CUSTOM_PROPERTIES;
  
  static {
    // These project properties are left out of the exported file.
    final Set<String> excludeProps = new HashSet<String>();
    excludeProps.add("ImportIds"); // NON-NLS
    excludeProps.add("ImportLayers"); // NON-NLS
    excludeProps.add("ImportSourceInfos"); // NON-NLS
    excludeProps.add("Fonts"); // NON-NLS
    EXCLUDED_CUSTOM_PROPERTIES = Collections.unmodifiableSet(excludeProps);
  }


  public CustomPropertiesExporter() {
    super(ExportUtil.GlobalExport.CUSTOM_PROPERTIES);
  }

  /**
   * Returns {@code true} if the given path denotes the file
   * ".../Project/{@value #CUSTOMPROPERTIES_NAME}".
   */
  @Override
  public boolean isExporterFrom(final List<String> path) {
    if (path.size() >= 2) {
      // check path for .../Project/*.xml
      final String dir = path.get(path.size() - 2);
      final String name = path.get(path.size() - 1);
      if ("Project".equals(dir)) { // NON-NLS
        return CUSTOMPROPERTIES_NAME.equals(name);
      }
    }
    return false;
  }

  /**
   * Creates the FileInfos for exporting the custom properties of the project.
   */
  @Override
  public List<? extends GlobalFileInfo> exportFiles(final BaseExportContext context) {
    final ProjectImpl project = (ProjectImpl)context.getProject();
    // Copied so that removing excluded entries does not modify the project's own map.
    final Map<String, Map<String, String>>  customProperties = new HashMap<String, Map<String, String>>(project.getAllCustomProperties());

    // remove excluded custom properties
    filterExcludedCustomProperties(customProperties);

    // The map is captured now but serialized lazily when the buffer is first filled.
    final BufferedFileInfo customPropertiesInfo = new BufferedFileInfo(CUSTOMPROPERTIES_NAME, false, getLastModified(context), "text/xml", "Project") { // NON-NLS

      @Override
      public void loadContent(final FileBufferedOutputStream out) throws IOException {
        Writer writer = null;
        try {
          writer = new OutputStreamWriter(out, "UTF-8"); // write UTF-8
          XmlSerializerUtil.save(customProperties, writer);
        } finally {
          // Closing the writer flushes the UTF-8 output into the buffer.
          IoUtil.safeClose(writer);
        }
      }
    };

    return Collections.singletonList(customPropertiesInfo);
  }


  /**
   * Filter out custom properties which should not be part of the exported project XML. 
   *
   * @param map  Custom properties map which should be filtered
   */
  private void filterExcludedCustomProperties(final Map<String, Map<String, String>> map) {
    for (final String elem : EXCLUDED_CUSTOM_PROPERTIES) {
      map.remove(elem);
    }
  }

}

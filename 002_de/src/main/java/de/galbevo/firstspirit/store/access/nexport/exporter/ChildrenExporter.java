/*
 * Produces, for Body and PageRefFolder elements only, one internal file Children.txt that lists
 * the node identifiers of their direct Section or PageRefFolder children, one per line. The
 * content is built lazily, when the ByteArrayFileInfo first asks for it.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;
import de.galbevo.firstspirit.store.access.nexport.ElementExporter;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;

import java.util.Collections;
import java.util.List;

/**
 * Element exporter for {@link Body} or {@link PageRefFolder} by a file called "{@value #FILE_NAME}"  
 * which contains all identifiers of all child {@link Section}s or {@link PageRefFolder}.
 */
public class ChildrenExporter implements ElementExporter {

  /**
   * File name of children export. 
   */
  public final static String FILE_NAME = "Children.txt";    

  @Override
  public List<? extends ExportFileInfo> exportFiles(ExportContext context, final IDProvider element) {
    // Any other element type yields an empty list, so no children file exists for it.
    final List<? extends ExportFileInfo> result; 
    // only for Body or PageRefFolder export files
    if (!(element instanceof Body) && !(element instanceof PageRefFolder)) 
      result = Collections.emptyList();
    
    // store children ids in separate file
    else {
      // Passing internal=true marks the file as not part of the physical export.
      ExportFileInfo info = new ByteArrayFileInfo<IDProvider>(element, true) {
        @Override
        byte[] loadContent() {
          final StringBuilder content = new StringBuilder();
          final Listable<? extends IDProvider> children;
          // Bodies list only Section children and folders list only PageRefFolder children; other
          // child types never appear in the file.
          if (element instanceof Body)
            children = element.getChildren(Section.class);
          else
            children = element.getChildren(PageRefFolder.class);
          // Each identifier is followed by a newline: two children give "<first>\n<second>\n", and
          // no children give empty content.
          for (final IDProvider child : children) {
            content.append(FeatureUtil.getNodeIdentifier(child)).append('\n');
          }
          return ExportUtil.toByteArray(content.toString(), false);  
        }

        // The inherited default returns the internal flag, which is true here, so this override
        // keeps content changes from being ignored even though the file is internal.
        @Override
        public boolean ignoreContentChanges() {
          return false;
        }      
          
        @Override
        public String getName() {
          return FILE_NAME;
        }  
        
        @Override
        String calculateMimeType() {
          return ExportUtil.getTextMimeType();
        }        
      };
      result = Collections.singletonList(info);
    }
    return result;
  }
}

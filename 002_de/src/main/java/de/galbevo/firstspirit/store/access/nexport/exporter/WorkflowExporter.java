/*
 * Exports a workflow as two files, its view script as ViewScript.txt and its workflow model as
 * Workflow.xml, and recognises either name for a workflow element. Each file is an anonymous
 * ByteArrayFileInfo whose loadContent reads the element only when the bytes are needed. A missing
 * script or model yields an empty byte array, so both files are always present for a workflow.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.store.access.nexport.DelegatingElementExporter;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileInfo;
import de.galbevo.firstspirit.store.access.nexport.xml.XmlSerializerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Workflow exporter.
 */
public class WorkflowExporter implements DelegatingElementExporter {

  /**
   * The default text file.
   */
  public static final String VIEW_SCRIPT_FILE_NAME = "ViewScript.txt";

  /**
   * The default xml file.
   */
  public static final String WORKFLOW_FILE_NAME = "Workflow.xml";

  @SuppressWarnings("unchecked")
  @Override
  public List<? extends ExportFileInfo> exportFiles(final ExportContext context, final IDProvider element) {
    if (element instanceof Workflow) {
      // Sized for the two files, which are always added in this order: script first, then model.
      final List<ExportFileInfo> files = new ArrayList<>(2);
      files.add(new ByteArrayFileInfo<Workflow>((Workflow) element, false) {

        /**
         * {@inheritDoc}
         */
        @Override
        byte[] loadContent() {
          final String script = getElement().getViewScript();
          if (script != null) {
            return ExportUtil.toByteArray(script, false);
          }
          // A workflow without a view script still gets the text file, just with empty content.
          return ExportUtil.EMPTY_BYTE_ARRAY;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getName() {
          return VIEW_SCRIPT_FILE_NAME;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        String calculateMimeType() {
          return ExportUtil.getTextMimeType();
        }
      });
      files.add(new ByteArrayFileInfo<Workflow>((Workflow) element, false) {

        @Override
        byte[] loadContent() {
          // The fully qualified name is required because the simple name Workflow already refers
          // to the imported store element type.
          final de.galbevo.firstspirit.workflow.model.Workflow workflowModel = getElement().getWorkflowModel();
          if (workflowModel != null) {
            final String xml = XmlSerializerUtil.toXml(workflowModel);
            return ExportUtil.toByteArray(xml, false);
          }
          // A missing model gives an empty Workflow.xml rather than leaving the file out.
          return ExportUtil.EMPTY_BYTE_ARRAY;
        }

        @Override
        public String getName() {
          return WORKFLOW_FILE_NAME;
        }

        @Override
        String calculateMimeType() {
          return ExportUtil.getXmlMimeType();
        }
      });

      return files;
    }
    return Collections.emptyList();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isExporterFrom(final ExportContext context, final IDProvider element, final FileInfo fileInfo) {
    if (element instanceof Workflow) {
      final String name = fileInfo.getName();
      // Either of the two exported names is accepted, compared exactly and case-sensitively.
      return name.equals(VIEW_SCRIPT_FILE_NAME) || name.equals(WORKFLOW_FILE_NAME);
    }
    return false;
  }

}

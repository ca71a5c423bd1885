/*
 * Imports workflow models from workflows.xml in two passes. analyse deserializes a map from old id
 * to workflow, registers each old id with the context and keeps the map in the "workflows"
 * attribute. transfer later reads that attribute, writes each workflow as XML to a new
 * WORKFLOW_MODEL file under its new id, and then removes the attribute. analyse must run before
 * transfer, which relies on the stored map.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.workflow.model.Workflow;
import de.galbevo.storage.File;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

public class WorkflowsHandler implements ImportEntryHandler {
  /**
   * Reference to the export mapping file ({@code "workflows.xml"}).
   */
  public static final String MAPPING = "workflows.xml";

  @Override
  public boolean accept(final String entryName) {
    return entryName.equals(MAPPING);
  }

  @Override
  public void analyse(final ImportContext context, final String entryName, final InputStream inputStream) {
    try {
      context.setStatus("Importing workflows");
      @SuppressWarnings("unchecked")
      final Map<Long, Workflow> workflows = (Map<Long, Workflow>) XmlSerializer.fromXml(ExportUtil.getXmlReader(context, entryName, inputStream), context.getClassMapper());

      final Set<Long> ids = workflows.keySet();
      for (Long id : ids) {
        // Each old id is registered here so that transfer can ask getNewId for it.
        context.addOldId(id);
      }

      context.setAttribute("workflows", workflows);
    } catch (IOException e) {
      context.log("Error importing workflows - " + e, e, true);
    }
  }

  @Override
  public void transfer(final ImportContext context, final String entryName, final StreamContent streamContent) {
    final ServerRepositoryManager repositoryManager = context.getManager(ServerRepositoryManager.class);
    @SuppressWarnings("unchecked")
    final Map<Long, Workflow> workflows = (Map<Long, Workflow>) context.getAttribute("workflows");
    // Each workflow is written under the new id resolved for its old key.
    for (Map.Entry<Long, Workflow> mapEntry : workflows.entrySet()) {
      final Long oldId = mapEntry.getKey();
      final Long newId = context.getNewId(oldId);
      final Workflow workflow = mapEntry.getValue();

      try {
        // createFile is used here rather than the getCreateFile used by the other handlers.
        final File file = repositoryManager.createFile(context.getProject().getID(),
            context.getCurrentRevision().getId(), Types.WORKFLOW_MODEL, newId);
        repositoryManager.setContent(context.getProject().getID(), file, XmlSerializer.toXml(workflow));
      } catch (Exception e) {
        context.log("Error saving workflow " + newId + " - " + e, e, true);
      }
    }
    // The map is dropped from the context once every workflow has been written.
    context.removeAttribute("workflows");
  }
}

/*
 * Imports tasks from the tasks.xml entry during transfer and does nothing during analyse. The
 * entry is deserialized into a collection of old-format tasks. Each task has its creator, workflow
 * model and node ids remapped to the target project's ids, is converted to a new task, and is
 * stored through the task manager in the current revision.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.manager.TaskManager;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.server.taskmanagement.dto.OldTaskDTO;
import de.galbevo.firstspirit.server.taskmanagement.dto.TaskDTO;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * This handler imports tasks from a text export file into a FirstSpirit project.
 */
public class TasksHandler implements ImportEntryHandler {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accept(String entryName) {
        return "tasks.xml".equals(entryName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void analyse(ImportContext context, String entryName, InputStream inputStream) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void transfer(ImportContext context, String entryName, StreamContent streamContent) {
        context.setStatus("Importing tasks");
        try {
            @SuppressWarnings("unchecked")
            Collection<OldTaskDTO> tasks = (Collection<OldTaskDTO>) XmlSerializer.fromXml(ExportUtil.getXmlReader(context, entryName,
                streamContent.getInputStream()), context.getClassMapper());
            TaskManager taskManager = (TaskManager) context.getManager("TaskManager");
            for (OldTaskDTO task : tasks) {
                try {
                    long creatorId = task.getCreatorID();
                    // -1 marks an absent id and is kept; any other id is replaced by the one
                    // assigned in this import. Creator, workflow and node are remapped
                    // independently of each other.
                    if (creatorId != -1) {
                        creatorId = context.getNewId(creatorId);
                    }
                    long workflowId = task.getWorkflowModelID();
                    if (workflowId != -1) {
                        workflowId = context.getNewId(workflowId);
                    }
                    long nodeId = task.getNodeID();
                    if (nodeId != -1) {
                        nodeId = context.getNewId(nodeId);
                    }
                    final TaskDTO newTask = task.importTask(context.getProject().getName(), context.getProject().getID(), creatorId, workflowId, nodeId);
                    taskManager.setTask(context.getProject().getID(), context.getCurrentRevision(), newTask);
                } catch (RuntimeException e) {
                    context.log("Error importing task - " + e, e, true);
                }
            }
        } catch (RuntimeException e) {
            context.log("Error importing tasks - " + e, e, true);
        } catch (IOException e) {
            context.log("Error importing tasks - " + e, e, true);
        }
    }
}

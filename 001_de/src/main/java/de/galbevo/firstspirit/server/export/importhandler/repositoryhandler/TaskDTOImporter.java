/*
 * Imports workflow task files. importType records the largest task id seen, taken from the first
 * type extension, in a context attribute. importData deserializes the TaskDTO with the context
 * class loader, points it at the target project, remaps the creator, workflow model, node, current
 * and historical state users, and the groups and users in special permissions, then serializes it
 * back. The file id is kept.
 */
package de.galbevo.firstspirit.server.export.importhandler.repositoryhandler;

import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.ByteArrayStreamContent;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.server.taskmanagement.dto.TaskDTO;
import de.galbevo.firstspirit.server.taskmanagement.dto.TaskPermissionDTO;
import de.galbevo.firstspirit.server.taskmanagement.dto.TaskStateDTO;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.RevisionImpl;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TaskDTOImporter implements RepositoryFileImporter
{
  /**
   * Context attribute holding the largest task id seen so far during the import.
   */
  public final static String MAX_TASK_ID_CONTEXT_ATTRIBUTE = "MaxTaskId";

  public boolean accept(Type type)
  {
    return type.getBaseType().equals(Types.WORKFLOW_TASK);
  }


  public long importId(ImportContext context, long oldId, Type oldType) throws IOException
  {
    return oldId;
  }

  public Type importType(ImportContext context, long oldId, Type oldType) throws IOException
  {
    if (oldType.hasExtensions())
    {
      long taskId = oldType.getExtensions()[0];
      Long maxTaskId = (Long)context.getAttribute(MAX_TASK_ID_CONTEXT_ATTRIBUTE);
      // The first task id initializes the maximum and later ones raise it, for example 3, 8, 5
      // leaves 8.
      if (maxTaskId == null)
        maxTaskId = taskId;
      else
        maxTaskId = Math.max(maxTaskId, taskId);
      context.setAttribute(MAX_TASK_ID_CONTEXT_ATTRIBUTE, maxTaskId);
    }

    return oldType;
  }

  public StreamContent importData(ImportContext context, String entryName, RevisionImpl revision, StreamContent data) throws IOException
  {
    TaskDTO task = (TaskDTO)XmlSerializer.fromXml(new InputStreamReader(data.getInputStream(), "UTF-8"), context.getClassLoader());
    if (task != null)
    {
      task.setProjectId(context.getProject().getID());
      task.setProjectName(context.getProject().getName());
      task.setCreatorId(context.getNewId(task.getCreatorId()));
      task.setWorkflowModelId(context.getNewId(task.getWorkflowModelId()));

      // A node id of -1 means the task has no node and is kept as is.
      if (task.getNodeId() != -1)
        task.setNodeId(context.getNewId(task.getNodeId()));
      
      TaskStateDTO state = task.getCurrentModelState();
      if (state != null)
        state.setUserId(context.getNewId(state.getUserId()));

      for (TaskPermissionDTO permission : task.getSpecialPermissions())
      {
        // The ids are copied into a new list before clearing, so the loop reads a snapshot
        // independent of clearAllowedGroups.
        List<Long> list = new ArrayList<Long>(permission.getAllowedGroups());
        permission.clearAllowedGroups();
        for (Long id : list)
        {
          permission.addAllowedGroup(context.getNewId(id));
        }
        list = new ArrayList<Long>(permission.getAllowedUsers());
        permission.clearAllowedUsers();
        for (Long id : list)
        {
          permission.addAllowedUser(context.getNewId(id));
        }
      }
      for (TaskStateDTO taskStateDTO : task.getModelStateHistory())
      {
        taskStateDTO.setUserId(context.getNewId(taskStateDTO.getUserId()));
      }

      return new ByteArrayStreamContent(XmlSerializer.toXml(task));
    }

    // When deserialization yields null, the handler creates the file without content.
    context.log("Warning: Empty task data file '" + entryName + '\'');
    return null;
  }
}

/*
 * Selects the files of closed workflow tasks for removal, and only for the file group whose id is
 * 1. The task files are grouped by the single extension of their type, and each group's last
 * handle is checked. A task qualifies when that handle is older than the minimum revision and its
 * XML parses to a closed TaskDTO. Every file of a qualifying task is returned; for any other group
 * the method returns null.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.taskmanagement.dto.TaskDTO;
import de.galbevo.firstspirit.storage.FileHandle;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public class WorkflowTasksTask extends AbstractRepositoryCleanUpTask {
    private static final Class<?> LOGGER = WorkflowTasksTask.class;

    public WorkflowTasksTask(final RepositoryCleaner cleaner) {
        super(cleaner);
    }

    @Override
    public Collection<FileHandle> clean(final long id, final TypeRevisionInfo typeRevisions, final IdFiles files) {
        // The check uses files.getId(), not the id parameter.
        if (files.getId() == 1) {
            final HashSet<FileHandle> toDelete = new HashSet<FileHandle>();
            // check WorkflowTasks
            final RepositoryManager repositoryManager = getManagerProvider().getManager(RepositoryManager.class);

            // Task ids are sorted, so tasks are checked in ascending id order.
            final TreeMap<Long,LinkedList<FileHandle>> task2files = new TreeMap<>();
            for (FileHandle file: files.getBaseTypeFiles(Types.WORKFLOW_TASK)) {
                final Type type = file.getType();
                if (type.hasExtensions()) {
                    final long [] ext = type.getExtensions();
                    // Types with no extension or with several extensions are not grouped and never
                    // deleted here.
                    if (ext.length == 1) {
                        LinkedList<FileHandle> taskFiles = task2files.get(ext[0]);
                        if (taskFiles == null) {
                            taskFiles = new LinkedList<>();
                            task2files.put(ext[0],taskFiles);
                        }
                        taskFiles.add(file);
                    }
                }
            }

            for (Map.Entry<Long,LinkedList<FileHandle>> entry: task2files.entrySet()) {
                final FileHandle lastHandle = entry.getValue().getLast();
                // Only tasks whose last handle lies below the minimum revision qualify, e.g. with
                // a minimum of 100, revision 99 passes and 100 does not.
                if (lastHandle.getRevisionId() < getMinRevision()) {
                    try {
                        final String xml = repositoryManager.getContentString(getProjectId(), lastHandle.getRevisionId(), lastHandle.getType(), lastHandle.getId());
                        // Null or empty content leaves the task in place.
                        if (xml != null && xml.length() > 0) {
                            final TaskDTO dto = (TaskDTO) XmlSerializer.fromXml(new StringReader(xml), getClassLoader());
                            if (dto != null && dto.isClosed()) {
                                // All files of the task are removed together, not only the older
                                // revisions.
                                toDelete.addAll(entry.getValue());
                                Logging.logInfo("Removing task id=" + entry.getKey() + " files", LOGGER);
                            }
                        }
                    } catch (IOException e) {
                        // A read error keeps this task and the loop continues with the next task.
                        Logging.logError("Error reading task (id=" + lastHandle.getId() + ", type=" + lastHandle.getType().toDebugString() + ", revisionId=" + lastHandle.getRevisionId() + ") - " + e, e, LOGGER);
                    }
                }
            }
            return toDelete;
        } else {
            return null;
        }
    }
}

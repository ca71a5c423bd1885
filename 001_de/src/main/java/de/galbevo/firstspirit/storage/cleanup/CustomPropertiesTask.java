/*
 * Chooses obsolete project custom properties files for one id without deleting them itself. clean
 * groups the files by their string extension, which is the property name, and skips names in
 * NO_CLEANUP_PROPERTIES. It then decides per group from getMinRevision() and, for older groups,
 * from the content of the latest file. The returned set is for the caller to delete.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.storage.FileHandle;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Repository cleanup task for obsolete project custom properties files.
 */
public class CustomPropertiesTask extends AbstractRepositoryCleanUpTask {

  private static final Class<?> LOGGER = CustomPropertiesTask.class;

  /**
   * Property names whose files are never collected. It holds two ImportUidMappings names per
   * Store.Type, one with false and one with true between the store name and the suffix.
   */
  private static final Set<String> NO_CLEANUP_PROPERTIES;
  static {
    final Set<String> names = new HashSet<String>();
    names.add("ImportIds");
    names.add("ImportLayers");
    names.add("ImportSourceInfos");
    names.add("Fonts");
    names.add("ImportLinkTemplateNames");
    for (final Store.Type store : Store.Type.values()) {
      names.add(store.getName() + '_' + false + '_' + "ImportUidMappings");
      names.add(store.getName() + '_' + true + '_' + "ImportUidMappings");
    }
    NO_CLEANUP_PROPERTIES = Collections.unmodifiableSet(names);
  }

  /**
   * Creates a new instance of <code>CustomPropertiesTask</code>.
   *
   * @param cleaner The assigned repository cleaner.
   */
  public CustomPropertiesTask(final RepositoryCleaner cleaner) {
    super(cleaner);
  }

  /**
   * @see AbstractRepositoryCleanUpTask#clean(long , TypeRevisionInfo , IdFiles)
   */
  @Override
  public Collection<FileHandle> clean(final long id, final TypeRevisionInfo typeRevisions, final IdFiles files) {
    // A HashSet keeps each handle at most once in the result.
    final HashSet<FileHandle> toDelete = new HashSet<>();
    final RepositoryManager repositoryManager = getManagerProvider().getManager(RepositoryManager.class);

    // Sorted by property name, so groups are handled in name order. Each list keeps the order of
    // getBaseTypeFiles, and its last entry is treated as the latest file.
    final TreeMap<String, LinkedList<FileHandle>> task2files = new TreeMap<>();
    for (final FileHandle file : files.getBaseTypeFiles(Types.PROJECT_CUSTOM_PROPERTIES)) {
      final Type type = file.getType();
      // Files whose type has no extensions are ignored.
      if (type.hasExtensions()) {
        final String name = type.getStringExtension();
        if (NO_CLEANUP_PROPERTIES.contains(name)) {
          continue;
        }

        LinkedList<FileHandle> taskFiles = task2files.get(name);
        if (taskFiles == null) {
          taskFiles = new LinkedList<FileHandle>();
          task2files.put(name, taskFiles);
        }

        taskFiles.add(file);
      }
    }

    for (final Map.Entry<String, LinkedList<FileHandle>> entry : task2files.entrySet()) {
      final String name = entry.getKey();
      final LinkedList<FileHandle> propertyFiles = entry.getValue();
      final FileHandle lastHandle = propertyFiles.getLast();
      // When even the latest file is older than the minimum revision, its content decides the
      // outcome. Null or empty content marks the property as deleted, and the whole group goes.
      // Otherwise all but the latest file go, for example revisions 3, 5, 8 with min 10 drop 3 and
      // 5.
      if (lastHandle.getRevisionId() < getMinRevision()) {
        // check if latest file is delete or not
        try {
          final byte[] content = repositoryManager.getContent(getProjectId(),
              lastHandle.getRevisionId(), lastHandle.getType(), lastHandle.getId());
          if ((content == null) || (content.length == 0)) {

            // last file is delete file -> remove complete task
            toDelete.addAll(propertyFiles);
            Logging.logInfo("Removing project custom property '" + name + "' (id=" +
                id + ')', LOGGER);
          } else {
            // remove all but latest file
            toDelete.addAll(propertyFiles.subList(0, (propertyFiles.size() - 1)));
          }
        } catch (IOException e) {
          // On a read error nothing of this group is collected, and the remaining groups are still
          // handled.
          Logging.logError("Error reading project custom property '" + name + "' (id=" +
              id + ", revisionId=" + lastHandle.getRevisionId() + ") - " + e, e, LOGGER);
        }
      } else {

        // Walking from newest to oldest, the first file at or below the minimum revision is kept
        // and each older one is collected; newer files are kept. Example: revisions 3, 5, 8, 12
        // with min 10 keep 12 and 8 and drop 5 and 3.
        boolean delete = false;

        final ListIterator<FileHandle> iterator = propertyFiles.listIterator(propertyFiles.size());
        while (iterator.hasPrevious()) {
          final FileHandle file = iterator.previous();
          if (file.getRevisionId() <= getMinRevision()) {
            if (!delete) {
              delete = true;
            } else {
              toDelete.add(file);
            }
          }
        }
      }
    }

    return toDelete;
  }
}

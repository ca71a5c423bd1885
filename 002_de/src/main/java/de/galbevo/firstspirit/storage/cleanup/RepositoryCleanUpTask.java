package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.firstspirit.manager.ElementEntry;
import de.galbevo.firstspirit.storage.FileHandle;

import java.util.Collection;

/**
 * Interface for repository sub-tasks which return files which can be removed from the repository
 */
public interface RepositoryCleanUpTask {

  /**
   * Returns all files (revisionId,baseType,id,size) which can be removed
   *
   * @param projectId   The id of the project which should be cleaned up
   * @param revisionIds The relevant revisionIds of the project
   * @param idFiles     The files of the current id which should be processed
   * @return all file revisions of this id which can be deleted from the storage
   */
  Collection<FileHandle> clean(long projectId, TypeRevisionInfo revisionIds, IdFiles idFiles);

  /**
   * Return the ElementEntry.Type for this sub-task
   *
   * @return ElementEntry.Type for this sub-task
   */
  ElementEntry.Type getEntryType();

}

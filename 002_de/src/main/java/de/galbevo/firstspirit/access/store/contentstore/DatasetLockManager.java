package de.galbevo.firstspirit.access.store.contentstore;

import de.galbevo.firstspirit.access.store.LockException;

import java.util.Set;

/**
 * Manages dataset locks for the session user.
 */
public interface DatasetLockManager
{
  /**
   * Acquire or release a dataset lock on the specified dataset for this session user.
   *
   * @see #isDatasetLocked(Dataset)
   *
   * @param dataset the dataset to lock
   * @param exclusive the lock level
   * @throws de.galbevo.firstspirit.access.store.LockException if marking the <code>dataset</code> is forbidden
   */
  void setDatasetLock(Dataset dataset, boolean exclusive) throws LockException;

  /**
   * Test whether the specified dataset is marked for the session user or not.
   *
   * @see #setDatasetLock(Dataset, boolean)
   *
   * @param dataset the dataset
   * @return <code>true</code> if one can be sure that the dataset is locked for the session user, <code>false</code> otherwise.
   */
  boolean isDatasetLocked(Dataset dataset);


  /**
   * Returns all datasets that are {@link #setDatasetLock(Dataset, boolean) marked} for the session user.
   *
   * @see #setDatasetLock(Dataset, boolean)
   *
   * @return the locked datasets of the requesting session user.
   */
  Set<Dataset> getLockedDatasets();

}

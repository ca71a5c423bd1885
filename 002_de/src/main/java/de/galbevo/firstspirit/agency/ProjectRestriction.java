package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;

/**
 * This is an interface for implementing a restriction for the upload
 * functionality.
 */
public interface ProjectRestriction {

  /**
   * This method is used to display a name in the GUI.
   *
   * @return the restrictions name
   */
  String getName();

  /**
   * This method can be used to restrict the uploading of elements to specific
   * store types. If it returns <code>null</code> every type is allowed.
   *
   * @return an array of allowed store types or <code>null</code> for every type
   * @see #getFolders(de.galbevo.firstspirit.access.store.Store.Type)
   */
  Store.Type[] getStoreTypes();

  /**
   * This method is invoked for every store type returned by
   * {@link #getStoreTypes()}. The returned fragments can be used to restrict
   * the upload in a specific folder. If it returns <code>null</code> every
   * folder is allowed.
   *
   * @param type the store type to get the folder for
   * @return an array of allowed store folders or <code>null</code> for every
   * folder
   * @see #getStoreTypes()
   */
  String[] getFolders(Store.Type type);

  /**
   * Returns the folder for uploaded files. If it returns <code>null</code>
   * this restriction is ignored.
   *
   * @return the upload folder or <code>null</code>
   */
  String getUploadFolder();

  /**
   * Returns <code>true</code> if the elements from the temporary store should
   * released after the upload.
   *
   * @return <code>true</code> if the elements released automatically
   */
  boolean autoReleaseAfterUpload();

  /**
   * This method is invoked foreach element that should be read before the
   * upload. It should return <code>false</code> in case this element does not
   * match your criteria.
   *
   * @param element the element to test
   * @return <code>true</code> when the element matches
   */
  boolean allows(IDProvider element);

}

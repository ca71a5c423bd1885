package de.galbevo.firstspirit.acl.db;

import de.galbevo.firstspirit.acl.Acl;
import de.galbevo.firstspirit.acl.Activity;
import de.galbevo.firstspirit.acl.File;
import de.galbevo.firstspirit.service.permission.Priority;
import de.galbevo.firstspirit.storage.StorageException;
import de.galbevo.storage.Cache;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

/**
 * Storage back end behind AccessControlDb. It also implements Cache, so its size and weight
 * figures are reported to the shared cache manager.
 */
public interface AclDbDelegate extends Closeable, Cache {

  /**
   * Open the db. If it's already opened, nothing will happen.
   *
   * @throws StorageException if the db could not be opened
   */
  void open() throws StorageException;

  /**
   * @return true, if the db is open
   */
  boolean isOpen();

  /**
   * Closes the connection to the db.
   */
  void close();

  /**
   * Clears the db.
   *
   * @throws StorageException if the db could not be cleared
   */
  void clear() throws StorageException;

  /**
   * Retrieves a specific file from the db.
   *
   * @param path Path of the file to retrieve.
   * @return Retrieved file or null if the file is not contained in the db.
   * @throws StorageException if the file could not be retrieved
   */
  File getFile(String path) throws StorageException;

  /**
   * Creates a new {@link File} with the given parameters (functionally equivalent with createFile).
   *
   * @param path         Path of the file to save.
   * @param elementId    Id of the element the file belongs to.
   * @param elementUid   UUID of the element the file belongs to.
   * @param elementTag   Tag of the element the file belongs to.
   * @param length       Length of the file to save.
   * @param lastModified Timestamp of the file to save.
   * @param crc32        CRC32 of this file.
   * @param acl          Id of the Acl of this file.
   * @param lastUpdate   Zeitpunkt der zuletzt gespeicherten Modifikation.
   * @return created File.
   * @throws StorageException if creating of the file failed.
   */
  File createFile(String path, long elementId, String elementUid, String elementTag, long length, long lastModified, long crc32, long acl, long lastUpdate) throws StorageException;

  /**
   * Creates a new {@link File} with the given parameters (functionally equivalent with createFile with acl parameter).
   *
   * @param path         Path of the file to save.
   * @param elementId    Id of the element the file belongs to.
   * @param elementUid   UUID of the associated element.
   * @param elementTag   Tag of the associated element.
   * @param length       Length of the file to save.
   * @param lastModified Timestamp of the file to save.
   * @param crc32        CRC32 of this file.
   * @param lastUpdate   Zeitpunkt der zuletzt gespeicherten Modifikation.
   * @return Erzeugtes File.
   * @throws StorageException Wird geworfen, wenn das Anlegen des Files fehlgeschlagen ist.
   */
  File createFile(String path, long elementId, String elementUid, String elementTag, long length, long lastModified, long crc32, long lastUpdate) throws StorageException;

  /**
   * Stores this file to the db.
   *
   * @param file file to save
   * @throws StorageException wird geworfen, wenn das file nicht gespeichert werden konnte
   */
  void putFile(File file) throws StorageException;

  /**
   * Deletes a file from the db.
   *
   * @param file file to delete
   * @throws StorageException wird geworfen, wenn das file nicht gelöscht werden konnte
   */
  void deleteFile(File file) throws StorageException;

  /**
   * Deletes a directory.
   *
   * @param path the path of the directory
   * @throws StorageException if the folder could not be deleted.
   */
  void deleteDir(String path) throws StorageException;

  /**
   * Retrieves all files from the db that use a given Acl.
   *
   * @param acl AccessControl List to filter by.
   * @return a list of all matching files.
   * @throws StorageException if the files could not be retrieved.
   */
  List<File> getFiles(Acl acl) throws StorageException;

  /**
   * Deletes all files beneath a specified path that were updated before a given time.
   *
   * @param pathPrefix Delete all files located at this path.
   * @param timestamp  Delete all files with a last-update timestamp smaller than this value.
   * @throws StorageException if the files could not be deleted.
   */
  void deleteOldFiles(String pathPrefix, long timestamp) throws StorageException;

  /**
   * Retrieves all files located beneath a specified path that were added or changed at or after a given time.
   *
   * @param pathPrefix Get all files located at this path.
   * @param lastUpdate Get all files with last-update time greater than (or equals) this value.
   * @return a list of all matching files.
   * @throws StorageException if the files could not be retrieved.
   */
  List<File> getFiles(String pathPrefix, long lastUpdate) throws StorageException;

  /**
   * Retrieves all files from the db belonging to a given element.
   *
   * @param elementId ID of the referenced element.
   * @return a list containing all matching files.
   * @throws StorageException if the files could not be retrieved.
   */
  List<File> getFiles(long elementId) throws StorageException;

  /**
   * Returns a specific access control list by its id.
   *
   * @param id the id of the access control list to return.
   * @return an Acl object or <code>null</code> if id is invalid.
   * @throws StorageException if the Acl could not be retrieved.
   */
  Acl getAcl(long id) throws StorageException;

  /**
   * Returns whether an access control list with given id is present in the db or not.
   *
   * @param id the id of the access control list to look for.
   * @return true if an acl with given id exists.
   * @throws StorageException if the operation could not be executed.
   */
  boolean containsAcl(long id) throws StorageException;

  /**
   * Retrieves all access control lists from the db.
   *
   * @return a list of all Access Control Lists.
   * @throws StorageException if the Acls could not be retrieved.
   */
  List<Acl> getAcls() throws StorageException;

  /**
   * Returns an Acl without content.
   *
   * @return an Acl object or <code>null</code>.
   * @throws StorageException if the operation could not be executed.
   */
  Acl getEmptyAcl() throws StorageException;

  /**
   * Creates a new {@link Acl} from a document.
   *
   * @param document    The document to parse.
   * @param priority    The priority for this Acl.
   * @param activities  List of activities which allow a specific access if they are not contained in <code>permissions</code> list
   * @param permissions Restricted List of permissions
   * @return Erzeugte ACL.
   * @throws StorageException if the Acl could not be created
   */
  Acl createAcl(String document, Priority priority, List<String> activities, Map<String, Activity> permissions) throws StorageException;

  /**
   * Adds a new access control list to the db.
   *
   * @param acl Acl to store.
   * @throws StorageException if the Acl could not be stored.
   */
  void putAcl(Acl acl) throws StorageException;

  /**
   * Removes an access control list with a given id from the db.
   *
   * @param id id of the Acl to remove.
   * @throws StorageException if the Acl could not be removed.
   */
  void deleteAcl(long id) throws StorageException;

  /**
   * Deletes all Acls that are not used by any file.
   *
   * @throws StorageException if the Acls could not be deleted.
   */
  void deleteUnusedAcls() throws StorageException;

}

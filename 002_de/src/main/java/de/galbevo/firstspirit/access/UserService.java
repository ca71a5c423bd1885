package de.galbevo.firstspirit.access;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.project.ConversionTable;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.DeletedElementsInfo;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.ElementInfo;
import de.galbevo.firstspirit.access.store.ExportHandler;
import de.galbevo.firstspirit.access.store.ImportHandler;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException;
import de.galbevo.firstspirit.storage.Revision;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * An instance of this class provides access to central services and data available in a service context.
 * The services are provides based on a specific user.
 * <br>
 * User services can be retrieved from {@link de.galbevo.firstspirit.access.ServerServices} or from the {@link de.galbevo.firstspirit.access.ApplicationConnectionService} to work with a project scenario.<br>
 * <br>
 * It is not possible to instantiate a user service directly by an application.
 *
 *
 * @see de.galbevo.firstspirit.access.store.Store
 * @see de.galbevo.firstspirit.access.store.TransactableStore
 * @see de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot
 * @see de.galbevo.firstspirit.access.project.Project
 * @see de.galbevo.firstspirit.access.project.ConversionTable
 */
public interface UserService {

  /**
   * Returns a store object having the given {@link de.galbevo.firstspirit.access.store.Store.Type}.
   * This method cannot be used to retrieve the FSRoot object. FSRoot has to be retrieved via FSRoot loadFSRoot()
   * (see {@link de.galbevo.firstspirit.access.ServerServices}).<br>
   * <br>
   * To get a {@link de.galbevo.firstspirit.access.store.sitestore.SiteStore}, the method {@link de.galbevo.firstspirit.access.store.sitestore.SiteStoreService#getSiteStore(String)} has to be used.<br>
   * <br>
   * The boolean parameter <i>castable</i> determines if the store element will be of type {@link de.galbevo.common.Castable}.<br>
   *
   * @param type
   *          the {@link de.galbevo.firstspirit.access.store.Store.Type} or <code>null</code> (to determine an empty and readonly store)
   * @param castable
   *          if the element should be {@link de.galbevo.common.Castable}
   * @return The store object
   *
   * @see de.galbevo.firstspirit.access.ServerServices#loadFSRoot(ProjectStoreService, SiteManagerService)
   * @see de.galbevo.firstspirit.access.store.sitestore.SiteStoreService#getSiteStore(String)
   */
  Store getStore(Store.Type type, boolean castable);

  /**
   * Returns a store representation matching the specified type/version combination.
   *
   * @param type Type of store (see {@link de.galbevo.firstspirit.access.store.Store.Type})
   * @param castable Is this store castable to the specific store type interface?
   * @param isTemplateStore Is this store a template store of this project store
   * @return store representation which matches the specified arguments 
   */
  Store getStore(Store.Type type, boolean castable, boolean isTemplateStore);

  /**
   * Returns the template store of this connection's user service.
   *
   * @return template store representation
   */
  TemplateStoreRoot getTemplateStore();

  /**
   * Returns the project access object (domain class for a project) to the project related with this user service 
   * 
   * @return the project access object
   *
   * @see de.galbevo.firstspirit.access.ConnectionManager
   */
  Project getProject();

  /**
   * Returns the current user's access object 
   * 
   * @return the current user's access object
   */
  User getUser();

  /**
   * Returns the SecurityManager object which has been initialised for this project-/user-scenario 
   * 
   * @return the security manager
   */
  SecurityManager getSecurityManager();

  /**
   * Creates a new task for the specified {@link de.galbevo.firstspirit.access.store.StoreElement} using the specified {@link de.galbevo.firstspirit.access.store.templatestore.Workflow},
   * a workflow lock is also added to the <code>element</code> and does not have to be removed explicitly by a prior {@link #closeTask(Task)}.
   *
   * @param element The store element that represents the task.
   * @param workflow The workflow the task is defined by.
   * @param comment The comment to the changes made.
   * @return A task instance representing the task definition.
   * @throws de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException
   *   thrown if the specified element is already in another workflow.
   * @see de.galbevo.firstspirit.access.store.templatestore.TemplateStore#isLocked(de.galbevo.firstspirit.access.store.StoreElement)
   */
  Task createTask(StoreElement element, Workflow workflow, String comment);

  /**
   * Creates a new task for the specified {@link de.galbevo.firstspirit.access.store.StoreElement} using the specified {@link de.galbevo.firstspirit.access.store.templatestore.Workflow},
   * a workflow lock is also added to the <code>element</code> and does not have to be removed explicitly by a prior {@link #closeTask(Task)}.
   *
   * @param element The store element that represents the task.
   * @param workflowable The workflowable the task is assigned to.
   * @param workflow The workflow the task is defined by.
   * @param comment The comment to the changes made.
   * @return A task instance representing the task definition.
   * @throws de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException
   *   thrown if the specified element is already in another workflow.
   * @see de.galbevo.firstspirit.access.store.templatestore.TemplateStore#isLocked(de.galbevo.firstspirit.access.store.StoreElement)
   */
  Task createTask(StoreElement element, Workflowable workflowable, Workflow workflow, String comment);

  /**
   * Creates a sub task for the specified {@link de.galbevo.firstspirit.access.store.StoreElement} using the specified {@link de.galbevo.firstspirit.access.store.templatestore.Workflow}.
   * A workflow lock is also added to the <code>element</code>.
   *
   * @param element The store element that represents the task.
   * @param workflow The workflow the task is defined by.
   * @param parent The task closed at the end of the work on the sub task.
   * @return A task instance representing the task definition.
   * @throws de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException
   *   thrown if the specified element is already in another workflow.
   */
  Task createTask(StoreElement element, Workflow workflow, Task parent);

  /**
   * Closes the task. Removes all workflow locks from elements assigned to this task.
   *
   * @param task The task to close.
   */
  void closeTask(Task task);

  /**
   * Loads a task.
   *
   * @param headId the head id of the task
   * @return the task, or <code>null</code> if there is none.
   */
  Task getTask(long headId);

  /**
   * Sets the given task.
   * Trying to set a <i>null</i>-task defines the current task as the root task.
   *
   * @param task the task to set.
   */
  void setTask(Task task);

  /**
   * Creates a ZIP archive with a initial metafile and all include elements/rendered templates.
   *
   * @param os
   *          The stream to the zip file.
   * @param ses
   *          The store elements included in the archive (folder will be exported recursively).
   * @param handler
   *          Custom handler extension to accomplish the creation of the zip file.
   * @throws java.io.IOException
   */
  void exportStoreElements(OutputStream os, StoreElement[] ses, ExportHandler handler) throws IOException;

  /**
   * Imports a ZIP archive.
   *
   * @param archive
   *          The zip file to import.
   * @param storeElement
   *          The parent elements to add all contents of the archive to.
   * @param handler
   *          The import handler to customize or modify the import.
   * @throws java.nio.BufferUnderflowException
   *          Is thrown if there is no valid metafile.
   * @throws IOException
   *          Is thrown if any I/O error occurred while reading the zip archive.
   * @throws de.galbevo.firstspirit.access.store.ElementDeletedException
   *          Is thrown if the parent elements is no longer valid.
   * @throws de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException
   *          Is thrown if one or more contained elements are already in any workflow.
   */
  void importStoreElements(final ZipFile archive, StoreElement storeElement, final ImportHandler handler) throws IOException, ElementDeletedException, WorkflowLockException;

  /**
   * Searches and returns marked deleted elements.
   *
   * @param folderID The folder ID, represents the root element by default.
   * @param acceptedDepth The depth accepted to search on the folder.
   * @param filter Filter based on the element info.
   * @return A list of the marked deleted elements.
   */
  List<DeletedElementsInfo> getDeletedElementInfos(long folderID, int acceptedDepth, Filter<ElementInfo> filter);

  /**
   * Clears the cache.
   */
  void clearCache();

  /**
   * Returns a string array containing the names of all available conversion tables.
   * (see also {@link ServerServices#getConversionTableNames()})
   *
   * @return A string array containing the names of all available conversion tables.
   */
  String[] getConversionTableNames();

  /**
   * Returns the conversion table with the specified name. (see also {@link ServerServices#getConversionTable(String)})
   *
   * @param name Name of the required conversion table.
   * @return A conversion table instance (reference) or <code>null</code> if there is no conversion table of that name.
   */
  ConversionTable getConversionTable(String name);

  /**
   * Get a remote UserService on another server.
   *
   * @param remoteServer the URL of the remote server.
   */
  UserService getRemoteUserService(String remoteServer);

  /**
   * Returns the current revision.
   *
   * @return the revision
   */
  Revision getRevision();

  /**
   * Returns the connection associated with this service.
   *
   * @return the connection
   */
  Connection getConnection();

}

package de.galbevo.firstspirit.access.store;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.Workflowable;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowPermission;
import de.galbevo.firstspirit.store.access.PermissionMap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

/**
 * StoreElement-Implementations.  Different types of stores supports
 * different types of store-elements
 * (see table in in class {@link Store})
 */
public interface StoreElement extends Workflowable, Comparable<StoreElement>{
  /**
   * Returns the name of the element.
   *
   * @return the name of the element.
   * @since 2.3.11
   */
  @ApiDoc( comment = "", since = "2.3.11")
  String getName();

  /**
   * Returns this element's direct children.
   *
   * @return the element's direct children (as a listable)
   */
  @ApiDoc(comment = "Get the element's direct children.", since = "4.0")
  Listable<StoreElement> getChildren();

  /**
   * Returns this element's direct children that are instances of the given type.
   *
   * @param type   the type to match
   * @param <T>    type of {@code StoreElement} to return
   * @return       the element's direct children; will be empty if none are present
   * @since 4.0
   */
  @ApiDoc(comment = "Get the element's direct children that are instances of the given type.", since = "4.0")
  <T extends StoreElement> Listable<T> getChildren(Class<T> type);

  /**
   * Returns this element's children that are instances of the given type.
   *
   * @param type      the type to match
   * @param recursive if {@code true}, children are collected recursively (i.e. children of children, and so on)
   * @param <T>       type to return
   * @return          the collected children; will be empty if none are present
   * @since 4.0
   */
  @ApiDoc( comment = "Get the element's children that are instances of the given type.", since = "4.0")
  <T extends StoreElement> Listable<T> getChildren(Class<T> type, boolean recursive);

  /**
   * Returns this element's children that match the given filter.
   *
   * @param filter    the filter to match
   * @param recursive if {@code true}, children are collected recursively (i.e. children of children, and so on)
   * @param <T>       return type
   * @return          the collected children; will be empty if none are present
   * @since 4.0
   */
  @ApiDoc( comment = "Get the element's children passing the given typed filter.", since = "4.0")
  <T extends StoreElement> Listable<T> getChildren(Filter.TypedFilter<T> filter, boolean recursive);

  /**
   * Appends a child element to this element.
   *
   * @param element a {@code StoreElement} object
   *
   * @deprecated Use with caution as the target entity might not be stored in the correct view (e.g. set the wrong language).
   *             As this might lead to wrong storage in transactional context, this method is deprecated.
   */
  @Deprecated
  void appendChild(final StoreElement element);

  /**
   * Appends a child element to this element behind the provided sibling.
   *
   * @param element a {@code StoreElement} object
   * @param sibling a sibling {@code StoreElement} object, which is an existing child {@code StoreElement} object
   *
   * @deprecated Use with caution as the target entity might not be stored in the correct view (e.g. set the wrong language).
   *             As this might lead to wrong storage in transactional context, this method is deprecated.
   */
  @Deprecated
  void appendChildBefore(final StoreElement element, StoreElement sibling);

  /**
   * Removes the given child from this element.
   *
   * @param element an existing child of type {@code StoreElement}
   * @since 3.0.7
   */
  @ApiDoc( comment = "Removes the given child from this element.", since = "3.0.7")
  void removeChild(final StoreElement element);

  /**
   * Replaces an element's child with another child.
   *
   * @param child the existing child to be replaced by {@code newChild}
   * @param newChild the new child to be put at {@code child}'s position
   * @since 3.0.7
   */
  @ApiDoc( comment = "Replaces an element's child by another child.", since = "3.0.7")
  void replaceChild(final StoreElement child, StoreElement newChild);

  /**
   * Returns the number of elements that are contained in this element.
   *
   * @return an integer that represents the number of children this element contains
   * @since 3.0.115
   */
  @ApiDoc( comment = "", since = "3.0.115")
  int getChildCount();

  /**
   * Determines the position/index of the given child element.
   *
   * @param child the existing child node to look for
   * @return the position/index of the given child or -1 if the child isn't a real child of this element
   * @since 3.0.115
   */
  @ApiDoc( comment = "", since = "3.0.115")
  int getChildIndex(final StoreElement child);

  /**
   * Returns a reference to the parent-element or <code>null</code> if
   * the element is the root.
   *
   * @return this element's parent
   */
  @ApiDoc( comment = "Return parent StoreElement which is null for deleted elements or store-roots.", since = "2.3")
  StoreElement getParent();

  /**
   * Returns a reference to the next-sibling-element or <code>null</code> if
   * the element is the last child or no sibling.
   *
   * @return the next sibling store element
   */
  @ApiDoc( comment = "Provides the next sibling store element.", since = "4.0.17")
  StoreElement getNextSibling();

  /**
   * Returns a reference to the previous-sibling-element or <code>null</code> if
   * the element is the first child or no sibling.
   *
   * @return the previous sibling store element
   */
  StoreElement getPreviousSibling();

  /**
   * Returns a reference to the first element of children or <code>null</code> if no childs.
   *
   * @return this elements first child
   */
  @ApiDoc( comment = "Provides the first child node.", since = "4.0.17")
  StoreElement getFirstChild();

  /**
   * Returns a reference to the store to which this element belongs.
   *
   * @return this elements store
   */
  @ApiDoc( comment = "Provides the store related to the element.", since = "2.3")
  Store getStore();

  /**
   * Returns the identifier of the type of the coded content.
   * @return identifier of the type
   * @since 3.0.7
   */
  @ApiDoc( comment = "", since = "3.0.7")
  String getElementType();

  /**
   * Checks if the element can have child-elements.
   * @return <code>true</code> if the element is a folder
   * @since 3.0
   */
  @ApiDoc( comment = "Checks if the element is a folder.", since = "3.0")
  boolean isFolder();


  /**
   * Indicates whether this element supports permissions or not.
   *
   * @return true if it supports permissions and false, when not.
   * @since 2.3
   */
  @ApiDoc( comment = "Indicates whether this element supports permissions or not.", since = "2.3")
  boolean isPermissionSupported();

  /**
   * Returns <code>true</code> if permissions are defined on this element, otherwise <code>false</code>.
   * @return if permissions are defined
   * @since 4.0.17
   */
  @ApiDoc( comment = "Indicates whether for this element permissions are defined or not.", since = "4.0.17")
  boolean hasPermissions();

  /**
   * Returns the permission object for the current user even if permission checking is turned
   * off.
   *
   * @return Permission of the user.
   * @since 2.3
   */
  @ApiDoc( comment = "Returns the permission object for the current user even if permission checking is turned off.", since = "2.3")
  Permission getPermission();

  /**
   * Returns the correct permission object even if permission checking is turned
   * off.
   *
   * @param user user whose permission will be returned
   * @return Permission of the given user.
   * @since 2.3
   */
  @ApiDoc( comment = "Returns the correct permission object even if permission checking is turned off.", since = "2.3")
  Permission getPermission(final User user);

  /**
   * Returns the correct permission object even if permission checking is turned
   * off.
   *
   * @param group Group whose permission will be returned
   * @return Permission of the given group.
   * @since 2.3
   */
  @ApiDoc( comment = "Returns the correct permission object even if permission checking is turned off.", since = "2.3")
  Permission getPermission(final Group group);

  /**
   * Set the defined permission for the given user.
   *
   * @param user to set the permission for.
   * @param permission defined permission.
   * @since 2.3
   */
  @ApiDoc( comment = "Set the defined permission for the given user.", since = "2.3")
  void setPermission(final User user, final Permission permission);

  /**
   * Set the defined permission for several users.
   *
   * @param users the users to set the permission for.
   * @param permission the defined permission.
   * @since 2.3
   */
  @ApiDoc( comment = "Set the defined permission for several users.", since = "2.3")
  void setPermission(final User users[], final Permission permission);

  /**
   * Set the defined permission for the given group.
   *
   * @param group to set the permission for.
   * @param permission defined permission.
   * @since 2.3
   */
  @ApiDoc( comment = "Set the defined permission for the given group.", since = "2.3")
  void setPermission(final Group group, final Permission permission);

  /**
   * Removes the permission object for the given user.
   *
   * @param user user whose permission will be removed
   * @since 2.3
   */
  @ApiDoc( comment = "Removes the permission object for the given user.", since = "2.3")
  void removePermission(final User user);

  /**
   * Removes the permission object for several given users.
   *
   * @param users array of users where permissions will be removed
   */
  @ApiDoc( comment = "Removes the permission object for several given users.", since = "2.3")
  void removePermission(final User[] users);

  /**
   * Removes the permission object for a given group.
   *
   * @param group group whose permission will be removed
   * @since 2.3
   */
  @ApiDoc( comment = "Removes the permission object for a given group.", since = "2.3")
  void removePermission(final Group group);

  /**
   * Return permissions combined from defined and inherited permissions for current user.
   * Return null, if no defined permissions have been found.
   *
   * @return permissionmap for the current user or null, when no defined permissions are found.
   * @since 3.0.59
   */
  @ApiDoc( comment = "Return permissions combined from defined and inherited permissions for current user.", since = "3.0.59")
  PermissionMap getTreePermission();

  /**
   * Returns a list of Principal's for which permissions are defined at this storeelement.
   * @since 3.1.187
   *
   * @return dependent principals
   */
  @ApiDoc( comment = "Returns a list of Principal's for which permissions are defined at this storeelement.", since = "3.1.187")
  List<Principal> getDefinedPrincipalPermissions();

  /**
   * Returns a list of Principal's for which permissions are defined at this storelement including the inherited permissions on parent path.
   * @since 3.1.187
   *
   * @return inherited principals
   */
  @ApiDoc( comment = "Returns a list of Principal's for which permissions are defined at this storelement including the inherited permissions on parent path.", since = "3.1.187")
  List<Principal> getInheritedPrincipalPermissions();

  /**
   * Returns the last changed time of the store element.
   *
   * @return last changed time
   * @since 2.3
   */
  @ApiDoc( comment = "", since = "2.3")
  long getLastChanged();

  /**
   * Returns the last editor of the store element.
   *
   * @return last editor of this store element
   * @since 2.3
   */
  @ApiDoc( comment = "", since = "2.3")
  User getEditor();

  /**
   * This method is used to check if a workflow could
   * be executed at the element.
   *
   * @return true if workflows can be executed on the element.
   * @since 3.0.1
   */
  @ApiDoc( comment = "Checks if a workflow might be executed at the element.", since = "3.0.1")
  boolean isWorkflowSupported();

  /**
   * Return the existing workflow permissions.
   *
   * @return Array of workflow permissions, or null if no one exist.
   * @since 3.0.1
   */
  @ApiDoc( comment = "Return all existing workflow permissions.", since = "3.0.1")
  WorkflowPermission[] getWorkflowPermissions();

  /**
   * Return the workflow permission object for the given workflow.
   * If no explicit workflow permission object exists for workflow,
   * <code>null</code> is returned.
   *
   * @return a WorkflowPermission object
   * @param workflow Non-implicit workflow
   * @since 3.0.1
   */
  @ApiDoc( comment = "Return workflow permission object for the given workflow.", since = "3.0.1")
  WorkflowPermission getWorkflowPermission( Workflow workflow );

  /**
   * Return the workflow permission object for the given workflow.
   *
   * @param workflow Non-implicit workflow
   * @return a WorkflowPermission object
   * @since 4.0.120
   */
  @ApiDoc( comment = "Return workflow permission object for the given workflow.", since = "4.0.120" )
  WorkflowPermission getCreateWorkflowPermission( final Workflow workflow );

  /**
   * Set the workflow permission.
   *
   * @param permission WorkflowPermission object
   * @since 3.0.1
   */
  @ApiDoc( comment = "", since = "3.0.1")
  void setWorkflowPermission( WorkflowPermission permission );

  /**
   * Set an array of workflow permissions.
   *
   * @param permissions Array of WorkflowPermission objects
   * @since 3.0.1
   */
  @ApiDoc( comment = "", since = "3.0.1")
  void setWorkflowPermissions( WorkflowPermission[] permissions );

  /**
   * Remove workflow permission.
   *
   * @param workflow Workflow object
   * @since 3.0.1
   */
  @ApiDoc( comment = "", since = "3.0.1")
  void removeWorkflowPermission( Workflow workflow );

  /**
   * Remove all workflow permissions.
   *
   * @since 3.0.1
   */
  @ApiDoc( comment = "", since = "3.0.1")
  void removeAllWorkflowPermissions();

  /**
   * Return whether the given workflow is allowed to be started on this element by
   * the given User.
   *
   * <p>If the given workflow is not null, it checks if the workflow is explicitly
   * allowed to be started. If the given workflow is null, it checks if any workflow
   * is allowed to be started.</p>
   *
   * @return status whether the given workflow is allowed to be started
   * @param user User object
   * @param workflow Workflow object
   * @since 3.0.1
   */
  @ApiDoc( comment = "Returns true if workflow is not null and is explicitly allowed to be started on this element by given user or workflow is null and any workflow is allowed to be started on this element by given user, false otherwise.", since = "3.0.1")
  boolean isWorkflowAllowed( Workflow workflow, User user );

    /**
   * Return whether the workflow permissions should be inherited for this element.
   *
   * @return boolean true if workflows are inherited
   * @since 3.0.1
   */
  @ApiDoc( comment = "Returns a boolean state, whether the workflow permissions should be inherited for this StoreElement or not.", since = "3.0.1")
  boolean inheritWorkflowPermission();

  /**
   * Change the inherit-state of the workflow permissions.
   *
   * <p>Use this method to enable or disable inheritance of workflow permissions
   * and to restore inheritance, if it was disabled.</p>
   *
   * @param inherit boolean
   *
   * @since 3.0.1
   */
  @ApiDoc( comment = "Sets a boolean flag to enable or disable the inheritance of workflow permissions for this StoreElement.", since = "3.0.1")
  void setInheritWorkflowPermission( boolean inherit );

  /**
   * Sets WriteLock. This prevents create, remove, move, edit operations until the WriteLock
   * is deactivated.
   *
   * @param lock Use true to lock, false to unlock it.
   * @since 3.0.4
   */
  @ApiDoc( comment = "A write lock is a flag to prevent changes e.g. while a workflow is active for this element.", since = "3.0.4")
  void setWriteLock(boolean lock);

  /**
   * Returns WriteLock status of the element.
   *
   * @return WriteLock status of the element.
   * @since 3.0.4
   */
  @ApiDoc( comment = "A write lock is a flag to prevent changes e.g. while a workflow is active for this element.", since = "3.0.4")
  boolean getWriteLock();

  /**
   * Checks if the lock operations are supported.
   *
   * @return True, if supported.
   * @see de.galbevo.firstspirit.access.store.StoreElement#setLock(boolean)
   * @since 2.3
   */
  @ApiDoc( comment = "Check this before using any lock method.", since = "2.3")
  boolean isLockSupported();

  /**
   * Locks this element and its childs.
   *
   * @param lock <code>true</code> to lock the elements, <code>false</code> to unlock them
   * @throws LockException if locking failed
   * @throws ElementDeletedException if the element has been deleted
   * @see #setLock(boolean, boolean)
   * @see #isLocked()
   * @since 2.3
   */
  @ApiDoc( comment = "Lock or unlock this element and all children.", since = "2.3")
  void setLock(boolean lock) throws LockException, ElementDeletedException;

  /**
   * Locks this element and if <pre>recursive</pre> is <code>true</code> also all its children.
   *
   * @param lock <code>true</code> to lock the elements, <code>false</code> to unlock them
   * @param recursive <code>true</code> to iterate all element's children
   * @throws LockException if locking failed
   * @throws ElementDeletedException if the element has been deleted
   * @see #setLock(boolean)
   * @see #isLocked()
   * @since 4.0.17
   */
  @ApiDoc( comment = "Lock or unlock this element, if recursive == true all children are also (un)locked.", since = "4.0.17")
  void setLock(boolean lock, boolean recursive) throws LockException, ElementDeletedException;

  /**
   * Checks if this node is locked by this session.
   *
   * @return <code>true</code>, when locked.
   * @see #setLock(boolean)
   * @since 3.1.158
   */
  @ApiDoc( comment = "Checks if this node is locked by this session.", since = "3.1.158")
  boolean isLocked();

  /**
   * Use this method to check if this storeelement is locked on the server.
   *
   * @param lockParentsAndChildren With activated recursion, all childrens are also checked
   * @return <code>true</code> if the element is locked on the server
   * @see #isLocked()
   * @since 3.1.158
   */
  @ApiDoc( comment = "Checks if this storeelement is locked on the server.", since = "3.1.158")
  boolean isLockedOnServer(final boolean lockParentsAndChildren);

  /**
   * Saves the node and all childs, replace all storeelement with the current storeelement.
   * This call is equivalent to {@code save(null, true)}.
   *
   * @throws java.util.ConcurrentModificationException
   *          if the store element has been changed and saved on the server since the datamodel instance has been initialized. To resolve
   *          these conflicts either do a manual merge the internal model with a new storeelement or use the automergeCurrentChanges
   *          method.
   */
  @ApiDoc( comment = "Saves the node and all childs, shortcut for save(null, true).", since = "2.3")
  void save();

  /**
   * Saves the node and all childs, replace all storeelement with the current storeelement on the server.
   *
   * @param comment The comment which will be used for the store element.
   */
  @ApiDoc( comment = "Saves the node and all childs.", since = "4.0")
  void save( String comment );

  /**
   * Saves this node, replace all storeelement with the current storeelement on the server.
   *
   * @param comment The comment which will be used for the store element.
   * @param recursive True to save childs.
   */
  @ApiDoc( comment = "Saves this node.", since = "4.0")
  void save( String comment, boolean recursive );


  /**
   * Deletes this storeelement.
   *
   * @throws LockException if a lock prevents deletion
   */
  @Override
  @ApiDoc( comment = "Deletes this storeelement.", since = "2.3")
  void delete()  throws LockException;

  /**
   * Refreshes this element if there is a newer version on the server.
   */
  @ApiDoc( comment = "Refreshes this element if there is a newer version on the server.", since = "2.3")
  void refresh();

  /**
   * Creates the XML representation of the node with all children and child data
   * but without indentation and line breaks.
   *
   * @return xml representation of this element
   * @since 2.3
   */
  @ApiDoc( comment = "Creates the xml representation of the node with all children but without indentation and line breaks.", since = "2.3")
  String toXml();

  /**
   * Returns the XML representation as a String with or without all child elements.
   *
   * @param withChildren determines if the XML should include all child elements
   * @return xml representation of this element
   * @since 4.0
   */
  @ApiDoc( comment = "Creates the xml representation with or without all children depending on the given parameter.", since = "4.0")
  String toXml(boolean withChildren);

  /**
   * Returns the XML representation as a String with or without all child elements. This variant
   * of the method also allows to specify whether the output should have indentation and
   * line breaks.
   *
   * @param withChildren determines if the XML should include all child elements
   * @param format determines if the XML should include line breaks, indentation, etc.
   * @return xml representation of this element
   * @since 4.0
   */
  @ApiDoc( comment = "Creates the xml representation with or without children, line breaks and indentation depending on the given parameters.", since = "4.0")
  String toXml(boolean withChildren, boolean format);


  /**
   * Checks if the element supports import.
   *
   * @return True, if supported.
   * @see de.galbevo.firstspirit.access.store.StoreElement#importStoreElement(ZipFile, ImportHandler)
   * @since 3.0.1
   */
  @ApiDoc( comment = "Checks if the element supports import.", since = "3.0.1")
  boolean isImportSupported();

  /**
   * Checks if the element supports export.
   *
   * @return True, if supported.
   * @see de.galbevo.firstspirit.access.store.StoreElement#exportStoreElement(OutputStream, ExportHandler)
   * @since 3.0.1
   */
  @ApiDoc( comment = "Checks if the element supports export.", since = "3.0.1")
  boolean isExportSupported();

  /**
   * Exports this storeelement as zip file to the given outputstream.
   * The outputstream is not closed during this operation.
   *
   * @param out an outputstream (a fileoutputstream if you want to write a zip-file)
   * @param handler a filter to exclude parts of this storeelement from export
   * @throws IOException if anything fails
   * @since 3.0.7
   */
  @ApiDoc( comment = "Exports this storeelement as zip file to the given outputstream.", since = "3.0.7")
  void exportStoreElement(final OutputStream out, final ExportHandler handler) throws IOException;

  /**
   * Imports the first root node from the given zipfile.
   *
   * @param storeElementZip a zipfile with exported storeelements
   * @param importHandler a filter to exclude parts of the given zipfile from import.
   *        The destination of this storeelement will be asked from this filter
   * @throws IOException if anything fails
   * @throws ElementDeletedException if the parent store element has already been deleted on the server
   * @throws WorkflowLockException if a workflow that locks the elements is enabled for any affected element {@link #isWorkflowSupported() supports workflows}
   * @since 3.0.7
   */
  @ApiDoc( comment = "Imports the first root node from the given zip exportfile.", since = "3.0.7")
  StoreElement importStoreElement(final ZipFile storeElementZip, final ImportHandler importHandler)
      throws IOException, ElementDeletedException, WorkflowLockException;

  /**
   * Imports all root nodes from the given zipfile where {@link #isImportSupported()} is {@code true}.
   *
   * @param storeElementZip a ZIP file with exported store elements
   * @param importHandler a filter to exclude parts of the given ZIP from the import.
   *                      The destination of this store element is queried from the provided filter.
   * @return the imported store elements (floating/unattached)
   * @throws IOException if anything fails
   * @throws ElementDeletedException if the parent store element has already been deleted on the server
   * @throws WorkflowLockException if a workflow that locks the elements is enabled for any affected element {@link #isWorkflowSupported() supports workflows}
   * @since 4.0.47
   */
  @ApiDoc( comment = "Imports all root nodes from the given zip exportfile.", since = "4.0.47")
  Listable<StoreElement> importStoreElements(final ZipFile storeElementZip, final ImportHandler importHandler)
      throws IOException, ElementDeletedException, WorkflowLockException;

  /**
   * Returns the belonging project of this element.
   *
   * @return the element's project
   *
   * @since 4.0
   */
  @ApiDoc( comment = "Returns the belonging project of this storeelement.", since = "4.0")
  Project getProject();

  /**
   * Get all elements (path to root element / store) which uses this storeelement as an outgoing reference.
   * If there are no incoming references an empty array is returned.
   *
   * @return an array full of references (maybe empty)
   * @since 3.1.172
   */
  @ApiDoc( comment = "Returns all incoming references of this StoreElement.", since = "3.1.172")
  ReferenceEntry[] getIncomingReferences();

  /**
   * Checks whether any element uses this storeelement as an outgoing reference.
   * If there are no incoming references, {@code false} is returned.
   *
   * @return {@code true} if there are incoming references
   * @since 4.0
   */
  @ApiDoc( comment = "Returns true if this StoreElement has incoming references.", since = "4.0")
  boolean hasIncomingReferences();

  /**
   * Get all elements (path to root element / store) which uses this storeelement as an incoming reference.
   * If there are no outgoing references an empty array is returned.
   *
   * @return an array full of references (maybe empty)
   * @since 3.1.172
   */
  @ApiDoc( comment = "Returns all outgoing references of this StoreElement.", since = "3.1.172")
  ReferenceEntry[] getOutgoingReferences();

  /**
   * Returns the reference name.
   * @return the reference name
   * @since 4.0.17
   */
  @ApiDoc( comment = "Provided the element's reference name.", since = "4.0.17")
  String getReferenceName();

  /**
   * Returns the element's current outgoing references.
   * @return the references currently stored in the element
   * @since 4.0.17
   */
  @ApiDoc( comment = "Returns current outgoing references of this store element.", since = "4.0.17")
  Set<ReferenceEntry> getReferences();

  /**
   * Returns {@code true} if the {@linkplain #delete() deletion}
   * of this element has already been performed, otherwise {@code false}.
   * @since 4.2.9
   */
  @ApiDoc(comment = "Returns the state of deletion. true if element is deleted and false if its not", since = "4.2.9")
  boolean isDeleted();
}

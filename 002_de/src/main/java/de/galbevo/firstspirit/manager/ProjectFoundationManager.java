package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.server.projectmanagement.DefaultComponentInfo;
import de.galbevo.firstspirit.server.projectmanagement.DefaultPackageInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The ProjectFoundationManager presents the API for the FirstSpirit Project Foundation management.
 *
 */
@PublicManager
public interface ProjectFoundationManager {

  /**
   * Updates directory name.
   */
  public static final String UPDATES_DIR = "updates";

  /**
   * Foundation directory name.
   */
  public static final String FOUNDATION_DIR = "foundation";

  /**
   * Updates XML file name.
   */
  public static final String CMS_UPDATE_FILE_NAME = "updates.xml";

  /**
   * The identifier for addressing this manager.
   */
  public static final String NAME = "ProjectFoundationManager";

  /**
   * Lists all packages that the <em>Default Components</em> store contains.
   *
   * @return a list of package infos.
   * @throws IOException if an I/O-error occurred
   */
  public List<DefaultPackageInfo> getDefaultPackages() throws IOException;

  /**
   * Gets the package info for the package with the specified name.
   *
   * @param packageName The package name.
   * @return The package info for the package.
   * @throws IOException if an I/O-error occurred
   */
  public DefaultPackageInfo getDefaultPackage(String packageName) throws IOException;

  /**
   * Lists all components for the given package.
   *
   * @param packageInfo The package info.
   * @return A list of component infos which contains all components for the given package.
   * @throws IOException if an I/O-error occurred
   */
  public List<DefaultComponentInfo> getDefaultComponents(DefaultPackageInfo packageInfo) throws IOException;

  /**
   * Gets the input stream of an default component for the specified component and its containing package.
   *
   * @param componentInfo The component info.
   * @return The input stream of the default component.
   * @throws IOException if an I/O-error occurred
   */
  public InputStream getDefaultComponentData(DefaultComponentInfo componentInfo) throws IOException;

  /**
   * Inserts a default component in a specified project.
   *
   * @param projectId The project id.
   * @param componentInfo The component info for the component which will be inserted.
   * @throws LockException           if the specified project is locked by another user or session.
   * @throws ElementDeletedException Throws if the given project is deleted.
   * @throws IOException             Throws if an I/O-error occurs during the component insertion.
   */
  public void insertDefaultComponent(long projectId, DefaultComponentInfo componentInfo) throws LockException, ElementDeletedException, IOException;

  /**
   * Removes a default component from a specified project.
   *
   * @param projectId     The project id.
   * @param componentInfo The component info of the component which will be removed.
   * @param withReferences <code>true</code> if the component should be removed with all references.
   * @throws LockException           if the specified project is locked by another user or session.
   * @throws ElementDeletedException Throws if the given project is deleted.
   * @throws IOException             Throws if an I/O-error occurs during the component removement.
   */
  public void removeDefaultComponent(long projectId, DefaultComponentInfo componentInfo, boolean withReferences) throws LockException, IOException, ElementDeletedException;

  /**
   * Determines whether the specified project already contains an default component with given component info.
   *
   * @param projectId     The project id.
   * @param componentInfo The component info.
   * @return <code>true</code> if an component already exists in the given project, otherwise <code>false</code>.
   * @throws IOException             if an I/O-error occurred
   * @throws LockException           if the specified project is locked by another user or session.
   * @throws ElementDeletedException Throws if the given project is deleted.
   */
  public boolean containsDefaultComponent(long projectId, DefaultComponentInfo componentInfo) throws IOException, LockException, ElementDeletedException;

}

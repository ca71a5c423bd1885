package de.galbevo.firstspirit.access;

import de.galbevo.common.LocalizableError;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.ContentStoreRoot;
import de.galbevo.firstspirit.access.store.globalstore.GlobalStoreRoot;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.access.store.pagestore.PageStoreRoot;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.client.ClosableWindow;
import de.galbevo.firstspirit.client.action.ActionManager;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.dialog.ReferenceInputDialog;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.GuiStoreElementCache;
import de.galbevo.firstspirit.manager.MessageManager;

import java.awt.Frame;
import java.io.IOException;
import java.util.Collection;

import javax.swing.JMenu;

/**
 * This GuiHost is an extension to the {@link Host} interface especially for client-GUI access.
 */
public interface GuiHost extends Host {
  /**
   * Only the two documented values for setStatus. STATUS_DEFAULT is 0, so an unset int field also
   * reads as the default status.
   */
  int STATUS_DEFAULT = 0;
  /**
   * Marks a running operation such as a search or a save. Callers should switch back to
   * STATUS_DEFAULT when the operation ends.
   */
  int STATUS_WAITING = 1;
  /**
   * Unit increment for JScrollPane scrolling. Swing measures this value in pixels, so each scroll
   * step moves 15 pixels.
   */
  int JSCROLLPANE_MIN_UNIT_INCREMENT = 15;
  /**
   * Fixed key name. Code that stores the search dialog context and code that reads it must use
   * this same constant, or the lookups will not match.
   */
  String SEARCH_DIALOG_CONTEXT = "searchDialogContext";

  /**
   * @return the actual language of the current GUI instance as a {@link Language} for current language information.
   *
   * @see Language
   */
  Language getGuiLanguage();

  /**
   * Returns whether the uid of the current element is used as tree label.
   */
  @Override
  boolean showUidAsTreeLabel();

  /**
   * Try to reach the position of the specified {@link GuiStoreElement}.
   *
   * @param guiEle the GuiStoreElement to go to
   * @return {@code true} if successful; {@code false} if not successful
   */
  boolean gotoNode(GuiStoreElement guiEle);

  /**
   * Builds the workflow popup menu for the given workflowable and store element. Both arguments
   * describe the object the menu acts on.
   */
  JMenu getWorkflowPopupMenu(Workflowable workflowable, IDProvider element);

  /**
   * Switches the Status to one of the given values. The status is used to indicate for
   * example a running search or save operation to the user.
   *
   * @param status either STATUS_WAITING or STATUS_DEFAULT
   */
  void setStatus(int status);

  /**
   * Indicates the specified text to the user.
   */
  void setStatusText(String newStatusText);

  /**
   * Generates a fs.url to the specified StoreElement.
   *
   * @throws IOException if the url could not be generated.
   */
  String generateFsUrl(int dbId, StoreElement element) throws IOException;

  /**
   * Returns the corresponding GuiStoreElement of the currently selected Node.
   *
   * @return the GuiStoreElement for the tree's currently selected tree-node
   */
  GuiStoreElement getCurrentGuiStoreElement();

  /**
   * Returns the corresponding StoreElement of the currently selected Node.
   *
   * @return the StoreElement for the tree's currently selected tree-node
   */
  StoreElement getCurrentStoreElement();

  /**
   * Navigates this {@link GuiHost} to the {@link StoreElement} with the given {@link StoreElement#getId() id}.
   *
   * @param id the {@link StoreElement#getId() id} of the element to be shown in this GUI
   * @return {@code true} if successful; {@code false} if not successful
   */
  boolean gotoTreeNode(long id);

  /**
   * Navigates this {@link GuiHost} to the {@link StoreElement} with the given {@link StoreElement#getId() id}.
   * If the second parameter is <code>true</code>, the tree node selection will be scrolled into view.
   *
   * @param id     the {@link StoreElement#getId() id} of the element to be shown in this GUI
   * @param scroll {@code true} if the node selection should be scrolled into view; {@code false} otherwise
   * @return {@code true} if successful; {@code false} if not successful
   */
  boolean gotoTreeNode(long id, boolean scroll);

  /**
   * Navigates this {@link GuiHost} to the given {@link StoreElement}.
   *
   * @param element the StoreElement to go to
   * @return {@code true} if successful; {@code false} if not successful
   */
  boolean gotoTreeNode(StoreElement element);


  /**
   * Navigates this {@link GuiHost} to the home page of the project.
   */
  void showHomePage();

  /**
   * Returns the UserService.
   *
   * @return the UserService interface.
   */
  @Override
  UserService getUserService();

  /**
   * Returns the current opened project.
   *
   * @see #getConnection()
   */
  @Override
  Project getProject();

  /**
   * Returns the communicating {@link Connection} between this GUI and the backend.
   *
   * @see #getProject()
   */
  @Override
  Connection getConnection();

  /**
   * Display the given {@code helpURL} to the user.
   */
  void showHelpURL(String helpURL);

  /**
   * Start a search with the given article name in the ODFS(Online Documentation Search).
   */
  void searchOdfs(String articleName);

  /**
   * Returns the corresponding GuiStoreElement for the given StoreElement.
   */
  GuiStoreElement getGuiStoreElement(StoreElement element);

  /**
   * Provides access to the cache that manages the StoreElements and GuiStoreElements that are represented in the GUI.
   */
  GuiStoreElementCache getGuiStoreElementCache();

  /**
   * Deprecated, so new code should not rely on it.
   */
  @Deprecated
  Frame getMasterFrame();

  /**
   * Returns a boxed Long. Unboxing a null result into a long throws NullPointerException, so check
   * the value before assigning it to a primitive.
   */
  @Deprecated
  Long getSessionID();

  /**
   * @see #getUserService()
   */
  @Deprecated
  User getUser();

  /**
   * Provides access to the SiteStore.
   */
  SiteStoreRoot getSiteStoreRoot();

  /**
   * Provides access to the PageStore.
   */
  PageStoreRoot getPageStoreRoot();

  /**
   * Provides access to the ContentStore.
   */
  ContentStoreRoot getContentStoreRoot();

  /**
   * Provides access to the TemplateStore.
   */
  TemplateStoreRoot getTemplateStoreRoot();

  /**
   * Provides access to the MediaStore.
   */
  MediaStoreRoot getMediaStoreRoot();

  /**
   * Provides access to the GlobalStore.
   */
  GlobalStoreRoot getGlobalStoreRoot();

  /**
   * Returns the resource bundle for the current GUI language.
   */
  @Override
  ExtendedResourceBundle getResourceBundle();

  /**
   * Get the {@link StoreElement} with the given ID or null if none was found.
   *
   * @param id the unique DB ID
   * @return the element
   */
  IDProvider getStoreElement(long id);

  /**
   * Get the {@link StoreElement} of the given {@link Store.Type Type} with the given ID or null if none was found.
   *
   * @param type the store type to search in
   * @param id   the ID of the store element
   * @return the element
   */
  IDProvider getStoreElement(Store.Type type, long id);

  /**
   * Determines whether the GuiHost uses the GUI language.
   */
  boolean useGUILanguage();

  /**
   * Register a {@link ClosableWindow} with the host.
   *
   * @param window the {@link ClosableWindow} to register with the host
   */
  void registerWindow(ClosableWindow window);

  /**
   * Returns a ReferenceInputDialog.
   *
   * @param footer indicates whether the footer is to be activated or not
   * @param input  indicates whether input is allowed or not
   * @return requested input dialog
   */
  ReferenceInputDialog getReferenceInputDialog(boolean footer, boolean input);

  /**
   * Returns a ReferenceInputDialog.
   *
   * @param footer indicates whether the footer is to be activated or not
   * @param input  indicates whether input is allowed or not
   * @param title  title for the dialog
   * @return requested input dialog
   */
  ReferenceInputDialog getReferenceInputDialog(boolean footer, boolean input, String title);

  /**
   * Tries to jump to the page located with <code>fs_xxx_</code> semantics.
   *
   * @param location a string describing the place to find expressed in <code>fs_xxx_</code>
   *                 semantics
   * @return <code>true</code> if successful
   */
  @Deprecated
  boolean display(String location);

  /**
   * Tries to jump to the page located with <code>fs_xxx_</code> semantics.
   *
   * @param template a string describing the template to find the page with expressed
   *                 in <code>fs_xxx_</code> semantics
   * @param location a string describing the place to find expressed in <code>fs_xxx_</code>
   *                 semantics
   * @return <code>true</code> if successful
   */
  @Deprecated
  boolean display(String template, String location);

  /**
   * Get the internal {@link MessageManager}
   */
  MessageManager getMessageManager();

  /**
   * Untyped attribute store keyed by name. The result is an Object, so callers must cast it to the
   * type that was stored under that name. A wrong cast fails at runtime with ClassCastException,
   * not at compile time.
   */
  Object getAttribute(String name);

  /**
   * Checks whether a name is present, separately from reading its value.
   */
  boolean hasAttribute(String name);

  /**
   * The value is stored as a plain Object. Every reader of this name must cast it to the same
   * type.
   */
  void setAttribute(String name, Object newObject);

  /**
   * After removal, the name should no longer be among the names returned by getAttributeNames.
   */
  void removeAttribute(String name);

  /**
   * Retrieves the names of all registered attributes.
   *
   * @return a {@link Collection} of strings representing the names of all currently registered attributes.
   */
  Collection<String> getAttributeNames();

  /**
   * Returns the ActionManager that provides
   * access to the FS main menu and the FS popup menu.
   *
   * @return a reference to the global ActionManager instance.
   */
  ActionManager getActionManager();

  /**
   * Deprecated lookup by name that returns Object. The typed overload below avoids the cast.
   */
  @Deprecated
  Object getService(String serviceName);

  /**
   * Returns the Service of the specified type or <code>null</code> if it is not available.
   */
  @Deprecated
  <T> T getService(Class<T> serviceClass);

  /**
   * Processes exceptions and errors.
   *
   * @param throwable the {@link Throwable} to be processed
   */
  void handleException(Throwable throwable);

  /**
   * Verifies if the specified feature is licensed.
   *
   * @param featureKey the name of the feature
   * @return {@code false} if the feature is not licensed and therefore not activated
   */
  @Deprecated
  boolean isFeatureLicensed(final String featureKey);

  /**
   * Get the localized message string for some FirstSpirit error message.
   *
   * @param localizableError the message, e.g. from an exception
   * @return the localized String
   */
  String getLocalizedMessage(LocalizableError localizableError);

  /**
   * Tries to perform a shutdown of the GUI.
   */
  void shutdown();
}

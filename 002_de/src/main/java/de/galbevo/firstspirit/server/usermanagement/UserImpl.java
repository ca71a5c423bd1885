package de.galbevo.firstspirit.server.usermanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.projectmanagement.ExternalGroupDTO;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * A server user, backed by a {@link UserDTO}.
 *
 */
public class UserImpl extends PublicAccess implements User
{
  //---------------------------------------------------------------------------------------------------------
  // User bindings and others
  //---------------------------------------------------------------------------------------------------------
  /**
   * User setting for inline preview icon at edit frame.
   */
  public static final String INLINE_PREVIEW_USER_SETTING = "showInlinePreview";

  /**
   * User setting for preview of media at Camtree.
   */
  public static final String INLINE_MEDIA_PREVIEW_USER_SETTING = "showMediaInlinePreview";

  /**
   * User setting for the chosen gui language.
   */
  public static final String JC_GUI_LANGUAGE = "jc.guiLanguage";

  /**
   * User setting for preview of applications at edit tab.
   */
  public static final String APPLICATIONS_IN_ADDITIONAL_FRAME = "inlinePreviewInAdditionalFrame";

  /**
   * User setting for enabling remote cross threading burst detection.
   */
  public static final String REMOTE_CALL_BURST_DETECTION = "remoteCallBurstDetection";

  /**
   * User setting for content highlighting.
   */
  public static final String JC_USE_CONTENT_HIGHLIGHTING = "jc.useContentHighlighting";

  /**
   * User setting for the confirm move dialog.
   */
  public static final String CONFIRM_MOVE_USER_SETTING = "confirmMove";

  /**
   * User setting for the showing of camtree item tooltips.
   */
  public static final String SHOW_TREE_ICONS_USER_SETTING = "show-tree-info";

  /**
   * User setting: whether to show the UID as tree label.
   */
  public static final String JC_SHOW_UID_AS_TREE_LABEL = "jc.tree.showUidAsLabel";

  /**
   * User setting for the showing of preview errors dialog.
   */
  public static final String SHOW_PREVIEW_ERRORS_USER_SETTING = "showPreviewErrors";

  /**
   * User setting for the showing of preview warnings dialog.
   */
  public static final String SHOW_PREVIEW_WARNINGS_USER_SETTING = "showPreviewWarnings";

  /**
   * User setting for the automatic following behavior in web preview with extern browsers.
   */
  public static final String FOLLOW_EXTERN_BROWSER_USER_SETTING = "followBrowser";

  /**
   * User setting for the browsers scale factor for remote previews.
   */
  public static final String JC_BROWSER_SCALE_FACTOR = "jc.browserScaleFactor";

  /**
   * User setting for the follow control.
   */
  public static final String INLINE_PREVIEW_FOLLOW_CONTROL = "inlinePreviewFollowControl";

  /**
   * User setting for adding tabs in the background.
   */
  public static final String JC_OPEN_TABS_IN_BACKGROUND = "jc.openTabsInBackground";

  /**
   * User setting for reusing existing (but hidden) tabs.
   */
  public static final String JC_REUSE_EXISTING_TABS = "jc.reuseExistingTabs";

  /**
   * User setting for synchronizing newly opened tabs.
   */
  public static final String JC_INITIAL_SYNC_NEW_TABS = "jc.initialSyncNewTabs";

  /**
   * User setting for the frame bounds.
   */
  public static final String JC_FRAME_BOUNDS = "jc.frame.bounds";

  /**
   * User setting for whether the main frame is maximized.
   */
  public static final String JC_FRAME_MAXIMIZED = "jc.frame.maximized";

  /**
   * User setting for the preview frame bounds.
   */
  public static final String JC_PREVIEW_FRAME_BOUNDS = "jc.previewframe.bounds";

  /**
   * User setting for whether the preview frame is maximized.
   */
  public static final String JC_PREVIEW_MAXIMIZED = "jc.previewframe.maximized";

  /**
   * User setting for saving the frame bounds on application exit and reusing the frame bounds for frames.
   */
  public static final String JC_SAVE_REUSE_FRAME_BOUNDS = "jc.save_reuse_frame_bounds";

  /**
   * User setting for the divider locations.
   */
  public static final String JC_DIVIDER_LOCATIONS = "jc.divider.locations";

  /**
   * User setting for saving the divider location on application exit and reusing it.
   */
  public static final String JC_SAVE_REUSE_DIVIDER_LOCATIONS = "jc.save_reuse_divider_locations";

  /**
   * User setting for storing saved tabs-states.
   */
  public static final String JC_SAVED_TABS = "jc.savedTabs";

  /**
   * User setting for whether the opened tabs should be saved on application exit.
   */
  public static final String JC_SAVE_TABS_ON_EXIT = "jc.saveTabsOnExit";

  /**
   * User setting for whether the tabs saved on application exit should be reloaded on application start.
   */
  public static final String JC_RESTORE_SAVED_TABS_ON_START = "jc.restoreTabsOnStart";

  /**
   * User setting for the navigation configuration.
   */
  public static final String JC_NAVIGATION_CONFIGURATION = "jc.navigation.configuration";

  /**
   * User setting for whether the search view should be shown as an application view.
   */
  public static final String JC_SEARCH_AS_APPLICATION_TAB = "jc.searchAsApplicationTab";

  /**
   * User setting for whether dialogs are allowed to be created on overlapping screens.
   */
  public static final String JC_ALLOW_SCREEN_OVERLAPPED_DIALOG_CREATION = "jc.allowScreenOverlappedDialogCreation";

  /**
   * User setting for the size of the register navigation pane.
   */
  public static final String JC_REGISTER_NAVIGATION_SIZE = "jc.registerNavigation.size";

  /**
   * User setting for the selected browser engine type.
   */
  public static final String JC_BROWSER_ENGINE = "jc.app.preview.engine.type";

  /**
   * User setting for the Chrome engine type.
   */
  public static final String JC_BROWSER_CHROME = "jc.app.preview.engine.Chrome";

  /**
   * User setting for whether line numbers should be shown.
   */
  public static final String JC_SHOW_LINE_NUMBERS = "jc.showLineNumbers";

  /**
   * User setting for the zoom factor of the tab-preview.
   */
  public static final String JC_TAB_PREVIEW_ZOOM_FACTOR = "jc.tabpreviewZoomFactor";

  /**
   * User setting for storing the tree selection history.
   */
  public static final String JC_SELECTION_HISTORY = "jc.selectionHistory";

  /**
   * User setting for storing tree folding (expand and collapse).
   */
  public static final String JC_TREE_FOLDING = "jc.treeFolding";

  /**
   * User setting for the homepage reports.
   */
  public static final String JC_HOMEPAGE_REPORTS = "jc.homepageReports";

  /**
   * whether homepage should be shown on startup.
   */
  public static final String JC_HOMEPAGE_SHOW_AT_STARTUP = "jc.homepageShowAtStartup";

  /**
   * User setting for content view locale.
   */
  public static final String JC_CONTENTVIEW_LANGUAGE = "jc.contentViewLanguage";

  /**
   * User setting for using compact tabs in various components.
   */
  public static final String JC_COMPACT_SUB_TABS = "jc.compactSubTabs";

  /**
   * User setting for setting/storing the filesystem sync folder.
   */
  public static final String JC_FILESYSTEM_SYNC_FOLDER = "jc.filesystemSyncFolder";

  /**
   * User setting for media folder view in GUI.
   */
  public static final String JC_MEDIA_FOLDER_VIEW_MODE = "jc.mediaFolderViewMode";

  /**
   * User setting for frame fonts adjustment in GUI.
   */
  public static final String JC_FONT_ADJUSTMENT = "jc.fontAdjustment";

  /**
   * User setting for the selected office engine type.
   */
  public static final String JC_OFFICE_ENGINE = "jc.app.preview.engine.office.type";

  /**
   * User setting for the MsOffice engine type.
   */
  public static final String JC_OFFICE_ENGINE_MSOFFICE = "jc.app.preview.engine.office.MsOffice";

  /**
   * User setting for the OpenOffice engine type.
   */
  public static final String JC_OFFICE_ENGINE_OOFFICE = "jc.app.preview.engine.office.OOffice";

  /**
   * User setting for the Google Docs engine type.
   */
  public static final String JC_OFFICE_ENGINE_GOOGLETEXT = "jc.app.preview.engine.office.GoogleText";

  /**
   * User setting for the disabled office engine type.
   */
  public static final String JC_OFFICE_ENGINE_DISABLED = "jc.app.preview.engine.office.Disabled";

  /**
   * User setting for the selected graphics engine type.
   */
  public static final String JC_GRAPHICS_ENGINE = "jc.app.preview.engine.graphics.type";

  /**
   * User setting for the Image Editor engine type.
   */
  public static final String JC_GRAPHICS_ENGINE_IMAGEEDITOR = "jc.app.preview.engine.graphics.ImageEditor";

  /**
   * User setting for the PicMonkey engine type.
   */
  public static final String JC_GRAPHICS_ENGINE_PICMONKEY = "jc.app.preview.engine.graphics.Picnick";

  /**
   * User setting for the Pixlr engine type.
   */
  public static final String JC_GRAPHICS_ENGINE_PIXLR = "jc.app.preview.engine.graphics.Pixlr";

  /**
   * User setting for the disabled graphics editor engine type.
   */
  public static final String JC_GRAPHICS_ENGINE_DISABLED = "jc.app.preview.engine.graphics.Disabled";

  /**
   * User binding for showing/hiding the connection tour dialog.
   */
  public static final String CC_TOUR_DISABLED = "cc.tour.disabled";

  /**
   * User binding for showing/hiding the connection manager hints.
   */
  public static final String CC_HINTS_DISABLED = "cc.hints.disabled";

  /**
   * determines the merge tool used for code comparison and merging
   */
  public static final String MERGE_TOOL = "mergeTool";

  /**
   * stores if user prefers to use local file for external form response editing
   */
  public static final String JC_USE_LOCAL_FOR_FORM = "jc.useLocalForForm";

  /**
   * prefix for sub settings that describe which languages have been made visible
   */
  public static final String JC_LANGUAGE_VISIBLE_PREFIX = "jc.languageVisible_";

  /**
   * the server side DTO to represent a server user
   */
  private final UserDTO _userDTO;

  /**
   * @see #getUserBindings()
   */
  private transient Map<String, String> _userBindings;

  /**
   * @see #getFiletypeBindings()
   */
  private transient Map<String, String> _filetypeBindings;

  /**
   * Starts true in the constructor, so a server admin counts as admin until setAdminMode(false) is
   * called. Being transient, it does not survive serialization and comes back false on a
   * deserialized copy.
   */
  private transient boolean _adminMode;

  /**
   * Creates a new user for the given connection
   */
  public UserImpl(UserDTO userDTO, Connection connection)
  {
    // All profile getters and setters delegate to this DTO, and equals and hashCode use it too, so
    // two instances sharing one DTO are equal.
    _userDTO = userDTO;
    _adminMode = true;
    setConnection(connection);
  }

  /**
   * Builds a new wrapper on each call, with the statistic fetched from the UserManager by this
   * user's id.
   */
  public UserStatistic getStatistic()
  {
    return new UserStatisticImpl(getManagerProvider().getManager(UserManager.class).getUserStatistic(getId()));
  }

  // --------------------------------------------------------------------------------------------------------
  // UserInfo
  // --------------------------------------------------------------------------------------------------------

  @Override
  public String getLoginName()
  {
    return _userDTO.getLoginName();
  }

  @Override
  public void setLoginName(final String name)
  {
    _userDTO.setLoginName(name);
  }

  /**
   * Null is rejected with a NullPointerException and an empty string with an
   * IllegalArgumentException, so neither reaches the DTO.
   */
  @Override
  public void setLoginPassword(final String password)
  {
    if (password == null)
    {
      throw new NullPointerException("Password must not be null!");
    }
    if (password.isEmpty())
    {
      throw new IllegalArgumentException("Password must not be empty!");
    }
    _userDTO.setPassword(password);

  }

  /**
   * Checks the password against the UserManager using the current login name, not against the
   * password held in the DTO.
   */
  @Override
  public boolean verifyPassword(final String password)
  {
    final UserManager userManager = getManagerProvider().getManager(UserManager.class);
    try
    {
      return userManager.validateUser(getLoginName(), password) != null;
    }
    catch (InvalidUserException ignored)
    {
      // A rejected login is reported as a plain false, not as an exception.
      return false;
    }
  }

  @Override
  public String getRealname()
  {
    return _userDTO.getRealname();
  }

  @Override
  public void setRealname(final String name)
  {
    _userDTO.setRealname(name);
  }

  @Override
  public String getEMail()
  {
    return _userDTO.getEMail();
  }

  @Override
  public void setEMail(final String email)
  {
    _userDTO.setEMail(email);
  }

  @Override
  public String getPhoneNumber()
  {
    return _userDTO.getPhoneNumber();
  }

  @Override
  public void setPhoneNumber(final String phone)
  {
    _userDTO.setPhoneNumber(phone);
  }

  @Override
  public String getAbbreviation()
  {
    return _userDTO.getAbbreviation();
  }

  @Override
  public void setAbbreviation(final String abbreviation)
  {
    _userDTO.setAbbreviation(abbreviation);
  }

  @Override
  public boolean isLDAPUser()
  {
    return _userDTO.isExternal();
  }

  @Override
  public void setLDAPUser(final boolean isLDAP)
  {
    _userDTO.setExternal(isLDAP);
  }

  @Override
  public String getLDAPSection()
  {
    return _userDTO.getLDAPSection();
  }

  @Override
  public void setLDAPSection(final String section)
  {
    _userDTO.setLDAPSection(section);
  }

  /**
   * A super admin is always admin. A server admin is admin only while admin mode is on, so
   * switching the mode off drops admin rights without changing the DTO.
   */
  @Override
  public boolean isAdmin()
  {
    return _userDTO.isSuperAdmin() || (_adminMode && _userDTO.isServerAdmin());
  }

  @Override
  public boolean isServerAdmin()
  {
    return _userDTO.isServerAdmin();
  }

  @Override
  public boolean isProjectAdmin(Project project)
  {
    return project != null && project.isAdmin(this);
  }

  public boolean isSuperAdmin()
  {
    return _userDTO.isSuperAdmin();
  }

  /**
   * Only server admins may toggle the mode. For anyone else the call throws, even when the
   * requested value equals the current one.
   */
  @Override
  public void setAdminMode(boolean admin) throws SecurityException
  {
    if (!_userDTO.isServerAdmin())
    {
      throw new SecurityException("User '" + _userDTO.getName() + "' is not a server admin");
    }
    _adminMode = admin;
  }

  /**
   * Returns false for users who are not server admins, whatever _adminMode holds.
   */
  @Override
  public boolean getAdminMode() throws SecurityException
  {
    return (_userDTO.isServerAdmin() && _adminMode);
  }

  // --------------------------------------------------------------------------------------------------------
  // SettingAccess
  // --------------------------------------------------------------------------------------------------------

  @Override
  public Map<String, String> getUserBindings()
  {
    // The first call loads the bindings lazily and caches them. A load failure is logged and not
    // thrown.
    if (_userBindings == null)
    {
      try
      {
        _userBindings = (getManagerProvider().getManager(UserManager.class).getUserBindings(_userDTO.getId()));
      }
      catch (RuntimeException e)
      {
        Logging.logError("cannot load user bindings for user " + _userDTO.getLoginName()
            + " (id=" + _userDTO.getId() + ')', e, UserImpl.class);
      }

      // After a failed or null load the cache stays null, so the next call tries the load again.
      if (_userBindings == null)
      {
        return new HashMap<String, String>();
      }
    }
    // A copy is returned, so changes made by the caller never reach the cache.
    return new HashMap<String, String>(_userBindings);
  }

  @Override
  public void setUserBindings(Map<String, String> userBindings)
  {
    // Only this user or an admin may write the bindings. Anyone else gets a SecurityException
    // before anything is stored.
    checkCaller();
    try
    {
      // The caller's map is copied before storing, so later changes to it do not reach the cache.
      // A null argument fails here with a NullPointerException.
      Map<String, String> newBindings = new HashMap<String, String>(userBindings);
      getManagerProvider().getManager(UserManager.class).setUserBindings(newBindings, _userDTO.getId());
      // The cache is replaced only after the store succeeds. If the IOException path is taken, the
      // old value stays.
      _userBindings = newBindings;
    }
    catch (IOException e)
    {
      throw new DataAccessException("couldn't store user bindings for user " + _userDTO.getLoginName()
          + " (id=" + _userDTO.getId() + ')', e);
    }
  }

  /**
   * Group membership takes priority. The per-user setting is read only when no group enables the
   * launcher. A missing setting parses as false.
   */
  public boolean isLauncherEnabled()
  {
    if (!isLauncherEnabledByGroup())
    {
      Map<String, String> bindings = getUserBindings();
      String useLauncher = bindings.get("connectionSettings_uselauncher");
      return Boolean.parseBoolean(useLauncher);
    }
    return true;
  }

  public boolean isLauncherEnabledByGroup()
  {
    // The match is on the group's external name, not its display name.
    List<String> launcherGroups = getManagerProvider().getManager(UserManager.class).getExternalLauncherGroups();
    return getGroups().stream().anyMatch(group -> launcherGroups.contains(group.getExternalName()));
  }

  @Override
  public Map<String, String> getFiletypeBindings()
  {
    // Uses the same lazy load, retry on failure and defensive copy as getUserBindings.
    if (_filetypeBindings == null)
    {
      try
      {
        _filetypeBindings = (getManagerProvider().getManager(UserManager.class).getFiletypeBindings(_userDTO.getId()));
      }
      catch (RuntimeException e)
      {
        Logging.logError("cannot load user file bindings for user " + _userDTO.getLoginName()
            + " (id=" + _userDTO.getId() + ')', e, UserImpl.class);
      }

      if (_filetypeBindings == null)
      {
        return new HashMap<String, String>();
      }
    }
    return new HashMap<String, String>(_filetypeBindings);
  }

  @Override
  public void setFiletypeBindings(Map<String, String> fileBindings) throws IOException
  {
    // Same caller check and store-then-cache order as setUserBindings. Here the IOException
    // reaches the caller unwrapped.
    checkCaller();
    Map<String, String> newBindings = new HashMap<String, String>(fileBindings);
    getManagerProvider().getManager(UserManager.class).setFiletypeBindings(newBindings, _userDTO.getId());
    _filetypeBindings = newBindings;
  }

  /**
   * Checks if the current caller has the right to access the settings of this user.
   * If the current user does not directly belong to this object, this check will fail if the current user is not an admin.
   * In that case, we throw a SecurityException.
   */
  private void checkCaller()
  {
    User connectionUser = getConnection().getUser();
    // Users are matched by id, not object identity. An admin may change the settings of any user.
    if (connectionUser.getId() != getId() && !connectionUser.isAdmin()) throw new SecurityException();
  }

  // --------------------------------------------------------------------------------------------------------
  // PrincipalInfo
  // --------------------------------------------------------------------------------------------------------

  @Override
  public int getType()
  {
    // Fixed principal type for users. compareTo relies on it to tell users apart from other
    // principal types.
    return 1;
  }

  @Override
  public String getName()
  {
    return _userDTO.getName();
  }

  @Override
  public long getId()
  {
    return _userDTO.getId();
  }

  @Override
  public boolean isActive()
  {
    return _userDTO.isActive();
  }

  @Override
  public void setActive(boolean active)
  {
    // isAdmin depends on admin mode, so a server admin with the mode switched off can still be
    // deactivated. A super admin never can be.
    if (!active && isAdmin()) {
      throw new IllegalArgumentException("Deactivation of server admin is not possible");
    }

    _userDTO.setActive(active);
  }

  @Override
  public List<ExternalGroupDTO> getGroups()
  {
    // A null array from the DTO becomes an empty list. Otherwise the list is backed by the DTO's
    // array.
    ExternalGroupDTO[] externalGroupDTOs = _userDTO.getGroups();
    return externalGroupDTOs != null ? Arrays.asList(externalGroupDTOs) : Collections.<ExternalGroupDTO>emptyList();
  }

  @Override
  public int compareTo(final Principal o)
  {
      // When the types differ this returns -1 in both directions, so the ordering is not symmetric
      // across principal types.
      if (o.getType() != this.getType())
      {
          return -1;
      }
      else
      {
        return this.getName().compareTo(o.getName());
      }
  }

  // --------------------------------------------------------------------------------------------------------
  // other
  // --------------------------------------------------------------------------------------------------------

  public UserDTO getDTO()
  {
    return _userDTO;
  }

  // --------------------------------------------------------------------------------------------------------
  // object
  // --------------------------------------------------------------------------------------------------------

  @Override
  public int hashCode()
  {
    return _userDTO.hashCode();
  }

  /**
   * Equality depends only on the DTO, matching hashCode.
   */
  @Override
  public boolean equals(Object obj)
  {
    return obj instanceof UserImpl && _userDTO.equals(((UserImpl)obj).getDTO());
  }

  @Override
  public String toString()
  {
    // Falls back to the real name when no name is set. If the real name is missing too, the id is
    // shown, e.g. "USER 42)".
    if (getName() == null)
    {
      if (getRealname() == null)
      {
        return "USER " + getId() + ')';
      }
      else
      {
        return getRealname();
      }
    }
    else
    {
      // An empty real name is treated as missing, e.g. "jdoe" rather than "jdoe ()".
      if (getRealname() != null && getRealname().length() > 0)
      {
        return getName() + " (" + getRealname() + ")";
      }
      else
      {
        return getName();
      }
    }
  }
}

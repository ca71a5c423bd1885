/*
 * Defines the application-wide event types as shared constants, together with static factory
 * methods that build matching events. Most events are plain DefaultActionEvent instances whose
 * optional data is the single value passed to the factory. Three subclasses carry more than one
 * value: getData returns the main value and a getter returns the rest. The maintenance event
 * builds its project description once, at construction, from the current connection, so the
 * message text shows the projects as they were known when the event was created.
 */
package de.galbevo.firstspirit.client.control;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.DefaultActionEvent;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.gui.applications.browser.EngineType;
import de.galbevo.firstspirit.client.plugin.report.ParameterMap;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.io.ProgressListener;
import de.galbevo.firstspirit.server.sessionmanagement.MaintenanceInfo;

/**
 * Cares about the events affecting the application as a whole.
 *
 */
public class ApplicationEvents
{
  /**
   * defines the scopes of location where a split view visibility change may become effective.
   *
   */
  public enum SplitViewScope
  {
    /**
     * Location where a split view visibility change applies; carried by VisibilityChange.
     */
    TREE, EDITOR, APPLICATION
  }

  /**
   * dispatched when the application startup has finished.
   */
  public static final ActionEventType APPLICATION_STARTUP_FINISHED = new ActionEventType("applicationStartUpFinished");

  public static final ActionEventType EXIT = new ActionEventType("exit");
  /**
   * Events of this type and of EXIT_MAINTENANCE_QUIT are built as MaintenanceActionEvent with the
   * maintenance info as data.
   */
  public static final ActionEventType EXIT_MAINTENANCE = new ActionEventType("maintenanceExit");
  public static final ActionEventType EXIT_SAVE = new ActionEventType("saveBeforeExitCleanup");
  public static final ActionEventType EXIT_CLEANUP = new ActionEventType("cleanUpBeforeExitQuit");
  public static final ActionEventType EXIT_QUIT = new ActionEventType("quit");
  public static final ActionEventType EXIT_MAINTENANCE_QUIT = new ActionEventType("maintenanceExitQuit");

  public static final ActionEventType EXIT_AND_REOPEN = new ActionEventType("exitAndReopen");

  /**
   * Data: the ProgressListener passed to initBrowserEngine.
   */
  public static final ActionEventType INIT_BROWSER_ENGINE = new ActionEventType("initBrowserEngine");
  /**
   * Data: the EngineType passed to loadBrowserEngine.
   */
  public static final ActionEventType LOAD_BROWSER_ENGINE = new ActionEventType("loadBrowserEngine");

  /**
   * event data: none
   */
  public static final ActionEventType SHOW_MESSAGE_OF_THE_DAY = new ActionEventType("showMessageOfTheDay");

  /**
   * causes all types of views to refresh.
   */
  public static final ActionEventType REFRESH = new ActionEventType("refreshAnything");

  /**
   * event data type: VisibilityChange
   */
  public static final ActionEventType OPEN_SPLITVIEW = new ActionEventType("openSplitView");

  public static final ActionEventType OPEN_APPCENTER_AREA = new ActionEventType("openAppCenterArea");

  /**
   * Data: the Class passed to openNavigationCardContext.
   */
  public static final ActionEventType OPEN_NAVIGATION_CARD_CONTEXT = new ActionEventType("openNavigationCardContext");

  /**
   * Report
   */
  public static final ActionEventType SHOW_REPORT = new ActionEventType("showReport");

  /**
   * event data: Boolean (true = activate, false = deactivate)
   */
  public static final ActionEventType SET_ADMIN_MODE= new ActionEventType("setAdminMode");


  /**
   * Split view event whose getData gives the requested visibility, while getScope tells where it
   * applies.
   */
  public static class VisibilityChange extends DefaultActionEvent
  {

    private final SplitViewScope _scope;
    private final boolean _visible;

    public VisibilityChange(final SplitViewScope scope, final boolean visible)
    {
      super(OPEN_SPLITVIEW);
      _scope = scope;
      _visible = visible;
    }

    /**
     * The primitive field is autoboxed, so this never returns null.
     */
    @Override
    public Boolean getData()
    {
      return _visible;
    }

    public SplitViewScope getScope()
    {
      return _scope;
    }

  }

  /**
   * Report event: getData gives the report class and getParameter gives its parameters, possibly
   * null.
   */
  public static class ShowReport extends DefaultActionEvent
  {

    private final Class<?> _type;
    private final ParameterMap _parameter;

    public ShowReport(final Class<?> type, final ParameterMap parameter)
    {
      super(SHOW_REPORT);
      _type = type;
      _parameter = parameter;
    }

    @Override
    public Class<?> getData()
    {
      return _type;
    }

    public ParameterMap getParameter()
    {
      return _parameter;
    }

  }

  /**
   * Maintenance event whose data is the MaintenanceInfo and which also keeps a readable project
   * list for getMessage.
   */
  public static class MaintenanceActionEvent extends DefaultActionEvent
  {

    private final MaintenanceInfo _info;
    private final String _projectInfo;

    /**
     * Callers must pass a non-null info, because its project ids are read at once.
     */
    MaintenanceActionEvent(final ActionEventType type, final MaintenanceInfo info)
    {
      super(type);
      this._info = info;
      // Host and connection may both be missing; each case yields a different _projectInfo.
      final GuiHost host = LookUp.get(GuiHost.class);
      // No project ids means server-wide maintenance, so no project text is needed.
      if (_info.getProjectIds().isEmpty())
      {
        _projectInfo = "";
      }
      else if (host != null && host.getConnection() != null)
      {
        final Connection c = host.getConnection();
        assert c != null;
        // Builds "name (ID: id)" entries, for example ids [3, 5] where only 3 resolves to project
        // "Alpha" give "Alpha (ID: 3)".
        final StringBuilder sb = new StringBuilder();
        for (Long id : _info.getProjectIds())
        {
          final Project project = c.getProjectById(id);
          if (project == null)
          {
            // If no id resolves, _projectInfo ends up empty, and getMessage then uses the generic
            // single-project text.
            continue; // don't look at non-existent projects
          }
          if (sb.length() > 0)
          {
            sb.append(", ");
          }
          sb.append(project.getName()).append(" (ID: ").append(id).append(')');
        }
        _projectInfo = sb.toString();
      }
      else
      {
        // Without a connection, names cannot be looked up, so the raw ids are joined instead, for
        // example "3, 5".
        _projectInfo = StringUtil.implode(_info.getProjectIds(), ", ");
      }
    }

    @Override
    public MaintenanceInfo getData()
    {
      return _info;
    }

    /**
     * Returns a (localized) message about this maintenance event.
     * @param resourceBundle resource bundle to localize message
     * @return a localized message
     */
    public String getMessage(final ExtendedResourceBundle resourceBundle)
    {
      // The checks run in order: empty ids give the server message, then a non-empty project list
      // is inserted into the projects message, and otherwise the generic project message is used.
      if (_info.getProjectIds().isEmpty())
      {
        return resourceBundle.getString("fs-resource.exception.MaintenanceModeException_Server");
      }

      if (!_projectInfo.isEmpty())
      {
        return resourceBundle.getString("fs-resource.exception.MaintenanceModeException_Projects", _projectInfo);
      }

      return resourceBundle.getString("fs-resource.exception.MaintenanceModeException_Project");
    }

  }

  public static ActionEvent startUpFinished()
  {
    return new DefaultActionEvent(APPLICATION_STARTUP_FINISHED);
  }

  public static ActionEvent exit()
  {
    return new DefaultActionEvent(EXIT);
  }

  /**
   * Builds a MaintenanceActionEvent; its project text is resolved at once through the current
   * GuiHost connection.
   */
  public static ActionEvent maintenanceExit(final MaintenanceInfo info)
  {
    return new MaintenanceActionEvent(EXIT_MAINTENANCE, info);
  }

  public static ActionEvent exitAndReopen()
  {
    return new DefaultActionEvent(EXIT_AND_REOPEN);
  }

  public static ActionEvent saveBeforeExit()
  {
    return new DefaultActionEvent(EXIT_SAVE);
  }

  public static ActionEvent cleanUpBeforeExit()
  {
    return new DefaultActionEvent(EXIT_CLEANUP);
  }

  public static ActionEvent quit()
  {
    return new DefaultActionEvent(EXIT_QUIT);
  }

  public static ActionEvent initBrowserEngine(final ProgressListener progressListener)
  {
    return new DefaultActionEvent(INIT_BROWSER_ENGINE, progressListener);
  }

  public static ActionEvent loadBrowserEngine(final EngineType engineType)
  {
    return new DefaultActionEvent(LOAD_BROWSER_ENGINE, engineType);
  }
  
  public static ActionEvent showMessageOfTheDay()
  {
    return new DefaultActionEvent(SHOW_MESSAGE_OF_THE_DAY);
  }

  public static ActionEvent changeSplitViewVisibility(final SplitViewScope scope, final boolean visible)
  {
    return new VisibilityChange(scope, visible);
  }

  public static ActionEvent openAppCenterArea()
  {
    return new DefaultActionEvent(OPEN_APPCENTER_AREA);
  }

  public static ActionEvent openNavigationCardContext(final Class<?> type) {
    return new DefaultActionEvent(OPEN_NAVIGATION_CARD_CONTEXT, type);
  }

  public static ActionEvent showReport(final Class<?> type, final ParameterMap parameter) {
    return new ShowReport(type, parameter);
  }

  public static ActionEvent maintenanceQuit(final MaintenanceInfo info)
  {
    return new MaintenanceActionEvent(EXIT_MAINTENANCE_QUIT, info);
  }

  /**
   * The flag is boxed because AdminModeHandler reads it back from getData as a Boolean.
   */
  public static ActionEvent setAdminMode(final boolean adminMode)
  {
    return new DefaultActionEvent(SET_ADMIN_MODE, Boolean.valueOf(adminMode));
  }

  /**
   * Carries no data; AdminModeHandler dispatches it after every admin mode request.
   */
  public static ActionEvent refresh()
  {
    return new DefaultActionEvent(REFRESH);
  }

}

package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.io.servlet.admin.util.ScheduleEntryControlInfo;
import de.galbevo.firstspirit.manager.UserManager;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders details to an schedule entry.
 */
public class ScheduleEntryDetailServlet
  extends AdminServlet
{

  private static final long serialVersionUID = 8736474347622405236L;

  /**
   * Context attribute name for the schedule entry
   */
  final static String PROJECT_SCHEDULE_CONTEXT = "scheduleEntry";

  /**
   * display limit for the schedule history
   */
  public static final int DEF_SHOW_ENTRY_HISTORY_COUNT = 10;

  /**
   * Template used
   */
  protected static final String SCHEDULE_ENTRY_TEMPLATE = "ScheduleEntryDetailServlet";

  /**
   * Context attribute name for the schedule history
   */
  protected static final String SCHEDULE_HISTORY_CONTEXT = "scheduleHistory";

  /**
   * Shows schedule entry details
   * @param adminService AdminService
   * @param context Context
   * @param req HttpServletRequest
   * @param res HttpServletResponse
   * @param out Writer for html response
   * @throws IOException IOException
   * @throws ServletException ServletException
   */
  public void showScheduleEntryDetail( final AdminService adminService, final Map<String, Object> context, final HttpServletRequest req, final HttpServletResponse res, final Writer out ) throws IOException, ServletException
  {
    final String sTaskId = getParameter( req, "taskId" );
    showScheduleEntryDetail( sTaskId, adminService, context, req, res, out );
  }

  /**
   * Shows schedule entry details
   *
   * @param sTaskId         id of schedule entry to focus
   * @param adminService    AdminService
   * @param context         Context
   * @param req             HttpServletRequest
   * @param res             HttpServletResponse
   * @param out             Writer for html response
   * @throws IOException      IOException
   * @throws ServletException ServletException
   */
  public void showScheduleEntryDetail( final String sTaskId, final AdminService adminService,
                                       final Map<String, Object> context, final HttpServletRequest req,
                                       final HttpServletResponse res,
                                       final Writer out ) throws IOException, ServletException {
    // The history window runs from the server's statistic start up to now.
    final long fFromTimestamp = adminService.getConnection().getServerConfiguration().getStatisticStart();
    final long fToTimestamp = System.currentTimeMillis();
    showScheduleEntryDetail( sTaskId, adminService, fFromTimestamp, fToTimestamp, context, req, res, out );
  }

  /**
   * Display details tab
   *
   * @param sTaskId         id of schedule entry to focus
   * @param adminService    AdminService
   * @param fFromTimestamp  timestamp of statistics start
   * @param fToTimestamp    timestamp of now
   * @param context         Context
   * @param req             HttpServletRequest
   * @param res             HttpServletResponse
   * @param out             Writer for html response
   * @throws ServletException ServletException
   * @throws IOException      IOException
   */
  public void showScheduleEntryDetail(final String sTaskId,
                                      final AdminService adminService,
                                      final long fFromTimestamp,
                                      final long fToTimestamp,
                                      final Map<String, Object> context,
                                      final HttpServletRequest req,
                                      final HttpServletResponse res,
                                      final Writer out ) throws ServletException, IOException {
    // Long.parseLong throws NumberFormatException for a null or non-numeric id; it is a subclass
    // of IllegalArgumentException, so it is not thrown out to the container as an exception but is
    // caught below and answered with the error page.
    final long fScheduleEntryId = Long.parseLong( sTaskId );
    try {
      final de.galbevo.firstspirit.access.schedule.ScheduleEntry scheduleEntry =
              adminService.getScheduleStorage().getScheduleEntry( fScheduleEntryId );
      final de.galbevo.firstspirit.io.servlet.admin.util.ScheduleEntryControlInfo.ScheduleEntryInfo scheduleEntryInfo =
              ScheduleEntryControlInfo.ScheduleEntryInfo.getScheduleEntryInfo( scheduleEntry, getManager( UserManager.class ) );
      context.put( PROJECT_SCHEDULE_CONTEXT, scheduleEntryInfo );

      final List<de.galbevo.firstspirit.access.schedule.ScheduleEntryControl> history = new java.util.ArrayList<de.galbevo.firstspirit.access.schedule.ScheduleEntryControl>();
      final List<de.galbevo.firstspirit.access.schedule.ScheduleEntryControl> tmpList;
      // A project schedule is shown only to that project's admins; any other entry reads the
      // history across all projects without this check.
      if ( scheduleEntry.isProjectSchedule() && scheduleEntry.getProject() != null ) {
        if ( !scheduleEntry.getProject().isAdmin( getConnection( req ).getUser() ) ) {
          // Returning here leaves the context half-filled and renders nothing, so the detail
          // template never sees an entry the user may not administer.
          doShowNoPermission( req, res );
          return;
        }
        // The history is capped at DEF_SHOW_ENTRY_HISTORY_COUNT before the filtering below, so
        // fewer than ten runs of this entry may show if other entries ran in the same period.
        tmpList = adminService.getScheduleStorage().getHistory(
                new java.util.Date( fFromTimestamp ),
                new java.util.Date( fToTimestamp ),
                DEF_SHOW_ENTRY_HISTORY_COUNT,
                scheduleEntry.getProject() );
      } else {
        tmpList = adminService.getScheduleStorage().getHistory(
                new java.util.Date( fFromTimestamp ),
                new java.util.Date( fToTimestamp ),
                DEF_SHOW_ENTRY_HISTORY_COUNT,
                false );
      }
      //filter the entries so that only the ones from the current schedule entry are being shown
      for( final de.galbevo.firstspirit.access.schedule.ScheduleEntryControl entry : tmpList ) {
        // Ids are compared as primitives; the history can hold runs of any entry, and only those
        // of the shown entry are kept.
        if( entry.getScheduleEntry().getId() == scheduleEntry.getId() ) {
          history.add( entry );
        }
      }

      final de.galbevo.firstspirit.manager.UserManager userManager = getManager( de.galbevo.firstspirit.manager.UserManager.class );
      final List<ScheduleEntryControlInfo> list = ScheduleEntryControlInfo.getScheduleEntryControls( history, null, userManager );
      context.put( SCHEDULE_HISTORY_CONTEXT, list );

      // The template reads both PROJECT_SCHEDULE_CONTEXT and SCHEDULE_HISTORY_CONTEXT, so both
      // must be put before rendering.
      render( out, SCHEDULE_ENTRY_TEMPLATE, context, getResourceBundle( req ), req );
    } catch ( java.lang.IllegalArgumentException e ) {
      doShowError( req, res );
    }
  }

}

package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryComparator;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryControl;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryControlComparator;
import de.galbevo.firstspirit.access.schedule.ScheduleStorage;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.io.servlet.admin.util.ScheduleEntryControlInfo;
import de.galbevo.firstspirit.manager.UserManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SchedulerServlet generates information to local schedule entries.
 */
public class SchedulerServlet
  extends ScheduleEntryDetailServlet
{

  /**
   * Serial version uid
   */
  private static final long serialVersionUID = -8468192911489126124L;

  /**
   * default number of lines listed on a page in schedule history list
   */
  private static final int DEF_SHOW_LINES = 25;

  /**
   * initial display limit hours in schedule history list
   */
  private static final int DEF_SHOW_HOURS = 48;

  /**
   * initial display limit maximum schedule entries shown in this list
   */
  private static final int DEF_SHOW_MAXCOUNT = Integer.MAX_VALUE;

  /**
   * first option of arranged dropdown in schedule history part
   */
  private static final String PLANNED = "planned";
  /**
   * second option of arranged dropdown in schedule history part
   */
  private static final String ARRANGED = "arranged";
  /**
   * first option of sort dropdown in schedule history part
   */
  private static final String NAME = "name";
  /**
   * second option of sort dropdown in schedule history part
   */
  private static final String PROJECT = "project";

  /**
   * The Constant HOURS_CONTEXT.
   */
  protected static final String HOURS_CONTEXT = "hours";

  /**
   * The Constant FROM_CONTEXT.
   */
  protected static final String FROM_CONTEXT = "from";

  /**
   * The Constant SCHEDULE_ENTRIES_CONTEXT.
   */
  protected static final String SCHEDULE_ENTRIES_CONTEXT = "scheduleEntries";

  /**
   * Context attribute name for prev site
   */
  protected static final String PREV_CONTEXT = "prevSite";

  /**
   * Context attribute name for next site
   */
  protected static final String NEXT_CONTEXT = "nextSite";

  /**
   * Context attribute name for site index
   */
  protected static final String SITEINDEX_CONTEXT = "siteIndex";

  /**
   * Template used
   */
  protected static final String SCHEDULER_TEMPLATE = "SchedulerServlet";

  /**
   * Template used
   */
  protected static final String SCHEDULER_PLANNED_TEMPLATE = "SchedulerServletPlanned";

  /**
   * Template used
   */
  protected static final String SCHEDULER_ARRANGED_TEMPLATE = "SchedulerServletArranged";

  @Override
  public void doGet( final HttpServletRequest req, final HttpServletResponse res ) throws ServletException, IOException
  {
    if ( !isProjectAdmin( req, res ) ) {
      return;
    }
    final WebConnection connection = getConnection( req );

    if ( connection == null ) {
      return;
    }

    initHtmlResponse( res );

    final AdminService adminService = connection.getService( AdminService.class );
    final ScheduleStorage scheduleStorage = adminService.getScheduleStorage();
    final Map<String, Object> context = new HashMap<String, Object>();
    final PrintWriter out = res.getWriter();

    // get arranged params
    final String pSite = getParameter( req, "site" );
    // A missing site parameter means page 0; a non-numeric one throws NumberFormatException out of
    // doGet.
    final int site = ( ( pSite != null ) ? Integer.parseInt( pSite ) : 0 );
    final int prev = site - 1;
    final int next = site + 1;

    // get statistics timeframe
    final long fFromTimestamp = connection.getServerConfiguration().getStatisticStart();
    final long fToTimestamp = System.currentTimeMillis();
    final String orderSt = getParameter( req, "order1" );
    final String filter = getParameter( req, "filter" );
    final String sort = getParameter( req, "sort" );
    final String taskId = getParameter( req, "taskId" );

    if ( taskId == null ) {
      if ( ARRANGED.equalsIgnoreCase( filter ) ) {
        List<ScheduleEntryControl> history =
                getScheduleEntryControlList( req, scheduleStorage.getHistory(
                        new java.util.Date( fFromTimestamp ),
                        new java.util.Date( fToTimestamp ),
                        DEF_SHOW_MAXCOUNT,
                        true ) );
        //sort the history list if necessary
        if ( NAME.equalsIgnoreCase( sort ) ) {
          java.util.Collections.sort( history, new ScheduleEntryControlComparator( ScheduleEntryControlComparator.NAME ) );
        } else if ( PROJECT.equalsIgnoreCase( sort ) ) {
          java.util.Collections.sort( history, new ScheduleEntryControlComparator( ScheduleEntryControlComparator.PROJECT_NAME ) );
        } else {
          java.util.Collections.sort( history, new ScheduleEntryControlComparator( ScheduleEntryControlComparator.START ) );
        }
        //cut the subList corresponding to the current site
        final int maxSites = (int) Math.ceil( history.size() * 1.0 / DEF_SHOW_LINES );
        // The page index is shown 1-based, and an empty list still shows as page 1 / 1.
        context.put( SITEINDEX_CONTEXT, site + 1 + " / " + ( maxSites > 0 ? maxSites : 1 ) );
        // Boolean false in place of a page number tells the template there is no previous or next
        // page.
        context.put( PREV_CONTEXT, prev < 0 ? (Object) Boolean.valueOf( false ) : prev );
        context.put( NEXT_CONTEXT, next >= maxSites ? (Object) Boolean.valueOf( false ) : next );
        // The end index is clamped to the list size, e.g. page 2 of 51 rows covers rows 50 to 51;
        // a site past the last page or below zero makes subList throw.
        history = history.subList( site * DEF_SHOW_LINES, next * DEF_SHOW_LINES <= history.size() ? next * DEF_SHOW_LINES : history.size() );
        context.put( SCHEDULE_HISTORY_CONTEXT,
                ScheduleEntryControlInfo.getScheduleEntryControls( history, null, getManager( UserManager.class ) ) );
        render( out, SCHEDULER_ARRANGED_TEMPLATE, context, getResourceBundle( req ), req );
      } else if ( PLANNED.equalsIgnoreCase( filter ) ) {
        // Without an order1 parameter the planned list sorts by next execution time.
        int fOrder1 = ScheduleEntryComparator.NEXT_EXECUTION_TIME;
        if ( orderSt != null && orderSt.length() > 0 ) {
          fOrder1 = Integer.parseInt( orderSt );
        }

        List<ScheduleEntry> entries = getScheduleEntryList( req, scheduleStorage.getQueuedEntries() );
        //sort the entry list
        java.util.Collections.sort( entries, new ScheduleEntryComparator( fOrder1 ) );
        context.put( SCHEDULE_ENTRIES_CONTEXT,
                ScheduleEntryControlInfo.ScheduleEntryInfo.getScheduleEntryInfos( entries, getManager( UserManager.class ) ) );
        render( out, SCHEDULER_PLANNED_TEMPLATE, context, getResourceBundle( req ), req );
      } else {
        // no filter set => show default summary data
        int fOrder1 = ScheduleEntryComparator.PROJECT_NAME;
        if ( orderSt != null && orderSt.length() > 0 ) {
          fOrder1 = Integer.parseInt( orderSt );
        }

        List<ScheduleEntry> entries = getScheduleEntryList( req, scheduleStorage.getScheduleEntries( true ) );
        final ScheduleEntryComparator entryComparator = new ScheduleEntryComparator( fOrder1 );
        //sort the entry list
        java.util.Collections.sort( entries, entryComparator );
        // For the last duration, last execution time and next execution time modes the sorted order
        // is reversed before display.
        if ( fOrder1 == ScheduleEntryComparator.LAST_DURATION || fOrder1 == ScheduleEntryComparator.LAST_EXECUTION_TIME || fOrder1 == ScheduleEntryComparator.NEXT_EXECUTION_TIME ) {
          //a more convenient result order is provided when reversing the entry list for some cases
          java.util.Collections.reverse( entries );
        }

        final String lastDays = getParameter( req, "days" );
        int fHours;
        try {
          // A days value is turned into hours, e.g. 3 days give 72; an unparsable value falls back
          // to DEF_SHOW_HOURS.
          fHours = lastDays != null ? Integer.parseInt( lastDays ) * 24 : DEF_SHOW_HOURS;
        } catch ( Exception ignore ) {
          fHours = DEF_SHOW_HOURS;
        }
        if ( fHours < 0 ) {
          fHours = DEF_SHOW_HOURS;
        }
        context.put( HOURS_CONTEXT, fHours );
        // The from date always uses DEF_SHOW_HOURS, not the fHours computed above; 48 hours is
        // 172800000 ms, well within int range.
        context.put( FROM_CONTEXT, new java.util.Date( System.currentTimeMillis() - DEF_SHOW_HOURS * 60 * 60 * 1000 ) );
        final UserManager userManager = getManager( UserManager.class );
        context.put( SCHEDULE_ENTRIES_CONTEXT, ScheduleEntryControlInfo.ScheduleEntryInfo.getScheduleEntryInfos( entries, userManager ) );

        // A copy is sorted so the summary list keeps its own order while the history list is
        // sorted by last execution time and reversed.
        final List<de.galbevo.firstspirit.access.schedule.ScheduleEntry> entries2 = new ArrayList<de.galbevo.firstspirit.access.schedule.ScheduleEntry>( entries );
        java.util.Collections.sort( entries2, new ScheduleEntryComparator( ScheduleEntryComparator.LAST_EXECUTION_TIME ) );
        java.util.Collections.reverse( entries2 );
        context.put( SCHEDULE_HISTORY_CONTEXT, ScheduleEntryControlInfo.ScheduleEntryInfo.getScheduleEntryInfos( entries2, userManager ) );
        render( out, SCHEDULER_TEMPLATE, context, getResourceBundle( req ), req );
      }
    } else {
      // display details of selected schedule entry
      showScheduleEntryDetail( taskId, adminService, fFromTimestamp, fToTimestamp, context, req, res, out );
    }
    // This flush also runs after a detail request that ended with the no-permission or error page.
    out.flush();
  }
}

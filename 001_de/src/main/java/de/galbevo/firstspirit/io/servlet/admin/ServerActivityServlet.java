/*
 * Handles admin requests chosen by the action parameter. It renders the preview queue page,
 * answers a generation-cancel request with an error page, or stops a deployment run through the
 * schedule manager. The request must first pass the project-admin check, then carry an action and
 * have a connection, and only after that is the HTML response writer opened. Actions are matched
 * ignoring case, and an unknown action writes nothing before the final flush.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.server.scheduler.ScheduleManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ServerActivityServlet shows an overview of all processes the server is touched by.
 */
public class ServerActivityServlet
  extends AdminServlet
{

  /**
   * Serial version uid
   */
  private static final long serialVersionUID = 7943655645649991667L;

  /**
   * Argument of 'action' parameter to identify preview queue
   */
  private static final String PREVIEW_QUEUE_ACTION = "PreviewQueue";

  /**
   * Argument of 'action' parameter to identify cancel HTML generation
   */
  private static final String STOP_GENERATION_ACTION = "StopGeneration";

  /**
   * Argument of 'action' parameter to identify cancel deployment execution.
   */
  private static final String STOP_DEPLOYMENT_ACTION = "StopDeployment";

  /**
   * Template used for the preview queue
   */
  private static final String PREVIEW_QUEUE_TEMPLATE = "ServerActivityServletPreviewQueue";

  /**
   * Template used for the cancel HTML generation
   */
  private static final String CANCEL_HTML_GENERATION_TEMPLATE = "ServerActivityServletCancelHtmlGeneration";

  /**
   * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
   */
  @Override
  public void doGet( final HttpServletRequest req, final HttpServletResponse res )
      throws ServletException, IOException
  {
    // Requests that fail isProjectAdmin get no output from this method.
    if ( isProjectAdmin( req, res ) )
    {
      final String action = getParameter( req, "action" );
      // Without an action the method returns before initHtmlResponse, so no content type or body
      // is written here.
      if ( action == null )
      {
        return;
      }

      final WebConnection connection = getConnection( req );

      if ( connection == null )
      {
        return;
      }

      initHtmlResponse( res );
      final PrintWriter out = res.getWriter();
      final ExtendedResourceBundle bundle = getResourceBundle( req );

      if ( PREVIEW_QUEUE_ACTION.equalsIgnoreCase( action ) )
      {
        // The preview queue page is rendered with no context map, only the bundle and the request.
        render( out, PREVIEW_QUEUE_TEMPLATE, getResourceBundle( req ), req );
      }
      else if ( STOP_GENERATION_ACTION.equalsIgnoreCase( action ) )
      {
        final String idString = getParameter( req, "id" );
        // An empty id is treated like a missing one.
        if ( idString == null || idString.length() == 0 )
        {
          renderMissingProjectId( out, bundle, req );
        }
        else
        {
          final Map<String, Object> context = new HashMap<String, Object>();

          // The try block always throws, so the catch always runs and the cancel template gets the
          // exception under the key exception; no generation is touched.
          try
          {
            // cancelling a generation is not supported
            throw new UnsupportedOperationException( "cancel generation " + idString );
          }
          catch ( Exception ex )
          {
            context.put( "exception", ex );
            render( out, CANCEL_HTML_GENERATION_TEMPLATE, context, bundle, req );
          }
        }
      }
      else if ( STOP_DEPLOYMENT_ACTION.equalsIgnoreCase( action ) )
      {
        // A deployment is stopped only on POST; a GET with this action writes nothing.
        if ( isPostRequest( req ) )
        {
          final String idString = getParameter( req, "id" );
          // A missing or non-numeric id makes the Long constructor throw NumberFormatException,
          // which this method does not catch.
          final Long id = new Long( idString );
          final ScheduleManager scheduleManager = getManager( ScheduleManager.class );
          scheduleManager.stopExecution( id );
        }
      }
      out.flush();
    }
  }
}

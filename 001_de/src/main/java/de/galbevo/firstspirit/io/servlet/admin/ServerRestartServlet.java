/*
 * Shows the server restart page to server admins and restarts the server when a POST carries
 * action=restart. The template receives a flag telling whether a restart was triggered.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Triggers the server restart.
 */
public class ServerRestartServlet
  extends AdminServlet
{
  private static final long serialVersionUID = -7967455951129713898L;

  /**
   * Template used for rendering.
   */
  protected static final String TEMPLATE = "ServerRestartServlet";

  /**
   * Context attribute name for the server restarting flag.
   */
  protected static final String RESTARTING_CONTEXT = "serverRestarting";

  @Override
  public void doGet( final HttpServletRequest req, final HttpServletResponse res ) throws ServletException, IOException
  {
    // The check runs before the response is initialised, so a refused request gets no page from
    // this method.
    if ( !isServerAdmin( req, res ) )
    {
      return;
    }

    final ExtendedResourceBundle bundle = getResourceBundle( req );
    final Map<String, Object> context = new HashMap<String, Object>();

    initHtmlResponse( res );

    final PrintWriter out = res.getWriter();
    final String action = getParameter( req, "action" );

    // Both conditions are required: a GET, or a POST without action=restart, only renders the page
    // with the flag false.
    if ( "restart".equals( action ) && isPostRequest( req ) )
    {
      // The restart is requested before rendering, so the page is written only after restartServer
      // returns.
      getConnection( req ).getService( AdminService.class ).restartServer();
      context.put( RESTARTING_CONTEXT, true );
    }
    else
    {
      context.put( RESTARTING_CONTEXT, false );
    }

    render( out, TEMPLATE, context, bundle, req );
    out.flush();
  }

  @Override
  public void doPost( final HttpServletRequest req, final HttpServletResponse res ) throws ServletException, IOException
  {
    // POST is routed through doGet so that the isPostRequest check there can allow the restart.
    doGet( req, res );
  }
}

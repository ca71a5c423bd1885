/*
 * Lists discovered servers for project admins, optionally after triggering a fresh discovery
 * query. The own server and each visible discovered server are wrapped in Server value objects and
 * rendered through one template. Each Server carries an update link built from the context path
 * and a link parameter, which is accepted only as a local absolute path. For remote servers, that
 * link is prefixed with the server's URL.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.manager.DiscoveryManager;
import de.galbevo.firstspirit.manager.LicenseManager;
import de.galbevo.firstspirit.manager.ModuleInformation;
import de.galbevo.firstspirit.manager.ServerInformation;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Presents an overview of running servers.
 */
public class ServerBrowserServlet
  extends AdminServlet
{
  private static final long serialVersionUID = 1L;

  /**
   * Template used for rendering.
   */
  protected static final String SERVER_LIST_TEMPLATE = "ServerBrowserServlet";

  /**
   * Context attribute name for the list of servers.
   */
  protected static final String SERVERS_CONTEXT = "Servers";

  protected static final String REFRESH_USE = "Refresh";

  @Override
  public void doGet( final HttpServletRequest request, final HttpServletResponse response ) throws ServletException, IOException
  {
    if (!isProjectAdmin(request, response))
    {
      return;
    }
    final WebConnection connection = getConnection( request );
    if ( connection == null )
    {
      return;
    }

    initHtmlResponse( response );

    final DiscoveryManager discoveryManager = getManager( DiscoveryManager.class );
    final ExtendedResourceBundle bundle = getResourceBundle( request );
    final PrintWriter out = response.getWriter();

    final String use = getParameter( request, "use" );

    if ( REFRESH_USE.equals( use ) )
    {
      // A fixed 3333 ms pause separates queryServers from the read of getServers, so a refresh
      // holds the request thread for over three seconds.
      discoveryManager.queryServers();
      sleep( 3333L );
    }

    final Map<String, Object> context = new HashMap<String, Object>();

    try
    {
      final Collection<ServerInformation> servers = discoveryManager.getServers();
      // The capacity is one more than the discovered count to make room for the own server entry.
      final List<Server> infos = new ArrayList<Server>( servers.size() + 1 );

      // The own server goes first and skips the isVisible check that discovered servers must pass.
      infos.add( new Server( discoveryManager.getOwnServerInformation(), getUpdateUrl( request ), true ) );
      for ( final ServerInformation server : servers )
      {
        final Server info = new Server( server, getUpdateUrl( request ), false );
        // A discovered server is left out if its name, HTTP port, socket port or version is null
        // or empty.
        if ( info.isVisible() )
        {
          infos.add( info );
        }
      }

      context.put( SERVERS_CONTEXT, infos );
      render( out, SERVER_LIST_TEMPLATE, context, bundle, request );
    }
    catch ( Exception e )
    {
      // Any failure while collecting or rendering is only logged, so the response carries no
      // rendered list.
      Logging.logError( "Error reading registered application tabs - " + e, e, getClass() );
    }
  }

  /**
   * An interrupt ends the pause early and is swallowed, so the page still renders with the servers
   * known so far.
   */
  private static void sleep( final long millis )
  {
    try
    {
      Thread.sleep( millis );
    }
    catch ( InterruptedException ignore )
    {
    }
  }

  /**
   * Concatenates the parts in order, dropping one leading slash from a part when the text so far
   * ends with a slash. For example, "/ctx/" and "/a/b" give "/ctx/a/b", while "/ctx" and "a" give
   * "/ctxa" because no slash is added. A null part throws NullPointerException.
   */
  private static String getUrl( final String ... uris )
  {
    final StringBuilder url = new StringBuilder();

    for ( String uri : uris )
    {
      if ( uri.length() > 0 && url.length() > 0 && uri.charAt( 0 ) == '/' && url.charAt( url.length() - 1 ) == '/' )
      {
        url.append( uri.substring( 1 ) );
      }
      else
      {
        url.append( uri );
      }
    }

    return url.toString();
  }

  private static String getUpdateUrl( final HttpServletRequest request )
  {
    // The raw link parameter is read directly; anything that is not a local path is replaced by
    // the default update page for the request's locale.
    String link = request.getParameter( "link" );
    if ( link == null || !isLocalPath( link ) )
    {
      link = "/Monitoring/FIRSTspirit/control/update/Aktualisierung." + getLocale( request ) + ".jsp";
    }

    return getUrl( request.getContextPath(), link );
  }

  private static boolean isLocalPath( final String link )
  {
    try
    {
      final URI uri = new URI( link );
      return uri.getScheme() == null && uri.getRawAuthority() == null && link.startsWith( "/" );
    }
    catch ( URISyntaxException e )
    {
      return false;
    }
  }

  /**
   * Value class to hold server information.
   */
  public static class Server
  {
    private final String _name;
    private final String _httpPort;
    private final String _version;
    private final String _licenseType;
    private final String _socketPort;
    private final String _url;
    private final String _updateUrl;
    private final boolean _isSelf;
    private final List<ModuleInformation> _modules;
    private final boolean _isIsolated;

    Server( final ServerInformation info, final String updateUrl, final boolean isSelf )
    {
      _name = info.getServerName();
      _httpPort = info.getHttpPort();
      _version = info.getVersion();
      final LicenseManager.LicenseType licenseType = info.getLicenseType();
      // Lower-casing with Locale.ENGLISH keeps the result independent of the default locale; a
      // missing license type stays null.
      _licenseType = licenseType != null ? licenseType.toString().toLowerCase( Locale.ENGLISH ) : null;
      _socketPort = info.getSocketPort();
      _url = info.getUrl();
      _updateUrl = updateUrl;
      _isSelf = isSelf;
      _isIsolated = info.isIsolated();
      _modules = info.getModules();
    }

    public String getName()
    {
      return _name;
    }

    public String getHttpPort()
    {
      return _httpPort;
    }

    public String getVersion()
    {
      return _version + ( _isIsolated ? " (I)" : "" );
    }

    public String getLicenseType()
    {
      return _licenseType;
    }

    public String getSocketPort()
    {
      return _socketPort;
    }

    public String getUrl()
    {
      return _url;
    }

    public List<ModuleInformation> getModules()
    {
      return _modules;
    }

    public String getKey()
    {
      // Joins name, HTTP port and socket port with hyphens, e.g. "alpha-8000-1088".
      return _name + '-' + _httpPort + '-' + _socketPort;
    }

    public boolean isSelf()
    {
      return _isSelf;
    }

    public boolean isVisible()
    {
      return isNotEmpty( _name, _httpPort, _socketPort, _version );
    }

    private boolean isNotEmpty( final String ... strings )
    {
      for ( String string : strings )
      {
        if ( string == null || string.isEmpty() )
        {
          return false;
        }
      }

      return true;
    }

    public String getUpdateUrl()
    {
      // The own server's link stays relative to this context. A remote server's link is prefixed
      // with its URL, and a doubled slash at the join is reduced to one.
      if ( _isSelf )
      {
        return ServerBrowserServlet.getUrl( _updateUrl );
      }
      else
      {
        return ServerBrowserServlet.getUrl( _url, _updateUrl );
      }
    }
  }
}

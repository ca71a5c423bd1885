/*
 * Describes the web application that produced a log record: server info, configured host and port,
 * display name and the local IP address. All values except the IP are read from the dispatcher's
 * servlet context at construction.
 */
package de.galbevo.firstspirit.io.servlet.logging;

import de.galbevo.firstspirit.io.servlet.FSServlet;

import java.net.InetAddress;

import javax.servlet.ServletContext;

public class WebAppInfo
{
  private static String ip;

  private String _hostname;
  private final String _serverInfo;
  private final String _webAppDisplayName;
  private volatile String _infoString;
  private final String _port;

  static {
    try {
      // Resolved once per class load and shared by all instances; any lookup failure falls back to
      // a fixed placeholder text.
      ip = InetAddress.getLocalHost().getHostAddress();
    } catch (Exception ignore) {
      //ignore
      ip = "(undetermined)";
    }
  }


  public WebAppInfo(RemoteLoggingDispatcher dispatcher)
  {
    final ServletContext context = dispatcher.getServletContext();
    _serverInfo = context.getServerInfo();
    _hostname = FSServlet.getConfigParameterHost(context);
    _port = FSServlet.getConfigParameterPort(context);
    _webAppDisplayName = context.getServletContextName();
  }

  public String getServerInfo()
  {
    return _serverInfo;
  }

  public String getHostname()
  {
    return _hostname;
  }

  public String getPort()
  {
    return _port;
  }

  public static String getIp()
  {
    return ip;
  }

  public String getWebAppDisplayName()
  {
    return _webAppDisplayName;
  }

  @Override
  public String toString()
  {
    // Built on first use and cached in a volatile field so other threads see the finished text;
    // concurrent first calls may each build it.
    if (_infoString == null) {
      final StringBuilder buffer = new StringBuilder();
      buffer.append("hostname: ").append(getHostname());
      buffer.append(", ip: ").append(getIp());
      buffer.append(", port: ").append(getPort());
      buffer.append(", serverinfo: ").append(getServerInfo());
      buffer.append(", webapp: ").append(getWebAppDisplayName());
      _infoString = buffer.toString();
    }
    return _infoString;
  }
}

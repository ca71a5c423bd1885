package de.galbevo.firstspirit.access.admin;

import java.io.Serializable;

/**
 * This interfaces allows to access Project webstart configuration items.
 * 
 * Creation of a new WebstartConfiguration instance can be achieved by using
 * the {@link de.galbevo.firstspirit.access.admin.JavaClientQuickstart#getWebstartConfiguration()}.
 * 
 * 
 *
 *
 * @see de.galbevo.firstspirit.access.ServerServices
 * @see de.galbevo.firstspirit.access.project.Project
 */
public interface WebstartConfiguration extends Serializable {

  /** Identifyer for a generic HTTP connection mode. */
  String HTTP    = "HTTP";

  /** Identifyer for a generic SOCKET connection mode. */
  String SOCKET  = "SOCKET";

  /**
   * Returns this configuration's connection mode which shall be either HTTP or SOCKET.
   * 
   * @return String either HTTP or SOCKET
   */
  String getConnectionMode();

  /**
   * Returns this configuration's servername, which defines the logical name for the host to connect to.
   * 
   * @return Server name (or string based ip address)
   */
  String getHost();

  /**
   * Returns this configuration's preferred serverport - either http or socket, depending on the
   * configured connection mode.
   * 
   * @return Server port (socket or http port)
   */
  int getPort();

  /**
   * Returns this configuration's maximum required heap size for the quickstart jar program.
   *
   * @return maximum jar heap size
   */
  int getMemory();

  /**
   * Returns the server's compression level.
   * <ul>
   *   <li> 0 not compressed</li>
   *   <li> 1 compressed</li>
   *   <li> 2 fast compressed</li>
   *   <li> 3 really hard compressed for slow connections!</li>
   * <ul>
   *
   * @return server compression level
   */
  int getCompression();

  /**
   * Returns the server's encryption level.
   * <ul>
   *   <li> 0 not encrypted</li>
   *   <li> 1 encrypted</li>
   * <ul>
   *
   * @return server encryption level
   */
  int getEncryption();

  /** Returns true if the web start will be loaded from https host. */
  boolean getUseHttps();

  /** Returns the host zone which is used to load the webstart configuration. */
  String getServletZone();

  /** Returns the parameters of this web start configuration. */
  String getParameters();
}

package de.galbevo.firstspirit.io;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.common.CMSException;

import java.io.IOException;

/**
 * {@code CMSClientServerInterface} - According to the de.galbevo.firstspirit.server.CMSClientServerManager interface, but extended
 * by some other common methods.
 *
 * @see de.galbevo.firstspirit.server.CMSClientServerManager
 */
@PublicManager
public interface CMSClientServerInterface {

  /**
   * The name under which this manager interface is registered and looked up.
   */
  public static final String NAME = "CMSClientServerInterface";

  /**
   * @return True if FirstSpirit is running local or serverside access succeeded on RMI (ServerModule).
   * @throws de.galbevo.firstspirit.common.CMSException In case of any errors
   */
  public Boolean isAlive() throws CMSException;

  /**
   * @return Filecontent of cminiabs
   * @throws de.galbevo.firstspirit.common.CMSException In case of any errors
   * @see de.galbevo.firstspirit.server.CMSClientServerManager
   */
  public String getCMSIni() throws CMSException;

  /**
   * @param inifile Filecontent of cminiabs
   * @throws CMSException in case of any errors
   * @see de.galbevo.firstspirit.server.CMSClientServerManager
   */
  public void setCMSIni(String inifile) throws CMSException;

  /**
   * @param minutesSince Minutes since now -&gt; browser
   * @param subSeconds  Time between each data points
   * @return Array with freeMem, maxMem, usedMem forEver subSeconds for minutesSince.
   * @throws IOException in case of any errors
   * @see de.galbevo.firstspirit.server.CMSClientServerManager
   */
  public long[] getMemoryStatistic(long minutesSince, long subSeconds) throws IOException;

  /**
   * @return Java.net.InetAddress.getLocalHost().getHostname()
   * @see de.galbevo.firstspirit.server.CMSClientServerManager
   */
  public String getServerHostname();

  /**
   * @return Java.net.InetAddress.getLocalHost().getHostAddress()
   * @see de.galbevo.firstspirit.server.CMSClientServerManager
   */
  public String getServerAddress();

  /**
   * Gracefully restarts the jetty server.
   *
   * @throws CMSException in case of problems restarting the jetty
   * @see de.galbevo.firstspirit.server.CMSClientServerManager
   */
  public void restartJetty() throws CMSException;

  /**
   * Return the list of contexts currently handled by the jetty server.
   *
   * @param createIfNeeded If the httpserver service is currently down (because
   *                       the includeJetty property was set to false), starting and reporting back the
   *                       context list is only done if this parameter is true.
   * @return a list of contexts
   * @throws CMSException in case of problems starting the jetty
   * @see de.galbevo.firstspirit.server.CMSClientServerManager
   */
  public String[] getJettyContexts(boolean createIfNeeded) throws CMSException;

  /**
   * Restart the context handled by the jetty server.
   *
   * @param context the context (listed by getJettyContexts())
   * @throws CMSException in case of problems starting or stopping the context
   * @see de.galbevo.firstspirit.server.CMSClientServerManager
   */
  public void restartJettyContext(final String context) throws CMSException;
}

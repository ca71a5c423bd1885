package de.galbevo.firstspirit.access.schedule;

import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * {@link WebServerConfiguration} describes the location of a website (URL
 * and/or base directories) and the configuration of its access file.
 */
@Deprecated
public interface WebServerConfiguration
{
  /**
   * Specifies the base path of the web server.
   */
  @Deprecated
  String getPath( );

  /**
   * Implementations decide what an empty or null path means; this interface puts no rule on it.
   */
  @Deprecated
  void setPath(String path);

  /**
   * Specifies the primary directory on the web server.
   */
  @Deprecated
  String getDirectory1( );

  @Deprecated
  void setDirectory1(String directory1);

  /**
   * Specifies the secondary directory on the web server.
   */
  @Deprecated
  String getDirectory2( );

  @Deprecated
  void setDirectory2(String directory2);

  /**
   * Specifies whether the configured project startpage should be used.
   */
  @Deprecated
  boolean getUseProjectStartpage( );

  @Deprecated
  void setUseProjectStartpage(boolean value);

  /**
   * Specifies the start node that has to be used for publication.
   */
  @Deprecated
  IDProvider getStartNode( );

  @Deprecated
  void setStartNode(IDProvider storeElement);

  /**
   * Flag whether a custom access file is used for this web server configuration.
   */
  @Deprecated
  boolean getUseCustomAccessFile( );

  @Deprecated
  void setUseCustomAccessFile(boolean value);

  /**
   * Returns the content of the access file.
   */
  @Deprecated
  String getAccessFileContent( );

  @Deprecated
  void setAccessFileContent(String content);

  /**
   * The access file name constants below match these two values by name only; this interface does
   * not link a Type to a file name.
   */
  @Deprecated
  enum Type
  {
    /**
     * Apache Webserver type.
     */
    @Deprecated
    APACHE,
    /**
     * Microsoft IIS Webserver type.
     */
    @Deprecated
    IIS
  }

  /**
   * Returns the {@link Type} of this {@link WebServerConfiguration}.
   */
  @Deprecated
  Type getType( );
  /**
   * Setter of the type of this configuration
   */
  @Deprecated
  void setType(Type type);

  /**
   * Name of the flag file that signals whether a publication is live.
   */
  @Deprecated
  String LIVE_FILENAME = ".live";

  /**
   * Name of the Apache access file.
   */
  @Deprecated
  String APACHE_ACCESS_FILENAME = ".htaccess";

  /**
   * Name of the IIS access file.
   */
  @Deprecated
  String IIS_ACCESS_FILENAME = "httpd.ini";
}

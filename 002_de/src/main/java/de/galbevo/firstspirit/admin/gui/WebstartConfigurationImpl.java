package de.galbevo.firstspirit.admin.gui;

import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.access.admin.WebstartConfiguration;

/**
 * Instances of this class describe the startup parameters for a 
 * Web Start application.
 */
public class WebstartConfigurationImpl implements WebstartConfiguration {

  private static final long serialVersionUID = 0;

  /**
   * Connection mode: HTTP or SOCKET.
   */
  private String _connectionMode = "HTTP";

  /**
   * host to connect to
   */
  private String _host;

  /**
   * port to connect to
   */
  private int _port;
  
  /**
   * Memory to be allocated to this application
   */
  private int _memory;

  /**
   * Parameters to be passed to Java runtime
   */
  private String _parameters;

  /**
   * Compression mode
   */
  private int _compression;

  /**
   * Encryption mode
   */
  private int _encryption;

  /**
   * Name of the servlet zone to connect to
   */
  private String _servletZone;

  /**
   * Use https when establishing a connection.
   */
  private boolean _useHttps;

  /**
   * Create new instance (with default values).
   */
  public WebstartConfigurationImpl() {
    // Compression and encryption depend on the connection mode, which is "HTTP" at this point, so
    // a new instance always starts with the HTTP defaults.
    setCompressionAndEncryptionDefaults();
  }


  @Override
  public String getConnectionMode() {
    // A null mode can never reach callers; they get an empty string instead.
    return _connectionMode != null ? _connectionMode : "";
  }


  /**
   * Set connection mode: {@code HTTP} or {@code SOCKET}.
   * @param mode Connection mode ({@code HTTP} or {@code SOCKET})
   * @exception IllegalArgumentException Unknown connection mode.
   */
  public void setConnectionMode(final String mode) {
    // validate
    if (!(mode.equals("HTTP") || mode.equals("SOCKET"))) {
      // A null mode fails earlier, with a NullPointerException from the equals call, and not with
      // this exception.
      throw new IllegalArgumentException();
    }
    // set
    _connectionMode = (mode.equals("SOCKET")) ? "SOCKET" : "HTTP";
  }


  @Override
  public String getHost() {
    return _host != null ? _host : "";
  }


  /**
   * Set host to connect to.
   */
  public void setHost(final String host) {
    _host = host;
  }


  @Override
  public int getPort() {
    return _port;
  }


  /**
   * Set port to connect to.
   */
  public void setPort(final int port) {
    _port = port;
  }


  @Override
  public int getMemory() {
    return _memory;
  }


  public void setMemory(final int memory) {
    _memory = memory;
  }


  @Override
  public int getCompression() {
    // Reading the value also rewrites the stored field, so a 4 that was set is a 2 from the first
    // read onward.
    if (_compression == 4) { // value 4 is mapped to 2
      _compression = 2;
    }
    return _compression;
  }


  public void setCompression(final int compression) {
    _compression = compression;
  }


  @Override
  public int getEncryption() {
    return _encryption;
  }


  public void setEncryption(final int encryption) {
    _encryption = encryption;
  }


  @Override
  public String getServletZone() {
    return _servletZone != null ? _servletZone : "";
  }


  public void setServletZone(final String servletZone) {
    _servletZone = servletZone;
  }


  @Override
  public String getParameters() {
    return _parameters != null ? _parameters : "";
  }


  public void setParameters(final String parameters) {
    _parameters = parameters;
  }


  @Override
  public boolean getUseHttps() {
    return _useHttps;
  }


  /**
   * @param useHttps Specifies, if https should be used to connect the server
   */
  public void setUseHttps(final boolean useHttps) {
    _useHttps = useHttps;
  }


  /**
   * Sets both compression and encryption to their respective defaults.
   */
  public void setCompressionAndEncryptionDefaults() {
    // The mode is read as it is now, so call this after setConnectionMode; changing the mode does
    // not reset these values by itself.
    if ("SOCKET".equals(_connectionMode)) {
      _compression = ConnectionManager.SOCKET_DEFAULT_COMPRESSION;
      _encryption = ConnectionManager.SOCKET_DEFAULT_ENCRYPTION;
    } else {
      _compression = ConnectionManager.HTTP_DEFAULT_COMPRESSION;
      _encryption = ConnectionManager.HTTP_DEFAULT_ENCRYPTION;
    }
  }
}

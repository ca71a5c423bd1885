/*
 * Builds a CRC file system for a servlet deploy target. It opens a CRCTransferConnection with the
 * target's servlet URL, credentials, timeout and HTTP proxy settings, connects it, and wraps it
 * together with the target's path.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.common.util.Factory;
import de.galbevo.common.util.FactoryException;
import de.galbevo.firstspirit.access.schedule.ServletTarget;
import de.galbevo.firstspirit.client.io.crc.CRCFileSystem;
import de.galbevo.firstspirit.client.io.crc.CRCTransferConnection;

import java.io.IOException;

public class CRCFileSystemFactory implements Factory<CRCFileSystem, ServletTarget> {

  @Override
  public CRCFileSystem create(ServletTarget configuration) throws FactoryException {
    // A positive timeout is multiplied by 1000, so 30 becomes 30000. Zero or negative values pass
    // through unchanged.
    long timeout = configuration.getTimeout();
    if (timeout > 0) {
      timeout *= 1000;
    }

    try {
      CRCTransferConnection transferConnection = new CRCTransferConnection(configuration.getServletUrl(),
                                                                           configuration.getLogin(),
                                                                           configuration.getPassword(),
                                                                           timeout,
                                                                           configuration.getUseHttpProxy(),
                                                                           configuration.getHttpProxyHost(),
                                                                           configuration.getHttpProxyPort(),
                                                                           configuration.getHttpProxyLogin(),
                                                                           configuration.getHttpProxyPassword());
      // Connecting here makes connection errors surface at creation time as a FactoryException
      // rather than on first use.
      transferConnection.connect();
      return new CRCFileSystem(transferConnection, configuration.getPath());
    } catch (IOException e) {
      // Only IOException is wrapped, and the message appends the exception's string form.
      throw new FactoryException("Connection failed - " + e, e);
    }
  }
}

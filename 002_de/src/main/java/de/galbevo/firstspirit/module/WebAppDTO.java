/*
 * Carries a webapp's project id, file-system handle, descriptor, type and installed version to the
 * client as a serializable bean with plain getters and setters.
 */
package de.galbevo.firstspirit.module;

import de.galbevo.firstspirit.module.descriptor.WebAppDescriptor;
import de.galbevo.firstspirit.server.module.WebAppType;

import java.io.Serializable;

/**
 *
 * This DataTransferObject contains the information that is needed to communicate the webapp to the client.
 *
 */
public final class WebAppDTO implements Serializable
{
  /**
   * Java serialization checks this id, so a serialized form written under a different id is
   * rejected instead of being misread.
   */
  private static final long serialVersionUID = 3L;

  /**
   * The primitive fields read as zero until they are set, and the object fields read as null.
   */
  private long _projectId;

  private int _fileSystemHandle;

  /**
   * Under Java serialization, the descriptor and the type must be serializable themselves for the
   * whole object to serialize.
   */
  private WebAppDescriptor _descriptor;

  private String _installedVersion;
  private WebAppType _type;

  public long getProjectId()
  {
    return _projectId;
  }

  public void setProjectId(final long projectId)
  {
    _projectId = projectId;
  }

  public int getFileSystemHandle()
  {
    return _fileSystemHandle;
  }

  public void setFileSystemHandle(final int fileSystemHandle)
  {
    _fileSystemHandle = fileSystemHandle;
  }

  public WebAppType getType()
  {
    return _type;
  }

  public void setType(final WebAppType type)
  {
    _type = type;
  }

  public WebAppDescriptor getDescriptor()
  {
    return _descriptor;
  }

  public void setDescriptor(final WebAppDescriptor descriptor)
  {
    _descriptor = descriptor;
  }

  public void setInstalledVersion(String installedVersion)
  {
    _installedVersion = installedVersion;
  }

  public String getInstalledVersion()
  {
    return _installedVersion;
  }
}

/*
 * Exposes a servlet deploy target as a live view over a ServletTargetDTO: every getter reads
 * straight from the DTO, and every setter writes back into it. Each setter first asks the owning
 * schedule entry for change permission, so an entry that may not be changed stops the write before
 * the DTO is touched. After a real change, the setter tells the entry it has changed. Reflection
 * builds the file-system layer, and a separate WebServerConfiguration wrapper is created around a
 * nested DTO.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.common.util.Factory;
import de.galbevo.firstspirit.access.schedule.DeployTarget;
import de.galbevo.firstspirit.access.schedule.DeployTask;
import de.galbevo.firstspirit.access.schedule.ServletTarget;
import de.galbevo.firstspirit.access.schedule.WebServerConfiguration;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.server.scheduler.ServletTargetDTO;
import de.galbevo.firstspirit.server.scheduler.WebServerConfigurationDTO;

import java.util.Collections;
import java.util.List;

public class ServletTargetImpl extends AbstractDeployTarget<ServletTargetDTO> implements ServletTarget
{
  /**
   * Fully qualified name of the factory that createFileSystem loads by reflection. The class must
   * be on this class's loader path and have a public no-argument constructor.
   */
  private static final String FILE_SYSTEM_CLASS_NAME = "de.galbevo.firstspirit.admin.CRCFileSystemFactory";

  public ServletTargetImpl(final DeployTaskImpl deployTask, final ServletTargetDTO dto)
  {
    super(deployTask, dto);
  }

  @Override
  public DeployTask.Target getTargetType()
  {
    return DeployTask.Target.Servlet;
  }

  @Override
  public final FileSystem<?> createFileSystem()
  {
    try
    {
      // The unchecked cast is only checked when create is called. A class that is not such a
      // Factory fails there, with a ClassCastException, which the catch below wraps.
      final Factory<FileSystem, DeployTarget> factory = (Factory<FileSystem, DeployTarget>) Class.forName(FILE_SYSTEM_CLASS_NAME).newInstance();
      return factory.create(this);
    }
    catch (final Exception e)
    {
      // Every failure is turned into one unchecked exception with the cause attached: class not
      // found, instantiation, the cast, or create itself. Callers never see the checked reflection
      // exceptions.
      throw new IllegalStateException("cannot create file system layer", e);
    }
  }

  @Override
  public List<String> checkParams()
  {
    // Only null counts as missing here, so an empty URL passes the check. The message is prefixed
    // with the target name, so results from several targets can be told apart.
    if (getServletUrl() == null)
    {
      return Collections.singletonList(getName() + ": Servlet url missing");
    }
    return Collections.emptyList();
  }

  @Override
  public String getServletUrl()
  {
    return getDto().getServletUrl();
  }

  @Override
  public void setServletUrl(final String value)
  {
    getScheduleEntry().checkChangePermission();
    // The entry is marked changed only when the value really differs. Repeating the current value
    // does not dirty the schedule entry.
    if (notEqual(getServletUrl(), value))
    {
      getDto().setServletUrl(value);
      getScheduleEntry().setChanged(this);
    }
  }

  @Override
  public long getTimeout()
  {
    return getDto().getTimeout();
  }

  @Override
  public void setTimeout(final long value)
  {
    getScheduleEntry().checkChangePermission();
    if (notEqual(getTimeout(), value))
    {
      getDto().setTimeout(value);
      getScheduleEntry().setChanged(this);
    }
  }

  @Override
  public String getLogin()
  {
    return getDto().getLogin();
  }

  @Override
  public void setLogin(final String value)
  {
    getScheduleEntry().checkChangePermission();
    if (notEqual(getLogin(), value))
    {
      getDto().setLogin(value);
      getScheduleEntry().setChanged(this);
    }
  }

  @Override
  public String getPassword()
  {
    return getDto().getPassword();
  }

  @Override
  public void setPassword(final String value)
  {
    getScheduleEntry().checkChangePermission();
    // There is no equality check here, unlike the other setters. Every call writes the value and
    // marks the entry changed, even when the password is the same.
    getDto().setPassword(value);
    getScheduleEntry().setChanged(this);
  }

  @Override
  public boolean getUseHttpProxy()
  {
    return getDto().getUseHttpProxy();
  }

  @Override
  public void setUseHttpProxy(final boolean value)
  {
    getScheduleEntry().checkChangePermission();
    // Primitives are compared directly, so no null handling is needed.
    if (value != getUseHttpProxy())
    {
      getDto().setUseHttpProxy(value);
      getScheduleEntry().setChanged(this);
    }
  }

  @Override
  public String getHttpProxyHost()
  {
    return getDto().getHttpProxyHost();
  }

  @Override
  public void setHttpProxyHost(final String value)
  {
    getScheduleEntry().checkChangePermission();
    if (notEqual(getHttpProxyHost(), value))
    {
      getDto().setHttpProxyHost(value);
      getScheduleEntry().setChanged(this);
    }
  }

  @Override
  public int getHttpProxyPort()
  {
    return getDto().getHttpProxyPort();
  }

  @Override
  public void setHttpProxyPort(final int value)
  {
    getScheduleEntry().checkChangePermission();
    if (value != getHttpProxyPort())
    {
      getDto().setHttpProxyPort(value);
      getScheduleEntry().setChanged(this);
    }
  }

  @Override
  public String getHttpProxyLogin()
  {
    return getDto().getHttpProxyLogin();
  }

  @Override
  public void setHttpProxyLogin(final String value)
  {
    getScheduleEntry().checkChangePermission();
    if (notEqual(getHttpProxyLogin(), value))
    {
      getDto().setHttpProxyLogin(value);
      getScheduleEntry().setChanged(this);
    }
  }

  @Override
  public String getHttpProxyPassword()
  {
    return getDto().getHttpProxyPassword();
  }

  @Override
  public void setHttpProxyPassword(final String value)
  {
    getScheduleEntry().checkChangePermission();
    if (notEqual(getHttpProxyPassword(), value))
    {
      getDto().setHttpProxyPassword(value);
      getScheduleEntry().setChanged(this);
    }
  }

  @Override
  public WebServerConfiguration getWebServerConfiguration()
  {
    final WebServerConfigurationDTO dto = getDto().getWebServerConfigurationDto();
    if (dto == null)
    {
      return null;
    }
    else
    {
      // Each call builds a fresh wrapper around the same stored DTO. Two calls return distinct
      // objects that share and edit one state.
      return new de.galbevo.firstspirit.admin.WebServerConfigurationImpl(getScheduleEntry(), dto);
    }
  }

  @Override
  public WebServerConfiguration createWebServerConfiguration(final WebServerConfiguration.Type type)
  {
    getScheduleEntry().checkChangePermission();
    // Any existing configuration DTO is replaced, not merged, so earlier path, directory and
    // start-node settings are dropped. Unlike the property setters, this marks the entry changed
    // with the no-argument setChanged.
    final WebServerConfigurationDTO dto = new WebServerConfigurationDTO(type);
    getDto().setWebServerConfigurationDto(dto);
    getScheduleEntry().setChanged();
    return new de.galbevo.firstspirit.admin.WebServerConfigurationImpl(getScheduleEntry(), dto);
  }
}

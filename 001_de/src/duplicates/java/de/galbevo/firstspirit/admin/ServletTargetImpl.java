/*
 * Adapts a servlet target DTO to the ServletTarget interface for deploy tasks, covering the
 * servlet URL, timeout, login, HTTP proxy settings and an optional web server configuration. Most
 * setters share one sequence: assert the schedule entry is writable, compare the old and new
 * value, then update the DTO and mark the entry modified only when they differ. The file system is
 * built through a factory class loaded reflectively by name, and checkParams validates the fields
 * a deployment needs.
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

/**
 * Defines remote deployment to a servlet on the web server.
 *
 */
public class ServletTargetImpl extends AbstractDeployTarget<ServletTargetDTO> implements ServletTarget
{
	/**
	 * Name of the factory class loaded at runtime by createFileSystem, so this class has no
	 * compile-time dependency on it.
	 */
	private static final String FILE_SYSTEM_CLASS_NAME = "de.galbevo.firstspirit.admin.CRCFileSystemFactory";

	/**
	 * Constructor
	 *
	 * @param deployTask deploy task of this target
	 * @param dto        servlet target DTO
	 */
	public ServletTargetImpl(DeployTaskImpl deployTask, ServletTargetDTO dto)
	{
		super(deployTask, dto, null);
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
			// Class.forName followed by newInstance needs the named class to be present and to
			// have a public no-argument constructor; its result is cast to a factory that builds a
			// file system for a deploy target.
			final Factory<FileSystem, DeployTarget> factory = (Factory<FileSystem, DeployTarget>) Class.forName(FILE_SYSTEM_CLASS_NAME).newInstance();
			return factory.create(this);
		}
		catch (Exception e)
		{
			// Any failure, whether loading, instantiating, casting or inside create, is wrapped in
			// one unchecked exception, so callers never see checked exceptions from this method.
			throw new IllegalStateException("cannot create file system layer", e);
		}
	}

	/**
	 * Checks if all parameters are set correctly.
	 *
	 * @return list of error message strings
	 */
	@Override
	public List<String> checkParams()
	{
		final String urlString = getServletUrl();
		// Only null counts as missing; an empty string passes, so a target named "live" without a
		// URL yields the single message "live: Servlet url missing".
		if (urlString == null)
		{
			return Collections.singletonList(getName() + ": Servlet url missing");
		}
		else
		{
			return Collections.emptyList();
		}
	}

	@Override
	public String getServletUrl()
	{
		return getDto().getServletUrl();
	}

	public void setServletUrl(String servletUrl)
	{
		getScheduleEntry().assertWritable();
		// When isChanged reports no difference, the DTO is left as it is and the entry is not
		// marked modified, so repeating an identical value causes no change to be recorded.
		if (isChanged(getServletUrl(), servletUrl))
		{
			getDto().setServletUrl(servletUrl);
			getScheduleEntry().markModified(this);
		}
	}

	@Override
	public long getTimeout()
	{
		return getDto().getTimeout();
	}

	public void setTimeout(long timeout)
	{
		getScheduleEntry().assertWritable();
		if (isChanged(getTimeout(), timeout))
		{
			getDto().setTimeout(timeout);
			getScheduleEntry().markModified(this);
		}
	}

	@Override
	public String getLogin()
	{
		return getDto().getLogin();
	}

	public void setLogin(String login)
	{
		getScheduleEntry().assertWritable();
		if (isChanged(getLogin(), login))
		{
			getDto().setLogin(login);
			getScheduleEntry().markModified(this);
		}
	}

	@Override
	public String getPassword()
	{
		return getDto().getPassword();
	}

	public void setPassword(String password)
	{
		getScheduleEntry().assertWritable();
		// This setter skips the comparison step, so every call marks the entry modified, even when
		// the password is unchanged.
		getDto().setPassword(password);
		getScheduleEntry().markModified(this);
	}

	@Override
	public boolean getUseHttpProxy()
	{
		return getDto().getUseHttpProxy();
	}

	public void setUseHttpProxy(boolean useProxy)
	{
		getScheduleEntry().assertWritable();
		// Primitive values are compared with != directly instead of through isChanged.
		if (useProxy != getUseHttpProxy())
		{
			getDto().setUseHttpProxy(useProxy);
			getScheduleEntry().markModified(this);
		}
	}

	@Override
	public String getHttpProxyHost()
	{
		return getDto().getHttpProxyHost();
	}

	public void setHttpProxyHost(String httpProxyHost)
	{
		getScheduleEntry().assertWritable();
		if (isChanged(getHttpProxyHost(), httpProxyHost))
		{
			getDto().setHttpProxyHost(httpProxyHost);
			getScheduleEntry().markModified(this);
		}
	}

	@Override
	public int getHttpProxyPort()
	{
		return getDto().getHttpProxyPort();
	}

	public void setHttpProxyPort(int httpProxyPort)
	{
		getScheduleEntry().assertWritable();
		if (httpProxyPort != getHttpProxyPort())
		{
			getDto().setHttpProxyPort(httpProxyPort);
			getScheduleEntry().markModified(this);
		}
	}

	@Override
	public String getHttpProxyLogin()
	{
		return getDto().getHttpProxyLogin();
	}

	public void setHttpProxyLogin(String httpProxyLogin)
	{
		getScheduleEntry().assertWritable();
		if (isChanged(getHttpProxyLogin(), httpProxyLogin))
		{
			getDto().setHttpProxyLogin(httpProxyLogin);
			getScheduleEntry().markModified(this);
		}
	}

	@Override
	public String getHttpProxyPassword()
	{
		return getDto().getHttpProxyPassword();
	}

	public void setHttpProxyPassword(String httpProxyPassword)
	{
		getScheduleEntry().assertWritable();
		if (isChanged(getHttpProxyPassword(), httpProxyPassword))
		{
			getDto().setHttpProxyPassword(httpProxyPassword);
			getScheduleEntry().markModified(this);
		}
	}

	public WebServerConfiguration getWebServerConfiguration()
	{
		final WebServerConfigurationDTO dto = getDto().getWebServerConfigurationDto();
		// Builds a new wrapper on each call around the same DTO, so edits made through any
		// returned wrapper all land in that single DTO; returns null when no configuration has
		// been created yet.
		return dto == null ? null : new WebServerConfigurationImpl(getScheduleEntry(), dto);
	}

	public WebServerConfiguration createWebServerConfiguration(WebServerConfiguration.Type type)
	{
		getScheduleEntry().assertWritable();

		final WebServerConfigurationDTO dto = new WebServerConfigurationDTO(type);
		// Replaces any existing configuration DTO, so wrappers obtained earlier still point at the
		// old, detached DTO.
		getDto().setWebServerConfigurationDto(dto);
		getScheduleEntry().markModified();

		return new WebServerConfigurationImpl(getScheduleEntry(), dto);
	}
}

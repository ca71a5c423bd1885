/*
 * Serializable, immutable identity of a component instance in the server: module and component
 * name, project id, scope and an optional web app type. The main constructor fills in a missing
 * scope, and each static create method passes a fixed scope for one kind of descriptor, with
 * project id -1 for server-wide components.
 */
package de.galbevo.firstspirit.module;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.module.WebEnvironment.WebScope;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor.Scope;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.module.descriptor.ProjectAppDescriptor;
import de.galbevo.firstspirit.module.descriptor.ServiceDescriptor;
import de.galbevo.firstspirit.module.descriptor.WebAppDescriptor;
import de.galbevo.firstspirit.module.descriptor.WebServerDescriptor;
import de.galbevo.firstspirit.server.module.WebAppType;

import java.io.Serializable;

/**
 * Descriptor/identifier of environment of some component instance in the server.
 * TsHandlers cannot be shared -> so we need this information about their environment
 * e.g. component id, module version, store/project, webScope etc. to find and access the component/module in the server.
 */
public final class EnvironmentDescriptor implements Serializable
{
	private static final long serialVersionUID = 0L;

	private final String _moduleName;
	private final String _componentName;
	private final long _projectId;
	private final Scope _scope;
	private final WebAppType _webAppType;

	public EnvironmentDescriptor( final String moduleName, final String componentName, final long projectId, final Scope scope, final WebScope webScope )
	{
		// A null web scope yields no web app type; otherwise the type is built from the same
		// project id. A null scope is resolved by the other constructor.
		this( moduleName, componentName, scope, projectId, webScope != null ? new WebAppType( projectId, webScope ) : null );
	}

	public EnvironmentDescriptor( final String moduleName, final String componentName, Scope scope, final long projectId, final WebAppType webAppType )
	{
		_moduleName = moduleName;
		_componentName = componentName;
		_projectId = projectId;
		_webAppType = webAppType;

		// Scope fallback: project id -1 gives SERVER without logging; otherwise a present,
		// non-global web app type gives WEB and anything else gives PROJECT, both with a warning.
		// E.g. project 5 with no web app type resolves to PROJECT.
		if ( scope == null )
		{
			if ( projectId == -1 )
			{
				scope = Scope.SERVER;
			}
			else
			{
				if ( webAppType != null && !webAppType.isGlobal() )
				{
					Logging.logWarning( "Scope missing for project local web app '" + moduleName + '.' + componentName + "'! Force WEB!", EnvironmentDescriptor.class );
					scope = Scope.WEB;
				}
				else
				{
					Logging.logWarning( "Scope missing for project app '" + moduleName + '.' + componentName + "'! Force PROJECT!", EnvironmentDescriptor.class );
					scope = Scope.PROJECT;
				}
			}
		}
		_scope = scope;
	}

	public static EnvironmentDescriptor create( final ModuleDescriptor descriptor )
	{
		// Module-level descriptor, so the component name stays null.
		return new EnvironmentDescriptor( descriptor.getModuleName(), null, Scope.SERVER, -1, null );
	}

	public static EnvironmentDescriptor create( final WebServerDescriptor descriptor )
	{
		return new EnvironmentDescriptor( descriptor.getModuleName(), descriptor.getName(), Scope.SERVER, -1, (WebAppType) null );
	}

	public static EnvironmentDescriptor create( final ProjectAppDescriptor descriptor, final long projectId )
	{
		return new EnvironmentDescriptor( descriptor.getModuleName(), descriptor.getName(), Scope.PROJECT, projectId, null );
	}

	public static EnvironmentDescriptor create( final WebAppDescriptor descriptor, final WebAppType webAppType )
	{
		// The project id is read from the web app type, so it must not be null here.
		return new EnvironmentDescriptor( descriptor.getModuleName(), descriptor.getName(), Scope.WEB, webAppType.getProjectId(), webAppType );
	}

	public static EnvironmentDescriptor create( final ServiceDescriptor component )
	{
		return new EnvironmentDescriptor( component.getModuleName(), component.getName(), Scope.SERVER, -1, (WebAppType) null );
	}

	public String getModuleName()
	{
		return _moduleName;
	}

	public String getComponentName()
	{
		return _componentName;
	}

	public long getProjectId()
	{
		return _projectId;
	}

	public Scope getScope()
	{
		// Falls back to SERVER when the field is null; the constructor itself always assigns a
		// scope.
		if ( _scope == null )
		{
			return Scope.SERVER;
		}
		else
		{
			return _scope;
		}
	}

	public WebAppType getWebAppType()
	{
		return _webAppType;
	}

	/**
	 * @deprecated use {@link #getWebAppType()}
	 */
	@Deprecated
	public WebScope getWebScope()
	{
		// Derived from the web app type; null when there is none.
		return _webAppType != null ? _webAppType.getWebScope() : null;
	}
}

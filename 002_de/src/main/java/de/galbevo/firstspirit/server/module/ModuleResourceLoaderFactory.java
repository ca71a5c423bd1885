package de.galbevo.firstspirit.server.module;

import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor;

import java.net.URL;
import java.util.Map;

/**
 * Factory that creates module resource loaders.
 */
public interface ModuleResourceLoaderFactory
{
	/**
	 * Creates a loader for global module resources.
	 * @param moduleName Name of the module.
	 * @param urls Map of resource descriptors to their URLs.
	 * @param parent Parent class loader.
	 * @param moduleIsTrusted Trust state of the module.
	 * @param useSecurityPolicy Whether a security policy is used.
	 * @return A resource loader for global resources.
	 */
	SafeFindUrlClassLoader createGlobalResourceLoader(final String moduleName,
													  final Map<AbstractDescriptor.ResourceDescriptor, URL> urls,
													  final ClassLoader parent,
													  final boolean moduleIsTrusted,
													  final boolean useSecurityPolicy);

	/**
	 * Creates a loader for local module resources.
	 * @param projectName Name of the project.
	 * @param urls Map of resource descriptors to their URLs.
	 * @param parent Parent class loader.
	 * @param moduleIsTrusted Trust state of the module.
	 * @param useSecurityPolicy Whether a security policy is used.
	 * @return A resource loader for local resources.
	 */
	ExtendedUrlClassLoader createLocalResourceLoader(final String projectName,
													  final Map<AbstractDescriptor.ResourceDescriptor, URL> urls,
													  final ClassLoader parent,
													  final boolean moduleIsTrusted,
													  final boolean useSecurityPolicy);
}

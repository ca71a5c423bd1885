package de.galbevo.firstspirit.manager;

/**
 * Metadata of a framework service.
 * Metadata can be requested from the server.
 */
public interface ServiceMetaData extends MetaData {
	/**
	 * Returns the name of the proxy class.
	 * If the service was declared public, a proxy class is generated and returned by the server.
	 * If the service isn't public, it may only be called from within a bundle.
	 *
	 * @return the proxy class name
	 * @see de.galbevo.common.PublicService
	 */
	String getProxyClassName();

	/**
	 * Returns the name of the service interface.
	 *
	 * @return the ServiceInterface-class-name
	 */
	String getServiceInterfaceName();

	/**
	 * Returns the description of the service.
	 *
	 * @return Description
	 */
	String getDescription();
}

package de.galbevo.firstspirit.manager;

import de.galbevo.common.NotAuthorized;
import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.server.authentication.AuthLoginContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.LoginException;

/**
 * The Manager for authentication activities.
 */
@PublicManager
public interface AuthenticationManager {

	/**
	 * The constant name of this manager in client.
	 */
	String NAME = "AuthenticationManager";

	/**
	 * Option key of the manager host in module infos.
	 */
	String OPTION_MANAGER_PROVIDER = "FS.ManagerHost";

	/**
	 * Creates a Context for authentication (see {@link AuthLoginContext})
	 * @param name
	 *          the name of the FirstSpirit LoginContext
	 * @param callbackHandler
	 *          the CallbackHandler for communication with the end user
	 * @return the AuthLoginContext encapsulating the authentication for the
	 *          FirstSpirit system
	 * @throws LoginException
	 *           if the context cannot be created
	 */
	@NotAuthorized
	AuthLoginContext createLoginContext(String name,
		CallbackHandler callbackHandler ) throws LoginException;

	/**
	 * Query whether the given configuration uses SSO.
	 * @param name the name of the given configuration
	 * @return <c>true</c>, if the configuration uses SSO
	 * @throws IllegalArgumentException
	 *           if the given configuration is invalid
	 */
	@NotAuthorized
	boolean isSSOConfiguration (String name)
		throws IllegalArgumentException;

	/**
	 * Returns a stream to query information about the configuration.
	 *
	 * @return a stream to query information about the configuration.
	 */
	@NotAuthorized
	InputStream getConfiguration();

	/**
	 * Sets the configuration.
	 *
	 * @param stream stream contains configuration
	 * @exception IOException thrown if an I/O error caused by the stream occurs
	 */
	void saveConfiguration( InputStream stream) throws IOException;

	/**
	 * Returns the configuration.
	 * @param name Name of the configuration.
	 * @return Specified configuration.
	 */
	@NotAuthorized
	ModuleInfo[] getConfiguration( String name );

	/**
	 * Adds the configuration.
	 * @param name Name of the configuration.
	 * @param modules Configuration information.
	 * @throws java.lang.IllegalArgumentException if the configuration cannot be added.
	 */
	void addConfiguration( String name, ModuleInfo[] modules )
		throws IllegalArgumentException;

	/**
	 * Removes the configuration.
	 * @param name Name of the configuration.
	 * @throws java.lang.IllegalArgumentException if the configuration cannot be removed.
	 */
	void removeConfiguration( String name )
		throws IllegalArgumentException;

	/**
	 * Gets the names of the configurations.
	 * @return List of configuration names.
	 */
	List<String> getConfigurationNames();

	/**
	 * Creates information for modules.
	 * @param name Name of the module.
	 * @param className Class Name of the module.
	 * @param options Map with the options of the module.
	 * @return Module information instance.
	 */
	ModuleInfo createLoginModule( String name,
		String className, Map<String,?> options );


	/**
	 * Class for module options.
	 */
	interface ModuleInfo {

		/**
		 * Query the control flag
		 * @return the ControlFlag
		 */
		AppConfigurationEntry.LoginModuleControlFlag getFlag();

		/**
		 * Query the module name.
		 * @return the name of the module
		 */
		String getName();

		/**
		 * @return <tt>true</tt> if this module is a client module,
		 *			<tt>false</tt> otherwise
		 */
		boolean isClientModule();

		/**
		 * @return <tt>true</tt> if this module represents SSO implementation,
		 *			<tt>false</tt> otherwise
		 */
		boolean isSSOModule();

		/**
		 * @return a map with the options
		 */
		Map<String,?> getOptions();

	}
}

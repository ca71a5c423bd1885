package de.galbevo.firstspirit.module;

import java.awt.Frame;
import java.util.Set;

import javax.swing.JComponent;

/**
 * A class implementing this interface is allowed to serve as a configuration resource for a component. Since the
 * module container doesn't keep that kind of information, it is up to the component to implement reading,
 * syncing, and writing of the settings if necessary.<br>
 */
public interface Configuration<E extends ServerEnvironment>
{
	/**
	 * Indicates whether the configuration has a GUI or not. In the latter case {@link #getGui(Frame)} is
	 * kind of useless, while {@link #getParameterNames()} and {@link #getParameter(String)} still are usable.
	 *
	 * @return if the configuration provides a GUI
	 */
	boolean hasGui();

	/**
	 * Optional swing component that can edit the configuration. Maybe <code>null</code>.
	 *
	 * @param parent the parent frame
	 * @return a swing UI for this configuration as specified by the given frame or <code>null</code>
	 */
	JComponent getGui( final Frame parent );

	/**
	 * Loads the configuration from permanent storage.
	 */
	void load();

	/**
	 * Stores the configuration. After this method has been invoked, the configuration has to persist over a server restart.
	 */
	void store();

	/**
	 * Fetches the names of all the configuration parameters present.<br>
	 * <b>Please note:</b> The method should return always the same set of names.
	 *
	 * @return the names of configuration parameters
	 */
	Set<String> getParameterNames();

	/**
	 * Fetches the value of a particular configuration parameter.
	 *
	 * @param key the key to fetch the parameter for
	 * @return the parameter value or <code>null</code>
	 */
	String getParameter( String key );

	/**
	 * Used to set up some common parameters when server and connection is available during setup.
	 *
	 * @param moduleName    the name of the module to which this configuration is associated
	 * @param componentName the name of the component to which this configuration is associated
	 * @param env           the container services
	 */
	void init( final String moduleName, final String componentName, final E env);

	/**
	 * returns the server sided environment and provides access to the server connection
	 * @return the server environment
	 */
	E getEnvironment();
}

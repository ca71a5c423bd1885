package de.galbevo.firstspirit.module;

import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;

/**
 * Interface contract for components. Implementing classes must have a 0-ary
 * constructor.
 */
public interface Component<D extends ComponentDescriptor, E extends ServerEnvironment>
{
	/**
	 * Called immediately after instantiation of the component. The environment is
	 * passed in here.
	 */
	public void init( D descriptor, E env );

	/**
	 * Triggered upon installation of the component. This method may be called
	 * on the <i>first</i> installation of the component.
	 */
	public void installed();

	/**
	 * Will be triggered when the component is uninstalled.
	 */
	public void uninstalling();

	/**
	 * Called whenever a newer version of the component has been installed and
	 * an instance of this component should be created. This method also gets
	 * called during module updates, which may not be reflected in the version
	 * string passed to this method.
	 *
	 * @param oldVersion
	 *            The version string of the previously installed component
	 *            instance. May be <code>null</code>.
	 */
	public void updated( String oldVersion );
}

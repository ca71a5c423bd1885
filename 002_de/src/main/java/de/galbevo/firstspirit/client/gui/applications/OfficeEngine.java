package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.firstspirit.access.project.OfficeEngineType;

/**
 * Interface that controls and holds the concrete application-instances. These are wrapped as displayable JComponents to
 * be usable by third party editors easily.
 * 
 * @param <T>
 *            interface for the provided component
 */
@Deprecated
public interface OfficeEngine<T extends OfficeApp> extends Engine {

	/**
	 * Returns the implemented engine type.
	 * 
	 * @return EngineType representing this implementation
	 */
	OfficeEngineType getEngineType();

	/**
	 * Factory method for requesting new application instances. In case an incompatible implementation type is requested
	 * or no application instances can be created, <code>null</code> will be returned.
	 * 
	 * @return new application instance matching the running operating systems or <code>null</code>
	 */
	T createOfficeApp();

	/**
	 * Decides whether the given file can be displayed within this OfficeEngine.
	 * 
	 * @param fileName
	 *            the name of the file to check
	 * @return true, if the file can be displayed, false otherwise
	 */
	boolean canOpen(String fileName);

	/**
	 * Decides whether the given file can be modified within this OfficeEngine.
	 * 
	 * @param fileName
	 *            the name of the file to check
	 * @return true, if the file can be modified, false otherwise
	 */
	boolean canModify(String fileName);

}

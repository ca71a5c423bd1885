package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.access.project.ProjectScriptContext;
import de.galbevo.firstspirit.access.project.TemplateSet;

/**
 * The GenerationScriptContext can be used within a GenerationScript. It
 * provides feedback about the Connection to the Server and the Agent's
 * status. In addition, it wraps all information for logging purposes and
 * provides default logging methods.
 */
public interface GenerationScriptContext extends ProjectScriptContext {
	/**
	 * Returns the whole generation context currently used.<p/>
	 * Same as the one used instantiating the generator agent
	 * ({@link de.galbevo.firstspirit.agency.GeneratorAgent}).
	 */
	GenerationContext getGenerationContext();

	/**
	 * Returns the used language or <code>null</code> if no language is relevant.<p/>
	 * Same as the one used instantiating the generator agent
	 * ({@link de.galbevo.firstspirit.agency.GeneratorAgent}).
	 */
	Language getLanguage();

	/**
	 * Returns the TemplateSet used for generation.<p/>
	 * Same as the one used instantiating the generator agent
	 * ({@link de.galbevo.firstspirit.agency.GeneratorAgent}).
	 */
	TemplateSet getTemplateSet();

	/**
	 * Whether this context is currently used as a generation release context.<p/>
	 * Same as the one used instantiating the generator agent
	 * ({@link de.galbevo.firstspirit.agency.GeneratorAgent}).
	 */
	boolean isRelease();

	/**
	 * Whether this context is currently used as a generation preview context.<p/>
	 * Same as the one used instantiating the generator agent
	 * ({@link de.galbevo.firstspirit.agency.GeneratorAgent}).
	 */
	boolean isPreview();

	/**
	 * Converts the given object into a string suitable to be written into the file system.
	 *
	 * @param value the value to be converted.
	 * @return the value as a string.
	 * @throws Exception if an unsupported object type is passed.
	 */
	String toString(final Object value) throws Exception;
}

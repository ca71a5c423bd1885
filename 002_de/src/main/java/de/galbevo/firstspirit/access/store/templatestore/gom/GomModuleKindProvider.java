package de.galbevo.firstspirit.access.store.templatestore.gom;

/**
 * Lets the validated element set the module kind used for tag checks.
 */
public interface GomModuleKindProvider {
	/**
	 * @return the module kind
	 */
	GomModule.Kind getKind();
}

package de.galbevo.firstspirit.access.packagepool;

/**
 * Interface for a template package in the package pool
 */
public interface TemplatePackage extends Package {
	/**
	 * Checks if the given element is a template element
	 */
	@Override
	boolean isValidNodeType(de.galbevo.firstspirit.access.store.StoreElement element);
}

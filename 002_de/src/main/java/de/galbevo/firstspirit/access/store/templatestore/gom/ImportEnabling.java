package de.galbevo.firstspirit.access.store.templatestore.gom;

/**
 * An implementation of the  {@code ImportEnabling} contract indicates
 * that import of specific nodes is supported.
 */
public interface ImportEnabling {
	/**
	 * This methods enables the support of import before editing a subtree.
	 */
	boolean isImportEnabled();
}

package de.galbevo.firstspirit.client.access.editor.swing.dom;

/**
 * Check whether a DOMNode is valid (e.g. not removed from Gom tree)
 */
public interface DomNodeChecker {
	/**
	 * Invalidates all DOM Nodes that this specific checker checks.
	 * The checker is "extinct" afterwards and must not be used anymore. All subsequent checks whether a node belongs to
	 * that specific checker do not yield valid results anymore.
	 */
	void invalidate();
}

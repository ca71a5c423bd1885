package de.galbevo.firstspirit.common;

/**
 * @deprecated Use methods from {@link de.galbevo.common.VersionManager}
 */
@Deprecated
public class VersionManager extends de.galbevo.common.VersionManager {
	public static void main(String args[]) {
		// Passes all work to the common VersionManager, with the same arguments.
		de.galbevo.common.VersionManager.main(args);
	}
}

package de.galbevo.firstspirit.access.export;

/**
 * Aufzählung aller Möglichkeiten an Backup Typen:
 * <p>
 * <ul>
 * <li>SNAPSHOT</li>
 * <li>INCREMENTAL</li>
 * <li>DIFFERENTIAL</li>
 * </ul>
 */
public enum BackupType {
	/**
	 * Declaration order fixes ordinal(). Reordering the constants changes ordinals and compareTo
	 * results.
	 */
	SNAPSHOT,
	INCREMENTAL,
	DIFFERENTIAL;
}

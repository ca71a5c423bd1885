/*
 * Holds the fixed tag names used for system revisions and classifies names by prefix and suffix.
 * The ten names are gathered once into a sorted, read-only list. The two predicates work on any
 * name, not only names in the list, and return false for null.
 */
package de.galbevo.firstspirit.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TagNames
{
	public static final String RESTORE_TAG_PREFIX = "Restore";
	public static final String TASK_TAG_SUFFIX = "Task";

	public static final String IMPORT_TAG_NAME = "Import";
	public static final String SNAPSHOT_BACKUP_TAG_NAME = "SnapshotBackup";
	public static final String INCREMENTAL_BACKUP_TAG_NAME = "IncrementalBackup";
	public static final String DIFFERENTIAL_BACKUP_TAG_NAME = "DifferentialBackup";
	public static final String INSTALL_UPDATE_TAG_NAME = "InstallUpdate";
	public static final String INSTALL_UPDATE_RESTORE_TAG_NAME = "RestoreInstallUpdate";
	public static final String IMPORT_PACKAGE_TAG_NAME = "ImportPackage";
	public static final String IMPORT_PACKAGE_RESTORE_TAG_NAME = "RestoreImportPackage";
	public static final String MIGRATION_TAG_NAME = "Migration";
	public static final String GENERATE_TASK_TAG_NAME = "GenerateTask";

	public static final List<String> ALL_TAG_NAMES;

    static
    {
    	// A capacity of 10 matches the ten names added below.
    	List<String> names = new ArrayList<String>(10);
        names.add( IMPORT_TAG_NAME );
        names.add( SNAPSHOT_BACKUP_TAG_NAME );
        names.add( INCREMENTAL_BACKUP_TAG_NAME );
        names.add( DIFFERENTIAL_BACKUP_TAG_NAME );
        names.add( INSTALL_UPDATE_RESTORE_TAG_NAME );
        names.add( INSTALL_UPDATE_TAG_NAME );
        names.add( IMPORT_PACKAGE_RESTORE_TAG_NAME );
        names.add( IMPORT_PACKAGE_TAG_NAME );
        names.add( MIGRATION_TAG_NAME );
        names.add( GENERATE_TASK_TAG_NAME );

		// Natural String order makes the list alphabetical whatever the add order; e.g.
		// DifferentialBackup comes first and SnapshotBackup last.
		Collections.sort( names );
		ALL_TAG_NAMES = Collections.<String>unmodifiableList( names );
    }

    public static boolean isRestoreTag( String tagName )
    {
        // Case-sensitive prefix test: RestoreImportPackage and RestoreInstallUpdate match, while
        // restoreX or ImportRestore do not.
        return tagName != null && tagName.startsWith( RESTORE_TAG_PREFIX );
    }

    public static boolean isTaskTag( String tagName )
    {
        // Case-sensitive suffix test: GenerateTask matches, and so does any other name ending in
        // Task.
        return tagName != null && tagName.endsWith( TASK_TAG_SUFFIX );
    }

}

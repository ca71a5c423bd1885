package de.galbevo.firstspirit.store.access.io;

/**
 * This interface can be implemented to be called by the exporter when exporting or importing occurs.
 *
 */
public interface ExternalExportHook {

	/**
	 * The exporter calls this method when starting or finishing to export data.
	 *
	 * @param isExporting a boolean telling whether the exporter is about to export (true)
	 *                    or is in the process of finishing up (false)
	 */
	void setExporting(boolean isExporting);

	/**
	 * The importer calls this method when starting or finishing to import data.
	 *
	 * @param isImporting a boolean telling whether the importer is about to import (true)
	 *                    or is in the process of finishing up (false)
	 */
	void setImporting(boolean isImporting);
}

/*
 * Callbacks an import sends to its view: details of the next medium, per-medium and overall
 * counters, and the inherited progress callback.
 */
package de.galbevo.firstspirit.client.wizard.mediaimport;

import de.galbevo.firstspirit.io.ProgressListener;

public interface MediaImportListener extends ProgressListener
{
	public void mediaObjectWillBeImported (String name,
										   String language,
										   String resolution,
										   String file);
	/**
	 * Statusanzeige des Imports von Media.
	 */

	public void mediaUploadStateChanged (int status, int max);

	public void uploadStateChanged (int status, int max);
}

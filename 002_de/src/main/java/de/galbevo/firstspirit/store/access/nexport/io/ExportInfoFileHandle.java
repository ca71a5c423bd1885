package de.galbevo.firstspirit.store.access.nexport.io;

import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.store.access.nexport.ExportInfo;

/**
 * Extends the FileHandle with a getExportInfo Method for easier access to the meta information of an exported file.
 * 
 */
public interface ExportInfoFileHandle extends FileHandle {
	
	/**
	 * @return meta information for an exported file
	 */
	public ExportInfo getExportInfo();
	
}

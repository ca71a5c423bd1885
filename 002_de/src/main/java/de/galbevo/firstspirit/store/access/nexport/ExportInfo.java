package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.store.access.nexport.io.ExportInfoFileHandle;

import java.util.Collection;
import java.util.Set;

/**
 * <b>Internal class</b>
 * 
 * Holds informations of export process.
 * 
 */
public interface ExportInfo {
	
	/**
	 * Type of export info.
	 */
	enum Type {
		/**
		 * Values of getType for the kinds of export info.
		 */
		FS_META,
		PROJECT_PROPERTY,
		ELEMENT,
		ENTITY_TYPE
	}
	
	/**
	 * Returns the current type of info.
	 */
	public Type getType();
	
	/**
	 * Returns the name of exported object.
	 */
	public String getName();
	
	/**
	 * Returns the status of export process.
	 * 
	 * @return status, never null.
	 * @see {@link ExportStatus}
	 */
	public ExportStatus getStatus();
	
	/**
	 * Returns all created files handles.
	 * 
	 * @return Set of export file handles.
	 * @see ExportInfoFileHandle
	 */
	public Set<ExportInfoFileHandle> getCreatedFileHandles();
	
	/**
	 * Returns all updated file handles.
	 * 
	 * @return Set of export file handles.
	 * @see ExportInfoFileHandle
	 */
	public Set<ExportInfoFileHandle> getUpdatedFileHandles();
	
	/**
	 * Returns all deleted file handles.
	 * 
	 * @return Set of export file handles.
	 * @see ExportInfoFileHandle
	 */
	public Set<ExportInfoFileHandle> getDeletedFileHandles();
	
	/**
	 * Returns all handles of moved files represented by a pair of old file handle and new file handle. The first pair
	 * object shows the location of the moved object in the OLD file system. The second pair object shows the location
	 * of the moved object in the NEW file system.
	 * 
	 * @return Collection of pairs of export file handles. May be empty, but never null.
	 * @see ExportInfoFileHandle
	 */
	public Collection<Pair<ExportInfoFileHandle, ExportInfoFileHandle>> getMovedFileHandles();

}

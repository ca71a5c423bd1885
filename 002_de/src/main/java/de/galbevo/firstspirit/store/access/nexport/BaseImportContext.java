package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.store.access.feature.ElementReference;
import de.galbevo.firstspirit.store.access.feature.ExportEntryHost;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.nexport.importer.GlobalImportFileInfo;

import java.util.List;

/**
 * Context object for an import. All information about an import is
 * provided within this context.
 */
public interface BaseImportContext extends BaseSyncContext, ExportEntryHost {


  /**
   * Returns a map containing all known store elements identified by their ids that have been used in the current import.
   * @return A map containing objects representing the ids of exported store elements as keys and objects representing the same
   * store elements in the target as values.
   */
  ImportIdMap getImportIdMap();

  /**
   * Return the local element for a given element reference
   * 
   * @param elementReference
   *          Reference element
   * @return the local element for the reference
   */
  IDProvider getLocalElement(ElementReference elementReference);

  /**
   * Add information about a global export entry that has been
   * imported already
   * 
   * @param fileInfo
   *          Global file information object
   */
  void addGlobalFileInfo(GlobalImportFileInfo fileInfo);

  /**
   * Get list of global import file informations
   * @return List of global import file informations
   */
  List<GlobalImportFileInfo> getGlobalImportFileInfos();

  /**
   * Add a file handle pointing to exported global data
   * 
   * @param export
   *          export
   * @param fileHandle
   *          File handle
   */
  void addGlobalFileHandle(ExportUtil.GlobalExport export, FileHandle fileHandle);

  /**
   * Return list of file handles for a given global export
   * 
   * @param export
   *          Global export
   * @return List of file handles previously added with
   *         {@link #addGlobalFileHandle(ExportUtil.GlobalExport, FileHandle)}
   */
  List<FileHandle> getGlobalFileHandles(ExportUtil.GlobalExport export);
}

package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.store.access.nexport.sync.NamedObjectReference;

import java.io.IOException;
import java.util.Set;

/**
 * Helper Interface to import global data.
 */
public interface GlobalImporter
{

  /**
   * Defines the constraint for importing all global data of this importer
   *
   * @return a non-null {@link de.galbevo.firstspirit.store.access.nexport.ExportUtil.GlobalExport}.
   */
  ExportUtil.GlobalExport getConstraintType();

  /**
   * Init the context with informations that are required for importing.
   *
   * @param context    global context for all interfaces
   * @param fileHandif all import files of the current Global import type
   * @throws IOException exception
   */
  void contextInit( BaseImportContext context, FileHandleProvider fileHandif ) throws IOException;

  /**
   * Analyses the synchronisation status of all referenced elements on target server and returns a list of non-existing ones.
   *
   * @param context    global context for all interfaces
   * @param fileHandif all import files of the current Global import type
   * @return list of all non-existing references
   * @throws IOException exception
   */
  Set<NamedObjectReference> analyse( BaseImportContext context, FileHandleProvider fileHandif ) throws IOException;

  /**
   * Import all global data.
   *
   * @param context    global context for all interfaces
   * @param fileHandif all import files of the current StoreData import type
   * @throws IOException exception
   */
  void importFiles( BaseImportContext context, FileHandleProvider fileHandif ) throws IOException;

  /**
   * Template adjustments, must be done after importing files, but before update workflows
   *
   * @param context global context for all interfaces
   * @param fileHandif all import files of the current StoreData import type
   * @throws IOException exception
   */
  void targetAdjust( BaseImportContext context, FileHandleProvider fileHandif ) throws IOException;

  /**
   * After importing files and running the workflow updates, this method is invoked to do additional "followup" actions.
   *
   * @param context global context for all interfaces
   * @throws IOException exception
   */
  void afterImport( BaseImportContext context ) throws IOException;
}

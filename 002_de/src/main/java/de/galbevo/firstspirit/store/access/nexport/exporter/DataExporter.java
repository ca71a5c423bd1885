package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.pagestore.SectionReference;
import de.galbevo.firstspirit.store.access.nexport.DelegatingElementExporter;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.FileInfo;

import java.util.Collections;
import java.util.List;

/**
 * Delegatable exporter of {@link Data Data} of {@link de.galbevo.firstspirit.access.store.pagestore.DataProvider
 * DataProvider} elements (except {@link SectionReference SectionReference}s).
 * <p/>
 * The data is split into export files by a {@link DataSplitter}; the names of the exported files start with
 * <code>"data."</code> or <code>"data@"</code>.
 */
public class DataExporter implements DelegatingElementExporter {

  /**
   * The filename prefix of the exported data.
   */
  public static final String FILENAME_PREFIX = "data";

  @Override
  public List<? extends ExportFileInfo> exportFiles(final ExportContext context, final IDProvider element) {
    // only create export file when element has data
    if (element instanceof DataProvider && !(element instanceof SectionReference)) {
      final Data data = ((DataProvider) element).getData();
      // An element without data produces no files.
      if (data != null) {
        DataSplitter exporter = new DataSplitter(element, data, FILENAME_PREFIX);
        return exporter.createExportFiles();
      }
    }

    // Section references are skipped, other elements have no data
    return Collections.emptyList();
  }

  @Override
  public boolean isExporterFrom(final ExportContext context, final IDProvider element, final FileInfo file) {
    // check if element is data provider
    if (element instanceof DataProvider && !(element instanceof SectionReference)) {
      // assume "data.<name>" or "data@<name>" as export file names of data exporter
      final String name = file.getName();
      // This test must match the file names produced by DataSplitter with the "data" prefix.
      if (name.startsWith(FILENAME_PREFIX + '.') || name.startsWith(FILENAME_PREFIX + '@')) {
        return true;
      }
    }
    return false;
  }
}

/*
 * Decides whether an element's files from an earlier import can be handed on unchanged instead of
 * being exported again. exportFiles needs import source info whose revision matches the element's.
 * It then checks every source file that the given exporter produced against its target file and
 * wraps each matching one in a DelegatingFileInfo. A null result means the element has to be
 * exported normally.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.store.access.nexport.DelegatingElementExporter;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.ExportTreeNode;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementSourceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DelegatingFileInfoUtil {

  public static List<? extends ExportFileInfo> exportFiles(
          final ExportTreeNode exportNode,
          final IDProvider element,
          final DelegatingElementExporter exporter
  ) throws IOException {

    final ElementSourceInfo sourceInfo = exportNode.getImportSourceInfo();
    if (sourceInfo != null && sameRevision(sourceInfo.getRevision(), ExportUtil.getRevisionId(element))) {

      final ExportContext context = exportNode.getContext();
      List<ExportFileInfo> result = new ArrayList<ExportFileInfo>();
      for (FileInfo fileInfo : sourceInfo.getFileInfos()) {
        if (exporter.isExporterFrom(context, element, fileInfo)) {
          FileHandle targetFile = exportNode.obtainTargetFile(fileInfo);

          // One changed file makes the whole set unusable, so the method gives up with null
          // instead of returning a partial list.
          if (sameContent(sourceInfo, targetFile, context.getExportParameters().useChecksum())) {
            if (fileInfo.isInternal()) {
              throw new IllegalStateException("file delegation not supported for internal files");
            }
            // The CRLF length and CRC are taken from the source file info's size and CRC, not
            // computed from the target file.
            result.add(new DelegatingFileInfo(fileInfo, targetFile, element, false,
                                              () -> new long[] {fileInfo.getSize(), fileInfo.getCrc()}
            ));
          } else {
            return null;
          }
        }
      }

      // Finding no files from this exporter means there is nothing to delegate, which is reported
      // as null just like the other cases.
      return result.isEmpty() ? null : result;
    }

    return null;
  }

  private static boolean sameContent(
          final ElementSourceInfo sourceInfo,
          final FileHandle file,
          final boolean useChecksum
  ) throws IOException {
    // A missing target file counts as changed.
    if (file != null) {
      // NOTE: use name of file handle as internal files are prefixed
      final FileInfo fileInfo = sourceInfo.getFileInfo(file.getName());

      // With checksums enabled, length plus CRC decides; otherwise length plus last-modified time
      // does.
      if (useChecksum) {
        return sameLengthAndCrc(fileInfo, file);
      } else {
        return ExportUtil.sameLengthAndLastModified(fileInfo, file);
      }
    }
    return false;
  }

  private static boolean sameLengthAndCrc(final FileInfo sourceFileInfo, final FileHandle file) throws IOException {
    // Every condition must hold: a source entry must exist, the sizes must match and both sides
    // must carry a CRC, so a missing CRC on either side counts as different.
    return sourceFileInfo != null &&
            sourceFileInfo.getSize() == file.getSize() &&
            sourceFileInfo.hasCrc() &&
            file.hasCrc() &&
            sourceFileInfo.getCrc() == file.getCrc();
  }

  private static boolean sameRevision(final long revision1, final long revision2) {
    // -1 marks an unknown revision and never matches, so (-1, -1) gives false although the values
    // are equal.
    return revision1 != -1 && revision2 != -1 && revision1 == revision2;
  }
}

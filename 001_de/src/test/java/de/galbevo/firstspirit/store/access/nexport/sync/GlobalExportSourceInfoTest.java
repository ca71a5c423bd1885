package de.galbevo.firstspirit.store.access.nexport.sync;

import static org.junit.Assert.assertTrue;

import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.exporter.BufferedFileInfo;

import java.io.StringWriter;

import org.junit.Test;

/** The file list of a global export. */
public class GlobalExportSourceInfoTest {

  private static BufferedFileInfo file(final String folder) {
    // Both files are named config.xml and differ only by folder.
    return new BufferedFileInfo("config.xml", false, 0L, "text/xml", folder) {
      @Override
      public void loadContent(final FileBufferedOutputStream out) {
      }
    };
  }

  @Test
  public void filesOfTheSameNameInOtherFoldersAreAllListed() throws Exception {
    // Any export type will do, so the first constant is taken.
    final GlobalExportSourceInfo info = new GlobalExportSourceInfo(null, ExportUtil.GlobalExport.values()[0], new byte[0], 1L);
    info.addFileInfo(file("a"));
    info.addFileInfo(file("b"));
    final StringWriter w = new StringWriter();
    info.exportFileInfos(w);
    // Both folder paths must be listed. On failure the message shows the written list.
    assertTrue(w.toString(), w.toString().contains("a/config.xml") && w.toString().contains("b/config.xml"));
  }
}

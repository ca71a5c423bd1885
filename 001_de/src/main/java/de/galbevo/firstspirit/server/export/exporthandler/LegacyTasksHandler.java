/*
 * Copies the project's tasks file from its directory under the server base dir into the export,
 * using the file's own name as the entry name.
 */
package de.galbevo.firstspirit.server.export.exporthandler;

import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ProjectExporter;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Exports the project's pending tasks file (tasks.xml or its backup).
 */
public class LegacyTasksHandler implements ExportHandler
{
  @Override
  public void transfer(final ProjectExporter exporter, final TgzOutputStream out) throws IOException
  {
    File projectDir = new File(exporter.getManagerHost().getBaseDir(), exporter.getManager(ProjectManager.class).getProjectPath(exporter.getProject().getID()));
    File tasksFile = new File(projectDir, File.separatorChar + "tasks.xml");
    // The backup is tried only if tasks.xml is missing; if neither file exists, nothing is
    // written.
    if (!tasksFile.exists())
    {
      // backup file
      tasksFile = new File(projectDir, File.separatorChar + "tasks.xml.bak");
    }
    if (tasksFile.exists())
    {
      try
      {
        exporter.setStatus("Writing " + tasksFile.getName(), true);
        final FileInputStream fin = new FileInputStream(tasksFile);
        ExportUtil.writeExportEntry(out, tasksFile.getName(), fin);
        fin.close();
      }
      catch (RuntimeException e)
      {
        exporter.log("Error writing tasks - " + e, e);
      }
    }
  }
}

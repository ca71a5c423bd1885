/*
 * Sets the project logo from image files found in the Project directory of the import.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.store.access.nexport.BaseImportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileHandleProvider;

import java.io.IOException;
import java.io.InputStream;

public class LogoImporter extends AbstractGlobalImporter
{
  /**
   * Registered for the PROJECT_PROPERTIES global export rather than a separate one of its own.
   */
  public LogoImporter()
  {
    super(ExportUtil.GlobalExport.PROJECT_PROPERTIES);
  }

  @Override
  public void importFiles(final BaseImportContext context, final FileHandleProvider provider) throws IOException
  {
    final Project project = context.getProject();

    final FileHandle dir = provider.getFileHandle("Project", false);
    if (dir != null && dir.exists())
    {
      for (final FileHandle file : dir.listFiles())
      {
        final String name = file.getName();
        // Any name starting with Logo. counts, for example Logo.png. If several exist, each one is
        // set in listing order and the last one remains.
        if (name.startsWith("Logo."))
        {
          InputStream in = null;
          try
          {
            in = file.load();
            project.setProjectLogo(in);
          }
          finally
          {
            // Closed after each file, so every logo is read from its own stream.
            IoUtil.safeClose(in);
          }
        }
      }
    }
  }
}

/*
 * Writes each file under `modules` in the archive into the target project's directory, keeping its
 * relative path. A path that resolves outside that directory is refused with an IOException, which
 * is logged. `project_app_group_config.xml` is deserialised, has its ids remapped through the
 * context when the object supports it, and is saved again; every other file is copied byte for
 * byte.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Dict;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.IdConversionHook;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * This handler is responsible for importing the module configuration files.
 */
public class ModuleHandler implements ImportEntryHandler {
  @Override
  public boolean accept(final String entryName) {
    // Entries ending in "/" are directory entries and are skipped.
    return entryName.startsWith("modules") && !entryName.endsWith("/");
  }

  @Override
  public void analyse(final ImportContext context, final String entryName, final InputStream inputStream) {
    /* no analyse needed for this handler */
  }

  @Override
  public void transfer(final ImportContext context, final String entryName, final StreamContent streamContent) {
    final ProjectManager projectManager = context.getManager(ProjectManager.class);

    try {
      final File configDir = projectManager.getProjectDir(context.getProject().getID());
      String modulePath = entryName.substring("modules".length());
      final File file;

      // One or two leading slashes after "modules" are removed, so that the rest stays relative to
      // the project directory.
      if (modulePath.startsWith("//")) {
        file = new File(configDir, modulePath.substring(2));
      } else if (modulePath.startsWith("/")) {
        file = new File(configDir, modulePath.substring(1));
      } else {
        file = new File(configDir, modulePath);
      }
      // Compares canonical paths, so an entry such as "modules/../../x" that climbs above the
      // project directory is rejected before anything is written.
      if (!isInsideDirectory(configDir, file)) {
        throw new IOException("Module path '" + modulePath + "' is outside the project directory");
      }
      // Creates missing parent directories so that the output stream can be opened.
      file.getParentFile().mkdirs();

      if (modulePath.endsWith("project_app_group_config.xml")) {
        final InputStream inputStream = streamContent.getInputStream();
        final Reader xmlReader = ExportUtil.getXmlReader(context, entryName, inputStream);
        // The context is cast to `Dict`, which requires the import context to implement the
        // old-to-new id dictionary.
        convertIds(xmlReader, context.getClassMapper(), inputStream, (Dict<Long, Long>) context, new FileOutputStream(file));
      } else {
        IoUtil.copyStream(streamContent.getInputStream(), new FileOutputStream(file), true);
      }
    } catch (final IOException e) {
      context.log("Error saving file in " + entryName + " modules directory for project '" + context.getProject().getName() + "': " + e, e, true);
    }
  }

  private static boolean isInsideDirectory(final File baseDir, final File file) throws IOException {
    final String basePath = baseDir.getCanonicalPath();
    final String filePath = file.getCanonicalPath();
    // Adds a trailing separator so that a sibling such as "/proj2" does not pass as inside
    // "/proj".
    final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return filePath.startsWith(prefix);
  }

  private void convertIds(final Reader xmlReader, final ClassLoader classLoader, final InputStream inputStream, final Dict<Long, Long> idContext, final OutputStream targetOutputStream) throws IOException {
    final Object object = XmlSerializer.fromXml(xmlReader, classLoader);

    // Only objects implementing `IdConversionHook` get their ids rewritten; any other object is
    // saved unchanged.
    if (object != null && IdConversionHook.class.isAssignableFrom(object.getClass())) {
      final IdConversionHook conversionHook = (IdConversionHook) object;
      conversionHook.convertIds(idContext);

      XmlSerializer.save(conversionHook, targetOutputStream);
    } else {
      XmlSerializer.save(object, targetOutputStream);
    }
  }
}

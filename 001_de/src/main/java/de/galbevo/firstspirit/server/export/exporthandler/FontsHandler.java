/*
 * Exports the font files named in the project's "Fonts" custom property into the fonts/ folder of
 * the export. getProjectFonts parses that property into a map, and transfer looks up each key with
 * the font manager and writes that font's bytes.
 */
package de.galbevo.firstspirit.server.export.exporthandler;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.manager.FontManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.export.ProjectExporter;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;
import de.galbevo.firstspirit.server.fontmanagement.CMSFont;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

public class FontsHandler implements ExportHandler
{

  static final Class<?> LOGGER = FontsHandler.class;

  @Override
  public void transfer(ProjectExporter exporter, TgzOutputStream out) throws IOException
  {
    FontManager fontManager = (FontManager) exporter.getManager("FontManager");

    Map<String, String> projectFonts = getProjectFonts(exporter);
    if (projectFonts != null)
    {
      // Only the keys are used; the parsed values are not read here.
      for (String projectFont : projectFonts.keySet())
      {
        CMSFont font = fontManager.getCMSFont(projectFont);
        // A font the manager does not know is logged and skipped; a font without bytes is skipped
        // silently.
        if (font == null)
        {
          Logging.logWarning("project font '" + projectFont + "' not found", LOGGER);
          continue;
        }
        byte[] data = fontManager.getFontBytes(font);
        if (data != null)
        {
          String entryName = "fonts/" + font.getFileName();
          exporter.setStatus("Writing " + entryName, true);
          out.putNextEntry(entryName, data.length);
          out.write(data);
          out.closeEntry();
        }
      }
    }
  }

  /**
   * Returns null when the property is missing or empty, which transfer treats as no fonts.
   */
  public Map<String, String> getProjectFonts(ProjectExporter exporter)
  {
    try
    {
      RepositoryManager repositoryManager = (RepositoryManager) exporter.getManager("RepositoryManager");
      long projectId = exporter.getProject().getID();
      String content = repositoryManager.getLatestContentString(projectId, Type.createType(Types.PROJECT_CUSTOM_PROPERTIES,
              "Fonts"), 1);
      if (content != null && content.length() > 0)
      {
        Map<String, String> result = new HashMap<String, String>();
        String line;
        BufferedReader reader = new BufferedReader(new StringReader(content));
        while ((line = reader.readLine()) != null)
        {
          // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c"; lines without '='
          // are ignored and a repeated key keeps its last value.
          int i = line.indexOf("=");
          if (i != -1)
          {
            String key = line.substring(0, i);
            String value = line.substring(i + 1);
            result.put(key, value);
          }
        }
        return result;
      }
      else
      {
        return null;
      }
    }
    catch (IOException e)
    {
      // Declared in no throws clause, so a read error leaves this method as an unchecked failure.
      throw new IOError("Error reading project custom properties - " + e, e);
    }
  }
}

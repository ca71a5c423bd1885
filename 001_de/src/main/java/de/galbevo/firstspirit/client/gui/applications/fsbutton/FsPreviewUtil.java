/*
 * Loads the FsPreview.css resource from this class's package as UTF-8 text and closes the stream
 * afterwards. It throws IllegalStateException instead of returning null when the resource is
 * missing.
 */
package de.galbevo.firstspirit.client.gui.applications.fsbutton;

import de.galbevo.firstspirit.common.FileUtilities;

import java.io.InputStream;

/**
 * Helper class to load content from FsPreview.css
 */
public class FsPreviewUtil
{
  /**
   * @return css as string
   */
  public static String getCSS()
  {
    InputStream stream = FsPreviewUtil.class.getResourceAsStream("FsPreview.css");
    if(stream != null)
    {
      try
      {
        return FileUtilities.inputStreamToString(stream, "UTF-8");
      }
      finally
      {
        FileUtilities.safeClose(stream);
      }
    }

    throw new IllegalStateException("FsPreview.css not found");
  }
}

package de.galbevo.firstspirit.access.admin;

import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A local store for fonts.
 */
public interface FontStorage {

  /**
   * Returns an AWT font object for the specified filename.<br>
   * Note:<br>
   * The font object is always derived from plain type with font size 1.<br>
   * It has to be scaled before use.
   *
   * @param fontName
   *          name of the font
   * @return <code>java.awt.Font</code> object. <code>null</code> if font not found.
   */
  Font getFont(final String fontName);

  /**
   * Opens an {@link InputStream} to the font's binary data.<br>
   * Caution:<br>
   * The returned InputStream needs to be closed!
   *
   * @param fontName
   *          name of the font
   * @return font file as <code>InputStream</code>.<br>
   *         Or <code>null</code> when font cannot be found.
   * @see #getFont(String) If you want to have a <code>java.awt.Font</code> rather than binary data.
   */
  InputStream getFontData(final String fontName);

  /**
   * Returns the font names available in this font store.
   *
   * @return font names, or <code>null</code> if there aren't any.
   */
  List<String> getFontNames();

  /**
   * Deletes a font file within the local font storage.
   *
   * @param fontName font file to delete
   * @return <code>true</code> in success (or if file doesn't exist), <code>false</code> on failure.
   */
  boolean deleteFont(final String fontName);

  /**
   * Install a local font file.
   *
   * @param fontName
   *          Name of the font file to add
   * @param fontData
   *          binary font contents to add
   * @throws FontAlreadyExistsException
   *           if font file with the same name already exists.
   * @throws IOException
   *           if adding a font failed due to IO errors.
   */
  void addFont(final String fontName, final InputStream fontData)
          throws FontAlreadyExistsException, IOException;

}

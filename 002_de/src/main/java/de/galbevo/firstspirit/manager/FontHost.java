package de.galbevo.firstspirit.manager;

import de.galbevo.firstspirit.access.admin.FontAlreadyExistsException;

import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Font storage operations on the server, identified by font name.
 */
public interface FontHost {

	/**
	 * Deletes font from the server
	 *
	 * @param fontName the name of the font to be deleted
	 *
	 * @return true if deleting the font was successful
	 */
    boolean deleteFont( String fontName );

	/**
	 * Adds a font to the server
	 *
	 * @param fontName the name of the font
	 * @param fontStream fontStream given
	 *
	 * @throws FontAlreadyExistsException if font does exist already
	 * @throws IOException if the font cannot be stored
	 */
    void addFont( String fontName, InputStream fontStream )
            throws IOException, FontAlreadyExistsException;

    /**
     * Looks up a font by name.
     */
    Font getFont( String name );

	/**
	 * @return a list of available fonts
	 */
    List<String> getFontNames();
}

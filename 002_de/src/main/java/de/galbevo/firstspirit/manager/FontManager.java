package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.server.fontmanagement.CMSFont;

import java.io.InputStream;
import java.util.Vector;

@PublicManager
public interface FontManager extends FontHost {

	/**
	 * Name under which this manager is registered.
	 */
	String NAME = "FontManager";

	/**
	 * Directory name for stored fonts.
	 */
	String FONTS_DIR = "fonts";

	/**
	 * xml file to manage installed fonts
	 */
	String CMS_FONTS_XML_FILE = "fonts.xml";

	/**
	 * default encoding for XML file (read/write)
	 */
	String FOP_CONFIG_ENCODING = "UTF-8";

	/**
	 * name of FOP config file
	 */
	String FOP_CONFIG_FILE = "userconfig.xml";

	/**
	 * Renames an installed font from its current name to the new one.
	 */
	void renameFont(String fontName, String newFontName);

    /**
     * get all installed fonts
     * 
     * @return the available fonts
     */
	@Deprecated
    Vector<CMSFont> getFontData();

	/**
	 * Get information for a specific font.
	 *
	 * @param fontName name of font
	 *
	 * @return font info if found otherwise <code>null</code>
	 */
    CMSFont getCMSFont( String fontName );

	/**
	 * Reads font bytes
	 *
	 * @param anyFont the font to read
	 *
	 * @return the bytes of the font
	 */
	@Deprecated
    byte[] getFontBytes( CMSFont anyFont );

    /**
     * Reads the stored data of the named font as a stream.
     */
    InputStream getInputStream( String fontName );
}

/*
 * Keeps a list of named TrueType fonts, stored as files in the "data/fonts" directory under the
 * host's base directory. The list is recorded in "fonts.xml" in that same directory.
 * startManager() reloads the list from fonts.xml, and every change to it (add, delete, rename)
 * writes the list back through saveFontData(). saveFontData() also fires a FontEvent. Parsed
 * java.awt.Font objects are kept in a small cache keyed by font name, and each change removes the
 * affected name from that cache. Lookups by name scan the list and return the first match. All
 * changes to the list hold its monitor.
 */
package de.galbevo.firstspirit.server.fontmanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Cache;
import de.galbevo.firstspirit.access.admin.FontAlreadyExistsException;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.io.ExtendedServerHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.FontManager;
import de.galbevo.firstspirit.manager.FontManagerProxy;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.event.FontEvent;

import java.awt.Font;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Default {@link FontManager} implementation.
 */
public class FontManagerImpl extends AbstractManager implements FontManager
{

    private static final Class<FontManagerImpl> LOGGER = FontManagerImpl.class;

    /**
     * A concurrent queue, so readers such as getCMSFont and getFontNames can iterate without
     * locking. Changes still synchronize on it so that a change and its save to fonts.xml happen
     * as one step.
     */
    private final Collection<CMSFont> _fonts;
    private final Cache<String, Font> _cache;

    public FontManagerImpl()
    {
        _fonts = new ConcurrentLinkedQueue<CMSFont>();
        _cache = Cache.Factory.create(10);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return "FontManager";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startManager()
    {
        // The directory is created before loading, so later saves and font writes have a place to
        // go. The cache is cleared so no parsed Font outlives a reload.
        getFontsDir().mkdirs();
        _cache.clear();
        synchronized (_fonts)
        {
            _fonts.clear();
            loadFontData();
        }
        super.startManager();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopManager()
    {
        // The manager is stopped before the in-memory list and cache are emptied. Nothing is
        // written to fonts.xml here.
        super.stopManager();
        synchronized (_fonts)
        {
            _fonts.clear();
        }
        _cache.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getManagerInterface()
    {
        return FontManager.class;
    }

    /**
     * @return FontManagerProxy class
     */
    @Override
    public Class<FontManagerProxy> getClientHandler()
    {
        return FontManagerProxy.class;
    }

    /**
     * @return Extended ServerHandler
     */
    @Override
    public ManagerCallHandler _getServerHandler()
    {
        return new ExtendedServerHandler(getHost(), this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean deleteFont(final String name)
    {
        synchronized (_fonts) {
            for (Iterator<CMSFont> iterator = _fonts.iterator(); iterator.hasNext();) {
                CMSFont f = iterator.next();

                if (f.getName().equals(name)) {
                    // The match is removed through the collection, not the iterator, and the
                    // method returns right away, so the loop never goes on after the change.
                    _fonts.remove(f);
                    _cache.remove(name);

                    File fontFile = getFontFile(f);

                    // If the file cannot be deleted now, it is scheduled for deletion when the JVM
                    // exits. The font is still reported as removed.
                    if (fontFile.exists() && !fontFile.delete()) {
                        fontFile.deleteOnExit();
                    }

                    saveFontData();
                    return true;
                }
            }
        }

        return false;
    }

    /** Find the CMSFont's file. */
    private File getFontFile(final CMSFont cmsFont)
    {
        return getFontFile(cmsFont.getFileName());
    }

    /** Resolve a file name inside the fonts directory. */
    private File getFontFile(final String fileName)
    {
        final File fontsDir = getFontsDir();
        final File file = new File(fontsDir, fileName);
        try
        {
            // The trailing separator makes the prefix test exact. With a fonts directory
            // "/base/data/fonts", a name such as "../x.ttf" resolves to "/base/data/x.ttf" and is
            // rejected, and so is any path that resolves to a sibling directory like
            // "/base/data/fonts2".
            final String dirPath = fontsDir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(dirPath))
            {
                throw new IllegalArgumentException("Invalid font file name: " + fileName);
            }
        }
        catch (final IOException e)
        {
            throw new IllegalArgumentException("Invalid font file name: " + fileName, e);
        }
        return file;
    }

    /** Determine the fonts directory. */
    private File getFontsDir()
    {
        return new File(getHost().getBaseDir(), "data" + File.separator + "fonts");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public Vector<CMSFont> getFontData()
    {
        // Returns a snapshot, so changes to the returned Vector do not affect the managed list.
        return new Vector<CMSFont>(_fonts);
    }

    public List<String> getFontNames()
    {
        final List<String> result = new ArrayList<String>();
        for (final CMSFont font : _fonts)
        {
            result.add(font.getName());
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addFont(final String name, final InputStream data) throws IOException, FontAlreadyExistsException
    {
        CMSFont font = new CMSFont(name);
        File file = getFontFile(font);

        // The check is against the file on disk, not the in-memory list, so a file left without a
        // list entry still blocks the name.
        if (file.exists()) {
            throw new FontAlreadyExistsException(name);
        }

        // The output stream is closed before the font is parsed, and before the file is deleted
        // after a failed write.
        final OutputStream os = new BufferedOutputStream(new FileOutputStream(file));

        try (os) {
            // If the copy fails, the partial file is deleted after the stream has been closed, and
            // the IOException is rethrown.
            FileUtilities.copyStream(data, os);
        } catch (IOException e) {
            file.delete();
            throw e;
        }

        try {
            // The stored bytes are parsed as a TrueType font. If that fails, loadFont throws
            // IllegalArgumentException, and the file is removed so that no unusable font stays on
            // disk.
            addFont(font);
        } catch (IllegalArgumentException e) {
            file.delete();
            throw e;
        }
    }

    private void addFont(final CMSFont font) {
        // Parsing first means an invalid file never enters the list. The parsed Font itself is
        // thrown away here and is only cached later by getFont().
        loadFont(font);

        synchronized (_fonts)
        {
            // Any element equal to the new one (as CMSFont.equals decides) is dropped first, so
            // re-adding a font replaces its entry rather than duplicating it.
            _fonts.remove(font); //ensure, that there is no old copy anymore
            _fonts.add(font);
        }

        _cache.remove(font.getName());
        saveFontData();
    }

    private Font loadFont(final CMSFont font)
    {
        return loadFont(getFontFile(font));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void renameFont(final String oldName, final String newName)
    {

        synchronized (_fonts)
        {
            for (CMSFont f : _fonts) {

                if (!oldName.equals(f.getName())) {
                    continue;
                }

                String oldFilename = f.getFileName();
                File oldFile = getFontFile(oldFilename);
                // The new file name is always newName plus ".ttf". Each new name goes through the
                // same directory check as other lookups, so a name that escapes the fonts
                // directory throws IllegalArgumentException.
                File newFile = getFontFile(newName + ".ttf");
                // A missing old file counts as success, so only the name is changed. If renameTo
                // returns false, the entry keeps its old name and the cache is left alone.
                boolean success = !oldFile.exists() || oldFile.renameTo(newFile);

                if (success) {
                    f.setName(newName);
                    _cache.remove(oldName);
                }
                Logging.logInfo("Font '" + oldFilename + "' has been renamed to '"
                        + f.getFileName() + "'", LOGGER);
                break;
            }
        }

        // fonts.xml is saved and a FontEvent fired even when no font had the old name or the file
        // rename failed.
        saveFontData();
    }

    public Font getFont(final String name)
    {
        // A cache miss also happens for unknown names. Those return null and are not cached, so
        // the next call scans the list again.
        Font font = _cache.get(name);
        if (font == null)
        {
            final CMSFont cmsFont = getCMSFont(name);
            if (cmsFont != null) {
                font = loadFont(cmsFont);
                _cache.set(name, font);
            }
        }

        return font;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CMSFont getCMSFont(final String name) {
        for (CMSFont cmsFont : _fonts) {
            if (cmsFont.getName().equals(name)) {
                return cmsFont;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getFontBytes(final CMSFont font)
    {
        File fontFile = getFontFile(font.getFileName());

        if (fontFile.exists())
        {
            // Returns null when the file is missing, not an empty array.
            return FileUtilities.fileToByteArray(fontFile);
        }
        else
        {
            return null;
        }
    }

    public InputStream getInputStream(final String name)
    {
        final CMSFont font = getCMSFont(name);
        InputStream is = null;

        if (font != null)
        {
            try
            {
                final File file = getFontFile(font);

                // Only a regular file is opened, so a directory with the font's file name also
                // yields null. The caller owns the returned stream and must close it.
                if (!file.isFile())
                {
                    if (Logging.isDebugEnabled(LOGGER))
                    {
                        Logging.logDebug("font file for font '" + name + "' not " + "found at " + file, LOGGER);
                    }
                    return null;
                }
                else
                {
                    is = new FileInputStream(file);
                }
            }
            catch (final FileNotFoundException e)
            {
                Logging.logError("Unable to get input stream for " + name, e, LOGGER);
            }
        }
        return is;
    }

    /**
     * Persists the collection of {@link CMSFont}s and fires {@link FontEvent}.
     */
    protected void saveFontData()
    {
        // After the list is written, a FontEvent is fired outside the lock. A failed write is only
        // logged, so the event is fired even then.
        if (_fonts != null)
        {
            synchronized (_fonts)
            {
                String fontsFile = getFontsDir().getAbsolutePath() + File.separator + "fonts.xml";
                try
                {
                    XmlSerializer.save(_fonts, fontsFile, true);
                }
                catch (final IOException e)
                {
                    Logging.logError("Error saving fonts file " + fontsFile + " - " + e, e, LOGGER);
                }
            }
            getHost().getManager(EventManager.class).fireEvent(new FontEvent());
        }
    }

    /**
     * Load {@link CMSFont}s from disc (fonts.xml).
     */
    @SuppressWarnings("unchecked")
    private void loadFontData()
    {
        synchronized (_fonts)
        {
            try
            {
                File fontsFile = new File(getFontsDir(), "fonts.xml");
                if (fontsFile.exists())
                {
                    // The file is passed as a path string rather than the File built above.
                    // Entries are appended to the list, which startManager has just cleared.
                    _fonts.addAll((Collection<CMSFont>) XmlSerializer
                            .load(getFontsDir().getAbsolutePath() + File.separator + "fonts.xml", true));
                }
                else
                {
                    _fonts.clear();
                }
            }
            catch (final ClassCastException e)
            {
                // A fonts.xml whose content is not a collection leaves the list as it was, which
                // is empty during startManager.
                Logging.logError("FontManagerImpl.loadFontData() - " + e, e, LOGGER);
            }
        }
    }

    /**
     * Loads a font from the file system.
     *
     * @param file File
     * @return Font
     */
    private Font loadFont(final File file) {
        FileInputStream fontStream = null;
        final Font font;

        try
        {
            fontStream = new FileInputStream(file);
            try
            {
                // Any parsing failure, and a missing file below, are reported the same way: an
                // IllegalArgumentException carrying the file path. addFont relies on this to
                // remove the stored file.
                font = Font.createFont(Font.TRUETYPE_FONT, fontStream);
            }
            catch (final Exception e)
            {
                Logging.logError("Failed to create Font!" + file, e, LOGGER);
                throw new IllegalArgumentException(file.getPath());
            }
        }
        catch (final FileNotFoundException e)
        {
            Logging.logError("Failed to load font " + file, e, LOGGER);
            throw new IllegalArgumentException(file.getPath());
        }
        finally
        {
            // The stream is closed whether parsing succeeded or not. It is still null when opening
            // the file failed.
            IoUtil.saveClose(fontStream);
        }
        return font;
    }
}

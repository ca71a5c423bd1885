/*
 * Picks and caches an import handler for a named mapping, then runs imports of clipboard or reader
 * data through it into a DOM target. The outer class keeps handler factories twice: in a list for
 * probing transferables and in a map keyed by MIME type. It also keeps a cache of handlers per
 * mapping name, and subclasses supply the mapping documents through getMapping. The inner
 * Instance, bound to an editor engine and an outer Import, asks its subclass for the current
 * mapping name, looks up the handler and hands it a reader, passing itself along. Instance also
 * resolves media references, including redirecting scaled Word clipboard images to their
 * full-resolution siblings.
 */
package jalnevia.editor;

import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.util.OsUtil;

import jalnevia.Log;
import jalnevia.editor.imp.HTML.HTMLImportHandler;
import jalnevia.editor.imp.ImportHandler;
import jalnevia.editor.imp.ProgressHandler;
import jalnevia.editor.imp.text.TextImportHandler;

import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class Import
{
    /**
     * Ordered newest first, since addHandlerFactory inserts at the head; supportedMimeTypes
     * reports types in this order.
     */
    private final List<ImportHandler.Factory> m_handlerFactorys;
    /**
     * Keyed by the factory's MIME type; a second factory with the same type replaces the first
     * here but stays in the list.
     */
    private final Map<String,ImportHandler.Factory> m_handlerFactoryMap;
    /**
     * Holds, per mapping name, the handler built from that mapping and the versionTag it was built
     * from; a null version marks a fixed handler that is never rebuilt.
     */
    private final Map<String, HandlerCacheEntry> m_cacheMap = new HashMap<>();
    
    /**
     * Non-static, so each instance belongs to an Import whose factories and handler cache it uses;
     * subclasses name the current mapping and receive media, objects and found elements.
     */
    public abstract class Instance 
    {
        private static final String MS_WORD_CLIP_IMAGE_PREFIX = "clip_image";
        public Instance (EditorEngine e)
        {
            m_engine = e;
        }
        
        protected abstract String currentMapping ();

        public abstract void dataAvailable (Collection<String> datatypes);
        
        public abstract Element importMedia
            (Element target, String title, InputStream in);
            
        public abstract Element importObject (Element target);

        public void elementFound (Element e)
        {
        }

        public EditorEngine getEngine()
        {
            return m_engine;
        }

        /**
         * Resolved on every call, so a changed currentMapping or a newer mapping version takes
         * effect at the next import; null when no mapping name or handler applies.
         */
        public ImportHandler getHandler() 
        {
            return lookupHandler (currentMapping());
        }

        /**
         * Returns false without importing when there is no handler or the handler cannot get a
         * reader from the transferable.
         */
        public boolean importData
        (Node target, Transferable trans)
        {
            ImportHandler h;
            Reader r;
            if ((h = getHandler()) == null ||
                (r = h.getTransferReader (trans)) == null)
                    return false;
        
            return importData (h, target, r);
        }
        
        public boolean importData
        (Node target, Reader reader)
        {
            ImportHandler importHandler;
            if ((importHandler = getHandler()) == null || reader == null)
                    return false;

            return importData (importHandler, target, reader);
        }

        public boolean importData (ImportHandler h, Node target, Reader r)
        {
            return importData (h, target, r, null);
        }

        /**
         * Every public overload ends here; the handler receives this instance so it can call back
         * into it during the import.
         */
        protected final boolean importData
        (ImportHandler h, Node target, Reader r, ProgressHandler p) 
        {
            return h.importData (this, target, r, p);
        }

        /**
         * Tries the value as an absolute URL first. A malformed one is taken as a file path under
         * m_mediaPrefix and returned as a file URL only if that file exists; otherwise the error
         * is logged and null returned.
         */
        public URL getMediaURL (String value)
        {
            if (value == null || value.isEmpty ()) 
                return null;

            try 
            {
                // Word clipboard HTML names its images clip_image followed by a number, and such
                // references may be swapped for a full-resolution sibling before conversion.
                if (value.contains (MS_WORD_CLIP_IMAGE_PREFIX)) 
                {
                    value = _findFullResolutionImage_MsWord (value);
                }
                return new URL (value);
            } 
            catch (MalformedURLException error) 
            {
                // A null m_mediaPrefix makes File resolve value on its own, relative to the
                // working directory.
                File f = new File (m_mediaPrefix, value);
                if (f.exists ()) {
                    URI uri = f.toURI ();
                    try {
                        return uri.toURL ();
                    } catch (MalformedURLException error2) {
                        error = error2;
                    }
                }
                Log.error ("Invalid URL", error);
                return null;
            }
        }
        
        /**
         * Number expected for the next clip image; each reference advances it, so image numbers
         * must arrive in document order.
         */
        private int _expectedWordImageIndex = 1;

        /**
         * Treats a number above the expected one as a scaled copy whose original carries the
         * previous number. Example: with expected 3, ...clip_image004.png gives 4 > 3, so expected
         * becomes 5 and ...clip_image003.png is tried. A number below the expected one restarts
         * counting at 1, as for a new paste. Any failure, such as a missing dot after the number
         * or an unparsable number, returns the value unchanged.
         */
        private String _findFullResolutionImage_MsWord (String value)
        {
            int prefix_i = value.lastIndexOf (MS_WORD_CLIP_IMAGE_PREFIX);
            int dot_i = value.lastIndexOf ('.');
            String numberString = value.substring (prefix_i + MS_WORD_CLIP_IMAGE_PREFIX.length (), dot_i);
            try {
                // parse number
                int wordImageIndex = Integer.parseInt (numberString);
                
                if (wordImageIndex < _expectedWordImageIndex) {
                    _expectedWordImageIndex = 1;
                }

                // Equal numbers mean the image was not scaled, e.g. an image numbered 1 right
                // after a reset.
                boolean isImageScaled = wordImageIndex > _expectedWordImageIndex;
                
                _expectedWordImageIndex = wordImageIndex + 1;

                if (isImageScaled) {
                    // Zero-padded to three digits, e.g. 4 - 1 gives "003".
                    String indexUnscaledImage = String.format (Locale.ENGLISH, "%03d", wordImageIndex - 1);
                    String replacementUri = value.replace (MS_WORD_CLIP_IMAGE_PREFIX + numberString, MS_WORD_CLIP_IMAGE_PREFIX + indexUnscaledImage);
                    replacementUri = _macOsReplaceAuthority (replacementUri);
                    
                    // Checks the candidate as built, then swaps in each known picture extension in
                    // turn. The File(URI) constructor throws on URIs that are not absolute file
                    // URIs, which falls through to the catch below.
                    for (String pictureExtension: ImageUtil.PICTURE_EXTENSIONS) {
                        if (new File (new URI (replacementUri)).exists ()) {
                            return replacementUri;
                        } else {
                            replacementUri = replaceExtension (replacementUri, pictureExtension);
                        }
                    }
                    
                    Log.debug ("Could not find original word import resolution image for " + value);
                }
                
                return value;
            } catch (Throwable e) {
                Log.debug ("Could not correct original word import resolution image for " + value + " - " + e);
                return value;
            }
        }
        
        /**
         * On macOS, a file URI with an authority is stripped of it, because the File(URI)
         * constructor used by the caller rejects URIs with an authority component. Other systems
         * and unparsable strings pass through as given.
         */
        private String _macOsReplaceAuthority (String replacementPath)
        {
            if (OsUtil.isMacOSX ()) {
                try {
                    URI uri = new URI (replacementPath);
                    if ("file".equals (uri.getScheme ()) && uri.getAuthority () != null) {
                        replacementPath = uri.toString ().replace (uri.getAuthority (), "");
                    }
                } catch (URISyntaxException e) {
                    Log.debug ("Could not remove uri authority for mac os word import stuff. Trying default case.");
                }
            }
            return replacementPath;
        }
        
        /**
         * Example: "a/clip_image003.png" with "jpg" gives "a/clip_image003.jpg".
         */
        private String replaceExtension (String filename, String replacementExt)
        {
            int index = filename.lastIndexOf ('.');
            String extractExt = index < 0 ? "" : filename.substring (index + 1);
            return filename.replace (extractExt, replacementExt);
        }
        
        /**
         * Returns false when no registered factory accepts the transferable; otherwise passes the
         * accepted MIME types to dataAvailable before returning true.
         */
        public boolean transferableAvailable (Transferable t)
        {
            Collection<String> mimeTypes = supportedMimeTypes (t);
            if (mimeTypes.isEmpty ()) return false;
            dataAvailable (mimeTypes);
            return true;
        }
        
        EditorEngine m_engine;
        String m_mediaPrefix;
    }

    /**
     * Factories and fixed text handlers are set up here, so the handler cache starts out holding
     * the TEXT and TEXT_NP entries.
     */
    public Import()
    {
		m_handlerFactoryMap = new HashMap<>();
		m_handlerFactorys = new LinkedList<>();
		addDefaultHandlerFactorys();
    }

    /* ------------- Handling ---------------------------------------------- */
    private void addDefaultHandlerFactorys ()
    {
        // HTML goes in first, so once the text factory is added the list probes text before HTML.
        addHandlerFactory (HTMLImportHandler.FACTORY);
        addHandlerFactory (TextImportHandler.FACTORY);
        // Fixed handlers bypass getMapping; the boolean flag is the only difference between the
        // two text mappings.
        addStaticHandler (TEXT_MAPPING, 
            new TextImportHandler (TextImportHandler.FACTORY, true));
        addStaticHandler (TEXT_NP_MAPPING, 
            new TextImportHandler (TextImportHandler.FACTORY, false));

    }

    private void addHandlerFactory (ImportHandler.Factory f)
    {
		m_handlerFactorys.add (0, f);
		m_handlerFactoryMap.put (f.getMimeType (), f);
    }

    private Collection<String> supportedMimeTypes (Transferable trans)
    {
		List<String> l = new ArrayList<>();
		for (Object factoryObject : m_handlerFactorys) {
			ImportHandler.Factory f = (ImportHandler.Factory) factoryObject;
			if (f.transferableSupported (trans)) {
                l.add (f.getMimeType ());
			}
		}
		return l;
    }

    /**
     * Returns null when no factory is registered for the mapping's mimeType attribute.
     */
    private ImportHandler createHandler (Document map)
    {
	String mimeType = getMimeType (map);
        ImportHandler.Factory f = m_handlerFactoryMap.get (mimeType);
        if (f != null)
		return f.createHandler (map);
        return null;
    }

    private void addStaticHandler (String mapName, ImportHandler h)
    {
        HandlerCacheEntry cacheEntry = new HandlerCacheEntry ();
        cacheEntry.m_version = null;
        cacheEntry.m_value = h;
        m_cacheMap.put (mapName, cacheEntry);
    }

    /**
     * A cached entry with a null version is returned as is. Otherwise getMapping is asked with the
     * cached versionTag; a null answer keeps the cached handler, and a returned document replaces
     * both version and handler. An unknown name asks getMapping with a null version, and a null
     * answer leaves the cache untouched and returns null. A newly cached handler can itself be
     * null when no factory matches.
     */
    private ImportHandler lookupHandler (String mapName)
    {
		if (mapName == null)
			return null;
		ImportHandler ret = null;
		HandlerCacheEntry e = m_cacheMap.get (mapName);
        Document map;
        if (e != null) 
		{
            if (e.m_version == null ||
                (map = getMapping
                 (mapName, e.m_version)) == null)
                return e.m_value;
		} 
		else 
		{
				if ((map = getMapping (mapName, null)) == null)
					return null;
				e = new HandlerCacheEntry ();
				m_cacheMap.put (mapName, e);
		}
		e.m_version = getVersionTag (map);
		ret = e.m_value = createHandler (map);
	
		return ret;
    }

    /**
     * Both attributes are read from the mapping's root element; under DOM rules a missing
     * attribute yields an empty string.
     */
    protected String getMimeType (Document map)
    {
        return map.getDocumentElement ().getAttribute ("mimeType");
    }

    private String getVersionTag (Document map)
    {
        return map.getDocumentElement ().getAttribute ("versionTag");
    }

    /* ------------- Mapping ----------------------------------------------- */
    protected abstract Document getMapping
        (String mappingName, String versionTag);

	/* ------------- Internal classes -------------------------------------- */
	private static class HandlerCacheEntry
	{
		String m_version;
		ImportHandler m_value;
    }

	/* ------------- Default mappings -------------------------------------- */

    private final static String TEXT_MAPPING = "TEXT";
    private final static String TEXT_NP_MAPPING = "TEXT_NP";
}

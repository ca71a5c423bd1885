/*
 * Imports per-user bookmark files named "<id>_bookmarks.xml" during the transfer phase only, since
 * analyse does nothing. The id from the name is mapped to its new id, and the entry is
 * deserialised with the context's class mapper. A resulting List is handed to the BookmarkManager
 * together with the new user id, the project id and an id context built from the import context.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.manager.BookmarkManager;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.IdContextImpl;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class BookmarkImportHandler
    implements ImportEntryHandler {

    public boolean accept(final String entryName) {
        return entryName.endsWith("_bookmarks.xml");
    }

    public void analyse(final ImportContext context, final String entryName, final InputStream inputStream) {

    }

    public void transfer(final ImportContext context, final String entryName, final StreamContent streamContent) {
        int i = entryName.indexOf('_');
        if(i != -1) {
            // The text before the first underscore is the old user id, e.g. "17_bookmarks.xml"
            // yields 17.
            long usedId = Long.parseLong(entryName.substring(0, i));
            long newUserId = context.getNewId(usedId);

            context.setStatus("Importing bookmarks for user " + newUserId);
            try {
                Object object = XmlSerializer.fromXml(ExportUtil.getXmlReader(context, entryName, streamContent.getInputStream()), context.getClassMapper());
                // Any other deserialised type is ignored without a log entry.
                if(object instanceof List) {
                    IdContextImpl idContext = new IdContextImpl(context);
                    BookmarkManager bookmarkManager = context.getManager(BookmarkManager.class);
                    bookmarkManager.importBookmarks(newUserId, context.getProject().getID(), (List)object, idContext);
                }
            }
            catch(IOException e) {
                context.log("Error importing bookmarks - " + e, e, false);
            }
        }

    }

}

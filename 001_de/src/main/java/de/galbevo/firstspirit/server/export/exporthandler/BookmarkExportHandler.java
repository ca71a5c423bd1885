package de.galbevo.firstspirit.server.export.exporthandler;

import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.manager.BookmarkManager;
import de.galbevo.firstspirit.server.bookmark.BookmarkGroupDTO;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ProjectExporter;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;

import java.io.IOException;
import java.util.List;

/**
 * This export handler exports the user specific bookmarks to the
 * export archive as xml files. Each user that has bookmarks stored for
 * the project is exported in an xml file with the name "&lt;userId&gt;_bookmarks.xml".
 *
 */
public class BookmarkExportHandler implements ExportHandler {

    /**
     * Writes one entry per project user, and only for users who have at least one bookmark group.
     */
    @Override
    public void transfer(final ProjectExporter exporter, final TgzOutputStream tgzOutputStream)
        throws IOException {
        final BookmarkManager bookmarkManager = exporter.getManager(BookmarkManager.class);
        final ProjectDTO projectDTO = exporter.getProject();
        final List<Long> userIdList = projectDTO.getUserIds();

        // A user without groups gets no file, so the number of entries can be smaller than the
        // number of project users.
        for (final Long userId : userIdList) {
            final List<BookmarkGroupDTO> bookmarkGroups = bookmarkManager.getGroups(userId, projectDTO.getID());
            if (!bookmarkGroups.isEmpty()) {
                // The entry name is built from the numeric user id, e.g. user 42 gives
                // "42_bookmarks.xml". Ids are unique per project, so names never collide.
                final String entryName = userId + "_bookmarks.xml";
                exporter.setStatus("Writing " + entryName, true);
                ExportUtil.writeExportEntry(tgzOutputStream, entryName, XmlSerializer.toXml(bookmarkGroups));
            }
        }
    }

}

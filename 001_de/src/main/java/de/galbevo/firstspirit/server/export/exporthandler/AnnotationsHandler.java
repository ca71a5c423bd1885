package de.galbevo.firstspirit.server.export.exporthandler;

import de.galbevo.firstspirit.manager.MessageManager;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ProjectExporter;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;

import java.io.IOException;

/**
 * This export handler writes the XML export of the annotations
 * into an entry named "annotations.xml", if there are any.
 */
public class AnnotationsHandler implements ExportHandler {
    /**
     * Only writes an entry when the message manager returns non-empty XML. A null or empty result
     * leaves the archive without "annotations.xml", so the import side must tolerate its absence.
     */
    @Override
    public void transfer(final ProjectExporter exporter, final TgzOutputStream tgzOut) throws IOException {
        exporter.setStatus("Writing annotations.xml", true);

        //Unser MessageManager
        final MessageManager msgMgr = (MessageManager) exporter.getManager("MessageManager");

        //Wir holen die XML Darstellung aller Boards des Projekts
        final String xml = msgMgr.getAllMessageBoards(exporter.getProject().getID());

        //Nur wenn auch welche vorhanden sind, schreiben wir ein Entry
        if (xml != null && xml.length() > 0) {
            // The string is passed whole, so the entry length is known before the entry header is
            // written.
            ExportUtil.writeExportEntry(tgzOut, "annotations.xml", xml);
        }
    }
}

/*
 * Writes PresentationChannels.xml, which holds the presentation channels used by the project's
 * template sets. Each set's channel id is looked up through the template manager. Found channels
 * are collected in set order, and missing ones are only logged, so the file may list fewer
 * channels than there are sets.
 */
package de.galbevo.firstspirit.server.export.exporthandler;

import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.manager.TemplateManager;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ProjectExporter;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;
import de.galbevo.firstspirit.server.templatemanagement.PresentationChannelImpl;
import de.galbevo.firstspirit.server.templatemanagement.TemplateSetDTO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An export handler for exporting all presentation channels.
 */
public class PresentationChannelsHandler implements ExportHandler {

    @Override
    public void transfer(final ProjectExporter exporter, final TgzOutputStream out) throws IOException {
        exporter.setStatus("Writing PresentationChannels.xml", true);

        // The manager is fetched by name and cast, so anything other than a TemplateManager under
        // that name throws ClassCastException.
        final TemplateManager templateManager = (TemplateManager) exporter.getManager("TemplateManager");
        final List<TemplateSetDTO> sets = exporter.getProject().getTemplateSets();
        final List<PresentationChannelImpl> channels = new ArrayList<PresentationChannelImpl>();
        for (TemplateSetDTO set : sets) {
            final PresentationChannelImpl channel = templateManager.getPresentationChannel(set.getPresentationChannelId());
            if (channel != null) {
                channels.add(channel);
            } else {
                exporter.log("PresentationChannel with id " + set.getPresentationChannelId() + " not found");
            }
        }

        // A channel shared by several sets appears once per set, since nothing removes duplicates.
        ExportUtil.writeExportEntry(out, "PresentationChannels.xml", XmlSerializer.toXml(channels));
    }

}

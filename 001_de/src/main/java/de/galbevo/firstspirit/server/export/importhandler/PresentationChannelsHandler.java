/*
 * Reads the presentation channel list in `analyse` and matches each channel by name to one in the
 * template manager. A new channel is created under a mapped id only when no channel of that name
 * exists. The old-to-new channel id pairs are collected in the "PresentationChannelMap" context
 * attribute, and `transfer` does nothing.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.manager.TemplateManager;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.server.templatemanagement.PresentationChannelImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This handler is responsible for importing the presentation channels.
 */
public class PresentationChannelsHandler implements ImportEntryHandler {
  public final static String MAPPING = "PresentationChannels.xml";

  @Override
  public boolean accept(final String entryName) {
    return entryName.equals(MAPPING);
  }

  @Override
  public void analyse(final ImportContext context, final String entryName, final InputStream inputStream) {
    context.setStatus("Importing presentation channels");
    final TemplateManager templateManager = (TemplateManager) context.getManager("TemplateManager");

    // The map is created once and reused, so ids from the old project can be translated to channel
    // ids in the target.
    Map<Long, Long> channelMap = context.getAttribute("PresentationChannelMap");
    if (channelMap == null) {
      channelMap = new HashMap<Long, Long>();
      context.setAttribute("PresentationChannelMap", channelMap);
    }

    try {
      final List<PresentationChannelImpl> channels = (List<PresentationChannelImpl>) XmlSerializer.fromXml(ExportUtil.getXmlReader(context, entryName, inputStream), context.getClassMapper());

      for (final PresentationChannelImpl oldChannel : channels) {
        PresentationChannelImpl newChannel = templateManager.getPresentationChannel(oldChannel.getName());
        // A channel that already exists by name is reused, keeping its existing id and data; only
        // a missing one is created from the old channel's data.
        if (newChannel == null) {
          newChannel = new PresentationChannelImpl(context.getNewId(oldChannel.getId()));
          newChannel.updateData(oldChannel);
          templateManager.setPresentationChannel(newChannel);
          context.log("oldChannel: " + oldChannel.getId() + ", newChannel: " + newChannel.getId());
        }

        // Recorded for reused and new channels alike; for example, an old id of 5 maps to the id
        // of the channel already named the same.
        channelMap.put(oldChannel.getId(), newChannel.getId());
      }
    } catch (IOException e) {
      context.log("Error importing presentation channels - " + e, e, true);
    }
  }

  /**
   * All work happens in `analyse`, so there is nothing left to transfer.
   */
  @Override
  public void transfer(final ImportContext context, final String entryName, final StreamContent streamContent) {

  }
}

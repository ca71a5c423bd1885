package de.galbevo.firstspirit.manager;

import de.galbevo.firstspirit.server.templatemanagement.PresentationChannelImpl;

import java.util.List;

/**
 * A manager for PresentationChannels. Channels can be queried via their ID or name.
 */
public interface CachingTemplateManager {
    /**
     * Add the presentationChannel to the internal list.
     * @param presentationChannel The presentation channel to add.
     */
    void addPresentationChannel(PresentationChannelImpl presentationChannel);

    /**
     * Get a general list of all registered presentation channels.
     * @return list of all presentation channels
     */
    List<PresentationChannelImpl> getPresentationChannels();

    /**
     * Queries the presentation Channel for a given ID.
     * @param id The id of a presentationChannel.
     * @return The presentationChannel.
     */
    PresentationChannelImpl getPresentationChannel(long id);

    /**
     * Queries the presentation Channel via the given name.
     * @param name The name of a presentationChannel.
     * @return The presentationChannel.
     */
    PresentationChannelImpl getPresentationChannel(String name);

}

/*
 * Ensures a channel list contains a channel named exactly "JSON", adding one with extension "json"
 * and the JSON-Validator content processor when it is missing.
 */
package de.galbevo.firstspirit.server.templatemanagement;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;

class JsonSystemChannelCreator {
    static final String CHANNEL_NAME = "JSON";
    static final String EXTENSION = "json";

    /**
     * Returns true only when a channel was added, so the caller knows to save. idSupplier is
     * called only in that case, so no id is used up when the channel already exists.
     */
    boolean assertChannel(Collection<PresentationChannelImpl> presentationChannels, Supplier<Long> idSupplier) {
        Optional<PresentationChannelImpl> jsonChannel = presentationChannels.stream().filter(channel ->
                                                                                                     channel.getName().equals(CHANNEL_NAME)).findFirst();
        if (jsonChannel.isPresent()) {
            return false;
        }

        PresentationChannelImpl newJsonChannel = new PresentationChannelImpl(idSupplier.get(), 0);
        newJsonChannel.setName(JsonSystemChannelCreator.CHANNEL_NAME);
        newJsonChannel.setExtension(JsonSystemChannelCreator.EXTENSION);
        newJsonChannel.setContentProcessor("JSON-Validator");
        presentationChannels.add(newJsonChannel);
        return true;
    }
}

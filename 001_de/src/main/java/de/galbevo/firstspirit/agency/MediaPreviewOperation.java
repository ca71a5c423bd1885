package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.Media;

import java.util.EventObject;

/**
 * A configurable preview request for a media element; set the properties, then call perform.
 */
public interface MediaPreviewOperation {

    /**
     * Type information for {@link de.galbevo.firstspirit.agency.MediaPreviewOperation} operations.
     */
    OperationType<MediaPreviewOperation> TYPE = new OperationType<MediaPreviewOperation>() { };

    /**
     * Sets the source element of the preview
     *
     * @param source element to set as source
     */
    void setSource(IDProvider source);

    /**
     * Sets the language of the preview
     *
     * @param language language to use
     */
    void setLanguage(Language language);

    /**
     * Sets the resolution of the preview
     *
     * @param resolution resolution to use
     */
    void setResolution(Resolution resolution);

    /**
     * If set to true, the preview will be shown in the preview tab of the media store, or not
     *
     * @param applicationTabOnly if true, no preview dialog will be created; if false, a preview dialog will be shown (if possible); defaults to false
     */
    void setApplicationTabOnly(boolean applicationTabOnly);

    /**
     * Configure operation parameters from the given input event. Whether the preview is external or not may be set by this event if
     * the event is an action event or a mouse event.
     *
     * @param inputEvent event to extract input modifiers from
     */
    void configureFrom(EventObject inputEvent);

    /**
     * Perform a preview operation for the given and within the given properties.
     *
     * @param media media to preview
     */
    void perform(Media media);
}

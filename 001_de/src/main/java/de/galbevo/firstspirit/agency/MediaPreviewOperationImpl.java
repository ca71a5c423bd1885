/*
 * Collects preview parameters and can read keyboard and mouse modifiers from an input event. On
 * perform it builds a media show event from these values and hands it to ActionEventsAgent. Values
 * from the setters and from configureFrom persist across perform calls.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.client.gui.media.MediaApplicationHandler;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

public class MediaPreviewOperationImpl implements MediaPreviewOperation {

    private final SpecialistsBroker _broker;

    private IDProvider _source;

    private Language _language;

    private Resolution _resolution;

    private boolean _applicationTabOnly;

    private boolean _forceRefresh;

    private boolean _forcePictureExternal;

    private boolean _showExternalEvent;

    public MediaPreviewOperationImpl(final SpecialistsBroker broker) {
        _broker = broker;
    }

    @Override
    public void setSource(final IDProvider source) {
        _source = source;
    }

    @Override
    public void setLanguage(final Language language) {
        _language = language;
    }

    @Override
    public void setResolution(final Resolution resolution) {
        _resolution = resolution;
    }

    @Override
    public void setApplicationTabOnly(final boolean applicationTabOnly) {
        _applicationTabOnly = applicationTabOnly;
    }

    /**
     * Events other than MouseEvent and ActionEvent return early and leave the three modifier flags
     * as they were.
     */
    @Override
    public void configureFrom(final EventObject inputEvent) {
        final int modifiers;
        if (inputEvent instanceof MouseEvent) {
            modifiers = ((MouseEvent) inputEvent).getModifiers();
        } else if (inputEvent instanceof ActionEvent) {
            modifiers = ((ActionEvent) inputEvent).getModifiers();
        } else {
            return;
        }

        // Example: a right click with Shift held sets all three flags, Alt alone sets only
        // _forcePictureExternal, and a plain left click clears all three.
        _forceRefresh = (modifiers & InputEvent.SHIFT_MASK) > 0;
        // The & operators bind before |, so this tests for Alt or the right button.
        _forcePictureExternal = (modifiers & InputEvent.ALT_MASK | modifiers & InputEvent.BUTTON3_MASK) > 0;
        _showExternalEvent = (modifiers & InputEvent.BUTTON3_MASK) > 0;
    }

    @Override
    public void perform(final Media media) {
        final MediaApplicationHandler.ShowEventBuilder builder;
        // A right-button event chooses the external show event builder.
        if (_showExternalEvent) {
            builder = MediaApplicationHandler.showExternalEvent();
        } else {
            builder = MediaApplicationHandler.showEvent();
        }

        // Without a source set, the previewed media itself is used as the source.
        final de.galbevo.common.base.control.ActionEvent event = builder.media(media)
                .source(_source != null ? _source : media)
                .language(_language)
                .resolution(_resolution)
                .forceRefresh(_forceRefresh)
                .forceFallbackExternal(_forcePictureExternal)
                .onlyApplicationTab(_applicationTabOnly)
                .create();

        final ActionEventsAgent agent = _broker.requireSpecialist(ActionEventsAgent.TYPE);
        agent.process(event, null);
    }
}

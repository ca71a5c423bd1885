/*
 * Event carrying a DynamicIcon to the handlers registered under TYPE. The icon is stored as given
 * and returned unchanged by getDynamicIcon.
 */
package de.galbevo.firstspirit.launcher.event.icon;

import de.galbevo.firstspirit.launcher.event.Event;
import de.galbevo.firstspirit.launcher.event.EventType;
import de.galbevo.firstspirit.launcher.ui.icons.DynamicIcon;

import org.jetbrains.annotations.NotNull;

public class UpdateDynamicIconEvent implements Event {
    /**
     * This single instance is the key used both to register handlers and to look them up when the
     * event is fired.
     */
    public static final EventType<UpdateDynamicIconEvent> TYPE = new EventType<UpdateDynamicIconEvent>() {};
    private final DynamicIcon _dynamicIcon;

    public UpdateDynamicIconEvent(@NotNull DynamicIcon dynamicIcon) {
        _dynamicIcon = dynamicIcon;
    }

    @NotNull
    public DynamicIcon getDynamicIcon() {
        return _dynamicIcon;
    }

    @Override
    @NotNull
    public EventType<?> getType() {
        return TYPE;
    }
}

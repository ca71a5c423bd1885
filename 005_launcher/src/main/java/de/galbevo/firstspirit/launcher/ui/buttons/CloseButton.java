/*
 * A 22x22 hoverable toggle button showing a 10x9 close icon, dark or light variant chosen by the
 * flag, with a localized tooltip.
 */
package de.galbevo.firstspirit.launcher.ui.buttons;

import de.galbevo.firstspirit.launcher.event.EventManager;
import de.galbevo.firstspirit.launcher.ui.icons.UIIcon;
import de.galbevo.firstspirit.launcher.utils.Localization;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.awt.Dimension;

import org.jetbrains.annotations.NotNull;

/**
 * A button showing a close icon.
 */
public class CloseButton extends HoverableToggleButton {

    private static final long serialVersionUID = 1L;

    private static final Dimension SIZE = new Dimension(22, 22);
    private static final Dimension ICON_SIZE = new Dimension(10, 9);


    public CloseButton(@NotNull final EventManager eventManager, final boolean dark) {
        super(eventManager, dark ? UIIcon.UI_BUTTON_CLOSE_DARK.getIcon(ICON_SIZE) : UIIcon.UI_BUTTON_CLOSE.getIcon(ICON_SIZE));
        setToolTipText(Localization.getString("global_close"));
        UIUtils.overrideSize(this, SIZE);

        // Every click toggles the button and then clears the selection right away, so it acts as a
        // push button and is never left drawn in the selected, full-opacity state.
        addActionListener(e -> setSelected(false));
    }
}

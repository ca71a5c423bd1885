/*
 * An 11x27 hoverable button with a 3x19 icon and a localized tooltip for showing all applications.
 */
package de.galbevo.firstspirit.launcher.ui.buttons;

import de.galbevo.firstspirit.launcher.event.EventManager;
import de.galbevo.firstspirit.launcher.ui.icons.UIIcon;
import de.galbevo.firstspirit.launcher.utils.Localization;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.awt.Dimension;

import org.jetbrains.annotations.NotNull;

/**
 * A button for the "All Applications" view.
 */
public class MoreApplicationsButton extends HoverableToggleButton {

    private static final long serialVersionUID = 1L;

    private static final Dimension SIZE = new Dimension(11, 27);

    public MoreApplicationsButton(@NotNull final EventManager eventManager) {
        super(eventManager, UIIcon.UI_BUTTON_APPS_MORE.getIcon(new Dimension(3, 19)));
        setToolTipText(Localization.getString("LauncherFrame.tooltips.allApplications"));
        UIUtils.overrideSize(this, SIZE);

        // Clearing the selection after each click keeps it a push button, so its icon stays at
        // hover or faded opacity instead of full.
        addActionListener(e -> setSelected(false));
    }
}

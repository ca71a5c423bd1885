/*
 * A 24x24 copy button whose icon switches to a success icon when clicked. It switches itself back
 * after one second through a timer task that re-enables it and clears the selection.
 */
package de.galbevo.firstspirit.launcher.ui.buttons;

import de.galbevo.firstspirit.launcher.event.EventManager;
import de.galbevo.firstspirit.launcher.ui.icons.UIIcon;
import de.galbevo.firstspirit.launcher.utils.Localization;

import java.awt.Dimension;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

/**
 * A button used to copy to the clipboard.
 */
public class CopyButton extends HoverableToggleButton {

    private static final long serialVersionUID = 1L;

    public CopyButton(@NotNull final EventManager eventManager) {
        super(eventManager, UIIcon.UI_BUTTON_COPY.getIcon(new Dimension(24, 24)));
        setSelectedIcon(UIIcon.UI_BUTTON_COPY_SUCCESS.getIcon(new Dimension(24, 24)));
        setToolTipText(Localization.getString("LauncherFrame.tooltips.copyToClipboard"));

        addActionListener(e -> {
            // Only the change into the selected state starts the reset; while the button is
            // disabled, further clicks cannot untoggle it early.
            if (isSelected()) {
                // disable the button so the button is not visible as being hovered
                setEnabled(false);

                // set up a TimerTask to automatically reverse the change
                final Timer timer = new Timer(true);
                final TimerTask timerTask = new ResetTask(this);
                // The task runs on the timer's background thread after 1000 ms.
                timer.schedule(timerTask, 1000L);
            }
        });
    }

    private static class ResetTask extends TimerTask {
        private final HoverableToggleButton _button;

        ResetTask(@NotNull final CopyButton button) {
            _button = button;
        }

        @Override
        public void run() {
            // Re-enables before deselecting, so the button returns to its normal faded or hover
            // look.
            _button.setEnabled(true);
            _button.setSelected(false);
        }
    }
}

package de.galbevo.firstspirit.ui.gadgets.aspects.toolbar;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.keymap.KeymapSupport;
import de.galbevo.firstspirit.client.keymap.KeymapSupporter;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingComponentProvider;

import java.awt.AWTKeyStroke;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * {@link Action}s represent a method under the GoF Command pattern.
 *
 * <p>
 * <b>Topics:</b>
 * I) Configuration, II) Command
 */
public abstract class Action {

    /**
     * Set only by registerKeyStroke; unregisterKeyStroke relies on it being present.
     */
    private String _actionId;

    /**
     * Swing state holder; enabled flag, icon and tooltip all live here, so buttons bound to it
     * stay in sync.
     */
    private final AbstractAction _swingAction;

    /**
     * Created lazily on the first keystroke registration and kept for later unregistering.
     */
    private KeymapSupport _keymapSupport;


    /**
     * Initializes a new {@link Action} with the default name.
     */
    public Action() {
        this("NoNameAction");
    }

    /**
     * Initializes a new {@link Action} with the specified <code>name</code>.
     *
     * @param actionName Name, identifier of this action
     */
    public Action(String actionName) {
        // Delegates Swing events back to this wrapper so subclasses only override
        // actionPerformed().
        _swingAction = new AbstractAction(actionName) {

            @Override
            public void actionPerformed(ActionEvent e) {
                Action.this.actionPerformed(e);
            }
        };
    }

    /**
     * Returns the activity status of this action.
     *
     * @return <code>true</code> for an activated action, <code>false</code> for disabled action
     */
    public boolean isEnabled() {
        return _swingAction.isEnabled();
    }

    /**
     * Sets whether the action is enabled.
     *
     * @param enabled <code>true</code> to enable action
     */
	public void setEnabled(boolean enabled) {
		_swingAction.setEnabled(enabled);
	}

	/**
	 * Sets a new arbitrary {@link Icon}.
	 */
	public void setIcon(Icon icon) {
		_swingAction.putValue(javax.swing.Action.SMALL_ICON, icon);
	}

	/**
	 * @return The icon used by this Action.
	 */
	Icon getIcon() {
		// SMALL_ICON may hold a non-Icon value put through putValue, which would make this cast
		// fail.
		Object value = _swingAction.getValue(javax.swing.Action.SMALL_ICON);
		if (value != null) {
			return (Icon) value;
		}
		return null;
	}

    /**
    * Overwrite this method to implement your piece of code to be run when this action is executed.
    */
    public abstract void actionPerformed();

	/**
	 * Although one must overrule {@link #actionPerformed()}, this default implementation will invoke that method.
	 *
	 * <p>Note that the action event will not be passed, reason being that this {@link de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.Action}
	 * should be operational without the concept of an {@link ActionEvent}.
	 *
	 * @param e The {@link ActionEvent} describing all details of the user's interaction.
	 *          <code><b>null</b></code> if invoked manually from application code.
	 */
	public void actionPerformed(ActionEvent e) {
		actionPerformed();
	}

    /**
     * If you need it, the Swing action is here.
     *
     * @return The internal {@link AbstractAction} as {@link javax.swing.Action}
     */
    javax.swing.Action getSwingAction() {
        return _swingAction;
    }

    /**
     * Sets the specified value for the specified key in the action's
     * internal key/value map.
     *
     * @param key      The key of the value to set
     * @param newValue New value, or <code>null</code> to remove the
     *                 specified key
     *
     * @see #getSwingAction()
     * @see AbstractAction#putValue(String, Object)
     */
    public void putValue(String key, Object newValue) {
        // Accelerator and tooltip are kept consistent: whichever is set second merges the
        // keystroke text into the tooltip.
        if (javax.swing.Action.ACCELERATOR_KEY.equals(key)) {
            String tooltip = (String) _swingAction.getValue(javax.swing.Action.SHORT_DESCRIPTION);
            if (tooltip != null) {
                // Runs before the new accelerator is stored, using the stroke that is passed in.
                setTooltip(tooltip, (AWTKeyStroke) newValue);
            }
            _swingAction.putValue(key, newValue);
        } else if (javax.swing.Action.SHORT_DESCRIPTION.equals(key)) {
            // A null value removes the tooltip.
            String tooltip = newValue == null ? null : newValue.toString();
            Object accKey = _swingAction.getValue(javax.swing.Action.ACCELERATOR_KEY);
            // Without a keystroke accelerator the plain tooltip is stored unchanged.
            if (accKey instanceof AWTKeyStroke) {
                setTooltip(tooltip, (AWTKeyStroke) accKey);
            } else {
                _swingAction.putValue(javax.swing.Action.SHORT_DESCRIPTION, tooltip);
            }
        } else {
            _swingAction.putValue(key, newValue);
        }
    }

    private void setTooltip(String basicTip, AWTKeyStroke keyStroke) {
        String tooltip = basicTip;
        // Stores the tip unchanged when either part is null.
        if (keyStroke != null && tooltip != null) {
            String displayString = " (" + KeymapUtil.getKeystrokeDisplayText(keyStroke) + ")";
            // Skips the stroke suffix if it is already there, so repeated calls do not append it
            // twice.
            if (!tooltip.endsWith(displayString)) {
                // Replaces an older suffix, for example "Save (Ctrl+S)" becomes "Save " before the
                // new text is added.
                tooltip = stripKeyStroke(tooltip);
                tooltip += displayString;
            }
        }
        _swingAction.putValue(javax.swing.Action.SHORT_DESCRIPTION, tooltip);
    }

    private static String stripKeyStroke(String tooltip) {
        // Cuts from the last "(", so a tip that just ends with its own parenthesis loses that text
        // as well.
        if (tooltip.endsWith(")")) { // NON-NLS
            int startKeyStrokeIndex = tooltip.lastIndexOf('(');
            if (startKeyStrokeIndex > -1) {
                tooltip = tooltip.substring(0, startKeyStrokeIndex);
            }
        }
        return tooltip;
    }

    /**
     * Registers the specified key stroke associated with this {@link Action}.
     *
     * @param componentProvider {@link SwingComponentProvider components} associated with
     *                          this action key stroke.
     * @param keyStroke the keystroke string
     */
    public void registerKeyStroke(SwingComponentProvider componentProvider, String keyStroke) {
        // Parses the standard Swing keystroke syntax and returns null when the text is invalid;
        // that case is logged and ignored.
        KeyStroke stroke = KeyStroke.getKeyStroke(keyStroke);
        if (stroke == null) {
            Logging.logWarning("KeyStroke string '" + keyStroke + " is invalid.", Action.class);
        } else {
            registerKeyStroke(componentProvider, stroke);
        }
    }

    /**
     * Registers the specified key stroke associated with this {@link Action}.
     *
     * @param componentProvider {@link SwingComponentProvider components} associated with
     *                          this action key stroke.
     * @param keyStroke the keystroke
     */
    private void registerKeyStroke(SwingComponentProvider componentProvider, KeyStroke keyStroke) {
        JComponent c = componentProvider.getComponent();
        // The keymap support is bound to the first component; later calls with other providers
        // reuse it.
        if (_keymapSupport == null) {
            _keymapSupport = KeymapSupporter.support(c);
        }

        // Components that are not focusable would never get the key events.
        c.setFocusable(true);

        Object actionIdentifier = getSwingAction().getValue(javax.swing.Action.ACTION_COMMAND_KEY);
        // Combines provider class, action class and command key, or else NAME, so the same action
        // on different providers gets different ids.
        String actionId = componentProvider.getClass().getCanonicalName() + '_' + getClass().getName() + '_' + (actionIdentifier == null ? getSwingAction().getValue(javax.swing.Action.NAME) : actionIdentifier);
        // Only the most recent id is kept, so unregistering removes only the last registration.
        _actionId = actionId;

        _keymapSupport.registerClientAction(actionId, _swingAction, keyStroke);

        // Passes through putValue so the tooltip gains the keystroke suffix.
        putValue("AcceleratorKey", keyStroke);
        _swingAction.putValue("LongDescription", KeymapUtil.getKeystrokeDisplayText(keyStroke));
    }

    /**
     * Unregisters this action's keystroke.
     *
     * @see #registerKeyStroke(SwingComponentProvider, String)
     */
    public void unregisterKeyStroke() {
        // Fails with a null pointer if no keystroke was ever registered.
        _keymapSupport.unregisterClientAction(_actionId);
    }
}

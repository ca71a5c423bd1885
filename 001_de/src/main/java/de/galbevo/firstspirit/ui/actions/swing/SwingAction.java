/*
 * Adapts an action to a Swing action. The constructor copies the action's identifier, icons, text,
 * description, accelerator, selected state and enabled state into the Swing value map. create can
 * also register a change listener that reapplies appearance or enabled state through the event
 * dispatch thread helper. A property listener rebuilds the tooltip whenever the description or the
 * accelerator changes. Performing wraps the Swing event, records usage for mouse-triggered calls
 * without Alt, and then delegates to the action.
 */
package de.galbevo.firstspirit.ui.actions.swing;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.agency.ActionAgent;
import de.galbevo.firstspirit.client.keymap.KeyboardShortcut;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.ui.actions.Action;
import de.galbevo.firstspirit.ui.actions.ActionContext;
import de.galbevo.firstspirit.ui.actions.Actions;
import de.galbevo.firstspirit.ui.actions.ChangeListener;
import de.galbevo.firstspirit.ui.actions.aspects.Selectable;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

/**
 * Special {@link javax.swing.Action} that delegates the
 * appearance to the respective {@link Action} object.
 *
 * @see Action
 */
public class SwingAction extends AbstractAction {

	/**
	 * Custom value key holding the plain description. SHORT_DESCRIPTION is kept separate because
	 * it carries the description with the shortcut appended.
	 */
	private static final String ACTION_DESCRIPTION = "fs.description";

	private final ActionContext _context;
	private final Action _action;

	private SwingAction(final ActionContext context, final Action action) {
		_context = context;
		_action = action;

		putValue(ACTION_COMMAND_KEY,
			_context.requireSpecialist(ActionAgent.TYPE).getIdentifier(_action));

		// These run before the property listener is attached, so the initial tooltip has to be
		// built here by calling updateDescription directly.
		updateAppearance();
		updateDescription();
		updateEnabledState();

		addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				if (ACTION_DESCRIPTION.equals(evt.getPropertyName())
					|| ACCELERATOR_KEY.equals(evt.getPropertyName())) {

					EventDispatchThreadHelper.invokeLater(new Runnable() {
						@Override
						public void run() {
							updateDescription();
						}
					});
				}
			}
		});
	}

	/**
	 * Creates a new {@link SwingAction} that is updated automatically whenever the
	 * specified {@link Action} is changed.
	 *
	 * @param context the action context
	 * @param action the action to be performed when the action is executed
	 */
	public static SwingAction create(final ActionContext context, final Action action) {
		return create(context, action, true);
	}

	/**
	 * Creates a new {@link SwingAction} that is updated automatically if and only if
	 * the parameter {@code updating} is {@code true}.
	 *
	 * @param context the action context
	 * @param action the action to be performed when the action is executed
	 */
	public static SwingAction create(
		final ActionContext context, final Action action, final boolean updating) {

		final SwingAction swingAction = new SwingAction(context, action);
		if (updating) {
			// When updating is false, the values stay as set at construction. Otherwise each
			// notification schedules only the matching update, either enabled state or appearance.
			action.addChangeListener(new ChangeListener.Adapter() {

				@Override
				public void onEnabledStateChanged() {
					EventDispatchThreadHelper.invokeLater(new Runnable() {
						@Override
						public void run() {
							swingAction.updateEnabledState();
						}
					});
				}

				@Override
				public void onAppearanceChanged() {
					EventDispatchThreadHelper.invokeLater(new Runnable() {
						@Override
						public void run() {
							swingAction.updateAppearance();
						}
					});
				}
			});
		}

		return swingAction;
	}

	private void updateAppearance() {
		putValue(SMALL_ICON, _action.getSmallIcon());
		putValue(LARGE_ICON_KEY, _action.getIcon());
		putValue(NAME, _action.getText());

		// Falls back to the action text, so the tooltip still names the action when it has no
		// description.
		final String description = _action.getDescription();
		if (description != null) {
			putValue(ACTION_DESCRIPTION, description);
		} else {
			putValue(ACTION_DESCRIPTION, _action.getText());
		}

		final KeyboardShortcut shortcut = _context
			.requireSpecialist(ActionAgent.TYPE)
			.getPrimaryKeyboardShortcut(_action);
		if (shortcut != null) {
			// The accelerator is set to null when there is no shortcut, so a shortcut removed
			// since the last update is dropped along with its tooltip suffix.
			putValue(ACCELERATOR_KEY, shortcut.getKeystroke());
		} else {
			putValue(ACCELERATOR_KEY, null);
		}

		final Selectable selectable = _action.getAspect(Selectable.TYPE);
		// Stored as a boolean; an action without the Selectable aspect counts as not selected.
		putValue(SELECTED_KEY, selectable != null && selectable.isSelected());
	}

	private void updateDescription() {
		final String description = (String) getValue(ACTION_DESCRIPTION);
		// Example: a description "Save" with an accelerator becomes "Save (" plus the keymap
		// display text plus ")". A null or empty description clears the tooltip even when a
		// shortcut exists.
		if (description != null && !description.isEmpty()) {
			final StringBuilder builder = new StringBuilder();
			builder.append(description);

			final KeyStroke accelerator = (KeyStroke) getValue(ACCELERATOR_KEY);
			if (accelerator != null) {
				builder.append(" (")
					.append(KeymapUtil.getKeystrokeDisplayText(accelerator))
					.append(')');
			}

			putValue(SHORT_DESCRIPTION, builder.toString());
		} else {
			putValue(SHORT_DESCRIPTION, null);
		}
	}

	private void updateEnabledState() {
		setEnabled(_action.isEnabled());
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final EventImpl event = EventImpl.create(e);
		// Usage is tracked only for mouse-triggered events without Alt. Tracking failures of any
		// kind are logged at debug level and never stop the action from running.
		if (event.isMouseEvent() && !event.isAltDown()) {
			try {
				Actions.track(_context, _action);
			} catch (final Throwable throwable) {
				Logging.logDebug("Tracking error", throwable, getClass());
			}
		}

		_action.perform(event);

		// Logs the identifier that the constructor stored under ACTION_COMMAND_KEY.
		Logging.logDebug("Performed action '" + getValue(ACTION_COMMAND_KEY) + '\'', getClass());
	}
}

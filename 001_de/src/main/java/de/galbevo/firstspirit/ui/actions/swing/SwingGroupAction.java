package de.galbevo.firstspirit.ui.actions.swing;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.agency.ActionAgent;
import de.galbevo.firstspirit.ui.actions.ActionContext;
import de.galbevo.firstspirit.ui.actions.ActionGroup;
import de.galbevo.firstspirit.ui.actions.GroupChangeListener;
import de.galbevo.firstspirit.ui.actions.aspects.Performable;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Special {@link javax.swing.Action} that delegates the
 * appearance to the respective {@link ActionGroup} object.
 *
 * @see ActionGroup
 */
public class SwingGroupAction extends AbstractAction {

	private final ActionGroup _actionGroup;

	/**
	 * Unlike SwingAction, only the small icon is set and the description goes straight to the
	 * tooltip, without shortcut text.
	 */
	private SwingGroupAction(final ActionContext context, final ActionGroup actionGroup) {
		_actionGroup = actionGroup;

		putValue(ACTION_COMMAND_KEY,
			context.requireSpecialist(ActionAgent.TYPE).getIdentifier(_actionGroup));

		updateAppearance();
		updateEnabledState();
	}

	/**
	 * Creates a new {@link SwingGroupAction} that is updated automatically whenever
	 * the specified {@link ActionGroup} is changed.
	 *
	 * @param context the action context
	 * @param actionGroup the group to be performed when the action is executed
	 */
	public static SwingGroupAction create(final ActionContext context, final ActionGroup actionGroup) {
		return create(context, actionGroup, true);
	}

	/**
	 * Creates a new {@link SwingGroupAction} that is updated automatically if and only if
	 * the parameter {@code updating} is {@code true}.
	 *
	 * @param context the action context
	 * @param actionGroup the group to be performed when the action is executed
	 */
	public static SwingGroupAction create(
		final ActionContext context, final ActionGroup actionGroup, final boolean updating) {

		final SwingGroupAction swingAction = new SwingGroupAction(context, actionGroup);
		if (updating) {
			// Changes are applied on the event dispatch thread; without updating the group's later
			// state changes are not reflected.
			actionGroup.addChangeListener(new GroupChangeListener.Adapter() {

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
		putValue(SMALL_ICON, _actionGroup.getSmallIcon());
		putValue(NAME, _actionGroup.getText());

		final String description = _actionGroup.getDescription();
		if (description != null) {
			putValue(SHORT_DESCRIPTION, description);
		} else {
			// Falls back to the group's text so the tooltip is not empty when no description
			// exists.
			putValue(SHORT_DESCRIPTION, _actionGroup.getText());
		}
	}

	private void updateEnabledState() {
		setEnabled(_actionGroup.isEnabled());
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Triggering does nothing when the group has no Performable aspect; the action may still
		// appear enabled.
		final Performable performable = _actionGroup.getAspect(Performable.TYPE);
		if (performable != null) {
			performable.perform(EventImpl.create(e));
		}
	}
}

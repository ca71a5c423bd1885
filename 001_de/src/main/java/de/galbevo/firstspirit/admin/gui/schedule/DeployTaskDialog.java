package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.DeployTarget;
import de.galbevo.firstspirit.access.schedule.DeployTask;
import de.galbevo.firstspirit.admin.AbstractDeployTarget;
import de.galbevo.firstspirit.common.gui.PropertyDialog;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.scheduler.DeployTargetDTO;
import de.galbevo.firstspirit.server.scheduler.DeployTargetDialogFactory;
import de.galbevo.firstspirit.server.scheduler.DeployTargetFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Editor of a deploy task: the kind of deployment and the kind of target. On OK the editor of the
 * chosen target opens; the task takes type and target only once that editor is confirmed, too.
 */
public class DeployTaskDialog extends PropertyDialog implements ScheduleTaskDialog {

	private static final long serialVersionUID = 1L;

	private final Host _host;
	private final DeployTask _task;
	/** The deploy target factories the modules publish, in the order of the target choice. */
	private final List<DeployTargetFactory<DeployTargetDTO, AbstractDeployTarget<?>>> _targetFactories;
	/**
	 * Display names in the same order as _targetFactories: an index into one list is valid for the
	 * other.
	 */
	private final List<String> _targetNames = new ArrayList<String>();

	public DeployTaskDialog(final Host host, final Window owner, final DeployTask task) {
		super(owner, host.getResourceBundle().getString("fs.admin.gui.schedule.DeployTaskDialog_Title"));
		_host = host;
		_task = task;
		// The factories are instantiated once per dialog; both drop-down and getResult rely on
		// this fixed list.
		_targetFactories = getTargetFactories(host);
		final ResourceBundle bundle = host.getResourceBundle();

		addEditor("type", bundle.getString("fs.admin.gui.schedule.DeployTaskDialog_Type"), DROP_DOWN).init(Arrays.asList(DeployTask.Type.values()));
		setValue("type", task.getType());

		final DeployTarget target = task.getTarget();
		String selected = null;
		for (final DeployTargetFactory<DeployTargetDTO, AbstractDeployTarget<?>> factory : _targetFactories) {
			_targetNames.add(factory.getDisplayName());
			// Only the first factory whose API type matches the current target is preselected. A
			// null target matches none.
			if (selected == null && factory.getApiType().isInstance(target)) {
				selected = factory.getDisplayName();
			}
		}
		final InputComponent targetEditor = addEditor("target", bundle.getString("fs.admin.gui.schedule.DeployTaskDialog_Target"), DROP_DOWN);
		targetEditor.init(_targetNames);
		// without a target yet, the first kind stays chosen
		if (selected != null) {
			targetEditor.setValue(selected);
		}
	}

	/**
	 * Shows the dialog and then the editor of the chosen target (a new one if the kind of target
	 * changed).
	 *
	 * @return true if both were confirmed and the task took the values
	 */
	@Override
	public boolean getResult() {
		if (!super.getResult()) {
			return false;
		}
		// The choice is found by display name, so two factories with the same name both resolve to
		// the first.
		final int index = _targetNames.indexOf(getValue("target"));
		if (index < 0) {
			// no module offers a kind of target
			return false;
		}
		final DeployTargetFactory<DeployTargetDTO, AbstractDeployTarget<?>> factory = _targetFactories.get(index);
		// The task's current target may be null or of another kind; either way a new one is
		// created below.
		AbstractDeployTarget<?> target = (AbstractDeployTarget<?>) _task.getTarget();
		if (!factory.getApiType().isInstance(target)) {
			// A new target is only built here and not yet given to the task, so cancelling its
			// editor discards it.
			target = factory.create(_task, factory.create());
		}
		// Without an editor factory there is nothing more to confirm, and the values are taken at
		// once.
		final DeployTargetDialogFactory editorFactory = factory.createEditorFactory(DeployTargetDialogFactory.class, _task, target);
		if (editorFactory != null && !editorFactory.createDialog(_host, getOwner()).getResult()) {
			return false;
		}
		// Type and target are written only after the target editor was confirmed; a cancel leaves
		// the task's type as it was.
		_task.setType((DeployTask.Type) getValue("type"));
		// An existing target was edited in place, so only a newly created one has to be set.
		if (target != _task.getTarget()) {
			_task.setTarget(target);
		}
		return true;
	}

	/**
	 * Instantiates the deploy target factories published by the modules, as DeployTaskImpl does.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static List<DeployTargetFactory<DeployTargetDTO, AbstractDeployTarget<?>>> getTargetFactories(final Host host) {
		final List<DeployTargetFactory<DeployTargetDTO, AbstractDeployTarget<?>>> result = new ArrayList<DeployTargetFactory<DeployTargetDTO, AbstractDeployTarget<?>>>();
		// The host's connection is expected to be a ManagerProvider; otherwise the cast throws.
		final ModuleManager moduleManager = ((ManagerProvider) host.getConnection()).getManager(ModuleManager.class);
		for (final Class<? extends DeployTargetFactory> factoryClass : moduleManager.getPublicClasses(DeployTargetFactory.class)) {
			try {
				// A factory that cannot be instantiated is logged and skipped. With none left, the
				// target choice is empty and getResult returns false.
				result.add(factoryClass.newInstance());
			} catch (final InstantiationException e) {
				Logging.logError("failure creating deploy target factory '" + factoryClass.getName() + "' - " + e, e, DeployTaskDialog.class);
			} catch (final IllegalAccessException e) {
				Logging.logError("failure creating deploy target factory '" + factoryClass.getName() + "' - " + e, e, DeployTaskDialog.class);
			}
		}
		return result;
	}

	/**
	 * Loaded by name through DeployTaskFactoryImpl.
	 */
	public static class DeployTaskDialogFactory extends ScheduleTaskDialogFactory {

		public DeployTaskDialogFactory(final DeployTask task) {
			super(task);
		}

		@Override
		public ScheduleTaskDialog createDialog(final Host host) {
			// the dialog belongs to the window the user works in (the schedule entry editor)
			return new DeployTaskDialog(host, KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), (DeployTask) getTask());
		}
	}
}

package de.galbevo.firstspirit.scheduling;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.common.gui.PropertyDialog;
import de.galbevo.firstspirit.module.ScheduleTaskSpecification;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.ResourceBundle;

/**
 * Editor factory of the tasks a module defines through a {@link ScheduleTaskSpecification}; loaded by
 * name through {@link ConfigurableScheduleTaskFactory#createEditorFactory}. The task's custom data is
 * edited in the form the specification names; without one, name and description are edited.
 */
public class ConfigurableScheduleTaskDialogFactory extends ScheduleTaskDialogFactory {

    private final ScheduleTaskSpecification _specification;

    public ConfigurableScheduleTaskDialogFactory(final ConfigurableScheduleTask task, final ScheduleTaskSpecification specification) {
        super(task);
        _specification = specification;
    }

    @Override
    public ScheduleTaskDialog createDialog(final Host host) {
        // the dialog belongs to the window the user works in (the schedule entry editor)
        final Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        // getFormFactory may return null. The dialog then edits name and description itself.
        return new ConfigurableScheduleTaskDialog<ScheduleTaskData>(host, owner, (ConfigurableScheduleTask<ScheduleTaskData>) getTask(),
                _specification.getFormFactory(ScheduleTaskFormFactory.class));
    }

    /**
     * Name and description of the task, or the module's form if the specification names one.
     */
    private static class ConfigurableScheduleTaskDialog<D extends ScheduleTaskData> extends PropertyDialog implements ScheduleTaskDialog {

        private static final long serialVersionUID = 1L;

        private final Host _host;
        private final ConfigurableScheduleTask<D> _task;
        private final ScheduleTaskFormFactory<D> _formFactory;

        ConfigurableScheduleTaskDialog(final Host host, final Window owner, final ConfigurableScheduleTask<D> task, final ScheduleTaskFormFactory<D> formFactory) {
            super(owner, task.getName());
            _host = host;
            _task = task;
            _formFactory = formFactory;
            // These editors are always built. With a form factory, getResult never calls
            // super.getResult, so they go unused.
            final ResourceBundle bundle = host.getResourceBundle();
            final InputComponent name = addEditor("name", bundle.getString("fs.admin.gui.schedule.ConfigurableScheduleTaskDialog_Name"), TEXT);
            name.setValue(task.getName());
            name.setProperty("empty", "false");
            addEditor("description", bundle.getString("fs.admin.gui.schedule.ConfigurableScheduleTaskDialog_Description"), TEXT).setValue(task.getDescription());
        }

        /**
         * @return true if the dialog (or the module's form) was confirmed; the task then holds the
         *         edited values
         */
        @Override
        public boolean getResult() {
            if (_formFactory != null) {
                // The host must be a GuiHost, or the cast throws. A new form is created on every
                // call.
                final ScheduleTaskForm<D> form = _formFactory.createForm(GuiHostDelegatingSpecialistsBroker.from((GuiHost) _host));
                final ScheduleTaskForm.ScheduleTaskConfiguration<D> configuration = new TaskConfiguration();
                form.load(configuration);
                // When the form is cancelled, store is not called and false is returned.
                if (!form.openAndWait(getOwner(), getTitle())) {
                    return false;
                }
                form.store(configuration);
                return true;
            }
            if (!super.getResult()) {
                return false;
            }
            // The name is trimmed and the description is stored as entered.
            _task.setName(((String) getValue("name")).trim());
            _task.setDescription((String) getValue("description"));
            return true;
        }

        /** The task as the module's form sees it. */
        private class TaskConfiguration implements ScheduleTaskForm.ScheduleTaskConfiguration<D> {

            @Override
            public D getCustomData() {
                return _task.getCustomData();
            }

            @Override
            public void setCustomData(final D customData) {
                _task.setCustomData(customData);
            }

            @Override
            public String getName() {
                return _task.getName();
            }

            @Override
            public void setName(final String name) {
                _task.setName(name);
            }

            @Override
            public String getDescription() {
                return _task.getDescription();
            }

            @Override
            public void setDescription(final String description) {
                _task.setDescription(description);
            }
        }
    }
}

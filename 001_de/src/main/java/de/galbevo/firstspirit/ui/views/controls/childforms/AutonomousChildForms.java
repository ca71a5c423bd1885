/*
 * Manages child forms opened as separate client tabs for one host control and child form context.
 * open records each model in a set and shows it in the foreground; reload refreshes every recorded
 * model against the host control; close asks the action-events agent to close each tab whose model
 * is a child form model with an equal context. The editing, storing and validation callbacks do
 * nothing and isModified returns false, so these forms add no veto or stored changes to the host.
 */
package de.galbevo.firstspirit.ui.views.controls.childforms;

import de.galbevo.common.TypedFilter;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.control.EditorialTabsEvents;
import de.galbevo.firstspirit.client.gui.tabbing.ControlTabConfiguration;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContext;
import de.galbevo.firstspirit.ui.views.Control;
import de.galbevo.firstspirit.ui.views.aspects.Veto;

import java.util.HashSet;
import java.util.Set;

class AutonomousChildForms implements ChildForms {
    private final SpecialistsBroker _broker;
    private final Control _hostControl;
    private final ChildFormContext _context;
    /**
     * Being a HashSet, reopening an equal model adds no second entry; close does not take entries
     * out.
     */
    private final Set<ChildFormModel> _models;

    AutonomousChildForms(final SpecialistsBroker broker, final Control hostControl, final ChildFormContext context) {
        _broker = broker;
        _hostControl = hostControl;
        _context = context;
        _models = new HashSet<>();
    }

    @Override
    public void reload() {
        // Each model opened so far is refreshed against the host control through the shared
        // ChildFormModels helper.
        for (final ChildFormModel model : _models)
            ChildFormModels.refresh(model, _broker, _hostControl);
    }

    @Override
    public void setEnabled(final boolean enable) {

    }

    @Override
    public void invalidate() {

    }

    @Override
    public void revalidate() {

    }

    @Override
    public void onFinishEditing() {

    }

    @Override
    public void onBeforeStore() throws Veto {

    }

    @Override
    public void store() {

    }

    @Override
    public void onAfterStore() {

    }

    @Override
    public void onBeforeLockRemoval() {

    }

    @Override
    public boolean isModified() {
        // Always false, whether or not any form is open.
        return false;
    }

    public void open(final ChildFormModel model) {
        // Recording the model is what lets later reload calls refresh it.
        _models.add(model);
        ClientUtil.show(model).openInForeground(true).execute();
    }

    public void close() {
        // Closing uses a tab filter instead of _models, so it reaches every tab whose model
        // carries this context, including tabs this instance did not open.
        _broker.requireSpecialist(ActionEventsAgent.TYPE).process(EditorialTabsEvents.closeTabs(
                new ChildFormContextTabFilter(_context)), null);
    }

    /**
     * Accepts only ControlTabConfiguration entries, as given to the TypedFilter constructor, whose
     * model is a ChildFormModel with a context equal to the one given here.
     */
    private static class ChildFormContextTabFilter extends TypedFilter<ControlTabConfiguration> {
        private final ChildFormContext _context;

        ChildFormContextTabFilter(final ChildFormContext context) {
            super(ControlTabConfiguration.class);
            _context = context;
        }

        @Override
        public boolean accept(final ControlTabConfiguration configuration) {
            final Object model = configuration.getModel();
            // The instanceof check also turns away tabs with a null model.
            return model instanceof ChildFormModel && ((ChildFormModel) model).getContext().equals(_context);
        }
    }
}

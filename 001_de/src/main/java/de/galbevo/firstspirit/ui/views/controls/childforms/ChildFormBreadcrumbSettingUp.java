/*
 * Builds the breadcrumb for a child form nested in a host control: one styled item per form from
 * the current model up through its parents, then an item for the host control. Only the current
 * form's item carries text, and each item's border color follows the most important validation
 * state of its control's views, recomputed by validation listeners. Double-clicking a form item
 * asks the mediator to open that model; double-clicking the host item asks it to close all forms.
 * Without a mediator only the form items are added, with no borders or activation.
 */
package de.galbevo.firstspirit.ui.views.controls.childforms;

import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.popup.Popup;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.Labelable;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildForm;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.views.Control;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.aspects.Validating;
import de.galbevo.firstspirit.ui.views.aspects.breadcrumb.Breadcrumb;
import de.galbevo.firstspirit.ui.views.aspects.breadcrumb.BreadcrumbSettingUp;
import de.galbevo.firstspirit.ui.views.swing.Borders;

import java.awt.event.MouseEvent;
import java.util.EnumSet;
import java.util.EventObject;

import javax.swing.SwingUtilities;

class ChildFormBreadcrumbSettingUp implements BreadcrumbSettingUp {
    private final ChildFormModel _model;
    private final ChildFormsMediator _mediator;

    ChildFormBreadcrumbSettingUp(final ChildFormModel model, final ChildFormsMediator mediator) {
        _model = model;
        _mediator = mediator;
    }

    @SuppressWarnings("unused")
    @Override
    public void setUp(final Breadcrumb breadcrumb) {
        // region model: ChildForms
        boolean iconOnly = false;
        // The loop update sets iconOnly after the first pass, so for a chain A (current), B, C the
        // items are added in that order, and only A shows text while B and C show icons only.
        for (ChildFormModel model = _model; model != null; model = model.getParent(), iconOnly = true) add(breadcrumb, model, _mediator, iconOnly);
        // With no mediator there is no host control to show, so setup ends after the form items.
        if (_mediator == null) return;
        // endregion

        // region host
        final Control hostControl = _mediator.getHostControl();
        breadcrumb.addItem(new Breadcrumb.Item.Model() {
            @Override
            public void setTool(final Breadcrumb.Item item) {
                item.setIcon(hostControl.getIcon());
                item.setText(hostControl.getDisplayName());
                item.setNavigationEnabled(false);

                // A listener goes onto every view that has a Validating aspect; each signal
                // recomputes the border from all views, not just the one that fired.
                for (final View view : hostControl.getViews()) {
                    final Validating validating = view.getAspect(Validating.TYPE);
                    if (validating != null) {
                        validating.addValidationListener(new SignalListener() {
                            @Override
                            public void onEvent() {
                                updateItem(item, hostControl);
                            }
                        });
                    }
                }

                // The border is set right away so it is correct before any validation signal
                // arrives.
                updateItem(item, hostControl);
            }

            @Override
            public void onNavigation(final Popup popup) {
            }

            @Override
            public void onActivation(final ExecutionContext context) {
                final EventObject eventObject = context.getEventObject();
                if (!(eventObject instanceof MouseEvent)) return;
                final MouseEvent mouseEvent = (MouseEvent) eventObject;
                // Only a left double-click on the host item reaches closeAll; other clicks and
                // non-mouse events do nothing.
                if (SwingUtilities.isLeftMouseButton(mouseEvent) && mouseEvent.getClickCount() == 2) _mediator.closeAll();
            }
        });
        // endregion
    }

    @SuppressWarnings("WeakerAccess")
    private static void updateItem(final Breadcrumb.Item item, final Control control) {
        // If no view has a Validating aspect the set stays empty and is still handed to
        // getMostImportant.
        final EnumSet<ValueState> valueStates = EnumSet.noneOf(ValueState.class);
        for (final View view : control.getViews()) {
            final Validating validating = view.getAspect(Validating.TYPE);
            if (validating != null) valueStates.add(validating.getValidationState());
        }
        // One state is picked for the whole control, so a single view with a more important state
        // decides the border color over all the others.
        final ValueState valueState = ValueState.getMostImportant(valueStates);
        item.setBorderColor(Borders.getColor(valueState));
    }

    @SuppressWarnings({"WeakerAccess", "UnusedAssignment"})
    private static void add(final Breadcrumb breadcrumb, final ChildFormModel model, final ChildFormsMediator mediator, boolean iconOnly) {
        // region model: ChildForm
        final StringBuilder itemText = new StringBuilder("<html><span style=\"white-space: nowrap;\">");
        final SwingGadget gadget = model.getContext().getGadget();
        final Labelable labelable = gadget.getAspect(Labelable.TYPE);
        // The label prefix is added only when the gadget has a Labelable aspect with a non-null
        // label.
        if (labelable != null && labelable.getLabel() != null) itemText.append(labelable.getLabel()).append(": ");
        final ChildForm.SnippetProvider snippetProvider = model.getChildForm().getSnippetProvider();
        itemText.append(StringUtil.stripHtml(snippetProvider.getHeader()));
        breadcrumb.addStyledItem(new Breadcrumb.Item.Model() {
            @Override
            public void setTool(final Breadcrumb.Item item) {
                item.setIcon(snippetProvider.getIcon());
                // Icon-only items get no text at all, not even the label prefix built above.
                if (!iconOnly) item.setText(itemText.toString());
                item.setNavigationEnabled(false);

                // The control is requested when setTool runs; a null mediator or a null control
                // leaves the item without validation border updates.
                final ChildFormControl control = mediator != null ? mediator.requestControl(model) : null;

                if (control != null) {
                    for (final View view : control.getViews()) {
                        final Validating validating = view.getAspect(Validating.TYPE);
                        if (validating != null) {
                            validating.addValidationListener(new SignalListener() {
                                @Override
                                public void onEvent() {
                                    updateItem(item, control);
                                }
                            });
                        }
                    }

                    updateItem(item, control);
                }
            }

            @Override
            public void onNavigation(final Popup popup) {
            }

            @Override
            public void onActivation(final ExecutionContext context) {
                final EventObject eventObject = context.getEventObject();
                // Activation needs a mediator and a mouse event; anything else returns at once.
                if (mediator == null || !(eventObject instanceof MouseEvent)) return;
                final MouseEvent mouseEvent = (MouseEvent) eventObject;
                // Since the chain includes parents, a left double-click on a parent's item opens
                // that parent model through the mediator.
                if (SwingUtilities.isLeftMouseButton(mouseEvent) && mouseEvent.getClickCount() == 2) mediator.open(model);
            }
        });
        // endregion
    }
}

/*
 * Fills a breadcrumb for a child form shown on its own: first a styled item naming the form, then,
 * if the host model resolves to an editorial view control, an item for that host. The form item is
 * built once from the gadget's label, the form's snippet header and icon, and the lock state read
 * during setUp; its navigation is disabled and it ignores activation. The host item shows the host
 * model when it is double-clicked with the left button or clicked once with the middle button.
 */
package de.galbevo.firstspirit.ui.views.controls.childforms;

import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.ui.common.popup.Popup;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.gadgets.aspects.Labelable;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormLocking;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.aspects.breadcrumb.Breadcrumb;
import de.galbevo.firstspirit.ui.views.aspects.breadcrumb.BreadcrumbSettingUp;

import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.SwingUtilities;

class AutonomousChildFormBreadcrumbSettingUp implements BreadcrumbSettingUp {
    private final ChildFormModel _model;
    private final ControlContext _context;

    AutonomousChildFormBreadcrumbSettingUp(final ChildFormModel model, final ControlContext context) {
        _model = model;
        _context = context;
    }

    @SuppressWarnings("unused")
    @Override
    public void setUp(final Breadcrumb breadcrumb) {
        // region model: ChildForm
        final StringBuilder itemText = new StringBuilder("<html><span style=\"white-space: nowrap;\">");
        final SwingGadget gadget = _model.getContext().getGadget();
        final Labelable labelable = gadget.getAspect(Labelable.TYPE);
        // The label prefix needs both a Labelable aspect and a non-null label, so a form with
        // header "Intro" reads "Teaser: Intro" with label "Teaser", and just "Intro" without one.
        if (labelable != null && labelable.getLabel() != null) {
            itemText.append(labelable.getLabel()).append(": ");
        }
        final ChildForm childForm = _model.getChildForm();
        final ChildForm.SnippetProvider snippetProvider = childForm.getSnippetProvider();
        final ChildFormLocking locking = gadget.getAspect(ChildFormLocking.TYPE);
        // A missing ChildFormLocking aspect counts as unlocked; the value is captured here and not
        // re-read inside setTool, so the lock overlay reflects the state at setUp time.
        final boolean locked = locking != null && locking.isLocked(childForm.getIdentifier());
        // The header is stripped of HTML before it is appended, since it goes into the HTML item
        // text.
        itemText.append(StringUtil.stripHtml(snippetProvider.getHeader()));
        breadcrumb.addStyledItem(new Breadcrumb.Item.Model() {
            @Override
            public void setTool(final Breadcrumb.Item item) {
                item.setIcon(snippetProvider.getIcon());
                if (locked) {
                    item.setOverlayIcon(IconLibrary.breadcrumbOverlayLock);
                }
                item.setText(itemText.toString());
                item.setNavigationEnabled(false);
            }

            @Override
            public void onNavigation(final Popup popup) {}

            @Override
            public void onActivation(final ExecutionContext context) {}
        });
        // endregion

        // region host
        final Object hostModel = _model.getContext().getHost();
        // The host item needs both a host model and a control for it; a null host skips the
        // lookup, and a null control from requestControl leaves the host item out entirely.
        final EditorialViewControlAgent.UIControl hostControl = hostModel != null ? _context.requireSpecialist(EditorialViewControlAgent.TYPE).requestControl(hostModel) : null;
        if (hostControl != null) {
            breadcrumb.addItem(new Breadcrumb.Item.Model() {
                @Override
                public void setTool(final Breadcrumb.Item item) {
                    item.setIcon(hostControl.getIcon());
                    item.setText(hostControl.getDisplayName());
                }

                @Override
                public void onNavigation(final Popup popup) {}

                @Override
                public void onActivation(final ExecutionContext context) {
                    final EventObject eventObject = context.getEventObject();
                    if (!(eventObject instanceof MouseEvent)) return;
                    final MouseEvent mouseEvent = (MouseEvent) eventObject;
                    // Since && binds tighter than ||, this reads as a left double-click or a
                    // middle single-click; every other mouse gesture is ignored.
                    if (SwingUtilities.isLeftMouseButton(mouseEvent) && mouseEvent.getClickCount() == 2 ||
                        SwingUtilities.isMiddleMouseButton(mouseEvent) && mouseEvent.getClickCount() == 1) {
                        // The mouse event configures how the host is shown before execute runs the
                        // request.
                        ClientUtil.show(hostModel).configureFrom(mouseEvent).execute();
                    }
                }
            });
        }
        // endregion
    }
}

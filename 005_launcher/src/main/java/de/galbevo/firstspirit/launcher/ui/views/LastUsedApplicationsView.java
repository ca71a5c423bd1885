/*
 * Shows the last-used-applications model as panels that start their application on click and carry
 * a close button. Construction appends one panel per model entry in model order and then rebuilds
 * the layout. After that, model add events insert a panel at the top, and model remove events drop
 * the panel at the event's index. The close button does not remove its panel directly. It fires
 * RemoveLastUsedApplicationEvent, and the panel disappears only when a matching model removal
 * event arrives.
 */
package de.galbevo.firstspirit.launcher.ui.views;

import de.galbevo.firstspirit.launcher.ApplicationController;
import de.galbevo.firstspirit.launcher.ApplicationDTO;
import de.galbevo.firstspirit.launcher.LauncherContext;
import de.galbevo.firstspirit.launcher.Model;
import de.galbevo.firstspirit.launcher.event.application.RemoveLastUsedApplicationEvent;
import de.galbevo.firstspirit.launcher.event.model.ModelDataAddedEvent;
import de.galbevo.firstspirit.launcher.event.model.ModelDataRemovedEvent;
import de.galbevo.firstspirit.launcher.ui.icons.UIIcon;
import de.galbevo.firstspirit.launcher.ui.panels.ApplicationPanel;
import de.galbevo.firstspirit.launcher.utils.GridBagConstraintsBuilder;
import de.galbevo.firstspirit.launcher.utils.Localization;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * The "last used applications" view
 */
public class LastUsedApplicationsView extends ApplicationsView {

    private static final long serialVersionUID = 1L;
    public static final String VIEW_NAME = "lastUsedApplications";
    private final Model<ApplicationDTO> _lastUsedApplicationsModel;

    public LastUsedApplicationsView(final @NotNull LauncherContext context,
                                    final @NotNull ApplicationController applicationController) {
        super(context, VIEW_NAME, UIIcon.UI_VIEW_LAST_USED_APPLICATIONS.getIcon(new Dimension(15, 15)));

        getButton().setToolTipText(Localization.getString("LauncherFrame.tooltips.recentlyUsed"));
        // The model is assigned before createInitialPanels reads it. The base constructor has
        // already built the content panel.
        _lastUsedApplicationsModel = applicationController.getLastUsedApplications();

        createInitialPanels();
        createEventHandlers();
    }

    /**
     * A full rebuild: the content panel is cleared, including the filler. Each panel is re-added
     * at its list index, with a 5 px gap for every row except the first. updateFiller then puts
     * the filler back, and the whole view is repainted.
     */
    private void updateLayout() {
        getContentPanel().removeAll();
        int index = 0;
        for (final ApplicationPanel applicationPanel : getApplicationPanels()) {

            final GridBagConstraintsBuilder gbc = GridBagConstraintsBuilder.builder();
            if (index > 0) {
                gbc.insets(5, 0, 0, 0);
            } else {
                gbc.insets(0, 0, 0, 0);
            }
            gbc.fill(GridBagConstraints.HORIZONTAL);
            gbc.weights(1, 0);
            gbc.xy(0, index++);

            getContentPanel().add(applicationPanel, gbc.create());
        }
        updateFiller();
        UIUtils.revalidateAndRepaint(this);
    }

    /**
     * Each entry is appended, so the order returned by getAll becomes the top-to-bottom order.
     */
    private void createInitialPanels() {
        final Collection<ApplicationDTO> all = _lastUsedApplicationsModel.getAll();
        for (final ApplicationDTO applicationDTO : all) {
            createApplicationPanel(applicationDTO, false);
        }
        updateLayout();
    }

    @Override
    @NotNull ApplicationPanel createApplicationPanel(final @NotNull ApplicationDTO applicationDTO, final boolean insertAtBeginning) {
        // The base call adds and lays out the panel. Click handling and the close button are
        // attached afterwards.
        final ApplicationPanel applicationPanel = super.createApplicationPanel(applicationDTO, insertAtBeginning);
        applicationPanel.startApplicationOnClick();
        // The close action captures the DTO, not a row index, so it still refers to the right
        // entry after rows shift.
        applicationPanel.createCloseButton(() -> getContext().fireEvent(new RemoveLastUsedApplicationEvent(applicationDTO)), false);
        return applicationPanel;
    }

    @Override
    @NotNull String getEmptyViewText() {
        return Localization.getString("LauncherFrame.views.recentlyUsed.emptyText");
    }

    private void createEventHandlers() {
        getContext().addEventHandler(ModelDataAddedEvent.TYPE, event -> {
            // All models fire the same event type, so the identity check keeps out events from
            // other models.
            if (event.getSource() != _lastUsedApplicationsModel)
                return;

            final ApplicationDTO element = (ApplicationDTO) event.getElement();
            // New entries go to the top, above older ones.
            createApplicationPanel(element, true);
        });
        getContext().addEventHandler(ModelDataRemovedEvent.TYPE, event -> {
            if (event.getSource() != _lastUsedApplicationsModel)
                return;

            // The event's model index is used directly as the position in the panel list.
            removeApplicationPanel(event.getIndex());
        });
    }
}

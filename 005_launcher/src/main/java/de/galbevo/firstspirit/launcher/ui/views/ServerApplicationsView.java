/*
 * Lists last used servers as ServerPanels. They are kept in _serverPanels rather than in the
 * inherited application panel list, but are placed in the same inherited content panel alongside
 * its filler. The constructor adds one panel per model entry in model order and then registers
 * handlers. Model add events put a server at the top, and remove events drop it by index.
 * UpdateServerDTOEvent re-sorts the panels by last-used time, newest first. Selecting this view
 * calls setStatus(true) on the top panel. Each change reassigns grid rows from _serverPanels order
 * and re-places the filler, which is overridden to depend on the component count and
 * _serverPanels.
 */
package de.galbevo.firstspirit.launcher.ui.views;

import de.galbevo.firstspirit.launcher.ApplicationController;
import de.galbevo.firstspirit.launcher.LauncherContext;
import de.galbevo.firstspirit.launcher.Model;
import de.galbevo.firstspirit.launcher.ServerDTO;
import de.galbevo.firstspirit.launcher.event.model.ModelDataAddedEvent;
import de.galbevo.firstspirit.launcher.event.model.ModelDataRemovedEvent;
import de.galbevo.firstspirit.launcher.event.server.UpdateServerDTOEvent;
import de.galbevo.firstspirit.launcher.event.view.ViewSelectionEvent;
import de.galbevo.firstspirit.launcher.ui.icons.UIIcon;
import de.galbevo.firstspirit.launcher.ui.panels.ServerPanel;
import de.galbevo.firstspirit.launcher.utils.Colors;
import de.galbevo.firstspirit.launcher.utils.GridBagConstraintsBuilder;
import de.galbevo.firstspirit.launcher.utils.Localization;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;

/**
 * The server applications view
 */
public class ServerApplicationsView extends ApplicationsView {

    private static final long serialVersionUID = 1L;
    public static final String VIEW_NAME = "serverApplications";
    private final Model<ServerDTO> _lastUsedServersModel;
    private final List<ServerPanel> _serverPanels;

    public ServerApplicationsView(final @NotNull LauncherContext context,
                                  final @NotNull ApplicationController applicationController) {
        super(context, VIEW_NAME, UIIcon.UI_VIEW_SERVER_OVERVIEW.getIcon(new Dimension(15, 11)));

        getButton().setToolTipText(Localization.getString("LauncherFrame.tooltips.serverOverview"));
        // The background is set before any server panel is added.
        UIUtils.setBackground(getContentPanel(), Colors.SERVER_APPLICATION_PANEL_UNHOVERED.getColor());

        _lastUsedServersModel = applicationController.getLastUsedServers();
        // Copy-on-write, so the loop in updateServerInfoPanels works on a snapshot. The list must
        // exist before the addServer loop below.
        _serverPanels = new CopyOnWriteArrayList<>();
        for (final ServerDTO serverDTO : _lastUsedServersModel.getAll()) {
            addServer(serverDTO, false);
        }

        createEventHandlers();
        updateFiller();
    }

    @Override
    @NotNull
    String getEmptyViewText() {
        return Localization.getString("LauncherFrame.views.serverOverview.emptyText");
    }

    @Override
    @NotNull JLabel getFillerBox() {
        // The color is applied on every call, replacing the base's secondary color. The base
        // creates the label only once.
        final JLabel fillerBox = super.getFillerBox();
        fillerBox.setForeground(Colors.SERVER_APPLICATION_PANEL_FONT.getColor());
        return fillerBox;
    }

    private void createEventHandlers() {
        getContext().addEventHandler(ViewSelectionEvent.TYPE, (ViewSelectionEvent event) -> {
            // The event fires for any view; only the selection of this view is handled.
            if (!VIEW_NAME.equals(event.getViewName()))
                return;

            if (!_serverPanels.isEmpty()) {
                _serverPanels.get(0).setStatus(true);
            }
        });

        getContext().addEventHandler(ModelDataAddedEvent.TYPE, event -> {
            if (event.getSource() != _lastUsedServersModel)
                return;

            final ServerDTO serverDTO = (ServerDTO) event.getElement();
            addServer(serverDTO, true);
            UIUtils.revalidateAndRepaint(this);
        });
        getContext().addEventHandler(ModelDataRemovedEvent.TYPE, event -> {
            if (event.getSource() != _lastUsedServersModel)
                return;

            removeServer(event.getIndex());
            UIUtils.revalidateAndRepaint(this);
        });
        getContext().addEventHandler(UpdateServerDTOEvent.TYPE, (UpdateServerDTOEvent event) -> {
            // Sorts in descending order because dto2 is compared to dto1: a last-used value of 200
            // comes before 100. No source check is made, so every UpdateServerDTOEvent triggers a
            // re-sort.
            _serverPanels.sort((final ServerPanel dto1, final ServerPanel dto2) ->
                    Long.compare(dto2.getServerDTO().getLastUsed(), dto1.getServerDTO().getLastUsed()));

            updateServerInfoPanels();
            updateFiller();
            UIUtils.revalidateAndRepaint(this);
        });
    }

    private void addServer(final @NotNull ServerDTO serverDTO, final boolean insertAtBeginning) {
        addServerInfoPanel(serverDTO, insertAtBeginning);
        updateFiller();
    }

    private void removeServer(final int index) {
        // The panel is removed from the content panel explicitly because updateServerInfoPanels
        // only re-adds panels still in the list. The remaining panels are then renumbered.
        getContentPanel().remove(_serverPanels.get(index));
        _serverPanels.remove(index);
        updateServerInfoPanels();
        updateFiller();
    }

    @Override
    void updateFiller() {
        final GridBagConstraintsBuilder gbc = GridBagConstraintsBuilder.builder();
        gbc.insets(0, 0, 0, 0);
        gbc.fill(GridBagConstraints.BOTH);
        gbc.weights(1, 1);
        // The row is the component count, at least 1. With two server panels plus the filler
        // present, the count is 3, so the filler goes to row 3, below rows 0 and 1. With nothing
        // added yet, the count 0 gives row 1.
        gbc.xy(0, Math.max(1, getContentPanel().getComponentCount()));

        getContentPanel().remove(getFillerBox());
        getContentPanel().add(getFillerBox(), gbc.create());
        // Emptiness is judged by _serverPanels, not by the inherited application panel list.
        getFillerBox().setText("<html><div style='text-align: center;'>"
                + (_serverPanels.isEmpty() ? getEmptyViewText() : "") + "</div></html>");
    }

    /**
     * Each panel is removed and re-added so its new constraints take effect. Row 0 gets no top
     * gap; later rows get 5 px.
     */
    private void updateServerInfoPanels() {
        int currentY = 0;
        final GridBagConstraintsBuilder gbc = GridBagConstraintsBuilder.builder();
        gbc.fill(GridBagConstraints.HORIZONTAL);
        gbc.weights(1, 0);
        for (final ServerPanel serverPanel : _serverPanels) {
            getContentPanel().remove(serverPanel);
            gbc.insets(currentY > 0 ? 5 : 0, 0, 0, 0);
            gbc.xy(0, currentY++);
            getContentPanel().add(serverPanel, gbc.create());
        }
    }

    private void addServerInfoPanel(final @NotNull ServerDTO serverDTO, final boolean insertAtBeginning) {
        // With insertAtBeginning set, the new panel lands in row 0 after the renumbering, and all
        // others move down one row.
        final ServerPanel serverPanel = new ServerPanel(getContext(), serverDTO);
        if (insertAtBeginning) {
            _serverPanels.add(0, serverPanel);
        } else {
            _serverPanels.add(serverPanel);
        }
        updateServerInfoPanels();
    }
}

/*
 * Abstract Swing panel that adds a global-transport row to a caller's details panel and opens a
 * flyout window listing global property options. createAndAddGlobalPanel must run before
 * updateGlobalProperties or any flyout call, since it creates the label, button, row panel and
 * properties panel those use. The row's button toggles the flyout through a lazily created
 * TooltipWindowManager anchored to the row panel. After each toggle, and when the window fires
 * windowClosed, updateFlyoutButton swaps the expand and collapse icon sets. Subclasses reach the
 * shared action processor and broker through getters.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.navigation.ppool.sync.GlobalPropertiesPanel;
import de.galbevo.firstspirit.common.gui.ToolButton;
import de.galbevo.firstspirit.common.gui.TooltipWindowManager;
import de.galbevo.firstspirit.feature.FeatureCreationModel;
import de.galbevo.firstspirit.transport.PropertiesTransportOptions;
import de.galbevo.firstspirit.transport.PropertiesTransportOptionsImpl;

import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.EnumSet;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class TransportInfoPanel extends JPanel {

	private final ActionProcessor _actionProcessor;
	private final SpecialistsBroker _broker;
	private JPanel _globalPanel;
	private JLabel _globalLbl;
	private ToolButton _globalBtn;
	private GlobalPropertiesPanel _globalPropPanel;
	private TooltipWindowManager _windowManager;
	private GlobalWindowListener _globalWindowListener;


	public TransportInfoPanel(ActionProcessor actionProcessor, SpecialistsBroker broker) {
		_actionProcessor = actionProcessor;
		_broker = broker;
	}

	/**
	 * Builds the row as caption, strut and glue, with the glue pushing the status label and flyout
	 * button to the right. The label and button are enabled only when isGlobalTransportAllowed
	 * returns true for the broker. The event generator is passed unchanged to the
	 * GlobalPropertiesPanel.
	 */
	protected void createAndAddGlobalPanel(final JPanel detailsPanel,
	                    final UnaryFunction<ActionEvent, EnumSet<PropertiesTransportOptions.ProjectPropertyType>> globalExportEventGenerator) {
		final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);

		_globalPanel = InfoPanels.createPanel();
		_globalPanel.add(InfoPanels.createLabel(
				localizationAgent.getMessage("fs-resource.fs.client.multisite.sync.GlobalTransport.Lbl")));
		_globalPanel.add(Box.createHorizontalStrut(5));
		_globalPanel.add(Box.createGlue());
		_globalLbl = InfoPanels.createLabel();
		_globalPanel.add(_globalLbl);

		_globalBtn = new ToolButton.Builder()
				.action(new AbstractAction() {
					private static final long serialVersionUID = 1L;

					@Override
					public void actionPerformed(java.awt.event.ActionEvent e) {
						// The flyout window's current visibility decides whether to open or close
						// it. The icons are refreshed afterwards so they match the new state.
						if (getWindowManager().getWindow().isVisible()) {
							closeGlobalWindow();
						}
						else {
							openGlobalWindow();
						}
						updateFlyoutButton();
					}
				})
				.icon(IconLibrary.getIcon("sync/arrow_expand"))
				.hover(IconLibrary.getIcon("sync/arrow_expand_active"))
				.disabled(IconLibrary.getIcon("sync/arrow_expand_inactive"))
				.build();
		_globalPanel.add(Box.createHorizontalStrut(5));
		_globalPanel.add(_globalBtn);
		boolean globalTransportAllowed = PropertiesTransportOptionsImpl.isGlobalTransportAllowed(_broker);
		_globalLbl.setEnabled(globalTransportAllowed);
		_globalBtn.setEnabled(globalTransportAllowed);

		detailsPanel.add(_globalPanel);

		_globalPropPanel = new GlobalPropertiesPanel(_actionProcessor, _broker, globalExportEventGenerator);
	}

	/**
	 * Call this only after createAndAddGlobalPanel, because _globalLbl and _globalPropPanel are
	 * null until then. An empty export set shows the inactive text and any entry shows the active
	 * text. Either way, the flyout panel is refreshed with the same model.
	 */
	protected void updateGlobalProperties(final FeatureCreationModel model) {
		final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
		final EnumSet<PropertiesTransportOptions.ProjectPropertyType> globalExports = model.getGlobalExports();
		if (globalExports.isEmpty()) {
			_globalLbl.setText(localizationAgent.getMessage("fs-resource.fs.client.multisite.sync.GlobalTransport.Inactive"));
		}
		else {
			_globalLbl.setText(localizationAgent.getMessage("fs-resource.fs.client.multisite.sync.GlobalTransport.Active"));
		}
		_globalPropPanel.update(model);
	}

	private TooltipWindowManager getWindowManager() {
		// The manager and listener are created together on first use and then reused. If either is
		// null, both are rebuilt. The manager is anchored to _globalPanel, so the row must already
		// exist.
		if(_windowManager == null || _globalWindowListener == null) {
			_globalWindowListener = new GlobalWindowListener(this);
			_windowManager = TooltipWindowManager.createInstance(_globalPanel, false, false);
			_windowManager.addWindowListener(_globalWindowListener);
		}
		return _windowManager;
	}
	
	void updateFlyoutButton() {
		if (getWindowManager().getWindow().isVisible()) {
			_globalBtn.setIcon(IconLibrary.getIcon("sync/arrow_collapse"));
			_globalBtn.setRolloverIcon(IconLibrary.getIcon("sync/arrow_collapse_active"));
			_globalBtn.setDisabledIcon(IconLibrary.getIcon("sync/arrow_collapse_inactive"));
		}
		else {
			_globalBtn.setIcon(IconLibrary.getIcon("sync/arrow_expand"));
			_globalBtn.setRolloverIcon(IconLibrary.getIcon("sync/arrow_expand_active"));
			_globalBtn.setDisabledIcon(IconLibrary.getIcon("sync/arrow_expand_inactive"));
		}
	}

	private void openGlobalWindow() {
		TooltipWindowManager windowManager = getWindowManager();
		windowManager.addWindowListener(_globalWindowListener);
		windowManager.enableKeyEvents(true);
		windowManager.paintContextAreaOverlay(false);
		windowManager.offset(11);
		// Rectangle(Dimension) starts at 0,0, so the context area is the row's size moved up one
		// pixel and grown by three. For example, a 200x24 row gives y -1 and height 27.
		Rectangle contextArea = new Rectangle(_globalPanel.getSize());
		contextArea.y--;
		contextArea.height += 3;
		windowManager.contextArea(contextArea);
		windowManager.component(_globalPropPanel);
		windowManager.setVisible(true);
		// Packing after showing sizes the window to the properties panel's preferred size.
		windowManager.getWindow().pack();
	}

	private void closeGlobalWindow() {
			getWindowManager().setVisible(false);
	}

	public ActionProcessor getActionProcessor() {
		return _actionProcessor;
	}

	protected SpecialistsBroker getBroker() {
		return _broker;
	}

	/**
	 * Holds the owning panel explicitly instead of being an inner class. On windowClosed it
	 * deselects the button and calls updateFlyoutButton, which picks the icon set from the
	 * window's visibility at that moment.
	 */
	private static class GlobalWindowListener extends WindowAdapter {
		private final TransportInfoPanel _transportInfoPanel;

		GlobalWindowListener(TransportInfoPanel transportInfoPanel) {
			_transportInfoPanel = transportInfoPanel;
		}

		@Override
		public void windowClosed(WindowEvent e) {
			_transportInfoPanel._globalBtn.setSelected(false);
			_transportInfoPanel.updateFlyoutButton();
		}
	}
}

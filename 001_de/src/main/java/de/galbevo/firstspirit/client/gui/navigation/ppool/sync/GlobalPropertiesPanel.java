/*
 * Shows one check box per project property type plus an "All" box, and keeps a shared set of
 * selected types in step with them. A click on any box edits that set, re-syncs the other boxes,
 * and passes the set to the supplied generator. The event it returns goes to the action processor.
 * update() replaces the set from a feature creation model and refreshes the boxes later on the
 * event dispatch thread. An atomic flag is held during every sync, and a listener body is skipped
 * while it is set, so the two directions of updating never run inside each other.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.sync;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.globalstore.ProjectProperties;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.navigation.ppool.InfoPanels;
import de.galbevo.firstspirit.common.gui.CustomDashedBorder;
import de.galbevo.firstspirit.common.gui.CustomLineBorder;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.feature.FeatureCreationModel;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.transport.PropertiesTransportOptions;
import de.galbevo.firstspirit.transport.PropertiesTransportOptions.ProjectPropertyType;
import de.galbevo.firstspirit.transport.PropertiesTransportOptionsImpl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A GUI-Panel where all possible options of the {@link PropertiesTransportOptions} can be selected.
 */
public class GlobalPropertiesPanel extends JPanel {

	/**
	 * Every constant of the enum; the "All" box counts as checked only when the selection contains
	 * each of them.
	 */
	private final static EnumSet<ProjectPropertyType> ALL_TYPES = EnumSet.allOf(ProjectPropertyType.class);

	private final ActionProcessor _actionProcessor;
	private final UnaryFunction<ActionEvent, EnumSet<ProjectPropertyType>> _globalExportEventGenerator;
	/**
	 * Current selection, shared by both kinds of listener and by update(); it starts empty, and
	 * this same instance is handed to the event generator on each change.
	 */
	private final EnumSet<ProjectPropertyType> _types;
	private final EnumMap<ProjectPropertyType, JCheckBox> _checkboxes;
	/**
	 * Set while a sync runs; listeners use compareAndSet, so a second sync arriving in that window
	 * is dropped rather than nested.
	 */
	private final AtomicBoolean _updating;
	private final JCheckBox _allCb;

	/**
	 * Creates a new panel to display and configure the global export options.
	 *
	 * @param actionProcessor a {@link ActionProcessor} for propagating changes
	 * @param broker the specialist broker to load specialists from
	 * @param globalExportEventGenerator an {@link UnaryFunction} that allows generating a {@link ActionEvent} with updated global export property types
	 */
	public GlobalPropertiesPanel(final ActionProcessor actionProcessor, final SpecialistsBroker broker, UnaryFunction<ActionEvent, EnumSet<ProjectPropertyType>> globalExportEventGenerator) {
		_actionProcessor = actionProcessor;
		_globalExportEventGenerator = globalExportEventGenerator;
		_types = EnumSet.noneOf(ProjectPropertyType.class);
		_updating = new AtomicBoolean();

		final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);

		setLayout(new BorderLayout());
		final JPanel outerPanel = new JPanel(new BorderLayout());
		add(outerPanel, BorderLayout.CENTER);

		final JPanel infoPanel = createHeaderPanel(localizationAgent);
		add(infoPanel, BorderLayout.NORTH);

		final JPanel checkBoxPanel = new JPanel();
		checkBoxPanel.setBackground(Color.WHITE);
		checkBoxPanel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
		checkBoxPanel.setLayout(new BoxLayout(checkBoxPanel, BoxLayout.PAGE_AXIS));
		outerPanel.add(checkBoxPanel, BorderLayout.CENTER);

		// Whether global transport is allowed is read once here; when it is not, every box is
		// created disabled.
		final boolean enableCbxs = PropertiesTransportOptionsImpl.isGlobalTransportAllowed(broker);
		_allCb = new JCheckBox(localizationAgent.getMessage("fs-resource.fs.client.multisite.sync.GlobalTransport.Type.All"));
		_allCb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final java.awt.event.ActionEvent e) {
				if (_updating.compareAndSet(false, true)) {
					try {
						// Checking "All" selects every type and unchecking clears the set. The
						// individual boxes are re-synced before the event is sent, so they match
						// what is reported.
						if (_allCb.isSelected()) {
							_types.addAll(ALL_TYPES);
						} else {
							_types.clear();
						}
						updateCheckboxes();
						actionProcessor.process(_globalExportEventGenerator.invoke(_types));
					} finally {
						_updating.set(false);
					}
				}
			}
		});
		_allCb.setEnabled(enableCbxs);

		final JPanel allPanel = InfoPanels.createPanel();
		allPanel.add(_allCb);
		allPanel.add(Box.createGlue());
		final Border dashedBorder = new CustomDashedBorder(new int[]{2, 2}, 0, 0, 1, 0);
		allPanel.setBorder(dashedBorder);
		checkBoxPanel.add(allPanel);

		_checkboxes = new EnumMap<>(ProjectPropertyType.class);
		for (final ProjectPropertyType type : ProjectPropertyType.values()) {
			String name;
			try {
				// The label comes from the resource key for the type; if the lookup throws
				// IllegalArgumentException or MissingResourceException, the enum constant's name
				// is shown instead.
				name = localizationAgent.getMessage(ExportUtil.GlobalExport.getResourceBundleKey(type));
			} catch (IllegalArgumentException | MissingResourceException e) {
				name = type.name();
			}

			final JCheckBox cb = new JCheckBox(name);
			cb.setEnabled(enableCbxs);
			cb.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final java.awt.event.ActionEvent e) {
					if (_updating.compareAndSet(false, true)) {
						try {
							if (cb.isSelected()) {
								_types.add(type);
							} else {
								_types.remove(type);
							}
							// Recomputes the "All" box from the set. For example, with all but one
							// type selected, checking the last one turns "All" on, and unchecking
							// any type turns it off.
							updateAllCheckbox();
							actionProcessor.process(_globalExportEventGenerator.invoke(_types));
						} finally {
							_updating.set(false);
						}
					}
				}
			});
			final JPanel cbPanel = InfoPanels.createPanel();
			cbPanel.add(cb);
			cbPanel.add(Box.createGlue());
			checkBoxPanel.add(cbPanel);
			_checkboxes.put(type, cb);
		}
		checkBoxPanel.setEnabled(enableCbxs);
	}

	/**
	 * Creates the header panel with the project properties icon and label.
	 *
	 * @param localizationAgent the LocalizationAgent
	 *
	 * @return JPanel
	 */
	private JPanel createHeaderPanel(final LocalizationAgent localizationAgent) {
		final JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new GridBagLayout());
		final GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0);
		// The icon spans two grid rows in column 0; the title label and a blank filler share
		// column 1.
		c.gridheight = 2;
		c.insets = new Insets(3, 3, 0, 0);
		final JLabel icon = new JLabel();
		icon.setIcon(StoreElementIcons.getIcon(ProjectProperties.class));
		infoPanel.add(icon, c);
		c.weightx = 1.0;
		c.gridx++;
		c.gridheight = 1;
		c.insets = new Insets(0, 3, 0, 0);
		// The title takes all horizontal slack and the blank label below it takes all vertical
		// slack, so the icon and title stay at the top left.
		c.fill = GridBagConstraints.HORIZONTAL;
		final JLabel text = new JLabel();
		text.setForeground(GUIResources.getColor(Store.Type.GLOBALSTORE, "font"));
		text.setText(localizationAgent.getMessage("fs-resource.fs.client.multisite.sync.GlobalTransport.Properties.Lbl"));
		infoPanel.add(text, c);
		c.gridy++;
		c.weighty = 1.0;
		infoPanel.add(new JLabel(" "), c);

		infoPanel.setBackground(Color.WHITE);
		infoPanel.setBorder(new CustomLineBorder(0, 0, 1, 0));
		infoPanel.setOpaque(true);
		return infoPanel;
	}

	/**
	 * Updates the selected types and the checkboxes from the given model.
	 *
	 * @param model the {@link FeatureCreationModel} to update from
	 */
	public void update(final FeatureCreationModel model) {
		// The set is replaced at once on the calling thread, while the boxes are only refreshed
		// later on the event dispatch thread.
		_types.clear();
		_types.addAll(model.getGlobalExports());

		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The flag is set without comparing here, so any listener firing during the
				// refresh does nothing and sends no event.
				_updating.set(true);
				try {
					updateAllCheckbox();
					updateCheckboxes();
				} finally {
					_updating.set(false);
				}
			}
		});
	}

	/**
	 * Checks the "All" box exactly when every type is in the selection.
	 */
	private void updateAllCheckbox() {
		_allCb.setSelected(_types.containsAll(ALL_TYPES));
	}

	/**
	 * Sets each type's box to match whether that type is in the selection.
	 */
	private void updateCheckboxes() {
		for (final Map.Entry<ProjectPropertyType, JCheckBox> entry : _checkboxes.entrySet()) {
			entry.getValue().setSelected(_types.contains(entry.getKey()));
		}
	}
}

/*
 * Shows the details of a feature in a white panel: one row each for the revision, the commit or
 * creation date, the number of included objects, the number of missing references, and a global
 * properties panel below them. The constructor builds every row once and keeps the value labels in
 * fields. `update` fills in the revision and date straight away. It then counts the store entries
 * and entity GIDs through `GuiUtil.execute` and posts the resulting text back with
 * `EventDispatchThreadHelper.invokeLater`. `updateReferences` posts the missing essential and
 * optional counts, and their colours, the same way.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.transport;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.navigation.ppool.InfoPanels;
import de.galbevo.firstspirit.client.gui.navigation.ppool.TransportInfoPanel;
import de.galbevo.firstspirit.client.gui.relationgraph.feature.FeatureRelationStyle;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.CustomDashedBorder;
import de.galbevo.firstspirit.feature.FeatureCreationModel;
import de.galbevo.firstspirit.feature.FeatureModel;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.transport.PropertiesTransportOptions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * {@link TransportInfoPanel} implementation for feature overview panel.
 */
public class FeatureInfoPanel extends TransportInfoPanel {

	/**
	 * Medium date with short time in the default locale; this single instance is shared by every
	 * panel and is read only in update.
	 */
	private static final DateFormat DATE_TIME_FORMAT = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

	/**
	 * The value labels are created empty here and filled later by update and updateReferences;
	 * each caption sits in a separate label next to them.
	 */
	private final JLabel _revLabel;
	private final JLabel _dateLabel;
	private final JLabel _includedObjectsLbl;
	private final JLabel _essentialCountLbl;
	private final JLabel _optionalCountLbl;

	/**
	 * Creates a {@link FeatureInfoPanel}.
	 *
	 * @param processor The {@link ActionProcessor} to be used.
	 * @param broker The {@link SpecialistsBroker} to be used.
	 */
	public FeatureInfoPanel(ActionProcessor processor, SpecialistsBroker broker) {
		super(processor, broker);
		setBackground(Color.WHITE);
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		setLayout(new BorderLayout());
		final JPanel details = new JPanel();
		details.setLayout(new BoxLayout(details, BoxLayout.PAGE_AXIS));

		// Supplies the localized captions for the rows; update fetches the agent again from the
		// broker rather than keeping it.
		final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);

		// Revision
		JPanel revPanel = InfoPanels.createPanel();
		JLabel revIdLbl = InfoPanels.createLabel(localizationAgent.getMessage("global_Revision"));
		revPanel.add(revIdLbl);
		revPanel.add(Box.createHorizontalStrut(5));
		revPanel.add(Box.createGlue());
		_revLabel = InfoPanels.createLabel();
		revPanel.add(_revLabel);
		// One dashed border instance is reused as the separator for every row added below.
		Border dashedBorder = new CustomDashedBorder(new int[] { 2, 2}, 0, 0, 1, 0);
		revPanel.setBorder(dashedBorder);
		details.add(revPanel);

		// Date
		JPanel datePanel = InfoPanels.createPanel();
		JLabel dateLbl = InfoPanels.createLabel(localizationAgent.getMessage("global_Date"));
		datePanel.add(dateLbl);
		datePanel.add(Box.createHorizontalStrut(5));
		datePanel.add(Box.createGlue());
		_dateLabel = InfoPanels.createLabel();
		datePanel.add(_dateLabel);
		datePanel.setBorder(dashedBorder);
		details.add(datePanel);

		// Included objects
		JPanel includedObjects = InfoPanels.createPanel();
		JLabel includedObjectsNamelabel = InfoPanels.createLabel(localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureInfoPanel.IncludedObjects"));
		includedObjects.add(includedObjectsNamelabel);
		includedObjects.add(Box.createHorizontalStrut(5));
		includedObjects.add(Box.createGlue());
		_includedObjectsLbl = InfoPanels.createLabel();
		includedObjects.add(_includedObjectsLbl);
		includedObjects.setBorder(dashedBorder);
		details.add(includedObjects);

		JPanel referencesCountPanel = InfoPanels.createPanel();
		final JLabel referencesCountLbl = InfoPanels.createLabel(localizationAgent.getMessage("fs-resource.fs.client.gui.feature.MissingReferencesLabel"));
		referencesCountPanel.add(referencesCountLbl);
		referencesCountPanel.add(Box.createHorizontalStrut(5));
		referencesCountPanel.add(Box.createGlue());
		_essentialCountLbl = InfoPanels.createLabel();
		referencesCountPanel.add(_essentialCountLbl);
		// Separates the essential count from the optional count, matching the "a | b" form used
		// for the included-objects row.
		referencesCountPanel.add(new JLabel(" | "));
		_optionalCountLbl = InfoPanels.createLabel();
		referencesCountPanel.add(_optionalCountLbl);
		referencesCountPanel.setBorder(dashedBorder);
		details.add(referencesCountPanel);

		// create global panel
		createAndAddGlobalPanel(details, new UnaryFunction<ActionEvent, EnumSet<PropertiesTransportOptions.ProjectPropertyType>>() {
			@Override
			public ActionEvent invoke(EnumSet<PropertiesTransportOptions.ProjectPropertyType> globalPropertyTypes) {
				return FeatureTransportEvents.setGlobalExports(globalPropertyTypes);
			}
		});

		add(details, BorderLayout.NORTH);
		// An empty box in CENTER absorbs the extra height, so the details rows stay packed at the
		// top.
		add(Box.createVerticalBox(), BorderLayout.CENTER);
		// Read only after every row has been added, so the minimum size covers the full content
		// and the panel cannot be shrunk below it.
		Dimension preferredSize = getPreferredSize();
		setMinimumSize(preferredSize);
	}

	public void update(final FeatureCreationModel currentFeature) {
		final LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
		final Revision revision = currentFeature.getRevision();
		// Revision id, plus a localized release marker in parentheses when the feature is a
		// release version, e.g. "42 (…)" versus "42".
		_revLabel.setText(revision.getId() + (currentFeature.getRelease() ? " (" + localizationAgent.getMessage("fs-resource.fs.client.feature.FeatureRevisionDialog.releaseVersion") + ')' : ""));
		// Date(long) expects milliseconds since the epoch.
		final Date date = new Date(revision.getCommitOrCreationTime());
		_dateLabel.setText(DATE_TIME_FORMAT.format(date));
		updateGlobalProperties(currentFeature);

		// The counting loops are handed to GuiUtil.execute. Only the final label text goes back
		// through invokeLater, because Swing labels must be changed on the event dispatch thread.
		GuiUtil.execute(new Runnable() {
			@Override
			public void run() {
				int storeCount = 0;
				int entityCount = 0;
				EnumMap<Store.Type, Collection<Long>> storeEntries = currentFeature.getStoreEntries();
				// Sums the entry ids over all store types, e.g. 3 entries in one store and 2 in
				// another give 5.
				for (Collection<Long> nodeId2Revision : storeEntries.values()) {
					storeCount += nodeId2Revision.size();
				}
				Map<Long, Collection<UUID>> content2EntityGids = currentFeature.getContent2EntityGids();
				// Counts the entity GIDs summed over every content element, not the number of
				// content elements.
				for (Collection<UUID> gids : content2EntityGids.values()) {
					entityCount += gids.size();
				}

				// Copied into final locals so the inner Runnable can capture them.
				final int storeEntryCount = storeCount;
				final int entityEntryCount = entityCount;

				EventDispatchThreadHelper.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Shows "stores | entities", e.g. "5 | 12".
						_includedObjectsLbl.setText(String.valueOf(storeEntryCount) + " | " + String.valueOf(entityEntryCount));
					}
				});
			}
		});
	}

	/**
	 * Updates the ui elements which display the number of missing references.
	 *
	 * @param missingReferences The missing essential (key) and optional (value) references.
	 */
	void updateReferences(final Pair<Collection<FeatureModel.FeatureReference<?>>, Collection<FeatureModel.FeatureReference<?>>> missingReferences) {
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				int esCount = missingReferences.getKey().size();
				// A count of zero sets the foreground to null, so the label falls back to the
				// inherited default colour; a positive count uses the essential colour.
				_essentialCountLbl.setForeground(esCount > 0 ? FeatureRelationStyle.COLOR_ESSENTIAL : null);
				_essentialCountLbl.setText(String.valueOf(esCount));

				int optCount = missingReferences.getValue().size();
				_optionalCountLbl.setText(String.valueOf(optCount));
				_optionalCountLbl.setForeground(optCount > 0 ? FeatureRelationStyle.COLOR_OPTIONAL : null);
			}
		});
	}
}

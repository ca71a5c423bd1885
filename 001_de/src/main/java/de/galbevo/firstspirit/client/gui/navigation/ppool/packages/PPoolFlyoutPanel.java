/*
 * Builds a fixed-width Swing flyout for one element. It shows a header snippet, a shaded details
 * block with a child count and two missing-reference counters, and a row that opens the reference
 * graph. A PPoolReferencesPanel is added below only when the package model reports missing
 * references. init builds that panel before the info panel so its recursive checkbox can sit in
 * the children row. The panel's count callback feeds updateRefCountLabels. The add handlers send
 * add-to-package events through the ActionProcessor from LookUp, and both graph actions send an
 * open-graph event and then run the close callback.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.packages;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.function.BinaryProcedure;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.packagepool.ContentPackage;
import de.galbevo.firstspirit.access.packagepool.TemplatePackage;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.UnderlinedLabel;
import de.galbevo.firstspirit.client.gui.navigation.search.IDProviderSnippetPanel;
import de.galbevo.firstspirit.common.gui.CustomDashedBorder;
import de.galbevo.firstspirit.common.gui.CustomLineBorder;
import de.galbevo.firstspirit.common.gui.ToolButton;
import de.galbevo.firstspirit.service.ppool.util.PPoolUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Flyout panel which shows details of an {@link IDProvider}. {@link PPoolReferencesPanel} is used to show the references lists
 */
public class PPoolFlyoutPanel extends JPanel {

	/**
	 * Shared background of the details block and the graph link row, so both read as one shaded
	 * area below the white snippet.
	 */
	private static final Color INFO_BACKGROUND = new Color(0xF4F4F6);

	private final SpecialistsBroker			_broker;
	private boolean							_includeEntityContainerRefs	= false;
	/**
	 * Run after the graph is opened from either the link or the button, so the flyout closes once
	 * its work is handed off.
	 */
	private final Runnable					_closeCallBack;
	/**
	 * Serves both as the references model handed to PPoolReferencesPanel and as the source of the
	 * target package for the add handlers.
	 */
	private final PackagePoolCreationModel	_packageModel;
	private IDProvider						_element;
	/**
	 * Created in createInfoPanel and rewritten by updateRefCountLabels, so they are null until
	 * createInfoPanel has run.
	 */
	private JLabel							_essentialCountLbl;
	private JLabel							_optionalRefCountLbl;

	/**
	 * Builds the whole component at once through init, so every argument must already be usable;
	 * element must be non-null because init and createInfoPanel call methods on it.
	 */
	public PPoolFlyoutPanel(SpecialistsBroker broker, PackagePoolCreationModel packageModel, IDProvider element, Runnable closeCallBack) {
		_broker = broker;
		_element = element;
		_closeCallBack = closeCallBack;
		_packageModel = packageModel;
		init();
	}

	private void init() {
		setLayout(new BorderLayout());

		// Any non-null result counts as having missing references and switches on the references
		// panel; a null result gives the simple layout.
		boolean showReferencesPanel = _packageModel.hasMissingReferences(_element, true) != null;
		if (!showReferencesPanel) {
			// Only the simple layout gets this outer padding; with a references panel the info
			// part gets its own 2,2,0,2 border below instead, so the lists reach the bottom edge.
			setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		}

		JPanel outerPanel = new JPanel(new BorderLayout());
		add(outerPanel, BorderLayout.CENTER);

		PPoolReferencesPanel ppoolReferencesPanel = null;
		if (showReferencesPanel) {
			// Built before the info panel because createInfoPanel takes this panel's recursive
			// checkbox for its children row.
			ppoolReferencesPanel = initReferencePanel();
		}

		JPanel innerInfoPanel = createInfoPanel(ppoolReferencesPanel);
		JPanel infoPanel;

		if (showReferencesPanel) {
			infoPanel = new JPanel(new BorderLayout());
			infoPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 0, 2));
			infoPanel.add(innerInfoPanel, BorderLayout.CENTER);
		} else {
			infoPanel = innerInfoPanel;
		}

		// With references the info block sits at NORTH so the reference lists take the remaining
		// CENTER space; without them the info block fills the flyout.
		outerPanel.add(infoPanel, showReferencesPanel ? BorderLayout.NORTH : BorderLayout.CENTER);
		if (showReferencesPanel) {
			outerPanel.add(ppoolReferencesPanel, BorderLayout.CENTER);
		}

		// Only the width is fixed at 270; the height comes from the preferred size after all
		// children are added, so this must stay the last step.
		Dimension size = new Dimension(270, getPreferredSize().height);
		setPreferredSize(size);
	}

	private PPoolReferencesPanel initReferencePanel() {

		// Targets the template package of a CONTENT package. For any other package type, for a
		// content package without a template package or for a null model, it does nothing.
		UnaryProcedure<Collection<IDProvider>> addDependantRefsHandler = new UnaryProcedure<Collection<IDProvider>>() {

			@Override
			public void invoke(Collection<IDProvider> elementsToAdd) {

				if (_packageModel != null) {
					de.galbevo.firstspirit.access.packagepool.Package pck = _packageModel.getPackage();

					if (pck.getPackageType() == de.galbevo.firstspirit.access.packagepool.Package.Type.CONTENT) {
						TemplatePackage tPck = ((ContentPackage) pck).getTemplatePackage();
						if (tPck != null) {
							// Elements are turned into pool nodes by PPoolUtil.getPoolNodes before
							// the add event is built.
							LookUp.getNotNull(ActionProcessor.class).process(
									PackagePoolEvents.addToPackage(tPck, PPoolUtil.getPoolNodes(elementsToAdd)));
						}
					}

				}
			}
		};

		// Adds the chosen elements straight to the model's own package, whatever its type.
		UnaryProcedure<Collection<IDProvider>> addRefsHandler = new UnaryProcedure<Collection<IDProvider>>() {

			public void invoke(Collection<IDProvider> elementsToAdd) {

				if (_packageModel != null) {
					de.galbevo.firstspirit.access.packagepool.Package pck = _packageModel.getPackage();
					LookUp.getNotNull(ActionProcessor.class).process(
							PackagePoolEvents.addToPackage(pck, PPoolUtil.getPoolNodes(elementsToAdd)));
				}
			}
		};

		// Only the sizes of the two collections reach the labels: essential first, optional
		// second.
		BinaryProcedure<Collection<PackagePoolReferencesModel.PackagePoolReference>, Collection<PackagePoolReferencesModel.PackagePoolReference>> refCountCallBack = new BinaryProcedure<Collection<PackagePoolReferencesModel.PackagePoolReference>, Collection<PackagePoolReferencesModel.PackagePoolReference>>() {
			public void invoke(Collection<PackagePoolReferencesModel.PackagePoolReference> essentialRefs, Collection<PackagePoolReferencesModel.PackagePoolReference> optionalRefs) {
				updateRefCountLabels(essentialRefs.size(), optionalRefs.size());
			}
		};

		// The pair's key must be the own-package handler and its value the dependant one, because
		// PPoolReferencesPanel wires the key to its first list and the value to its second;
		// swapping them would add to the wrong package.
		return new PPoolReferencesPanel(
				_broker,
				_packageModel,
				_element,
				Pair.<UnaryProcedure<Collection<IDProvider>>, UnaryProcedure<Collection<IDProvider>>> create(addRefsHandler,
						addDependantRefsHandler),
				refCountCallBack);
	}

	/**
	 * Shows the counts as plain decimals, for example 3 essential and 0 optional give "3" and "0".
	 */
	private void updateRefCountLabels(int essentialRefs, int optionalRefs) {
		_essentialCountLbl.setText(String.valueOf(essentialRefs));
		_optionalRefCountLbl.setText(String.valueOf(optionalRefs));
	}

	/**
	 * referencesPanel may be null; then the children row shows the localized label in place of the
	 * recursive checkbox.
	 */
	public JPanel createInfoPanel(PPoolReferencesPanel referencesPanel) {

		LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
		JPanel outerPanel = new JPanel(new BorderLayout());
		JPanel infoPanel = new JPanel(new BorderLayout());
		infoPanel.setOpaque(true);

		IDProviderSnippetPanel snippetPanel = new IDProviderSnippetPanel(_broker, true);
		snippetPanel.set(_element);
		snippetPanel.setBorder(new CustomLineBorder(0, 0, 1, 0));
		snippetPanel.setBackground(Color.WHITE);
		snippetPanel.setOpaque(true);

		infoPanel.add(snippetPanel, BorderLayout.NORTH);

		JPanel details = new JPanel();
		details.setLayout(new BoxLayout(details, BoxLayout.Y_AXIS));
		details.setOpaque(true);
		details.setBorder(BorderFactory.createEmptyBorder(2, 2, 0, 2));
		details.setBackground(INFO_BACKGROUND);

		Border dashedBorder = new CustomDashedBorder(new int[] { 2, 2 }, 0, 0, 1, 0);

		// Counts what getChildren returns with the flag true, while PPoolReferencesPanel tests for
		// children with the flag false, so the two may differ.
		int count = _element.getChildren(IDProvider.class, true).toList().size();

		String subLabel = localizationAgent.getMessage(
				"fs-resource.fs.client.gui.navigation.ppool.transport.FeatureFlyoutPanel.Children");
		JPanel childrenPanel = new JPanel(new BorderLayout());
		if (referencesPanel != null) {
			// The checkbox carries its own text and goes to the default CENTER slot, so subLabel
			// is used only in the other branch.
			childrenPanel.add(referencesPanel.getRecursiveJCb());
		} else {
			childrenPanel.add(new JLabel(subLabel), BorderLayout.WEST);
		}
		childrenPanel.add(new JLabel(String.valueOf(count)), BorderLayout.EAST);
		childrenPanel.setBorder(dashedBorder);
		details.add(childrenPanel);

		JPanel referencesCountPanel = new JPanel(new BorderLayout());
		JPanel refCountPanel = new JPanel();
		refCountPanel.setLayout(new BoxLayout(refCountPanel, BoxLayout.X_AXIS));

		// The essential count is red and the optional one keeps the default colour, separated by "
		// | ".
		_essentialCountLbl = new JLabel("0");
		_essentialCountLbl.setForeground(Color.RED);
		refCountPanel.add(_essentialCountLbl);
		refCountPanel.add(new JLabel(" | "));
		_optionalRefCountLbl = new JLabel("0");
		refCountPanel.add(_optionalRefCountLbl);

		referencesCountPanel.add(
				new JLabel(localizationAgent.getMessage(
						"fs-resource.fs.client.gui.feature.MissingReferencesLabel")),
				BorderLayout.WEST);
		referencesCountPanel.add(refCountPanel, BorderLayout.EAST);
		updateRefCountLabels(0, 0);
		details.add(referencesCountPanel);

		infoPanel.add(details, BorderLayout.CENTER);
		infoPanel.add(getRefLabelPanel(), BorderLayout.SOUTH);
		outerPanel.add(infoPanel, BorderLayout.CENTER);

		return outerPanel;
	}

	/**
	 * Glue on the left pushes the link and button to the right edge; both run the same
	 * open-graph-then-close action.
	 */
	public JPanel getRefLabelPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBackground(INFO_BACKGROUND);
		panel.setOpaque(true);
		panel.add(Box.createHorizontalGlue());
		LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
		UnderlinedLabel openRefGraphLabel =
				new UnderlinedLabel(localizationAgent.getMessage("fs-resource.fs.client.feature.FeatureEntriesComponent.ShowRefGraph"));
		openRefGraphLabel.addClickListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opens the graph for the flyout's element with null as the second argument, then
				// closes the flyout.
				LookUp.getNotNull(ActionProcessor.class).process(PackagePoolEvents.openGraph(_element, null));
				_closeCallBack.run();
			}
		});
		Font font = openRefGraphLabel.getFont();
		// Derives a font one point smaller than the label's default.
		openRefGraphLabel.setFont(font.deriveFont(font.getSize() - 1F));
		panel.add(openRefGraphLabel);
		panel.add(Box.createHorizontalStrut(10));

		// Open Button
		ToolButton btn = new ToolButton.Builder().action(new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				LookUp.getNotNull(ActionProcessor.class).process(PackagePoolEvents.openGraph(_element, null));
				_closeCallBack.run();

			}
		}).icon(IconLibrary.open_feature_graph).hover(IconLibrary.open_feature_graph_active).tooltip(
				localizationAgent.getMessage("fs-resource.fs.client.feature.FeatureEntriesComponent.ShowRefGraph"))
				.build();

		panel.add(btn);
		// The 15-pixel right margin keeps the button clear of the flyout's right edge.
		panel.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 15));
		return panel;
	}

}

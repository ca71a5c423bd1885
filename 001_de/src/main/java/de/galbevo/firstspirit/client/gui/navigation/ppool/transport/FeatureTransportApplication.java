package de.galbevo.firstspirit.client.gui.navigation.ppool.transport;

import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.navigation.ppool.AbstractContentApplication;
import de.galbevo.firstspirit.client.gui.relationgraph.AbstractContentRelationModel;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationGraph;
import de.galbevo.firstspirit.client.gui.relationgraph.feature.FeatureNode;
import de.galbevo.firstspirit.client.gui.relationgraph.feature.FeatureRelationModel;

import javax.swing.Icon;

/**
 * Content transport application for features.
 */
public class FeatureTransportApplication extends AbstractContentApplication<FeatureNode> {

	/**
	 * Identifier of this application in multi application mode.
	 */
	private static final Object FEATURE_IDENT_MULTI = new Object();

	/**
	 * Creates a {@link FeatureTransportApplication}.
	 *
	 * @param processor The {@link ActionProcessor} to be used to process events.
	 * @param broker The {@link SpecialistsBroker} to be used to get specialists from.
	 */
	public FeatureTransportApplication(final ActionProcessor processor, final SpecialistsBroker broker) {
		super(processor, broker);
	}

	@Override
	protected AbstractContentRelationModel<FeatureNode> getRelationModel(RelationGraph<FeatureNode> graph, IDProvider element) {
		return new FeatureRelationModel(graph, _processor, _broker, element);
	}

	@Override
	protected String getMainApplicationTabTitle() {
		return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.multisite.contenttransport.Label");
	}

	@Override
	protected Icon getMainApplicationTabIcon() {
		return IconLibrary.navigationCardTransport;
	}

	@Override
	protected Object getMultiApplicationIdentifier() {
		return FEATURE_IDENT_MULTI;
	}
}

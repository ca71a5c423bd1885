/*
 * Package-pool variant of the content application that supplies the graph's relation model, tab
 * icon and title, and a multi-application identifier. open(element, model) stores the creation
 * model before delegating to the inherited open, so getRelationModel can pass it into each
 * PackagePoolRelationModel.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.packages;

import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.navigation.ppool.AbstractContentApplication;
import de.galbevo.firstspirit.client.gui.relationgraph.AbstractContentRelationModel;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationGraph;
import de.galbevo.firstspirit.client.gui.relationgraph.ppool.PackagePoolNode;
import de.galbevo.firstspirit.client.gui.relationgraph.ppool.PackagePoolRelationModel;

import javax.swing.Icon;

public class PPoolPackageBrowserApplication extends AbstractContentApplication<PackagePoolNode> {

	/**
	 * One static object, so every instance returns the same identifier.
	 */
	private static final Object	PPOOL_IDENT_MULTI	= new Object();
	/**
	 * Null until the two-argument open is first called; later calls to the one-argument open reuse
	 * the last model stored.
	 */
	private PackagePoolCreationModel	_packageModel;

	public PPoolPackageBrowserApplication(ActionProcessor processor, SpecialistsBroker broker) {
		super(processor, broker);
	}
	
	@Override
	protected AbstractContentRelationModel<PackagePoolNode> getRelationModel(RelationGraph<PackagePoolNode> relationGraph,
			IDProvider element) {
		return new PackagePoolRelationModel(relationGraph, _processor, _broker, element, _packageModel);
	}
	
	@Override
	protected Icon getMainApplicationTabIcon() {
		return IconLibrary.navigationCardPackages;
	}

	@Override
	protected Object getMultiApplicationIdentifier() {
		return PPOOL_IDENT_MULTI;
	}

	@Override
	protected String getMainApplicationTabTitle() {
		LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
		return localizationAgent.getMessage("fs-resource.fs.client.multisite.corporatecontent.Label");
	}

	/**
	 * The model must be stored before open(element), because that call may need getRelationModel,
	 * which reads _packageModel.
	 */
	public void open(IDProvider element, PackagePoolCreationModel packageModel) {
		_packageModel = packageModel;
		open(element);
	}
}

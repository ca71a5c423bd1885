package de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.properties.AbstractSubjectBasedPropertiesModel;

/**
 * A simple interface to create a property model for a cell of a graph.
 * 
 */
public interface CellPropertiesModelFactory {

	/**
	 * Creates a properties model that is used within the workflow manager.
	 * 
	 * @param broker
	 *          the broker to access specialists
	 * @return the created model
	 */
	AbstractSubjectBasedPropertiesModel<?> createPropertyModel(SpecialistsBroker broker);
}

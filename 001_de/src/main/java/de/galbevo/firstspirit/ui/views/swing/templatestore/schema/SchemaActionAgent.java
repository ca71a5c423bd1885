/*
 * Specialist interface that maps an EditAction to a Swing Action; TYPE is the key under which a
 * broker supplies it.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.schema;

import de.galbevo.firstspirit.agency.SpecialistType;

import javax.swing.Action;

public interface SchemaActionAgent {

	SpecialistType<SchemaActionAgent> TYPE = new SpecialistType<SchemaActionAgent>(null){};

	Action get(EditAction action);
	
}

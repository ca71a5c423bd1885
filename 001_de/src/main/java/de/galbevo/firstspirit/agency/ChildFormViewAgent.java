/*
 * Declares how child form views are opened, closed, discarded, validated and stored, each keyed by
 * a ChildFormContext, plus the TYPE key under which a specialists broker hands out this agent.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContext;

/**
 * Agent to handle the ChildFormViews.
 *
 */
public interface ChildFormViewAgent {

	SpecialistType<ChildFormViewAgent> TYPE = new SpecialistType<ChildFormViewAgent>(null) {};

	void openChildFormView( final ChildFormContext context, ChildForm childForm );

	void closeChildFormView( final ChildFormContext context );

	void discardChildFormView( final ChildFormContext context, final ChildForm pageRef );

	void validateChildFormViews( final ChildFormContext pageRef );

	void storeChanges( final ChildFormContext pageRef );
}

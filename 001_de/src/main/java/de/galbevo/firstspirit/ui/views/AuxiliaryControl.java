package de.galbevo.firstspirit.ui.views;

import de.galbevo.firstspirit.aspects.Aspectable;

/**
 * Represents an auxiliary control represented by a separate view.
 */
public interface AuxiliaryControl extends
	Aspectable
{

}

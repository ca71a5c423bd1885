package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.aspects.AspectType;

/**
 * A trait for gadgets that need access to the <i>GOM</i> of the <b>form configuration</b> and potentially some
 * additional information.
 *
 */
public interface FormConfigurationAware {
	/**
	 * Lets gadgets needing the form configuration's GOM be found by aspect type.
	 */
	AspectType<FormConfigurationAware> TYPE = new AspectType<FormConfigurationAware>() {};

	/**
	 * Provides access to the <i>GOM</i> of the <b>form configuration</b>.
	 *
	 * @return the <i>GOM</i> of the <b>form configuration</b>
	 */
	GomFormElement getFormConfiguration();
}

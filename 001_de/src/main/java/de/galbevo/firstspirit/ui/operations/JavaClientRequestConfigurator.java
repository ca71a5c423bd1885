/*
 * Client-specific request configuration that lets an extra Swing component be attached to the
 * request.
 */
package de.galbevo.firstspirit.ui.operations;

import javax.swing.JComponent;

public interface JavaClientRequestConfigurator extends RequestOperation.ClientSpecificConfigurator {

	void setAdditionalComponent(JComponent additionalComponent);

}

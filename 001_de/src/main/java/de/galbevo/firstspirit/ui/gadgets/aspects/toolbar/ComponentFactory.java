/*
 * Hides how a toolbar panel and its buttons are created, so each toolbar style supplies its own
 * container and button types.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.toolbar;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.gui.ToggableButton;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;

public interface ComponentFactory {

    JComponent createToolbar(SpecialistsBroker broker);

    JButton createButton();

    JButton createButton(Icon icon, javax.swing.Action action);

    ToggableButton createToggableButton();

}

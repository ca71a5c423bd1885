/*
 * Builds the office toolbar style: a ListablePanel localized through the broker's
 * LocalizationAgent, and OfficeStyledButton instances. These buttons are borderless, transparent
 * and never take focus. They show only icons, because getText returns null and setText ignores its
 * argument.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.toolbar;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.gui.ListablePanel;
import de.galbevo.firstspirit.common.gui.ToggableButton;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;

public class OfficeStyledComponentFactory implements ComponentFactory {

	@Override
	public JComponent createToolbar(SpecialistsBroker broker) {
		ListablePanel panel = new ListablePanel(broker.requireSpecialist(LocalizationAgent.TYPE));
		GuiUtil.setGuiTestName(panel, "Toolbar." + ToolbarHost.StyleType.class.getSimpleName() + '.' + ToolbarHost.StyleType.GRAY.name());
		return panel;
	}


	@Override
	public JButton createButton() {
		return new OfficeStyledButton();
	}

	@Override
	public JButton createButton(Icon icon, javax.swing.Action action) {
		final OfficeStyledButton button = new OfficeStyledButton();
		// setAction copies the action's properties first, so a non-null icon set afterwards
		// replaces the action's icon; a null icon leaves it unchanged.
		button.setAction(action);
		if (icon != null) {
			button.setIcon(icon);
		}
		return button;
	}

	@Override
	public ToggableButton createToggableButton() {
		// The same button class serves here because it extends ToggableButton.
		return new OfficeStyledButton();
	}


	private static class OfficeStyledButton extends ToggableButton {


		public OfficeStyledButton() {
			this(null);
		}

		public OfficeStyledButton(Icon icon) {
			// The button cannot take focus, so clicking it leaves keyboard focus on the form being
			// edited.
			setFocusable(false);
			setFocusPainted(false);
			setBorderPainted(false);
			setRequestFocusEnabled(false);
			setBorder(BorderFactory.createEmptyBorder());
			setName("officeButton");
			setOpaque(false);

			setIcon(icon);
		}

		@Override
		public String getText() {
			return null;
		}

		@Override
		public void setText(final String text) {
			// no labels for office-styled buttons
		}
	}

}

/*
 * Status-bar label contract. A Label.Model receives its Label through setTool and then sets icon,
 * text, colour, tooltip and test identifier on it. A ClickHandler, if set, is called with an
 * ExecutionContext when the label is activated.
 */
package de.galbevo.firstspirit.ui.views.aspects.statusbar;

import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;

import java.awt.Color;

import javax.swing.Icon;

public interface Label
{
	void setIcon(Icon icon);

	void setText(String text);

	void setForeground(Color color);

	void setToolTipText(String toolTipText);

	void setClickHandler(ClickHandler handler);

	//--------------------------------------------
	// GUI-TEST
	//--------------------------------------------

	void setGuiTestIdentifier(String guiTestIdentifier);

	// NESTS
	//--------------------------------------------

	public interface Model
	{
		void setTool(Label tool);
	}

	public interface ClickHandler
	{
		void onActivation(ExecutionContext context);
	}
}

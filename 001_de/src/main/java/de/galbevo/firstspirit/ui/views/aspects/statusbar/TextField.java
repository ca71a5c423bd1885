/*
 * Status-bar text field contract. A Model gets its field through setTool and is called back with
 * it on activation. Charset chooses which characters input allows.
 */
package de.galbevo.firstspirit.ui.views.aspects.statusbar;

import javax.swing.Icon;

public interface TextField
{
	void setCharset(Charset charset);

	void setIcon(Icon icon);

	String getText();

	void setText(String text);

	//--------------------------------------------
	// NESTS
	//--------------------------------------------

	public interface Model
	{
		void setTool(TextField tool);

		void onActivation(TextField textField);
	}


	public enum Charset {
		LETTERS, NUMBERS, LETTERS_NUMBERS;
	}
}

package de.galbevo.firstspirit.ui.views.aspects.statusbar;

/**
 * Represents a status-bar made up of labels, text fields, spacers and fillers.
 */
public interface Statusbar
{
	/**
	 * Removes all elements added so far.
	 */
	void clear();

	void addLabel(Label.Model model);

	void addTextField(TextField.Model model);

	void addSpacer();

	void addFiller();
}

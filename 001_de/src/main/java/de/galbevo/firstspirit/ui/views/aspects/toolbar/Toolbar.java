/*
 * Toolbar that accepts button models and refreshes every button on update.
 */
package de.galbevo.firstspirit.ui.views.aspects.toolbar;

public interface Toolbar
{
	void addButton(Button.Model model);

	void update();
}

package de.galbevo.firstspirit.ui.gadgets.aspects.statusbar;

/**
 * Host-side surface a statusbar setup fills; entries appear left to right in the order they are
 * added.
 */
public interface Statusbar {

	/**
	 * Removes all entries.
	 */
	void clear();


	/**
	 * Adds a new {@link Label label} with an associated {@link Label.Model model}.
	 *
	 * @param model {@link Label.Model Model} of the new {@link Label label}.
	 */
	void addLabel(Label.Model model);

	/**
	 * Adds a separator.
	 */
	void addSeparator();

	/**
	 * Adds a filler.
	 */
	void addFiller();
}

package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Allows you to decorate toggles in a Selector GUI.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public interface SelectorDecorating {
	/**
	 * {@link AspectType} for this {@link SelectorDecorating}.
	 */
	AspectType<SelectorDecorating> TYPE = new AspectType<SelectorDecorating>() {
	};

	// Selector GUI that a decorator adds toggles to.
	interface Selector {
		/**
		 * Adds a toggle described by the given model.
		 */
		void addToggle(Toggle.Model model);

		interface Toggle {
			void setEnabled(boolean enabled);
			boolean isSelected();
			void setSelected(boolean selected);
			void setToolTipText(String text);

			interface Model {
				/**
				 * Hands the created toggle to its model, so the model can later control it.
				 */
				void setTool(Toggle button);
				/**
				 * Called when the toggle is activated.
				 */
				void onActivation(Toggle button);
			}
		}
	}

	/**
	 * Allows you to decorate a button list in the Selector GUI.
	 */
	void decorate(Selector selector);
}

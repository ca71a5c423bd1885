package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * The implementing gadgets are able to layer markings above them.
 * <p>
 * A mark can be generated and applied to any component. A marking may be used to visualize certain states, e.g. an invalid
 * input or like in the application of 'MVAS', to visualize global Substitutions.
 *
 */
public interface Markable {
	/**
	 * The aspect type used to look up marking support on a gadget.
	 */
	AspectType<Markable> TYPE = new AspectType<Markable>() {};

	/**
	 * Determines whether a certain type of mark is placed on this component.
	 *
	 * @param mark the mark-enum to test
	 * @return <code>true</code> if the given mark is displayed
	 */
	boolean hasMark(Mark mark);

	/**
	 * Applies a mark of the specified type.
	 *
	 * @param mark the enum for the mark
	 * @param shown determines whether the marker itself, shall be displayed. This call will not reset other layers sheeted above
	 *            this component.
	 */
	void setMark(Mark mark, boolean shown);

	/**
	 * Registers any component, interested in changes of this markable, to be notified.
	 *
	 * @param listener the listener to register
	 */
	void registerMarkChangeListener(MarkListener listener);

	/**
	 * Unregisters any component previously registered by {@link #registerMarkChangeListener(MarkListener)}
	 *
	 * @param listener mark-listener to unregister
	 */
	void unregisterMarkChangeListener(MarkListener listener);

	/**
	 * Notified for each mark that is shown or removed. The shown flag tells which change occurred,
	 * so a single callback covers both.
	 */
	interface MarkListener {

		/**
		 * This method is called if the marks on a <code>Markable</code> have changed.
		 *
		 * @param mark changer of the marks
		 * @param shown whether the mark is shown or removed
		 */
		void markChanged(Mark mark, boolean shown);
	}

}

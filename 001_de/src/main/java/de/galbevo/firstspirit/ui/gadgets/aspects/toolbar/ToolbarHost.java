package de.galbevo.firstspirit.ui.gadgets.aspects.toolbar;

import de.galbevo.firstspirit.access.store.Store;

/**
 * Represents a model to have one or multiple toolbars.<br>
 * Registration of tools (buttons, labels and so on) is done via
 * {@link ToolbarButton.Model ToolbarButton.Model},
 * {@link ToolbarToggleButton.Model ToolbarToggleButton.Model} and
 * {@link ToolbarLabel.Model ToolbarLabel.Model}.<br>
 * <br>
 * <b>Topics:</b>
 * I) Toolbar Management, II) Positioning, III) Syntax, IV) Registration
 * <br>
 */
public interface ToolbarHost {

	/**
	 * Available placement spots.
	 */
	public enum Position {

		/**
		 * Put the Toolbar at the top of the GUI.
		 */
		TOP,

		/**
		 * Put the Toolbar to the right of the GUI.
		 */
		RIGHT,

		/**
		 * Put the Toolbar on the "default" position which depends on the GUI.
		 */
		AUTO,

		/**
		 * Do not add a Toolbar.
		 */
		NONE;
	}

	/**
	 * Each style holds one factory created once and shared by every toolbar of that style.
	 */
	public enum StyleType {
		/**
		 * GRAY uses no particular store type for styling.
		 */
		OFFICE(new OfficeStyledComponentFactory()), GRAY(StoreTypedComponentFactory.of(null));


		private final ComponentFactory _componentFactory;

		StyleType(final ComponentFactory componentFactory) {
			this._componentFactory = componentFactory;
		}

		/**
		 * Package-private so only this package picks factories from a style.
		 */
		ComponentFactory getComponentFactory() {
			return _componentFactory;
		}

	}


	/**
	 * A new toolbar will be added at the glinted position.
	 *
	 * @return effective {@link Toolbar} setting API
	 * @see #create(Position, de.galbevo.firstspirit.access.store.Store.Type)
	 * @see #create(Position, StyleType)
	 */
	Toolbar create(Position position);


	/**
	 * A new toolbar will be added at the glinted position.
	 * That toolbar gets the specified store type to setup icons.
	 *
	 * @return effective {@link Toolbar} setting API
	 * @see #create(Position)
	 * @see #create(Position, StyleType)
	 */
	Toolbar create(Position position, Store.Type storeType);

	/**
	 * A new toolbar will be added at the glinted position.
	 * That toolbar gets the look specified through {@link StyleType}.
	 *
	 * @return effective {@link Toolbar} setting API
	 * @see #create(Position)
	 * @see #create(Position, Store.Type)
	 */
	Toolbar create(Position position, StyleType styleType);
}

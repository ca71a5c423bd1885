package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

/**
 * The ui type of the selection:
 * As popup dialog, as dialog or as list.
 */
public enum SelectUiType {

	/**
	 * A popup dialog without changing the application layout.
	 */
	POPUP,

	/**
	 * A dialog with changing the application layout to dialog (with menu and navigation)
	 */
	DIALOG,

	/**
	 * A list selection without changing the application layout
	 */
	LIST
}

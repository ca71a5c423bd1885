/*
 * Lifecycle calls for views that enable, load and store their data.
 */
package de.galbevo.firstspirit.ui.views.swing;

public interface DataProcessor {

	void setEnabled(boolean enable);

	void onBeforeLoad();

	void load();

	void store();

	boolean requiresViewSetup();

}

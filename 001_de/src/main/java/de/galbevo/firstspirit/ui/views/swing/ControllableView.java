/*
 * A View that also takes listeners for view-related events.
 */
package de.galbevo.firstspirit.ui.views.swing;

import de.galbevo.firstspirit.ui.views.View;

public interface ControllableView extends View {

	void addViewListener(final ViewListener viewListener);

}

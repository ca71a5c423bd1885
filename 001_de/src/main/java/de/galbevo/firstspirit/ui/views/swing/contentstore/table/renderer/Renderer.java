package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer;

import javax.swing.JComponent;

/**
 * Renderer used to render a {@link Renderable}.
 */
public interface Renderer {
	/**
	 * This methods should reset the renderer to its original state so it could be used to render another
	 * renderable. This is also done if the renderer is actually used after a new renderable is created and
	 * before {@link Renderable#render(Renderer)} is called.
	 */
	void reset();

	/**
	 * Returns the component to be rendered into a table cell.
	 * @return the component used to render the value
	 */
	JComponent getComponent();
}

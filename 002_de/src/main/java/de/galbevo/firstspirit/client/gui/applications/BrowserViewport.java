package de.galbevo.firstspirit.client.gui.applications;

import java.awt.Dimension;
import java.awt.Point;

/**
 * User-oriented browser viewport interface for scaling observation and navigation through the rendered content.
 *
 */
public interface BrowserViewport {

	/**
	 * Update the scale factor of this viewport.
	 *
	 * @param factor new scale factor
	 */
	void setScaleFactor(final float factor);

	/**
	 * Retrieve the current scale factor.
	 *
	 * @return current scale factor
	 */
	float getScaleFactor();

	/**
	 * Scale range available in the implementation of this viewport.
	 *
	 * @return array containing min and max scale factor
	 */
	float[] getScaleRange();

	/**
	 * Size of viewport.
	 *
	 * @return current browser viewport size
	 */
	Dimension getSize();

	/**
	 * Size of the current rendering content for this viewport.
	 *
	 * @return current rendering content size
	 */
	Dimension getContentSize();

	/**
	 * Update the scroll position of the current browser viewport.
	 *
	 * @param position client scroll position
	 */
	void setScrollPosition(Point position);

	/**
	 * The current scroll position of the client viewport.
	 *
	 * @return current scroll position
	 */
	Point getScrollPosition();

	/**
	 * Adds a viewport listener to receive scale, resize or scroll events from this viewport.
	 *
	 * @param listener listener, passed events
	 */
	void addListener(Listener listener);

	/**
	 * Removes a listener, registered previously, from this viewport instance.
	 *
	 * @param listener listener, registered previously
	 */
	void removeListener(Listener listener);

	/**
	 * Interface to be notified about relevant events occurred in underlying browser implementation.
	 */
	interface Listener {

		/**
		 * Notifies this listener about a scale event within the browser viewport.
		 */
		void onScale();

		/**
		 * Notifies this listener about a resize event within the browser viewport.
		 */
		void onResize();

		/**
		 * Notifies this listener about a scroll event within the browser viewport.
		 */
		void onScroll();
	}
}

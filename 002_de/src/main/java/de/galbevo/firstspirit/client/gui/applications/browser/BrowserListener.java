package de.galbevo.firstspirit.client.gui.applications.browser;

/**
 * Callbacks for navigation events; extend Adapter to override only the events needed.
 */
public interface BrowserListener {
	/**
	 * This method is called as soon as the browser is loading new content and will give the details about the target-url.
	 *
	 * @param url The URL the current page is going to be loaded from or to be redirected to.
	 */
	void onLocationChange( String url );

	/**
	 * Called when a new page is fully loaded completely.
	 *
	 * @param url The URL of the loaded page.
	 */
	void onDocumentComplete( String url );

	/**
	 * Adapter implements BrowserListener with empty methods.
	 */
	public static abstract class Adapter implements BrowserListener {
		/**
		 * This method is called as soon as the browser is loading new content and will give the details about the target-url.
		 *
		 * @param url The URL the current page is going to be loaded from or to be redirected to.
		 */
		@Override
		public void onLocationChange( String url ) {}

		/**
		 * Called when a new page is fully loaded completely.
		 *
		 * @param url The URL of the loaded page.
		 */
		@Override
		public void onDocumentComplete( String url ) {}
	}
}

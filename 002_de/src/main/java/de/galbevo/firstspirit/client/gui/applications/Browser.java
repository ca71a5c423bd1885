package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.base.FsHtmlConstants;
import de.galbevo.firstspirit.io.ProgressListener;

import java.awt.Image;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;

import org.w3c.dom.Document;

/**
 * Headless interface for browser implementations to be used by third party editors.
 *
 */
public interface Browser extends FsHtmlConstants {

	/**
	 * The unit is not stated in the shown code.
	 */
	int FOCUS_GET_ELEMENT_BY_ID_TIMEOUT = 6000;

	/**
	 * Browser test interface constants. Do not use, this exists only for the internal QA.
	 */
	String TEST_NAME = Browser.class.getName();

	String LOCATION = "location";

	/**
	 * The FirstSpirit debug property to enable/disable global HTTP proxy usage.
	 */
	String HTTP_PROXY_PROPERTY = "inlinebrowser.httpproxy";

	/**
	 * The FirstSpirit debug property to disable internal cookie injection for RIAs and Flash.
	 */
	String FLASH_DISABLED_PROPERTY = "inlinebrowser.flash.disabled";

	/**
	 * Retrieve type enum for this browser implementation.
	 *
	 * @return browser type enum
	 */
	Browser.Type getEngineType();

	/**
	 * Retrieve version for this browser implementation.
	 *
	 * @return browser version
	 */
	String getVersion();


	/**
	 * Retrieve browser component in order to integrate it into Swing or AWT window hierarchy.
	 *
	 * @return browser UI component
	 */
	JComponent getBrowserComponent();

	/**
	 * Loads the given URL in given browser instance. After successful loading, the runnable callback is executed
	 * asynchronously on the AWT dispatch thread.
	 *
	 * @param url      url location to be loaded
	 * @param callback callback to be executed after successful loading
	 */
	void openUrl(String url, Runnable callback);

	/**
	 * Loads the given URL in given browser instance. After successful loading, the runnable callback is executed
	 * asynchronously on the AWT dispatch thread.
	 *
	 * @param location location to be loaded
	 * @param callback callback to be executed after successful loading
	 */
	void openUrl(Location location, Runnable callback);

	/**
	 * Disposes and closes given browser instance. After this, the browser instance must be considered as dead.
	 */
	void shutDown();

	/**
	 * Adds a browser listener to receive navigation events from this browser.
	 *
	 * @param listener listener, passed events
	 */
	void addBrowserListener(Listener listener);

	/**
	 * Removes a previously registered listener from this browser.
	 *
	 * @param listener listener, registered previously
	 */
	void removeBrowserListener(Listener listener);

	/**
	 * Attempt to focus or set the keyboard focus to the browser component of this browser.
	 */
	void focus();

	/**
	 * Replaces the current displayed document in browser with the content that is passed as a HTML string.
	 *
	 * @param html    HTML content to be displayed in browser
	 * @param baseUrl optional parameter for providing documents context (related resources, URLs)
	 */
	void setHtmlContent(String html, String baseUrl);

	/**
	 * Exposes given object in the JavaScript runtime of this browser instance with defined name.
	 *
	 * @param object       java object to be exposed as JavaScript object
	 * @param javaClass    javaClass of object to be exposed (super type of object to be accessible from JavaScript)
	 * @param propertyName name of the object for the JavaScript runtime
	 */
	void inject(Object object, Class<?> javaClass, String propertyName);

	/**
	 * Injects the provided style(s) into the currently loaded document.
	 *
	 * @param cssText css style to inject
	 */
	void injectCSS(String cssText);

	/**
	 * Executes the given JavaScript snippet in the current document context.
	 *
	 * @param code JavaScript code
	 */
	void executeScript(String code);

	/**
	 * Executes the given JavaScript code in the current document context.
	 *
	 * @param methodName JavaScript function name
	 * @param args       list of optional arguments
	 */
	void executeScriptMethod(String methodName, Object... args);

	/**
	 * Executes the given JavaScript snippet in the current document context and returns the evaluation result.
	 * NOTE: To call a javascript-function and return the evaluation result use 'evaluateScriptMethod' otherwise the result
	 * is undefined!
	 *
	 * @param code JavaScript code
	 * @return the result of the evaluation
	 */
	Object evaluateScript(String code);

	/**
	 * Executes the given JavaScript method in the current document context and returns the evaluation result.
	 *
	 * @param methodName JavaScript method name
	 * @param args       list of optional arguments
	 * @return the result of the evaluation
	 */
	Object evaluateScriptMethod(String methodName, Object... args);

	/**
	 * Convert a given object to a java script literal.
	 *
	 * @param object object instance to be converted to a java script literal
	 * @return java script literal representing the object
	 */
	String convertToScript(Object object);

	/**
	 * Returns the DOM-Report for the currently loaded DOM context.
	 *
	 * @return DOM context for loaded document
	 */
	Document getCurrentDocument();

	/**
	 * Returns the current title of the current document context in the browser.
	 *
	 * @return title of document
	 */
	String getCurrentTitle();

	/**
	 * Saves the current displayed resource from browser to local disk.
	 *
	 * @param name     name of resource
	 * @param folder   folder to save to
	 * @param listener progress listener for task cancellation and status messages
	 * @throws IOException thrown if any I/O errors occurred
	 */
	void saveTo(String name, File folder, ProgressListener listener) throws IOException;

	/**
	 * Runs a refresh on the underlying browser implementation.
	 */
	void refresh();

	/**
	 * Captures the current document context from browser component, if possible.
	 *
	 * @param full flag to indicate full page
	 * @return a screenshot image of the currently loaded document
	 */
	Image captureScreenshot(boolean full);

	/**
	 * Retrieve viewport API for this browser.
	 *
	 * @return viewport API
	 */
	BrowserViewport getViewport();

	/**
	 * Collect all FirstSpirit elements in the currently loaded document.
	 *
	 * @return set of FirstSpirit elements
	 */
	FsElementCollection collectFsElements();

	/**
	 * Specifies all available browser implementations.
	 */
	enum Type {

		/**
		 * Indicates a browser implementation based on the Chromium engine.
		 */
		CHROME
	}

	/**
	 * Interface to be notified about relevant events occurred in underlying browser implementation.
	 */
	interface Listener {

		/**
		 * Notifies the listener that the browser has started loading of the url, but the loading process has not been completed yet.
		 *
		 * @param url the location that is being loaded
		 */
		void onDocumentLoad(String url);

		/**
		 * Notifies the listener that the browser has completed loading of the url.
		 *
		 * @param url the location that is completely loaded
		 */
		void onDocumentComplete(String url);

		/**
		 * Notifies the browser that a new location has been loaded in the frame that was targeted in {@link #onBeforeLocationChange(String)}.
		 *
		 * @param url the location that is loaded
		 */
		void onLocationChange(String url);

		/**
		 * Notifies the listener about focus gain events for activatable DOM elements in the currently loaded document context.
		 * All elements that may be activated (e.g. using mouse or keyboard click event) are captured.
		 *
		 * @param activeModifiers the map of active modifiers (alt/ctrl/shift), passed as an enum set for fast lookup
		 * @param params          map of DOM attribute parameters from focused element
		 */
		void onFocusChange(EnumSet<Modifier> activeModifiers, Map<String, String> params);

		/**
		 * Notifies the listener that the specified frame is about to receive the specified location.
		 *
		 * @param url the new location that the frame will load
		 * @return true to cancel the action. Return false in case you are not interested in this event
		 */
		boolean onBeforeLocationChange(String url);

		/**
		 * Null object implementation of the <code>Browser.Listener</code> interface.
		 */
		class Adapter implements Listener {

			@Override
			public void onDocumentLoad(String url) {}

			@Override
			public void onDocumentComplete(String url) {}

			@Override
			public void onLocationChange(String url) {}

			@Override
			public void onFocusChange(EnumSet<Modifier> activeModifiers, Map<String, String> params) {}

			@Override
			public boolean onBeforeLocationChange(String url) {
				// Returning false lets navigation proceed; true would cancel it.
				return false;
			}
		}
	}

	/**
	 * Enumerates keyboard modifier keys, meant to be usable in headless contexts,
	 * to indicate which modifier keys were pressed when a key event occurred.
	 */
	enum Modifier {
		/**
		 * MENU has no bit in getModifiers, so it adds nothing to the mask.
		 */
		SHIFT,
		CTRL,
		ALT,
		MENU;

		/**
		 * Utility method to get the modifier value for keyboard events.
		 *
		 * @param modifiers the modifier keys.
		 * @return the combined modifier mask (SHIFT = 1, CTRL = 2, ALT = 8)
		 */
		public static int getModifiers(final EnumSet<Modifier> modifiers) {
			// The mask uses SHIFT=1, CTRL=2, ALT=8; bit 4 is never set. For example, {CTRL, SHIFT}
			// gives 3 and {ALT, CTRL} gives 10.
			int modifier = 0;
			if (modifiers.contains(CTRL)) {
				modifier |= InputEvent.CTRL_MASK;
			}
			if (modifiers.contains(ALT)) {
				modifier |= InputEvent.ALT_MASK;
			}
			if (modifiers.contains(SHIFT)) {
				modifier |= InputEvent.SHIFT_MASK;
			}
			return modifier;
		}
	}

	/**
	 * Display host for injecting relevant information to the browser component.
	 */
	interface Host extends SpecialistsBroker {

		/**
		 * The selected browser implementation.
		 *
		 * @return current browser type
		 */
		Browser.Type getBrowserType();

		/**
		 * Provides the locale used on the displaying host system, which is used to translate all GUI elements.
		 *
		 * @return current system locale
		 */
		Locale getLocale();

		/**
		 * Retrieve localized resource resolver for use by the implementing browser.
		 *
		 * @param key  resource label key
		 * @param args substitute arguments for format string referenced by the resource label
		 * @return resolved resource label
		 */
		String getResourceLabel(String key, String... args);

		/**
		 * Retrieve editor label for display the window title of browser.
		 *
		 * @param fallback      fallback label if no editor label
		 * @param editorId editor id
		 * @return editor label
		 */
		String getEditorIdLabel(String fallback, String editorId);

		/**
		 * Provides the window icon set for browser dialogs.
		 *
		 * @return window icon set
		 */
		List<Image> getWindowIconImages();
	}
}
